/*
 * Sets up and draws a round in stages, all through static state shared with GameCanvas, DCTuxedo and
 * LevelController. runStage is called with rising indices so the work can be spread across frames: it loads
 * stats and level data, builds sprites, calls initRound at index 5, and returns true only at 12.
 * initRound resets per-round values, works out a target point from the fixed-point position and
 * heading, and calls beginTransition. Each frame, updateDial and updateParticles advance the
 * values that paintHud and paintParticles draw. Stages 3 and 4 must have filled sprites before any
 * paint method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class Game {

	static void beginTransition(boolean fast) {

// Here phase may become 4, but execution goes on, so the branches below can still change phase or
// slide.
if(DCTuxedo.bonusStage)
{
	if(GameCanvas.getTeethTotal() == GameCanvas.getTeethTaken() && DCTuxedo.bonusStage)
		phase = 4;

}

		// Only a fast call made while itemsRemaining is 0 opens the dialog or moves phase on. Every other
		// call restarts slide at 700 and records fast.
		if (itemsRemaining == 0 && fast)
			if (GameCanvas.hitCount == 0) {

				if(DCTuxedo.bonusStage)
				{
					phase = 4;
					return;
				}

				// The dialog gets two entries before it opens, and retryMenuTime is reset so it grows in
				// from its start.
				retryMenu = DCTuxedo.createTextMenu(null, Resources.getLocalizedText(108));
				retryMenu.setCommand(202, 0);
				retryMenu.setCommand(203, 1);
				retryMenuTime = 0;
				retryMenu.reset();
				phase = 2;
				return;
			} else {
				// The nonzero hit count is copied out before phase changes, so it outlives the
				// reset of GameCanvas.hitCount in initRound.
				LevelController.bonusPoints = GameCanvas.hitCount;

				if(DCTuxedo.bonusStage)
				{
					phase = 4;
					return;
				}

				phase = 3;
			}
		else {
			// paintHud treats slide as a 0..700 progress value and interpolates positions with
			// slide / 700.
			slide = 700;
			fastMode = fast;
		}
	}

	public static final void initRound() {
		retryMenuTime = 0;
		// dialTicks starts at 256, and updateDial scales it into dialAngle.
		dialTicks = 255 + 1;

		// 80 ints give 20 particle slots. A type of 0 marks a slot as empty, and both particle
		// loops skip such slots.
		particles = new int[16 * 5];
		for (int idx = 0; idx < particles.length; ++idx)
			particles[idx] = 0;

		GameCanvas.clearEntities();
		GameCanvas.resetCamera();

		if(DCTuxedo.bonusStage)
            GameCanvas.cameraMode = 3;
        else
            GameCanvas.cameraMode = 2;

		// At most one message is shown per call. In the paused2 case only achievement 28 is
		// checked. Otherwise the first unset one of 1, 13, 14, 15 wins, and the last three are
		// also gated on featureMask bits 2, 4 and 16.
		if(DCTuxedo.bonusStage)
		{
			if (!DCTuxedo.shownHints[28]) {
				DCTuxedo.shownHints[28] = true;
				DCTuxedo.showMessage(Resources.getLocalizedText(106));
				DCTuxedo.openMessage();
			}
		}
		else
		{

		if (!DCTuxedo.shownHints[1]) {
			DCTuxedo.shownHints[1] = true;
			DCTuxedo.showMessage(Resources.getLocalizedText(92));
			DCTuxedo.openMessage();
		} else if (!DCTuxedo.shownHints[13] && LevelController.hasFlag(DCTuxedo.upgradeFlags, 2)) {
			DCTuxedo.shownHints[13] = true;
			DCTuxedo.showMessage(Resources.getLocalizedText(97));
			DCTuxedo.openMessage();
		} else if (!DCTuxedo.shownHints[14] && LevelController.hasFlag(DCTuxedo.upgradeFlags, 4)) {
			DCTuxedo.shownHints[14] = true;
			DCTuxedo.showMessage(Resources.getLocalizedText(98));
			DCTuxedo.openMessage();
		} else if (!DCTuxedo.shownHints[15] && LevelController.hasFlag(DCTuxedo.upgradeFlags, 16)) {
			DCTuxedo.shownHints[15] = true;
			DCTuxedo.showMessage(Resources.getLocalizedText(99));
			DCTuxedo.openMessage();
		}
		}

		phase = 1;
		// tick times each phase from its first frame, also when the key handler changes it first
		lastPhase = 0;

		// Base of 7, plus 2 for bit 2 and 3 for bit 4, so both bits give 12. flagArray is sized to
		// this itemsRemaining.
		itemsRemaining = 7;

		if (LevelController.hasFlag(DCTuxedo.upgradeFlags, 2))
			itemsRemaining += 2;

		if (LevelController.hasFlag(DCTuxedo.upgradeFlags, 4))
			itemsRemaining += 3;


        GameCanvas.hitCount = 0;
		GameCanvas.flagArray = null;
		GameCanvas.flagArray = new boolean[itemsRemaining];

		// angle keeps the heading in its upper 16 bits, and angle >> 16 recovers the 0..255 index
		// passed to GameCanvas.sin and GameCanvas.cos.
		angle = heading << 16;
		roundTime = 0;
		flightTime = 0;

		// aimLength is a quarter of tileWidth * speed, so tileWidth 16 and speed 8 give 32 pixels.
		aimLength = GameCanvas.tileWidth * speed >> 2;
		stepY = GameCanvas.tileWidth;
		halfTileSize = GameCanvas.tileWidth >> 1;

		// The target lies aimLength pixels from the pixel position along the heading. The >> 10
		// divides the sin/cos product by 1024.
		targetX = (launcherX >> 16) + (aimLength * GameCanvas.sin(angle >> 16) >> 10);
		targetY = (launcherY >> 16) + (aimLength * GameCanvas.cos(angle >> 16) >> 10);

		// A delta of 0 recomputes dialX and dialY from the current dialTicks without moving the
		// dial.
		updateDial(0);

		// itemsRemaining is at least 7 here, so beginTransition takes its slide branch: slide becomes 700
		// and fastMode true.
		beginTransition(true);

		awaitingItem = true;
		shotInPlay = true;

		// Mode 1 cancels the slide that was just started.
		if (mode == 1)
			slide = 0;

		paused = false;
	}

	/**
	 * Performs one setup step for the given index and returns false, except at 12. Unknown indices
	 * do nothing and also return false.
	 */
	public static final boolean runStage(int stageIndex) {

		if (stageIndex == 0) {
			// The stats array is allocated only once and reused on later rounds.
			if (GameCanvas.stats == null)
				GameCanvas.stats = new short[32];

			GameCanvas.resetStats();

			delay = 200;
			stageMessage = 0;
			frameData = DCTuxedo.spriteData;
			retryMenuTime = 0;
		}

		else if (stageIndex == 1) {
			// Stream 65538 is read with goal 0 only while physicsParams is null, then again with the
			// level goal. Any exception is swallowed, so a failed load still lets the caller go on
			// to the next stage.
			try {
				if (GameCanvas.physicsParams == null)
					GameCanvas.loadLevel(Resources.openResourceStream(65538), 0, true, 0);
				GameCanvas.loadLevel(Resources.openResourceStream(65538),
						DCTuxedo.getLevelToLoad(), false, 1);
			} catch (Exception techEx) {
			}
		}

		else if (stageIndex == 2) {
            GameCanvas.moveScaleX = GameCanvas.tileWidth * 12 << 8 + 1;
            GameCanvas.moveScaleY = GameCanvas.tileHeight * 12 << 8 + 1;

			alarm = true;

            GameCanvas.actorSprite = new Sprite(new short[][]{frameData[52],
					frameData[50], frameData[70], frameData[63],
					frameData[39], frameData[69], frameData[51]}, false);
		}

		else if (stageIndex == 3) {
			// The array is created once. Stage 4 writes into it without a null check, so stage 3
			// must run first.
			if (sprites == null)
				sprites = new Sprite[24];

			sprites[1] = new Sprite(frameData[53], false);
			sprites[3] = new Sprite(frameData[55], false);
			sprites[4] = new Sprite(frameData[56], false);
			sprites[6] = new Sprite(frameData[44], false);
			sprites[12] = new Sprite(frameData[64], true);
			sprites[13] = new Sprite(frameData[65], false);
			sprites[20] = new Sprite(frameData[109], false);
			sprites[21] = new Sprite(frameData[111], false);
			sprites[22] = new Sprite(frameData[110], false);

            GameCanvas.digitFont = new Sprite(GameCanvas.spriteData[28], false);

			ladderSprite = new Sprite(frameData[18], false);
			sprites[5] = new Sprite(frameData[52], false);
		}

		else if (stageIndex == 4) {
			sprites[7] = new Sprite(frameData[49], false);
			sprites[16] = new Sprite(frameData[48], false);
			sprites[17] = new Sprite(frameData[47], false);
			sprites[18] = new Sprite(frameData[46], false);
			sprites[19] = new Sprite(frameData[45], false);
			sprites[11] = new Sprite(frameData[68], false);
			sprites[8] = new Sprite(frameData[72], false);
			sprites[9] = new Sprite(frameData[73], false);
			sprites[14] = new Sprite(frameData[21], true);

			sprites[15] = new Sprite(frameData[66], true);
			sprites[23] = new Sprite(frameData[31], false);
		}

		else if (stageIndex == 5) {
			initRound();
		}

		else if (stageIndex == 6) {
            GameCanvas.applyBackdropTheme(3);
		}

        else if (stageIndex == 7) {
            GameCanvas.loadScreenImages();
        }

        else if (stageIndex == 8) {
            if (DCTuxedo.bonusStage)
                GameCanvas.loadLabels();
        }

        else if (stageIndex == 9) {

		    // Clears the round flags and centres the camera on actorSprite. Its posX and posY
		    // are 16.16 fixed-point, so >> 16 gives pixels.
		    playerSprite = new Sprite(frameData[1], true);
			shotInPlay = false;
			awaitingItem = false;
			introStarted = false;
			int x = GameCanvas.actorSprite.posX >> 16;
			int y = GameCanvas.actorSprite.posY >> 16;
            GameCanvas.updateCamera(0, x - (DCTuxedo.screenWidth >> 1), y - (DCTuxedo.screenHeight >> 1));
		}

		else if (stageIndex == 10) {
			Resources.setSoftKey(9, 0);
            GameCanvas.musicIndex = 0;
            counterTotal = GameCanvas.levelTarget;

			// When the current level's flag is at least 2, stat 28 replaces levelTarget as the map
			// choice.
			if (DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2)
                counterTotal = GameCanvas.getTeethTotal();
		}

		else if (stageIndex == 11) {
			// For "en", "us" and "xx" the message sprites are drawn. Any other language code
			// instead draws strings 2, 45 and 22 as text through paintMessage.
			if (Resources.languageNames[Resources.languageIndex].compareTo("en") == 0 || Resources.languageNames[Resources.languageIndex].compareTo("us") == 0 || Resources.languageNames[Resources.languageIndex].compareTo("xx") == 0)
				usesCustomLang = false;
			else
			{
				usesCustomLang = true;
				titleText = Resources.getLocalizedText(2);
				hintText = Resources.getLocalizedText(45);
				footerText = Resources.getLocalizedText(22);
			}

		}

		else if (stageIndex == 12)
			return true;
		return false;
	}

	/**
	 * Draws in layers, back to front: the marker at the position, the aim line and arrow, the dot
	 * arc for modes 1 and 2, the moving sprite and item row, the hint, actorSprite, and last a
	 * stage message.
	 */
	static void paintHud(Graphics g) {
        int screenX = GameCanvas.cameraX;
        int screenY = GameCanvas.cameraY;

        // launcherX and launcherY are 16.16 fixed-point. The shift gives pixels, and subtracting the
        // camera gives screen coordinates.
        int playerX = (launcherX >> 16) - screenX;
        int playerY = (launcherY >> 16) - screenY;

		// Sprite 13 is preferred, and sprite 12 is drawn only while 13 is hidden.
		if (!sprites[13].isHidden())
            sprites[13].draw(g, playerX, playerY);
		else
            sprites[12].draw(g, playerX, playerY);

		// Lines offset by one and two pixels in three colours build a thick line from the position
		// to the target.
		g.setColor(1117966);
		g.drawLine(playerX, playerY, targetX - screenX, targetY - screenY);
		g.setColor(4010021);
		g.drawLine(playerX - 1, playerY, targetX - screenX - 1, targetY - screenY);
		g.drawLine(playerX, playerY - 1, targetX - screenX, targetY - screenY - 1);
		g.setColor(5981741);
		g.drawLine(playerX - 2, playerY, targetX - screenX - 2, targetY - screenY);
		g.drawLine(playerX, playerY - 2, targetX - screenX, targetY - screenY - 2);

        sprites[1].draw(g, playerX, playerY);

		// The 0..255 angle becomes degrees through * 360 >> 8, is shifted by 270, folded and
		// divided by 12, then offset by 2 and clamped to 0..31. Heading 64 gives 90, then -180,
		// abs 180, 15, and frame 17.
		int arrowFrame = Math.abs((((angle >> 16) * 360 >> 8) - 270) % 360) / 12;
		arrowFrame += 2;

		if (arrowFrame < 0)
			arrowFrame = 0;

		if (arrowFrame > 31)
			arrowFrame = 31;

        sprites[23].setFrame(arrowFrame);
        sprites[23].draw(g, targetX - screenX, targetY - screenY);

		if (mode == 2) {
			int camX = GameCanvas.cameraX;
			int camY = GameCanvas.cameraY;
			int startY = endY - camY;
			// Vertical distance from endY to dialY in 8.8 fixed-point, split into 15 steps, so
			// the dots walk from endY toward dialY.
			int dotStep = ((startY - (dialY - camY)) << 8) / 15;
			int dotY = startY << 8;
			int endScreenX = endX - camX;
			int anchorX = endX - camX;

			// The four slot values are set before the loop that calls GameCanvas.cubicInterp for each
			// dot's x.
			GameCanvas.splinePoints[0] = anchorX;
			GameCanvas.splinePoints[1] = endScreenX;
			GameCanvas.splinePoints[2] = anchorX;
			GameCanvas.splinePoints[3] = anchorX;

			int bendScale = 1;
			if (!shotInPlay)
				bendScale = 3;
			GameCanvas.splinePoints[0] += endScreenX;
			GameCanvas.splinePoints[0] >>= 1;

			// The bend oscillates with dialTicks, at 7 ± 13*bendScale*cos/1024. Multiplying by (700 -
			// slide) / 700 gives the full bend at slide 0 and none at 700.
			int deltaX = (7 + (((13 * bendScale * GameCanvas.cos((dialTicks >> 1) & 0xFF)) >> 10)));
			GameCanvas.splinePoints[3] = (anchorX - deltaX * ((700) - slide) / 700);

			for (int t = 0; t < 15; t++) {
				int idx = t;

				if (!shotInPlay)
					idx = Math.min(t, 15);

				int dotX = GameCanvas.cubicInterp((idx << 8 + 4) >> 4);

				dotY -= dotStep;

                sprites[11].draw(g, dotX, dotY >> 8);
			}
		}

		else if (mode == 1) {
			int camX = GameCanvas.cameraX;
			int camY = GameCanvas.cameraY;
			int startY = endY - camY;
			int dotStep = (startY - (dialY - camY) << 8) / 15;
			int dotY = startY << 8;

			int endScreenX = endX - camX;
			int anchorX = dialX - camX;

			GameCanvas.splinePoints[0] = anchorX;
			GameCanvas.splinePoints[1] = endScreenX;
			GameCanvas.splinePoints[2] = anchorX;
			GameCanvas.splinePoints[3] = anchorX;

			// In mode 1 the control points bend only while not running.
			if (!shotInPlay) {
				GameCanvas.splinePoints[0] += endScreenX;
				GameCanvas.splinePoints[0] >>= 1;

				int deltaX = (25 + (((50 * GameCanvas.cos((dialTicks >> 1) & 0xFF)) >> 10)));

				GameCanvas.splinePoints[3] = (anchorX - deltaX * ((700) - slide) / 700);
			}

			int extraDots = 0;
			if (!shotInPlay)
				extraDots = 3;

			// While not running, three extra dots are drawn. idx is clamped to 15, so they reuse
			// the last x but keep stepping down in y.
			for (int t = 0; t < 15 + extraDots; t++) {
				int idx = t;

				if (!shotInPlay)
					idx = Math.min(t, 15);

				int dotX = GameCanvas.cubicInterp((idx << 8 + 4) >> 4);

				dotY -= dotStep;

                sprites[11].draw(g, dotX, dotY >> 8);
			}

		}


		// Items are spaced 1.5 tiles apart, for example 24 pixels with tileWidth 16.
		int itemSpacing = 30 * GameCanvas.tileWidth / 20;

		// This is how many spacings fit left of endX on screen, plus 2. shownCount caps it at itemsRemaining.
		int slotsOnScreen = (endX - GameCanvas.cameraX) / itemSpacing + 2;

		int crateFrame = 0;
		int rowShift = 0;
		int rowStyle = 0;
		int shakeFrame = 0;

		int shownCount = Math.min(slotsOnScreen, itemsRemaining);
		int startCrate = 0;

		if (mode == 1 || mode == 2) {
			// While slide is non-negative, the first item slot is taken by the moving sprite, so
			// the row starts at 1.
			if (slide >= 0) {
				startCrate = 1;

				int fromX;

				if (mode == 2)
					fromX = endX - GameCanvas.cameraX;
				else
					fromX = dialX - GameCanvas.cameraX;

				int fromY = dialY - GameCanvas.cameraY;
				int toX = endX - GameCanvas.cameraX;
				int toY = endY - GameCanvas.cameraY - 22;

				// Frame 0 at slide 700, 1 for 234..467, and 2 near 0. Its position interpolates
				// from (fromX, fromY) at slide 0 to (toX, toY) at slide 700.
				int carFrame = 2 - slide / 234;
				int carX = (fromX + (toX - fromX) * slide / 700);
				int carY = (fromY + (toY - fromY) * slide / 700);
                GameCanvas.actorSprite.play(ANIM_CAR, 1, false);
                GameCanvas.actorSprite.setFrame(carFrame);
                GameCanvas.actorSprite.draw(g, carX, carY);
			}
		}

		// A non-negative rowShiftTimer switches the row to the case 1 drawing. It sets a frame of
		// rowShiftTimer / 126 and shifts the row left by rowShiftTimer * itemSpacing / 750.
		if (rowShiftTimer >= 0) {
			crateFrame = rowShiftTimer / 126;
			rowShift = rowShiftTimer * itemSpacing / 750;
			rowStyle = 1;
			shakeFrame = rowShiftTimer / 126;

		}

		for (int slot = startCrate; slot < shownCount; slot++) {
			int itemX = endX - slot * itemSpacing - rowShift - GameCanvas.cameraX;

			if (mode == 1 || mode == 2)
				itemX = itemX - 8;

			int itemY = endY - GameCanvas.cameraY;

			switch (rowStyle) {
			case 0:
				// Slots where (slot + itemsRemaining) % 3 is 0 show the picked item sprite only when
				// itemSwapTimer is over 2000. Otherwise default falls through and draws sprite 6,
				// like cases 1 and 2.
				switch ((slot + itemsRemaining) % 3) {
				default:
					if ((itemSwapTimer > 2000)) {
                        sprites[pickItemSprite()].draw(g, itemX, itemY);
						break;
					}

				case 1:
				case 2:
                    sprites[6].draw(g, itemX, itemY);

					break;

				}
				break;

			case 1:
				// The + binds before the &, so (slot + itemsRemaining) & 2 alternates sprites 5 and 15 in
				// pairs.
				if (((slot + itemsRemaining & 2) == 0)) {
                    sprites[5].setFrame(crateFrame);
                    sprites[5].draw(g, itemX, itemY);
				} else {
                    sprites[15].setFrame(shakeFrame);
                    sprites[15].draw(g, itemX, itemY);
				}

				break;

			}

		}

		// The marker moves from the left end of the row at slide 0 to one spacing left of the
		// screen edge at slide 700. It is drawn 8 pixels higher.
		if ((slide >= 0) && (!fastMode)) {
			int markerY = endY - GameCanvas.cameraY;
			int offscreenX = GameCanvas.cameraX - itemSpacing;
			int markerX = endX - shownCount * itemSpacing - rowShift;

			if (markerX > offscreenX) {
				markerX -= ((markerX - offscreenX) * slide / 700) + GameCanvas.cameraX;

		        GameCanvas.actorSprite.play(ANIM_MARKER, 1, false);
		        GameCanvas.actorSprite.draw(g, markerX, markerY - 8);
			}
		}

		if(!DCTuxedo.bonusStage)
        if (LevelController.hasFlag(DCTuxedo.upgradeFlags, 16))
			sprites[14].draw(g, hintX - GameCanvas.cameraX, hintY - GameCanvas.cameraY);

		if (!awaitingItem) {
			if ((mode == 1) && (!shotInPlay)) {

				// Angles above 0x80 are mirrored, so the folded 0..128 value gives frames 3 to 9
				// (128 / 19 is 6).
				int foldedAngle = dialAngle;

				if (foldedAngle > 0x80)
					foldedAngle = 0xff - foldedAngle;

				int frameStep = foldedAngle / 19;

                GameCanvas.actorSprite.play(ANIM_SIDE_B, 0, false);
                GameCanvas.actorSprite.setFrame(frameStep + 3);

			} else if ((mode == 2) && (!shotInPlay)) {
				// Rotated by 64, angles up to 0x80 give frames 1 to 6 and all others give frame 0.
				int rotatedAngle = (dialAngle + 64) & 0xff;
				int sideFrame = 0;
				if ((rotatedAngle <= 0x80)) {
					sideFrame = 1 + (rotatedAngle / 22);
				}

                GameCanvas.actorSprite.play(ANIM_SIDE_A, 0, false);
                GameCanvas.actorSprite.setFrame(sideFrame);
			} else if (shotInPlay) {
				// alarm makes each animation start only once per change of lift: ANIM_START when
				// lift turns positive, ANIM_END when it falls to 0 or below.
				if (lift > 0) {
					if (alarm) {
						alarm = false;

                        GameCanvas.actorSprite.play(ANIM_START, 100000, false);
					}
				} else if (!alarm) {
					alarm = true;

                    GameCanvas.actorSprite.play(ANIM_END, 100000, false);
				}
			}

            GameCanvas.actorSprite.draw(g, (GameCanvas.actorSprite.posX >> 16) - screenX, (GameCanvas.actorSprite.posY >> 16) - screenY);
		}

        if(DCTuxedo.bonusStage)
            return;

		// Messages appear only while slide is positive or phase is 3.
		if ((slide <= 0) && (phase != 3))
			return;

		switch (stageMessage) {
		case 0:
			return;

		case 1:
			paintMessage(g, sprites[20], hintText);
			break;

		case 2:
			paintMessage(g, sprites[21], footerText);
			break;

		case 3:
			paintMessage(g, sprites[22], titleText);
			break;

		default:
			return;
		}
	}

	private final static void paintMessage(Graphics g, Sprite animation,
			String text) {

        int centerX = (launcherX >> 16) - GameCanvas.cameraX;
        // Text is lifted one tile above the position. Sprite messages sit on it.
        int centerY = (launcherY >> 16) - GameCanvas.cameraY - (usesCustomLang ? GameCanvas.tileHeight : 0);

		if (usesCustomLang) {
			DCTuxedo.textRenderers[0].drawString(g, text, centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);

			return;
		}

		if (!animation.isHidden())
			animation.draw(g, centerX, centerY);

	}

	/**
	 * Rewinds the three stage message sprites to their first frame.
	 */
	final static void resetAnimations() {
        sprites[20].setFrame(0);
        sprites[21].setFrame(0);
        sprites[22].setFrame(0);
	}

    public static final byte EMPTY_TILE = 27;

    public static final byte FLOOR_TILE = 7;

    public static final byte WATER_TILE = 26;

    public static final byte LAVA_TILE = 28;

    public static final byte ICE_TILE = 29;

    public static final byte PIT_TILE = 30;

    public static final int EMPTY_TILE_ID = EMPTY_TILE;

    public static final int BLOCK_ID = 31;

    public static final byte ITEM_TILE = 17;

    public static final byte STAIRS_TILE = 14;

    // Tile ids the GameCanvas world reads. 27 is the empty cell that taken tiles become (tileRules),
    // so it is the passable tile of moveTo; the teeth are the targets counted as stats 28 and 29.
    public static final byte tileEmpty = EMPTY_TILE;

    public static final byte tileWall = EMPTY_TILE;

    public static final byte tileSolid = 23;

    public static final byte tileGoal = BLOCK_ID;

    public static final byte tileCrate = WATER_TILE;

    public static final byte bombTile = tileCrate;

    public static final byte bronzeTile = tileEmpty;

    public static final byte TILE_TOOTH = ICE_TILE;

    public static final byte TILE_SPECIAL_TOOTH = PIT_TILE;

    public static final byte tileDoorA = TILE_TOOTH;

    public static final byte tileDoorB = TILE_SPECIAL_TOOTH;

    public static final byte pickupTileA = TILE_TOOTH;

    public static final byte pickupTileB = TILE_SPECIAL_TOOTH;

    public static final byte TILE_BLOCK_DEATH = LAVA_TILE;

    public static final byte TILE_EXIT_ON = 24;

    public static final byte TILE_EXIT_OFF = 25;

    public static final byte TILE_BORDER_TOP = 16;

    public static final byte TILE_BORDER_BOTTOM = 15;

    public static final byte fillTile = TILE_BORDER_BOTTOM;

    // The slope tiles: the ids of slopeTiles, which moveTo reads in groups of five.
    public static final byte[] blockingTiles = { 18, 8, 3, 12, 0, 5, 20, 1, 6, 13, 21, 19, 4, 9 };

    public static boolean smoothScroll;

	public static final byte tileRules[][] = {

			{ 0, 5, 1 },

			{ 1, 6, 1 }, { 2, 7, 1 }, { 3, 8, 1 }, { 4, 9, 1 },
			{ 5, 27, 1 }, { 6, 27, 1 }, { 7, 10, 1 }, { 8, 27, 1 },
			{ 9, 27, 1 }, { 10, 27, 0 }, { 27, 27, 0 }, { 26, 27, 0 },
			{ 29, 27, 0 }, { 30, 27, 0 } };

	public static final short statWeights[] = { 0, 0, 0, 0, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 2, 0 };

	public static final int[] slopeTiles = { 18, 8, 3, -1, -1, 12, 0, 5, 20,
			-1, 1, 6, 13, 21, -1, 19, 4, 9, -1, -1 };

	public static final int tileCollisionData[] = { 22, 9, 10, 23, 9, 10, 24, 9, 10,
			20, 17, 18, 21, 17, 18, 14, 13, 14, 15, 13, 14, 16, 13, 14, 17, 13,
			14, 18, 21, 22, 19, 21, 22, 12, 21, 22, 13, 21, 22, 2, 11, 12, 7,
			11, 12, 10, 11, 12, 0, 11, 12, 1, 11, 12, 3, 11, 12, 4, 11, 12, 5,
			11, 12, 6, 11, 12, 8, 11, 12, 9, 11, 12 };

	public static int delay;
	public static int phase;
	static Sprite playerSprite;

	public static Menu retryMenu;
	static int retryMenuTime;
	/**
	 * launcherX and launcherY are 16.16 fixed-point positions.
	 */
	public static int launcherX;
	public static int launcherY;
	static int angle;
	static int roundTime;
	static int aimLength;
	static int stepY;
	static int targetX;
	static int targetY;
	static int flightTime;
	public static int heading;
	public static int speed;
	public static int cameraX;
	public static int cameraY;
	public static int endX;
	public static int endY;
	public static int dialSwingPercent;
	public static int dialSpeedPercent;
	public static int mode;
	/**
	 * A value of 700 starts a slide, and 0 or below means no slide is in progress.
	 */
	static int slide;
	static int lift;
	static int rowsTotal;
	static int halfTileSize;

	static int lastStage;
	static int stageMessage;
	public static int hintX;
	public static int hintY;
	static int counterTotal;

	public static int itemsRemaining;
	public static boolean shotInPlay;
	static boolean awaitingItem;
	static boolean introStarted;
	static boolean showOutro;
	static int dialX;
	static int dialY;
	private static boolean usesCustomLang;
	public static String titleText;
	public static String hintText;
	public static String footerText;

	private static int dialTicks;
	/**
	 * The 0..255 angle derived from dialTicks. It sets the HUD frame and the arc control points.
	 */
	private static int dialAngle;
	static boolean alarm;
	static boolean fastMode;
	public static boolean paused;

	public static Sprite[] sprites;
	private static short[][] frameData;
	private static Sprite ladderSprite;

	public static final int ANIM_START = 1;
	private static int ANIM_SIDE_A = 2;
	public static final int ANIM_SIDE_B = 3;
	private static int ANIM_MARKER = 4;
	private static int ANIM_CAR = 5;
	public static final int ANIM_END = 6;
	static int rowShiftTimer;
	static int itemIndex;
	static int itemSwapTimer;
	// four ints per particle: x, y, type, vertical speed
	static int particles[];

	/**
	 * Adds ms to dialTicks, then derives dialAngle = dialTicks * dialSpeedPercent / 100 masked to
	 * 0..255. dialX swings up to 1.5 tiles around endX and dialY up to a tile below endY + 2
	 * tile heights, both scaled by dialSwingPercent percent. With tileWidth 16 and power 100 these are
	 * 24 and 16 pixels.
	 */
	static void updateDial(int ms) {
		dialTicks += ms;
		int power = dialSwingPercent;
		int scale = dialSpeedPercent;

		int deltaX = (GameCanvas.tileWidth >> 1) * 3 * power / 100;
		int deltaY = GameCanvas.tileWidth * power / 100;
		dialAngle = (dialTicks * scale / 100) & 0xff;

		int twoTileHeights = GameCanvas.tileHeight << 1;

		int cos = GameCanvas.cos(dialAngle);
		dialX = (endX + ((deltaX * cos) >> 10));
		int dy = ((deltaY * GameCanvas.sin(dialAngle)) >> 10);

		// In mode 1 the vertical swing is folded to non-negative, so dialY never rises above
		// endY + 2 tile heights.
		if (mode == 1)
			if (dy < 0)
				dy = -dy;

		dialY = (endY + twoTileHeights + dy);
	}

	static final void updateParticles(int ms) {
		for (int p = 0; p < 16 * 5; p += 4) {
			int frame = 0;

			// Only particle types whose (type - 1) % 8 is 2 or 6 move. Other types stay where they
			// are.
			if ((particles[p + 2] != 0)
					&& (((frame = (particles[p + 2] - 1) % 8) == 2) || (frame == 6))) {
				particles[p + 3] += ms << 2;

				// Speed is held at 10000 while it sits between 10000 and 80000.
				if (particles[p + 3] > 10000 && particles[p + 3] < 80000)
					particles[p + 3] = 10000;

				// Below 160000 the particle checks whether its tile is empty, skipping the outer
				// columns. An empty tile sets speed to 160000, and later calls then add ms * 30 each time.
				if (particles[p + 3] < 80000 * 2) {
					int tileX = (particles[p + 0] >> 16) / GameCanvas.tileWidth;
					int tileY = (particles[p + 1] >> 16) / GameCanvas.tileHeight;
					if (tileX >= 1 && tileX < GameCanvas.mapCols - 1)
						if (tileY >= 0 && tileY < GameCanvas.mapRows)
							if (GameCanvas.getTile(tileX, tileY) == EMPTY_TILE_ID)
								particles[p + 3] = 80000 * 2;
				} else if (particles[p + 3] > 80000 * 2)
					particles[p + 3] += ms * 30;

				particles[p + 1] += (particles[p + 3] >> 4) * ms;

				// Once a particle passes GameCanvas.mapPixelHeight in y, all four ints are zeroed, which
				// frees the slot.
				if (particles[p + 1] >> 16 > GameCanvas.mapPixelHeight)
					for (int j = 0; j < 4; j++)
						particles[p + j] = 0;
			}
		}
	}

	static final void paintParticles(Graphics g) {
		for (int p = 0; p < 16 * 5; p += 4) {
			int x = (particles[p + 0] >> 16) - GameCanvas.cameraX;
			int y = (particles[p + 1] >> 16) - GameCanvas.cameraY;

			int type = 0;
			if ((type = particles[p + 2]) != 0) {
				// The type packs sprite and frame together: type 11 gives frame 2 of sprite 4.
				int frame = (type - 1) & 7;
				int spriteOffset = (type - 1) / 8;
				sprites[3 + spriteOffset].setFrame(frame);
				sprites[3 + spriteOffset].draw(g, x, y);
			}
		}
	}

	/**
	 * Maps itemIndex 0..4 to sprite slots 17, 18, 19, 7 and 16. Any other index gives -1.
	 */
	static final int pickItemSprite() {
		if (itemIndex == 0)
			return 17;
		if (itemIndex == 1)
			return 18;
		if (itemIndex == 2)
			return 19;
		if (itemIndex == 3)
			return 7;
		if (itemIndex == 4)
			return 16;

		return -1;
	}

	static final void paintLadder(Graphics g) {
		int w = ladderSprite.getWidth();

		int x = endX - GameCanvas.cameraX - w;

		// Frame 1 is tiled leftward from endX until it passes the left edge. Frame 0 then caps the
		// end at endX.
		int tileCount = x / w + 2;
		int y = endY - GameCanvas.cameraY;

		ladderSprite.setFrame(1);

		for (int a = 0; a < tileCount; a++) {
			ladderSprite.draw(g, x, y);
			x -= w;
		}

		ladderSprite.setFrame(0);
		ladderSprite.draw(g, endX - GameCanvas.cameraX, y);
	}

	static void paintItemCount(Graphics g) {
		int itemsLeft = itemsRemaining;

		// The box sits one tile left of endX in mode 0 and two tiles left otherwise.
		int boxOffsetX = (mode == 0) ? -GameCanvas.tileWidth : (-GameCanvas.tileWidth << 1);

		int x = (endX - GameCanvas.cameraX) + boxOffsetX;
		int y = endY - GameCanvas.cameraY + 4;

		sprites[8].draw(g, x, y);

		x += 4;
		y += 4;

		// itemsRemaining is drawn as two digit frames, with the tens digit only when itemsRemaining is 10 or more.
		// For example, 12 draws frames 1 and 2.
		if (itemsLeft >= 10) {
			sprites[9].setFrame(itemsLeft / 10);
			sprites[9].draw(g, x, y);
		}

		x += sprites[9].getWidth() + 4;
		sprites[9].setFrame(itemsLeft % 10);
		sprites[9].draw(g, x, y);
	}

	/**
	 * Set by DCTuxedo while fire is held and by the "continue" soft key (command 1) of the result
	 * pages; the result pages end when it is set.
	 */
	public static boolean continuePressed;
	/**
	 * Items of the current round, the most hits a round can give; the '*' cheat takes it as the
	 * bonus.
	 */
	public static int bonusTotal;

	// Launch speed per unit of speed and gravity, both 16.16 pixels per millisecond.
	private static final int LAUNCH_SCALE = 2500;
	private static final int GRAVITY = 20;
	// Aim turn rate in 16.16 angle units per millisecond (256 units are a full turn).
	private static final int TURN_RATE = 6000;
	private static boolean fireHeld;
	private static int lastPhase;
	private static int phaseTimer;
	private static int shotBase;
	private static int shotHits;
	private static int bounces;

	/**
	 * Advances the level by ms milliseconds. DCTuxedo calls it every frame of scene 1001 and
	 * sets inputFlags (1 left, 2 right, 4 up, 8 down, 0x10 fire), continuePressed and phase from its
	 * key handler.
	 */
	public static void tick(int ms) {
		if (phase != lastPhase) {
			lastPhase = phase;
			phaseTimer = 0;
		}
		phaseTimer += ms;
		DCTuxedo.updateMessageBox(ms);

		switch (phase) {
		case 1:
			updateRound(ms);
			break;

		case 2:
			// The retry dialog grows in while retryMenuTime counts up.
			retryMenuTime += ms;
			retryMenu.tick(ms);
			break;

		case 3:
			// The success message shows for a moment. Then a won level goes on in mode 1002,
			// where LevelController.bonusPoints (the hits of this round) adds to the score and
			// flagArray gives the shots; a bonus stage level has its result pages here.
			updateWorld(ms);
			if (stageMessage != 3) {
				stageMessage = 3;
				resetAnimations();
			}
			if (phaseTimer > 1500) {
				if (DCTuxedo.bonusStage) {
					phase = 4;
				} else {
					Resources.clearSoftKeys();
					DCTuxedo.enterScene(1002);
				}
			}
			break;

		case 4:
			// The bonus stage is over: its score opens the result pages (labels loaded in
			// runStage(8)).
			updateWorld(ms);
			GameCanvas.roundTarget = GameCanvas.levelTarget;
			GameCanvas.showResultDialog(GameCanvas.getTeethTaken(), GameCanvas.roundTarget, GameCanvas.getTeethTotal());
			GameCanvas.resultTimer = GameCanvas.getResultTimerStart();
			GameCanvas.messageTimer = 0;
			if (GameCanvas.resultMenu != null)
				GameCanvas.resultMenu.reset();
			continuePressed = false;
			phase = 5;
			break;

		case 5:
		case 6:
			GameCanvas.messageTimer += ms;
			GameCanvas.resultTimer += ms;
			if (phase == 5 && GameCanvas.resultMenu != null)
				GameCanvas.resultMenu.tick(ms);
			else if (phase == 6 && GameCanvas.statsMenu != null)
				GameCanvas.statsMenu.tick(ms);

			// Continue (soft key 1 or fire) scores the bonus stage and leaves for the map or shop.
			if (continuePressed) {
				continuePressed = false;
				Resources.clearSoftKeys();
				DCTuxedo.finishLevel(0);
			}
			break;
		}
	}

	/**
	 * One frame of play: the item arrives, is aimed and launched, flies and collides, and the
	 * next one follows until the queue is empty.
	 */
	private static void updateRound(int ms) {
		if (!introStarted) {
			// First frame of the level: intro wipe and the start message.
			introStarted = true;
			roundTime = 0;
			stageMessage = 1;
			resetAnimations();
			continuePressed = false;
			fireHeld = true;
			bonusTotal = itemsRemaining;
		}
		roundTime += ms;

		boolean fire = (DCTuxedo.inputFlags & 0x10) != 0;
		boolean pressed = fire && !fireHeld;
		fireHeld = fire;

		updateDial(ms);

		// While slide runs the next item travels from the row to the launcher.
		if (slide >= 0) {
			slide -= ms;
			if (slide < 0)
				slide = -1;
		}

		if (rowShiftTimer >= 0)
			rowShiftTimer -= ms;

		if (awaitingItem && slide < 0 && itemsRemaining > 0) {
			// the next item is ready on the launcher
			awaitingItem = false;
			shotInPlay = false;
		}

		if (!shotInPlay) {
			// Aiming: left and right turn the heading between right (64) and left (192).
			if ((DCTuxedo.inputFlags & 1) != 0)
				angle += TURN_RATE * ms;
			if ((DCTuxedo.inputFlags & 2) != 0)
				angle -= TURN_RATE * ms;
			if (angle < 64 << 16)
				angle = 64 << 16;
			if (angle > 192 << 16)
				angle = 192 << 16;

			itemSwapTimer += ms;
			if (itemSwapTimer > 4000) {
				itemSwapTimer = 0;
				itemIndex = GameCanvas.nextRandom(5);
			}
		}

		targetX = (launcherX >> 16) + (aimLength * GameCanvas.sin(angle >> 16) >> 10);
		targetY = (launcherY >> 16) + (aimLength * GameCanvas.cos(angle >> 16) >> 10);

		Sprite item = GameCanvas.actorSprite;

		if (!shotInPlay && !awaitingItem) {
			// The item waits on the machine in mode 0 and on the swinging dial point otherwise.
			if (mode == 0) {
				item.posX = launcherX;
				item.posY = launcherY;
			} else {
				item.posX = dialX << 16;
				item.posY = dialY << 16;
			}
			GameCanvas.actorWidth = 0;
			GameCanvas.actorHeight = 0;

			if (pressed && slide < 0 && itemsRemaining > 0)
				launch();
		} else if (shotInPlay && !awaitingItem) {
			fly(ms);
		}

		updateWorld(ms);
	}

	private static void launch() {
		DCTuxedo.closeMessage();

		int power = Math.max(speed, 4) * LAUNCH_SCALE;
		GameCanvas.velocityX = power * GameCanvas.sin(angle >> 16) >> 10;
		GameCanvas.velocityY = power * GameCanvas.cos(angle >> 16) >> 10;
		GameCanvas.actorWidth = halfTileSize << 1;
		GameCanvas.actorHeight = halfTileSize << 1;
		GameCanvas.shotState = 1;

		shotInPlay = true;
		flightTime = 0;
		bounces = 0;
		itemsRemaining--;
		rowShiftTimer = 750;
		shotHits = GameCanvas.hitCount;
		shotBase = GameCanvas.getTeethTaken() + GameCanvas.getTargetsHit();

		if (stageMessage != 0) {
			stageMessage = 0;
			resetAnimations();
		}

		sprites[13].play(0, 1, true);
		GameCanvas.spawnEntity(GameCanvas.actorSprite.posX >> 16, GameCanvas.actorSprite.posY >> 16, 2);
	}

	/**
	 * Moves the launched item under gravity through the map. Tiles are hit with moveTo (mode 2
	 * takes target tiles) and the level's objects with updateSprites.
	 */
	private static void fly(int ms) {
		Sprite item = GameCanvas.actorSprite;
		flightTime += ms;

		GameCanvas.velocityY += GRAVITY * ms;
		if (GameCanvas.velocityY > 40000)
			GameCanvas.velocityY = 40000;

		int dx = GameCanvas.velocityX * ms;
		int dy = GameCanvas.velocityY * ms;

		GameCanvas.collisionNormalX = 0;
		GameCanvas.collisionNormalY = 0;
		GameCanvas.prevActorX = item.posX;
		GameCanvas.prevActorY = item.posY;

		int hit = GameCanvas.moveTo(item.posX - (halfTileSize << 15), item.posY - (halfTileSize << 15),
				halfTileSize, halfTileSize, dx, dy, 2);

		boolean over = flightTime > 8000;

		if (hit == 0) {
			item.posX += dx;
			item.posY += dy;
		} else if (hit == 3) {
			over = true;
		} else {
			item.posX += GameCanvas.allowedMoveX;
			item.posY += GameCanvas.allowedMoveY;

			// Split the velocity on the collision normal: the tangential part keeps friction
			// (collisionFriction) and the normal part is reflected with the bounce factor (bounceFactor), both
			// out of 256.
			int len = GameCanvas.sqrt(GameCanvas.collisionNormalX * GameCanvas.collisionNormalX
					+ GameCanvas.collisionNormalY * GameCanvas.collisionNormalY) | 1;
			int nx = (GameCanvas.collisionNormalX << 8) / len;
			int ny = (GameCanvas.collisionNormalY << 8) / len;
			int vx = GameCanvas.velocityX;
			int vy = GameCanvas.velocityY;
			int vDotT = (vx * -ny >> 8) + (vy * nx >> 8);
			int vDotN = (vx * nx >> 8) + (vy * ny >> 8);
			GameCanvas.velocityX = (GameCanvas.collisionFriction * (vDotT * -ny >> 8) >> 8) - (GameCanvas.bounceFactor * (vDotN * nx >> 8) >> 8);
			GameCanvas.velocityY = (GameCanvas.collisionFriction * (vDotT * nx >> 8) >> 8) - (GameCanvas.bounceFactor * (vDotN * ny >> 8) >> 8);

			bounces++;
			GameCanvas.spawnSparks(item.posX >> 16, item.posY >> 16);

			if (bounces > 4 || GameCanvas.approxDistance(GameCanvas.velocityX, GameCanvas.velocityY) < 3000)
				over = true;
		}

		lift = -GameCanvas.velocityY;

		if (over)
			endShot();
	}

	/**
	 * The launched item is done. The shot counts as a hit when it took a target tile or an
	 * object; then the next item is brought up, or the round ends when the queue is empty.
	 */
	private static void endShot() {
		Sprite item = GameCanvas.actorSprite;
		int x = item.posX >> 16;
		int y = item.posY >> 16;

		GameCanvas.spawnEntity(x, y, 3);

		// a little debris falls where the item stopped
		for (int p = 0, n = 0; p < 16 * 5 && n < 3; p += 4) {
			if (particles[p + 2] == 0) {
				particles[p + 0] = (x - 4 + n * 4) << 16;
				particles[p + 1] = y << 16;
				particles[p + 2] = 3 + (n << 2);
				particles[p + 3] = 0;
				n++;
			}
		}

		boolean hit = GameCanvas.getTeethTaken() + GameCanvas.getTargetsHit() > shotBase;
		GameCanvas.hitCount = shotHits + (hit ? 1 : 0);
		if (hit && itemsRemaining >= 0 && itemsRemaining < GameCanvas.flagArray.length)
			GameCanvas.flagArray[itemsRemaining] = true;

		stageMessage = hit ? 2 : 0;
		resetAnimations();

		awaitingItem = true;
		GameCanvas.actorWidth = 0;
		GameCanvas.actorHeight = 0;

		beginTransition(itemsRemaining == 0);
	}

	/**
	 * Per-frame world work shared by play and the success pause: objects, effects, particles,
	 * HUD sprites and the camera.
	 */
	private static void updateWorld(int ms) {
		GameCanvas.updateSprites(ms);
		GameCanvas.updateEntities(ms);
		updateParticles(ms);
		GameCanvas.actorSprite.update(ms);

		sprites[12].update(ms);
		sprites[13].update(ms);
		sprites[14].update(ms);
		sprites[15].update(ms);
		sprites[20].update(ms);
		sprites[21].update(ms);
		sprites[22].update(ms);

		// The camera follows the flying item, otherwise the launcher.
		int focusX;
		int focusY;
		if (shotInPlay && !awaitingItem) {
			focusX = GameCanvas.actorSprite.posX >> 16;
			focusY = GameCanvas.actorSprite.posY >> 16;
		} else if (mode == 0) {
			focusX = launcherX >> 16;
			focusY = launcherY >> 16;
		} else {
			focusX = dialX;
			focusY = dialY;
		}
		GameCanvas.updateCamera(ms, focusX - (DCTuxedo.screenWidth >> 1), focusY - (DCTuxedo.screenHeight >> 1));
	}

	/**
	 * Draws the level: the map and its objects, the ladder, particles and HUD of this class, the
	 * effects, the item count and the hit counter, then the intro wipe, the dialog or result
	 * page and the message box.
	 */
	public static void draw(Graphics g) {
		GameCanvas.drawMap(g);
		GameCanvas.paintSprites(g);

		if (ladderSprite.getWidth() > 0)
			paintLadder(g);

		paintParticles(g);
		paintHud(g);
		GameCanvas.drawEntities(g);
		g.setClip(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
		paintItemCount(g);
		GameCanvas.drawCounter(g, GameCanvas.getTeethTaken(), counterTotal);

		if (phase == 1 && roundTime < 900)
			DCTuxedo.drawWipe(g, (roundTime << 8) / 900, 3);

		if (phase == 2)
			GameCanvas.drawScreen(g, retryMenu, retryMenuTime);
		else if (phase == 5 && GameCanvas.resultMenu != null)
			GameCanvas.drawScreen(g, GameCanvas.resultMenu, GameCanvas.messageTimer);
		else if (phase == 6 && GameCanvas.statsMenu != null)
			GameCanvas.drawScreen(g, GameCanvas.statsMenu, GameCanvas.messageTimer);

		DCTuxedo.paintMessageBox(g);
	}
}
