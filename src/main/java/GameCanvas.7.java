import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	public static int frameCount;

	public static int offsetX;

	public static int offsetY;

	// camera variables
	public static int cameraX;
	public static int cameraY;

	public static short[][] entityData2;

	public static byte currentMode;

	public static Sprite cursorSprite;

	private static Sprite currentSong;

	private static Sprite fontSprite;

	private static int[] colorTable;

	private static int[] parallaxColors;

	public static int[] slotValues;

	/** width and height of tiles for levels */
	public static int tileWidth;
	public static int tileHeight;

	/** level width, in tiles */
	public static int levelWidth;

	/** level tiles; a 0 tile holds a territory */
	private static byte[] positionTiles;

	/**
	 * Per territory: x, y, signed unit count (positive for penguins) and the
	 * neighbour indexes up, right, down and left at 6 to 9.
	 */
	public static int[][] entityData;

	private static final int[][] blockData;

	static Sprite[] buttonSprites;

	public static Menu menu1;

	/** time the end of level dialog has been shown */
	public static int dialogTime;

	/** number of territory slots; slot 0 is a placeholder */
	static int territoryCount;

	/** current phase of the turn */
	public static int iAreaState;

	/** selected territory */
	static int padLeft;

	/** directions in which the selected territory can attack */
	static int attackMask;

	/** number of finished turns */
	private static int turnCount;

	/** units left to share out */
	private static int movesLeft;

	/** units to add to each territory */
	private static byte[] moves;

	/** attack origin, target */
	static int attackOrigin, attackTarget;

	/** unit counts of the attacking and defending territory */
	static int sourceValue, destValue;

	/** the player is choosing a territory to attack */
	static boolean selectingTarget;

	/** delay time for each phase */
	private static final int[] delayTable;

	/** timer for next state of program */
	static int iStateTimeout;

	static boolean skipCameraPan;

	public static Menu dialog;

	/** next territory to hand units to */
	private static int dealIndex;

	/** units handed to the current territory */
	static int dealAmount;

	/** id of the hint message being shown */
	static int dialogY;

	/** strings for dialog messages */
	static String msgBody, msgBearTurn, msgLabel, msgBearAttack, msgError, msgEndGame;

	/** sprites used for showing attack */
	public static Sprite[] itemList;

	/** game difficulty level */
	public static byte difficulty;

	public static int itemCount2;

	private static String labelMiddle;

	/** keys of the values checked before each step */
	static String[] lookupKeys;

	/**
	 * Each guarded method does nothing, returning false or 0, unless its field equals lookupValue
	 * of the lookupKeys entry named in its trailing comment minus elapsedTime.
	 */
	static long elapsedTime;
	static private long keyGuardBattle = 1324138052; // 3
	static int keyGuardMove = 1841584988; // 4
	static long integrityTokenC = -1056868481; // 5
	static private int keyGuardInit = -2127538284; // 6
	static private long keyGuardPhase = -1874924638; // 7
	static private long keyEval = 551661998; // 13
	static long keyGuardAttack = -282332950; // 15
	static int keyGuardRetreat = -707049401; // 16
	static private long keyGuardSelect = 19547; // 17
	static private int integrityTokenG = -1042405006; // 18
	static private long integrityTokenH = 466702471; // 19

	/**
	 * Updates the game for one frame.
	 */
	public static final void update(int t) {
		if (keyGuardPhase != lookupValue(lookupKeys[7]) - elapsedTime) {
			return;
		}
		buttonSprites[0].update(t);
		buttonSprites[1].update(t);
		buttonSprites[2].update(t);
		buttonSprites[3].update(t);

		updateCamera(t, cameraX, cameraY);

		if (iStateTimeout > 0) {
			iStateTimeout = iStateTimeout - t;
		}
		boolean updateTransition = true;

		switch (iAreaState) {
			case 0 : {
				// Key bits 4, 2, 1 and 8 stand for up, right, left and down. They match attackMask
				// bits 1, 2, 8 and 4 and neighbour indexes 6, 7, 9 and 8.
				if (selectingTarget) {
					// choose the direction to attack in
					if ((DCTuxedo.keyState & 4) != 0 && (attackMask & 1) != 0) {
						DCTuxedo.keyState &= ~32;
						int target;
						if ((target = entityData[padLeft][6]) != 0) {
							selectTarget(padLeft, target);
						}
					}
					if ((DCTuxedo.keyState & 2) != 0 && (attackMask & 2) != 0) {
						DCTuxedo.keyState &= ~64;
						int target;
						if ((target = entityData[padLeft][7]) != 0) {
							selectTarget(padLeft, target);
						}
					}
					if ((DCTuxedo.keyState & 1) != 0 && (attackMask & 8) != 0) {
						DCTuxedo.keyState &= ~128;
						int target;
						if ((target = entityData[padLeft][9]) != 0) {
							selectTarget(padLeft, target);
						}
					}
					if ((DCTuxedo.keyState & 8) != 0 && (attackMask & 4) != 0) {
						DCTuxedo.keyState &= ~256;
						int target;
						if ((target = entityData[padLeft][8]) != 0) {
							selectTarget(padLeft, target);
						}
					}
					if ((DCTuxedo.keyState & 16) != 0) {
						selectingTarget = false;
						DCTuxedo.keyState &= ~16;
						buttonSprites[19].setFrame(0);
						if (dialogY == 3) {
							DCTuxedo.beginFadeOut();
							dialogY = 0;
						}
					}
					break;
				}
				// move the selection to a neighbouring territory
				if ((DCTuxedo.keyState & 4) != 0 && entityData[padLeft][6] > 0) {
					// Neighbour index 0 means no territory, because slot 0 is the placeholder.
					// Clearing the key bit makes a held key move the selection only once.
					selectStage(entityData[padLeft][6]);
					DCTuxedo.keyState &= ~4;
					if (dialogY == 1 || dialogY == 4 || dialogY == 6) {
						DCTuxedo.beginFadeOut();
						dialogY = 0;
					}
				}
				if ((DCTuxedo.keyState & 2) != 0 && entityData[padLeft][7] > 0) {
					selectStage(entityData[padLeft][7]);
					DCTuxedo.keyState &= ~2;
					if (dialogY == 1 || dialogY == 4 || dialogY == 6) {
						DCTuxedo.beginFadeOut();
						dialogY = 0;
					}
				}
				if ((DCTuxedo.keyState & 1) != 0 && entityData[padLeft][9] > 0) {
					selectStage(entityData[padLeft][9]);
					DCTuxedo.keyState &= ~1;
					if (dialogY == 1 || dialogY == 4 || dialogY == 6) {
						DCTuxedo.beginFadeOut();
						dialogY = 0;
					}
				}
				if ((DCTuxedo.keyState & 8) != 0 && entityData[padLeft][8] > 0) {
					selectStage(entityData[padLeft][8]);
					DCTuxedo.keyState &= ~8;
					if (dialogY == 1 || dialogY == 4 || dialogY == 6) {
						DCTuxedo.beginFadeOut();
						dialogY = 0;
					}
				}
				if ((DCTuxedo.keyState & 16) != 0) {
					// check for an own territory
					if (entityData[padLeft][2] > 0) {
						// check for more than one unit and an enemy next to it
						if (entityData[padLeft][2] > 1) {
							if (getAttackMask(padLeft) != 0) {
								selectingTarget = true;
								buttonSprites[19].setFrame(1);
								DCTuxedo.achievements[21] = true;
								DCTuxedo.beginFadeOut();
								dialogY = 0;
								if (isEvenFrame() && !DCTuxedo.achievements[22]) {
									dialogY = 3;
									DCTuxedo.showMessage(msgBody);
									DCTuxedo.startFadeIn();
								}
							} else if (isEvenFrame()) {
								dialogY = 4;
								DCTuxedo.showMessage(msgLabel);
								DCTuxedo.startFadeIn();
							}
							DCTuxedo.keyState &= ~16;
						} else {
							if (isEvenFrame() && !DCTuxedo.achievements[30]) {
								dialogY = 6;
								DCTuxedo.showMessage(msgBearAttack);
								DCTuxedo.startFadeIn();
							}
						}
					} else {
						if (isEvenFrame() && !DCTuxedo.achievements[25]) {
							dialogY = 4;
							DCTuxedo.showMessage(msgBearTurn);
							DCTuxedo.startFadeIn();
						}
					}

					if (dialogY == 8) {
						DCTuxedo.menuSelection = 0;
						DCTuxedo.beginFadeOut();
					}
				}
				break;
			}
			case 1 :
			case 10 :
				// The result animation uses one set of sprites for the last 500 timer units of the
				// delay and another set before that.
				if (iStateTimeout < 500) {
					buttonSprites[21].update(t);
					buttonSprites[27].update(t);
					buttonSprites[26].update(t);
				} else {
					buttonSprites[20].update(t);
					buttonSprites[22].update(t);
					buttonSprites[23].update(t);
				}
				// fall through
			case 2 :
				if (iStateTimeout <= 0) {
					if (isEvenFrame() && DCTuxedo.achievements[22] && !DCTuxedo.achievements[32]) {
						DCTuxedo.achievements[32] = true;
						dialogY = 8;
						DCTuxedo.showMessage(msgEndGame);
						DCTuxedo.startFadeIn();
					}
					// Phase 10 follows a lost attack and phase 1 a won one when isEvenFrame()
					// holds, and they report 10 and 15. Both then check whether the map is
					// complete.
					if (iAreaState == 10) {
						DCTuxedo.reportScore(10);
						setPhase(0);
					} else {
						if (iAreaState == 1) {
							DCTuxedo.reportScore(15);
						}
						// check for game end
						if (!showTutorial(0)) {
							setPhase(0);
						}
					}
				}
				break;
			case 3 :
			case 8 :
			case 9 : {
				updateTransition = false;
				dialogTime += t;
				menu1.update(t);
				break;
			}
			case 4 : {
				if (iStateTimeout > 0) {
					// Blinks the selection sprite, switching frame every 250 timer units of the
					// remaining delay. For example, 600 gives frame 0 and 400 gives frame 1.
					buttonSprites[19].setFrame(iStateTimeout / 250 % 2);
					break;
				}
				// get next computer move; the turn ends when none is left
				boolean endTurn;
				search : {
					if (keyGuardRetreat != lookupValue(lookupKeys[16]) - elapsedTime) {
						endTurn = false;
						break search;
					}
					if (attackMask != 0) {
						int start = nextRandom(4);
						// Starting at a random direction spreads the computer's choices over all
						// four sides. An enemy of equal size is attacked on a coin toss and a
						// weaker one always. A stronger one is skipped here.
						for (int k = start; k < start + 4; k++) {
							int direction = k % 4;
							if ((attackMask & 1 << direction) != 0) {
								int target = entityData[padLeft][6 + direction];
								if (Math.abs(entityData[target][2]) == Math.abs(entityData[padLeft][2]) && nextRandom(2) == 0) {
									selectTarget(padLeft, target);
									endTurn = false;
									break search;
								}
								if (Math.abs(entityData[target][2]) < Math.abs(entityData[padLeft][2])) {
									selectTarget(padLeft, target);
									endTurn = false;
									break search;
								}
							}
						}
					}
					// look for another own territory next to a weaker enemy
					int originState = entityData[padLeft][2];
					int next = padLeft + territoryCount;
					for (int n = 0; n < territoryCount - 1; n++) {
						// Starts one slot before padLeft and walks forward with wrap-around. With
						// territoryCount 5 and padLeft 3 the order is 2, 3, 4, 0. Slot 0 holds
						// state 0, so the sign test never picks it.
						int index = (next - 1) % territoryCount;
						int state = entityData[index][2];
						if ((originState > 0 && state > 0 || originState < 0 && state < 0) && getAttackMask(index) != 0) {
							for (int direction = 0; direction < 4; direction++) {
								int neighbour;
								if ((neighbour = entityData[index][6 + direction]) != 0) {
									int neighbourState = entityData[neighbour][2];
									if ((state > 0 && neighbourState < 0 || state < 0 && neighbourState > 0)
											&& Math.abs(neighbourState) < Math.abs(state)) {
										selectStage(index);
										endTurn = false;
										break search;
									}
								}
							}
						}
						next++;
					}
					endTurn = true;
				}
				if (endTurn) {
					assignMoves();
				}
				break;
			}
			case 5 :
				if (iStateTimeout < 500) {
					buttonSprites[21].update(t);
					buttonSprites[27].update(t);
					buttonSprites[26].update(t);
				} else {
					buttonSprites[20].update(t);
					buttonSprites[22].update(t);
					buttonSprites[23].update(t);
				}
				// fall through
			case 6 :
				if (iStateTimeout <= 0 && !showTutorial(0)) {
					setPhase(4);
				}
				break;
			case 7 : {
				if (iStateTimeout <= 0) {
					// After a turn ends, isEvenFrame() decides between player input (phase 0) and
					// the computer's move (phase 4).
					if (isEvenFrame()) {
						setPhase(0);
					} else {
						setPhase(4);
					}
				}
				break;
			}
			case 11 : {
				// show the units added to the current territory
				int spriteIndex = 13;
				if (!isEvenFrame()) {
					spriteIndex += 2;
				}
				buttonSprites[spriteIndex].update(t);
				if (iStateTimeout > 0 && !skipCameraPan) {
					break;
				}
				buttonSprites[spriteIndex].setFrame(0);
				if (dealIndex > territoryCount) {
					chooseEnemy();
					skipCameraPan = false;
					break;
				}
				setPhase(12);
				break;
			}
			case 12 : {
				// Repeats while nothing was dealt and slots remain.
				do {
					int start = dealIndex;
					int next;
					if (keyEval == lookupValue(lookupKeys[13]) - elapsedTime) {
						int j = start;
						while (true) {
							if (j >= territoryCount) {
								// no more units to hand out
								next = -1;
								break;
							}
							if (moves[j] > 0) {
								dealAmount = moves[j];
								// Adds to the size on the owner's side, so a bear territory grows
								// more negative.
								if (entityData[j][2] < 0) {
									entityData[j][2] -= dealAmount;
								} else {
									entityData[j][2] += dealAmount;
								}
								padLeft = j;
								// The next pass resumes after this slot, and -1 marks that every
								// slot has been dealt.
								next = j + 1;
								break;
							}
							j++;
						}
					} else {
						next = 0;
					}
					dealIndex = next;
				} while (dealAmount == 0 && dealIndex != -1);

				if (dealIndex == -1) {
					chooseEnemy();
					skipCameraPan = false;
				} else {
					setPhase(11);
				}
				break;
			}
			case 13 : {
				updateTransition = false;
				dialog.update(t);
				break;
			}
			case 15 : {
				if (iStateTimeout <= 0) {
					battle(attackOrigin, attackTarget);
				}

				// The direction is offset by 4 on even frames, so itemList needs 8 entries, all of
				// which selectTarget resets.
				int frame = getDirection();
				if (isEvenFrame()) {
					frame += 4;
				}
				itemList[frame].update(t);
				break;
			}
			default :
				break;
		}
		if (updateTransition) {
			DCTuxedo.updateTransition(t);
		}
	}

	/**
	 * Selects the next territory of the current side that can attack.
	 */
	static final boolean tryAttackAdjacent(int levelId) {
		if (keyGuardRetreat != lookupValue(lookupKeys[16]) - elapsedTime) {
			return false;
		}
		int originState = entityData[padLeft][2];
		// Walks the slots after padLeft with wrap-around, skipping placeholder slot 0. With
		// territoryCount 5 and padLeft 3 the order is 4, 5, 1, 2. Slot 5 is never filled by
		// initBoard, which is why the row is checked for null.
		int t = padLeft + territoryCount + 1;
		for (int k = 0; k < territoryCount - 1; k++) {
			// get next item in turn
			int index = (t - 1) % territoryCount + 1;

			if (entityData[index] != null) {
				int j = entityData[index][2];
				// check for a territory of the same side that can attack
				if ((originState > 0 && j > 0 || originState < 0 && j < 0) && getAttackMask(index) != 0) {
					selectStage(index);
					if (isEvenFrame()) {
						setPhase(2);
					} else {
						setPhase(6);
					}
					return true;
				}
			}
			t++;
		}
		return false;
	}

	/**
	 * Initialise level details.
	 */
	static final void initBoard() {
		if (keyGuardInit != lookupValue(lookupKeys[6]) - elapsedTime) {
			return;
		}
		int column, row;

		// create a territory for every free tile of the level
		entityData = new int[positionTiles.length][];
		// Counting starts at 1 so slot 0 stays an all-zero placeholder, and a neighbour index of 0
		// can mean no neighbour.
		territoryCount = 1;
		entityData[0] = new int[10];
		for (int i = 0; i < positionTiles.length; i++) {
			if (positionTiles[i] == 0) {
				entityData[territoryCount] = new int[10];
				// convert to map based positions
				column = i % levelWidth;
				row = i / levelWidth;
				entityData[territoryCount][0] = column * tileWidth;
				entityData[territoryCount][1] = row * tileHeight;
				territoryCount++;
			}
		}
		// set neighbour index positions
		for (int i = 0; i < territoryCount; i++) {
			// Positions are stored in pixels, so dividing by the tile size turns them back into
			// column and row.
			column = entityData[i][0] / tileWidth;
			row = entityData[i][1] / tileHeight;
			for (int k = 0; k < territoryCount; k++) {
				// check for territory on left
				if (((column - 1) == (entityData[k][0] / tileWidth)) && (row == (entityData[k][1] / tileHeight))) {
					entityData[i][9] = k;
				}
				// check for territory on right
				if (((column + 1) == (entityData[k][0] / tileWidth)) && (row == (entityData[k][1] / tileHeight))) {
					entityData[i][7] = k;
				}
				// check for territory above
				if ((column == (entityData[k][0] / tileWidth)) && ((row - 1) == (entityData[k][1] / tileHeight))) {
					entityData[i][6] = k;
				}
				// check for territory below
				if ((column == (entityData[k][0] / tileWidth)) && ((row + 1) == (entityData[k][1] / tileHeight))) {
					entityData[i][8] = k;
				}
			}
		}

		// calculate number of each player's territories... randomly arranged
		// using difficulty level to determine number of penguin territories
		int bearSlots, penguinSlots;
		switch (difficulty) {
			case 1 : {
				// territoryCount includes the placeholder slot, and the two shares always add up
				// to it. With 11, difficulty 1 gives 5 bear and 6 penguin slots, difficulty 2
				// gives 7 bear slots, and the default gives 7 penguin slots.
				bearSlots = territoryCount >> 1;
				penguinSlots = territoryCount - bearSlots;
				break;
			}
			case 2 : {
				bearSlots = territoryCount * 65 / 100;
				penguinSlots = territoryCount - bearSlots;
				break;
			}
			case 3 : {
				// Each increase of itemCount2 removes one penguin slot, down to a minimum of one.
				// With territoryCount 20 and itemCount2 3 this is 13 - 3 = 10.
				penguinSlots = (territoryCount * 65) / 100 - itemCount2;
				bearSlots = territoryCount - penguinSlots;
				if (penguinSlots < 1) {
					penguinSlots = 1;
					bearSlots = territoryCount - 1;
				}
				String s = "bear territories = ";
				s = s + bearSlots + " penguin territories = " + penguinSlots;
				break;
			}
			default : {
				penguinSlots = territoryCount * 65 / 100;
				bearSlots = territoryCount - penguinSlots;
			}
				break;
		}

		// Three units per slot. Giving each territory its first unit below uses one, leaving two
		// per slot to share out.
		int bearBalls = bearSlots * 3, penguinBalls = penguinSlots * 3;
		String s = "bears = ";
		s = s + bearBalls + " penguins = " + penguinBalls;
		int j;
		for (int i = 0; i < territoryCount; i++) {
			// give each territory to the side that has more left
			int k;
			// Owners alternate, taking from whichever side has more slots left. Ties go to the
			// bears.
			if (penguinSlots > bearSlots) {
				k = 1;
				penguinSlots--;
				penguinBalls--;
			} else {
				k = -1;
				bearSlots--;
				bearBalls--;
			}
			// Retries random slots until one owned by no side turns up.
			while (entityData[(j = nextRandom(territoryCount))][2] != 0) {
			}
			entityData[j][2] = k;
		}

		// share the remaining units out among each side's territories
		for (int i = 0; i < penguinBalls; i++) {
			int k = nextRandom(territoryCount);
			while (entityData[k][2] < 0) {
				k = nextRandom(territoryCount);
			}
			entityData[k][2]++;
			// Units over 6 (under -6 for bears) are dropped, so a side can end up with fewer units
			// than it was given.
			if (entityData[k][2] > 6) {
				entityData[k][2] = 6;
			}
		}
		for (int i = 0; i < bearBalls; i++) {
			int k = nextRandom(territoryCount);
			while (entityData[k][2] > 0) {
				k = nextRandom(territoryCount);
			}
			entityData[k][2]--;
			if (entityData[k][2] < -6) {
				entityData[k][2] = -6;
			}
		}
	}

	/**
	 * Shares out new units among the current side's territories and starts
	 * handing them out.
	 */
	static final void assignMoves() {
		if (keyGuardInit != lookupValue(lookupKeys[6]) - elapsedTime) {
			return;
		}
		// fade out the display then reset the hint
		DCTuxedo.beginFadeOut();
		dialogY = 0;

		// the number of units to share out follows the number of own territories
		movesLeft = 0;
		boolean bPenguinTurn = isEvenFrame();
		for (int i = 0; i < territoryCount; i++) {
			if (bPenguinTurn) {
				if (entityData[i][2] > 0) {
					movesLeft++;
				}
			} else {
				if (entityData[i][2] < 0) {
					movesLeft++;
				}
			}
		}
		// scale the number of units by difficulty
		if (difficulty == 0) {
			// Difficulty 0 adds half and difficulty 1 a quarter, rounded down. The count is then
			// forced odd, so it is never 0: 7 territories give 11 at difficulty 0, 9 at difficulty
			// 1 and 7 otherwise.
			movesLeft = (movesLeft * 3) >> 1;
		} else if (difficulty == 1) {
			movesLeft += movesLeft >> 2;
		}
		// keep the count odd
		movesLeft |= 1;

		moves = null;
		moves = new byte[territoryCount];

		boolean bEnd = false;
		boolean bShare = false;
		while (!bEnd) {
			bShare = true;

			for (int i = 0; i < territoryCount; i++) {
				int j;
				if (bPenguinTurn) {
					// Pending moves count toward the cap, so dealing never takes a territory past
					// 6 units (-6 for bears).
					if (entityData[i][2] > 0 && (entityData[i][2] + moves[i]) < 6) {
						j = getOpposingMask(i);
						// territories next to an enemy are more likely to get units
						if ((j != 0 && nextRandom(4) <= 2) || (j == 0 && nextRandom(2) == 0)) {
							moves[i]++;
							movesLeft--;
						}
						bShare = false;
					}
				} else {
					if (entityData[i][2] < 0 && (entityData[i][2] - moves[i]) > -6) {
						j = getOpposingMask(i);
						// territories next to an enemy are more likely to get units
						if ((j != 0 && nextRandom(4) <= 2) || (j == 0 && nextRandom(2) == 0)) {
							moves[i]++;
							movesLeft--;
						}
						bShare = false;
					}
				}
				if (movesLeft <= 0) {
					bEnd = true;
					break;
				}
			}

			// stop when every territory is full
			if (bShare) {
				// bShare stays true only when no own territory had room, and any movesLeft still
				// owed is then dropped.
				break;
			}
		}

		// selectStage is called on every penguin territory in turn, ending on the one with the
		// highest index.
		if (bPenguinTurn) {
			for (int i = 0; i < territoryCount; i++) {
				if (entityData[i][2] > 0) {
					selectStage(i);
				}
			}
		}

		// Dealing starts at slot 1, past the placeholder.
		dealIndex = 1;
		setPhase(12);
	}

	/**
	 * Returns the directions in which the territory can attack; a territory
	 * with a single unit cannot attack.
	 */
	private static int getAttackMask(int base) {
		// Returning 0 here also means no attack is offered.
		if (keyGuardAttack != lookupValue(lookupKeys[15]) - elapsedTime) {
			return 0;
		}
		if (Math.abs(entityData[base][2]) == 1) {
			return 0;
		}
		return getOpposingMask(base);
	}

	/**
	 * Returns a bit for every direction that holds an enemy territory.
	 */
	private static int getOpposingMask(int base) {
		if (integrityTokenC != lookupValue(lookupKeys[5]) - elapsedTime) {
			return 0;
		}
		int originState = entityData[base][2];
		int i = 0;
		int j = 0;
		int attackMask = 0;
		for (int k = 0; k < 4; k++) {
			// Bit k stands for neighbour index 6 + k: 1 up, 2 right, 4 down, 8 left. Empty
			// neighbours (index 0) and unowned ones never set a bit.
			if ((j = entityData[base][6 + k]) != 0) {
				i = entityData[j][2];
				// check for a territory of the other side
				if ((originState > 0 && i < 0) || (originState < 0 && i > 0)) {
					attackMask |= 1 << k;
				}
			}
		}
		return attackMask;
	}

	/**
	 * Initialise status of turn with update delay.
	 */
	static void setPhase(int phase) {
		if (integrityTokenC != lookupValue(lookupKeys[5]) - elapsedTime) {
			return;
		}
		// tell the player when no attack is possible
		if (phase == 0 && keyGuardMove == lookupValue(lookupKeys[4]) - elapsedTime && isEvenFrame()) {
			// Only a positive territory with at least two units and an adjacent enemy counts. If
			// none exists, the no-attack message is shown.
			int i = 0;
			for (; i < territoryCount; i++) {
				if (entityData[i][2] > 1 && getAttackMask(i) != 0) {
					break;
				}
			}
			if (i == territoryCount) {
				DCTuxedo.showMessage(msgError);
				DCTuxedo.startFadeIn();
				dialogY = 7;
			}
		}

		iAreaState = phase;
		// The phase indexes delayTable directly. The same delay is the camera pan time, so the pan
		// ends as the phase does.
		iStateTimeout = delayTable[phase];

		if (!skipCameraPan) {
			// Centres the camera on the selected territory. A territory at x 200 on a 176 pixel
			// wide screen gives 112.
			startCameraPan(entityData[padLeft][0] - (DCTuxedo.screenWidth >> 1), entityData[padLeft][1] - (DCTuxedo.screenHeight >> 1), iStateTimeout);
		}

		drawCurrentScreen();
	}

	/**
	 * Ends the turn and selects a territory of the other side, preferring one
	 * that can attack.
	 */
	private static final void chooseEnemy() {
		if (integrityTokenG != lookupValue(lookupKeys[18]) - elapsedTime) {
			return;
		}
		// setPhase runs before the new selection, so its camera pan targets the previously
		// selected territory.
		setPhase(7);

		turnCount++;

		int maxValue = -1;

		int originState = entityData[padLeft][2];
		// maxValue ends as the last territory of the other side found, and it is used when none of
		// them can attack.
		for (int i = 0; i < territoryCount; i++) {
			int targetState = entityData[i][2];
			// check for a territory of the other side
			if ((originState > 0 && targetState < 0) || (originState < 0 && targetState > 0)) {
				maxValue = i;
				if (getAttackMask(i) != 0) {
					selectStage(i);
					return;
				}
			}
		}

		selectStage(maxValue);
	}

	/**
	 * Displays the end level message if completed level. With 1 the level is
	 * won, with another value than 0 it is lost.
	 */
	static final boolean showTutorial(int msgId) {
		if (integrityTokenH != lookupValue(lookupKeys[19]) - elapsedTime) {
			return false;
		}
		boolean bSlotFormation = false;

		// check if the map is completed
		if (keyGuardAttack == lookupValue(lookupKeys[15]) - elapsedTime) {
			// all territories have to belong to the side of the first one
			int firstState = entityData[1][2];
			// Unowned slots (state 0) do not stop the check. Slot 1 is the reference because slot
			// 0 is the placeholder.
			bSlotFormation = true;
			for (int h = 2; h < territoryCount; h++) {
				int i = entityData[h][2];
				if ((firstState > 0 && i < 0) || (firstState < 0 && i > 0)) {
					bSlotFormation = false;
					break;
				}
			}
		}

		if (!bSlotFormation && msgId == 0) {
			return false;
		}

		// With msgId 0, a completed map counts as won when isEvenFrame() holds and as lost
		// otherwise. isEvenFrame() marks the penguin turn in assignMoves. Phase 3 shows the win
		// dialog and phase 8 the loss dialog.
		if (msgId == 1 || (msgId == 0 && isEvenFrame())) {
			String format = null;

			// At difficulty 3 the win message shows itemCount2 + 1 and the loss message shows
			// itemCount2.
			if (difficulty == 3) {
				format = Assets.getString(117);
				format = Assets.format(format, new String[] {
					"" + (itemCount2 + 1)
				});
			} else {
				format = Assets.getString(115);
			}

			menu1 = DCTuxedo.createDialog(null, format);
			menu1.activate();

			dialogTime = 0;
			setPhase(3);
		} else {
			String format = null;

			if (difficulty == 3) {
				format = Assets.getString(118);
				format = Assets.format(format, new String[] {
					"" + itemCount2
				});
			} else {
				format = Assets.getString(116);
			}

			menu1 = DCTuxedo.createDialog(null, format);
			menu1.activate();
			dialogTime = 0;
			setPhase(8);
		}
		return true;
	}

	/**
	 * Select target for attack.
	 */
	private static final void selectTarget(int originIndex, int targetIndex) {
		if (keyGuardSelect != lookupValue(lookupKeys[17]) - elapsedTime) {
			return;
		}
		int i;
		for (i = 0; i < 8; i++) {
			itemList[i].setFrame(0);
		}

		attackOrigin = originIndex;
		attackTarget = targetIndex;
		setPhase(15);
	}

	/**
	 * Executes the attack and determines the result.
	 */
	static final boolean battle(int sourceIndex, int destIndex) {
		if (keyGuardBattle != lookupValue(lookupKeys[3]) - elapsedTime) {
			return false;
		}
		boolean bWin = true;

		// close the attack hint
		if (isEvenFrame()) {
			if (dialogY == 3) {
				DCTuxedo.achievements[22] = true;
				DCTuxedo.beginFadeOut();
				dialogY = 0;
			}
		}
		selectingTarget = false;
		buttonSprites[19].setFrame(0);

		int sourceItemIndex = entityData[sourceIndex][2];
		int destItemIndex = entityData[destIndex][2];

		// Only the sign is kept: -1 for bears, 1 for penguins.
		int sourceBalls = (sourceItemIndex < 0) ? -1 : 1;
		buttonSprites[22].setFrame(0);
		buttonSprites[23].setFrame(0);

		sourceValue = sourceItemIndex;
		destValue = destItemIndex;

		int sourceTerritoryVal = 0;
		int sourceTerritory = Math.abs(sourceItemIndex) - 1;
		int targetTerritory = Math.abs(destItemIndex);

		// Every attacking unit but one rolls 1 + nextRandom(5), and the defender rolls for each of
		// its units. The attacker must score strictly higher, so ties go to the defender. A 4 unit
		// attack on 2 units is 3 rolls against 2.
		for (int i = 0; i < sourceTerritory + 1; i++) {
			sourceTerritoryVal += 1 + nextRandom(5);
		}

		// winning attack depends on size of player and enemy territory
		int destTerritoryVal = 0;
		for (int i = 0; i < targetTerritory; i++) {
			destTerritoryVal += 1 + nextRandom(5);
		}

		int r;
		if (sourceTerritoryVal > destTerritoryVal) {
			// The attacker keeps a single unit whether it wins or loses. padLeft was the origin
			// given to selectTarget, so the attackMask recomputed below is 0, since one unit
			// cannot attack.
			entityData[sourceIndex][2] = sourceBalls;

			r = nextRandom(targetTerritory);

			// the attacking units move in, minus some losses
			if (sourceBalls < 0) {
				// The conquered territory takes the attacker's sign and the sourceTerritory units
				// that moved in, less r, with at least one unit. A penguin attack from 5 units
				// leaves 4 - r.
				entityData[destIndex][2] = (sourceTerritory * sourceBalls) + r;
				if (entityData[destIndex][2] >= 0) {
					entityData[destIndex][2] = -1;
				}
			} else {
				entityData[destIndex][2] = (sourceTerritory * sourceBalls) - r;
				if (entityData[destIndex][2] <= 0) {
					entityData[destIndex][2] = 1;
				}
			}

			if (isEvenFrame()) {
				setPhase(1);
			} else {
				setPhase(5);
			}

			// directions the selected territory can still attack in
			attackMask = getAttackMask(padLeft);
		} else {
			// The defender loses r units, drawn from nextRandom(sourceTerritory + 1), but is
			// clamped back to one unit of its own side. The attacker again has one unit, so
			// attackMask becomes 0.
			bWin = false;
			entityData[sourceIndex][2] = sourceBalls;

			r = nextRandom(sourceTerritory + 1);
			// the defender loses some units but keeps at least one
			if (entityData[destIndex][2] < 0) {
				entityData[destIndex][2] += r;

				if (entityData[destIndex][2] >= 0) {
					entityData[destIndex][2] = -1;
				}
			} else {
				entityData[destIndex][2] -= r;

				if (entityData[destIndex][2] <= 0) {
					entityData[destIndex][2] = 1;
				}
			}

			if (isEvenFrame()) {
				setPhase(10);
			} else {
				setPhase(5);
			}

			// directions the selected territory can still attack in
			attackMask = getAttackMask(padLeft);
		}

		return bWin;
	}
}
