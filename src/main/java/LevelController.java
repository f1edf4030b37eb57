/*
 * Runs one level: initLevelStep loads it in numbered chunks, then update and paint run each frame,
 * both chosen by phase. Phase 0 pans the camera from scrollX/scrollY to the spawn point while a
 * wipe fades in. Phase 1 is play, phase 2 opens the result dialog, phases 3 and 4 show the result
 * and stats menus, and phase 5 is the bonus-stage marker sequence. During play, each shot steps
 * through GameCanvas.shotState via tryDrop, updateState, updateMovement and handleCollision.
 * resetRound spends ammo and re-arms the player, and checkFinish ends the round once every target
 * is hit. All of this state lives in static fields shared with GameCanvas and DCTuxedo.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelController {

	/**
	 * Only indexes 2, 3, 5, 8 and 9 are filled, in step 5. paintHud draws 2 as the ammo icon and 3
	 * as a digit strip picked by setFrame. paintPlayer draws 8 and 9 over the player during
	 * shotState 4, with 9 given frames 0 to 31.
	 */
	public static Sprite[] sprites;

	/**
	 * Upgrade bit that lets an action press in flight spend a boostCharge and enter shotState 4.
	 */
	private static final int FLAG_BOOST = 0x20;
	/**
	 * Upgrade bit that makes resetRound take boardTrackingFlag and piercing from flagArray for
	 * each shot; otherwise both are cleared.
	 */
	private static final int FLAG_PIERCING = 0x10;
	/**
	 * Upgrade bit that adds 2 to the bounce limit and sets a 900 ms recoverTimer on each bounce.
	 */
	private static final int FLAG_HOMING = 1;
	/**
	 * Upgrade bit that adds 2 more to the bounce limit.
	 */
	private static final int FLAG_EXTRA_BOUNCES = 0x80;

	/**
	 * Milliseconds phase 5 lasts, counted by markerTimer, before it moves to phase 2.
	 */
	private static final int MARKER_PHASE_TIME = 5500;

	/**
	 * Reset to 0 by checkFinish when a bonus stage starts phase 5.
	 */
	public static int markerTimer = 0;
	public static int phase = 0;
	/**
	 * This class only reads and clears this; nothing here sets it to true.
	 */
	public static boolean actionPressed = false;
	/**
	 * Camera start for the opening pan. Step 0 puts it at the map's right end, and step 9 turns
	 * its distance into the pan time.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;
	/**
	 * While true, action presses do not close the message box; the box closes when a boost starts.
	 */
	public static boolean dialogOpen = false;
	/**
	 * Marks that the deferred pendingText should also pin the box open once it is shown.
	 */
	public static boolean dialogQueued = false;
	/**
	 * Holds at most one deferred message, which is shown on the next action press that leaves the
	 * box unpinned.
	 */
	public static String pendingText = null;
	public static int hudTotal = 0;
	/**
	 * Becomes true after the first message shown in step 10, so showMessage defers later ones.
	 */
	private static boolean textBusy = false;
	/**
	 * Aim spin angle in 16.16 fixed point. Its integer part counts 256 units per full turn, as
	 * paintPlayer's *360>>8 converts it to degrees.
	 */
	private static int rotation = 0;
	/**
	 * Cleared before each moveTo, so handleCollision spawns sparks at most once per frame.
	 */
	public static boolean collidedThisFrame = false;

	/**
	 * Limits particle spawns to one per 50 ms (40 ms for the sliding dust) and is shared by all
	 * three trails.
	 */
	private static int effectTimer = 0;
	/**
	 * Set to 500 per shot and drained by dt while the player crawls on a sliding surface; below
	 * zero it ends the shot.
	 */
	public static int health = 0;
	/**
	 * While positive, updateMovement spawns type-14 particles around the player.
	 */
	public static int recoverTimer = 0;
	/**
	 * Shots left in the round. resetRound decrements it, and paintHud shows it.
	 */
	public static int ammo = 0;
	public static int bonusPoints = 0;

	private static final int MAX_HEALTH = 500;

	public static final int withFlag(int a, int b) {
		return a | b;
	}

	public static final boolean hasFlag(int set, int flag) {
		return (set & flag) != 0;
	}

	/**
	 * Call with steps 0 to 12 in order; only step 12 returns true, and any other number returns
	 * false. Later steps depend on earlier ones: step 8 needs the player sprite from step 4 and
	 * the flagArray filled by the level load.
	 */
	public static boolean initLevelStep(int step) {
		Log.log("LevelModeInit(): step: " + step);
		switch (step) {
		case 0: {
			if (GameCanvas.stats == null) {
				GameCanvas.stats = new short[32];
			}
			GameCanvas.resetStats();
			// Starts the camera at the map's right end, so the opening pan runs back toward the
			// spawn point.
			scrollX = GameCanvas.mapPixelWidth - DCTuxedo.screenWidth;
			scrollY = 0;
			break;
		}
		case 1: {
			GameCanvas.initLevel();
			break;
		}
		case 2: {
			try {
				Log.log("loading level");
				// Any exception from opening or loading is only logged, so the next steps run with
				// whatever the partial load left behind.
				DataInputStream is = Resources.openResourceStream(65538);
				GameCanvas.loadLevel(is, DCTuxedo.getLevelToLoad(), false, 2);
				// The cache is cleared only after loadLevel has read everything it needs from the
				// resources.
				Resources.clearCache(Resources.cacheClearMask);
				Log.log("level loaded!");
			} catch (Exception e) {
				Log.log("Exception loading level:" + e.toString());
			}
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			GameCanvas.actorSprite = null;
			GameCanvas.actorSprite = new Sprite(new short[][] { GameCanvas.spriteData[39], GameCanvas.spriteData[40], GameCanvas.spriteData[41], GameCanvas.spriteData[42], GameCanvas.spriteData[43], GameCanvas.spriteData[44], GameCanvas.spriteData[45], GameCanvas.spriteData[77], GameCanvas.spriteData[46], GameCanvas.spriteData[47] }, false);
			// The player's box for moveTo and the target circles is the size of its picture.
			GameCanvas.actorWidth = GameCanvas.actorSprite.getWidth();
			GameCanvas.actorHeight = GameCanvas.actorSprite.getHeight();
			break;
		}
		case 5: {
			sprites = new Sprite[12];
			// bigFont and smallFont are made only if missing and releaseResources does not clear
			// them, so they carry over between levels; the other sprites here are rebuilt for
			// every level.
			GameCanvas.digitFont = new Sprite(GameCanvas.spriteData[34], false);
			sprites[2] = new Sprite(GameCanvas.spriteData[79], false);
			sprites[3] = new Sprite(GameCanvas.spriteData[80], false);
			// DCTuxedo's table ends at 133, the placed-marker sprite its scene-1002 list loads here.
			sprites[5] = new Sprite(GameCanvas.spriteData[133], false);
			GameCanvas.numberEffect = new Sprite(GameCanvas.spriteData[32], false);
			GameCanvas.numberEffect.value = 10000;
			GameCanvas.numberEffect.update(1);
			GameCanvas.scoreCardIcon = new Sprite(GameCanvas.spriteData[26], false);
			GameCanvas.scoreCardStars = new Sprite(GameCanvas.spriteData[19], false);
			if (GameCanvas.bigFont == null) {
				GameCanvas.bigFont = new Sprite(GameCanvas.spriteData[78], false);
			}
			if (GameCanvas.smallFont == null) {
				GameCanvas.smallFont = new Sprite(GameCanvas.spriteData[33], false);
			}
			sprites[8] = new Sprite(GameCanvas.spriteData[36], false);
			sprites[9] = new Sprite(GameCanvas.spriteData[35], false);
			break;
		}
		case 6: {
			GameCanvas.loadLabels();
			break;
		}
		case 7: {
			if (GameCanvas.entityData[DCTuxedo.currentLevel][5] == 2) {
				GameCanvas.loadBossSprite();
			}
			break;
		}
		case 8: {
			// Scale used by updateMovement as velocity * (moveScale * dt >> 16). With tileWidth
			// 16: 16*12 = 192, shifted left 9 gives 98304, and at dt 40 that is 98304*40 >> 16 =
			// 60.
			GameCanvas.moveScaleX = GameCanvas.tileWidth * 12 << 9;
			GameCanvas.moveScaleY = GameCanvas.tileHeight * 12 << 9;
			// The same entityData column 5 chooses the boss sprite in step 7, sparkImage updates
			// and whether snow is drawn, with value 2 being the special case.
			GameCanvas.applyBackdropTheme(GameCanvas.entityData[DCTuxedo.currentLevel][5]);
			// One shot per item of the 1001 round before it: Game sizes flagArray to its items and
			// marks the ones that hit, and resetRound reads each shot's flag from it by ammo.
			ammo = GameCanvas.flagArray.length;
			// Must follow applyBackdropTheme and player creation in step 4, since resetRound writes
			// the player position and reads physicsParams.
			resetRound(true);
			GameCanvas.clearEntities();
			GameCanvas.resetCamera();
			break;
		}
		case 9: {
			// Pans at four tiles per second. A distance of 320 px with 16 px tiles gives 320*1000
			// / 64 = 5000 ms.
			int dist = GameCanvas.approxDistance(scrollX, scrollY);
			int time = (dist * 1000) / (GameCanvas.tileWidth * 4);
			// The camera jumps to the scroll start, and panToStart then eases it toward the spawn
			// point.
			GameCanvas.cameraX = scrollX;
			GameCanvas.cameraY = scrollY;
			panToStart(time);
			dialogOpen = false;
			GameCanvas.vibratePending = false;
			break;
		}
		case 10: {
			// Clears the message queue so the hint chain below starts with an empty box.
			dialogQueued = false;
			pendingText = null;
			textBusy = false;
			// Each hint is shown once per shownHints entry. The first goes to the ticker, and
			// each later one overwrites pendingText, so only the last queued hint survives.
			if (!DCTuxedo.shownHints[2]) {
				DCTuxedo.shownHints[2] = true;
				showMessage(Resources.getLocalizedText(91));
			}
			if (!DCTuxedo.shownHints[29] && DCTuxedo.bonusStage) {
				DCTuxedo.shownHints[29] = true;
				showMessage(Resources.getLocalizedText(107));
			}
			if (!DCTuxedo.shownHints[31] && GameCanvas.hasDeathTiles) {
				DCTuxedo.shownHints[31] = true;
				showMessage(Resources.getLocalizedText(104));
			}
			if (!DCTuxedo.shownHints[16] && hasFlag(DCTuxedo.upgradeFlags, 16)) {
				DCTuxedo.shownHints[16] = true;
				showMessage(Resources.getLocalizedText(100));
			}
			if (!DCTuxedo.shownHints[17] && hasFlag(DCTuxedo.upgradeFlags, 8)) {
				DCTuxedo.shownHints[17] = true;
				showMessage(Resources.getLocalizedText(101));
			}
			if (!DCTuxedo.shownHints[18] && hasFlag(DCTuxedo.upgradeFlags, 1)) {
				DCTuxedo.shownHints[18] = true;
				showMessage(Resources.getLocalizedText(102));
			}
			if (!DCTuxedo.shownHints[19] && hasFlag(DCTuxedo.upgradeFlags, 64)) {
				DCTuxedo.shownHints[19] = true;
				showMessage(Resources.getLocalizedText(103));
			}
			if (!DCTuxedo.shownHints[9] && hasFlag(DCTuxedo.upgradeFlags, 32)) {
				DCTuxedo.shownHints[9] = true;
				// The boost hint (upgrade bit 32) pins the box open if it shows now, or marks the
				// deferred text to pin it later. It stays until the player spends a boost.
				if (!textBusy) {
					dialogOpen = true;
				} else {
					dialogQueued = true;
				}
				showMessage(Resources.getLocalizedText(93));
			}
			// Starts play at phase 0, and the wipe fades in from transitionProgress 0 over 900 ms.
			phase = 0;
			DCTuxedo.transitionProgress = 0;
			break;
		}
		case 11: {
			GameCanvas.resultTimer = 0;
			// The level's target comes from its header (levelTarget), as Game takes it for 1001.
			hudTotal = GameCanvas.roundTarget = GameCanvas.levelTarget;
			// From levelStates 2 upward, the HUD shows the total number of targets instead of the
			// header target.
			if (DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2) {
				hudTotal = GameCanvas.getTargetsTotal();
			}
			break;
		}
		case 12: {
			return true;
		}
		}
		return false;
	}

	/**
	 * Shows the text at once if no message is up yet; otherwise it replaces pendingText, so only
	 * the newest deferred text is kept.
	 */
	private static void showMessage(String text) {
		if (!textBusy) {
			DCTuxedo.showMessage(text);
			DCTuxedo.openMessage();
			textBusy = true;
		} else {
			pendingText = text;
		}
	}

	/**
	 * Pans so the spawn point lands one eighth of the screen from the left and top. On a 240-wide
	 * screen viewX is 30, so targetX is the spawn x minus 30.
	 */
	private static final void panToStart(int time) {
		int cx = GameCanvas.spawnX >> 16;
		int cy = GameCanvas.spawnY >> 16;
		GameCanvas.viewX = DCTuxedo.screenWidth >> 3;
		GameCanvas.viewY = DCTuxedo.screenHeight >> 3;
		int targetX = cx - GameCanvas.viewX;
		int targetY = cy - GameCanvas.viewY;
		GameCanvas.startCameraPan(targetX, targetY, time);
	}

	/**
	 * Phase 2 draws nothing, since update moves it to phase 3 in the same frame. Phases 0, 1 and 5
	 * draw the world, but only 1 and 5 draw the player, and only 1 draws the message box.
	 */
	public static final void paint(Graphics g) {
		int bossTerritoryType;
		switch (phase) {
		case 2:
			break;
		case 3: {
			g.setColor(8237251);
			g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
			// The score card waits 512 ms into the result screen and gets the time since then, so
			// its own timing starts at zero.
			if (GameCanvas.resultTimer > 512) {
				int defense = GameCanvas.getTargetsHit();
				int attack = GameCanvas.getTargetsTotal();
				int remaining = GameCanvas.roundTarget;
				int timer = GameCanvas.resultTimer - 512;
				GameCanvas.drawScoreCard(defense, remaining, attack, timer, false);
			}
			GameCanvas.drawPanel(g, GameCanvas.resultMenu, GameCanvas.messageTimer, true);
			DCTuxedo.paintMessageBox(g);
			break;
		}
		case 4: {
			g.setColor(8237251);
			g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
			GameCanvas.drawPanel(g, GameCanvas.statsMenu, GameCanvas.messageTimer, false);
			break;
		}
		case 0: {
			GameCanvas.drawMap(g);
			GameCanvas.paintSprites(g);
			GameCanvas.drawEntities(g);
			bossTerritoryType = 2;
			// Snow is drawn only in fastMode and never on levels of type 2.
			if (GameCanvas.entityData[DCTuxedo.currentLevel][5] != bossTerritoryType && DCTuxedo.fastMode) {
				GameCanvas.drawSnow(g, DCTuxedo.snowTime);
			}
			paintHud(g);
			if (DCTuxedo.transitionProgress < 900) {
				// Turns 0..900 ms of progress into a 0..256 alpha; 450 ms gives 450*256/900 = 128.
				int alpha = (DCTuxedo.transitionProgress << 8) / 900;
				DCTuxedo.drawWipe(g, alpha, 3);
			}
			break;
		}
		case 1: {
			GameCanvas.drawMap(g);
			GameCanvas.paintSprites(g);
			paintPlayer(g);
			GameCanvas.drawEntities(g);
			bossTerritoryType = 2;
			if (GameCanvas.entityData[DCTuxedo.currentLevel][5] != bossTerritoryType && DCTuxedo.fastMode) {
				GameCanvas.drawSnow(g, DCTuxedo.snowTime);
			}
			paintHud(g);
			DCTuxedo.paintMessageBox(g);
			break;
		}
		case 5: {
			GameCanvas.drawMap(g);
			GameCanvas.paintSprites(g);
			paintPlayer(g);
			GameCanvas.drawEntities(g);
			bossTerritoryType = 2;
			if (GameCanvas.entityData[DCTuxedo.currentLevel][5] != bossTerritoryType && DCTuxedo.fastMode) {
				GameCanvas.drawSnow(g, DCTuxedo.snowTime);
			}
			paintHud(g);
			break;
		}
		}
	}

	public static void update(int dt) {
		// sparkImage is only ticked on type-2 levels, the same test that makes step 7 call
		// loadBossSprite.
		if (GameCanvas.entityData[DCTuxedo.currentLevel][5] == 2) {
			GameCanvas.sparkImage.update(dt);
		}
		switch (phase) {
		case 0: {
			GameCanvas.updateSprites(dt);
			GameCanvas.updateEntities(dt);
			// During the intro the camera targets the spawn point. Play starts only once the
			// camera pan is idle and the fade has finished.
			int centerX = (GameCanvas.spawnX >> 16) - GameCanvas.viewX;
			int centerY = (GameCanvas.spawnY >> 16) - GameCanvas.viewY;
			GameCanvas.updateCamera(dt, centerX, centerY);
			if (DCTuxedo.transitionProgress < 900) {
				DCTuxedo.transitionProgress += dt;
			}
			if (GameCanvas.cameraMode == 0 && DCTuxedo.transitionProgress >= 900) {
				phase = 1;
			}
			break;
		}
		case 1: {
			DCTuxedo.updateMessageBox(dt);
			GameCanvas.updateSprites(dt);
			updateState(dt);
			GameCanvas.updateEntities(dt);
			// The camera keeps the player at the view offset (viewX, viewY), which updateMovement
			// shrinks or grows as it zooms.
			int centerX = (GameCanvas.actorSprite.posX >> 16) - GameCanvas.viewX;
			int centerY = (GameCanvas.actorSprite.posY >> 16) - GameCanvas.viewY;
			GameCanvas.updateCamera(dt, centerX, centerY);
			if (!GameCanvas.numberEffect.isDone()) {
				GameCanvas.numberEffect.update(dt);
			}
			break;
		}
		case 2: {
			// Runs for a single update: it opens the result dialog, then moves straight to phase
			// 3.
			int defense = GameCanvas.getTargetsHit();
			int attack = GameCanvas.getTargetsTotal();
			GameCanvas.showResultDialog(defense, GameCanvas.roundTarget, attack);
			phase = 3;
			GameCanvas.resultMenu.reset();
			break;
		}
		case 3: {
			GameCanvas.resultTimer += dt;
		}
		// Phase 3 has no break, so it adds to resultTimer and then shares this code with phase 4,
		// which ticks whichever menu matches the phase.
		case 4: {
			GameCanvas.messageTimer += dt;
			if (phase == 4) {
				GameCanvas.statsMenu.tick(dt);
			} else {
				GameCanvas.resultMenu.tick(dt);
			}
			DCTuxedo.updateMessageBox(dt);
			// Any action press ends the level, passing 2 to finishLevel on a bonus stage and 1
			// otherwise.
			if (actionPressed) {
				Resources.clearSoftKeys();
				if (DCTuxedo.bonusStage) {
					DCTuxedo.finishLevel(2);
				} else {
					DCTuxedo.finishLevel(1);
				}
			}
			break;
		}
		case 5: {
			GameCanvas.updateSprites(dt);
			GameCanvas.updateEntities(dt);
			// Passing the current camera position keeps the camera still while checkFinish's pan
			// runs.
			GameCanvas.updateCamera(dt, GameCanvas.cameraX, GameCanvas.cameraY);
			// currentMode makes the marker effects and placement happen once. The phase then
			// moves to the score screen after MARKER_PHASE_TIME ms.
			if (GameCanvas.cameraMode == 0 && GameCanvas.currentMode == 0) {
				int mx = GameCanvas.cursorSprite.posX;
				int my = GameCanvas.cursorSprite.posY;
				GameCanvas.spawnEntity(mx, my, 6);
				GameCanvas.spawnEntity(mx, my, 3);
				GameCanvas.placeMarker(mx, my);
				GameCanvas.currentMode = 1;
				Resources.vibrate(-1);
			}
			markerTimer += dt;
			if (markerTimer > MARKER_PHASE_TIME) {
				phase = 2;
			}
			break;
		}
		}
	}

	/**
	 * Starts the drop only from the sliding state, and only if moveTo with zero movement reports
	 * no contact at the player's box. The top-left corner is the centre minus half the size in
	 * 16.16: width 20 gives 20<<16>>1 = 655360, which is 10 px.
	 */
	private static void tryDrop() {
		if (GameCanvas.shotState == 0) {
			int px = (GameCanvas.actorSprite.posX - (GameCanvas.actorWidth << 16 >> 1));
			int py = (GameCanvas.actorSprite.posY - (GameCanvas.actorHeight << 16 >> 1));
			if (GameCanvas.moveTo(px, py, GameCanvas.actorWidth, GameCanvas.actorHeight, 0, 0, 0) == 0) {
				GameCanvas.actorSprite.play(1, 1, false);
				GameCanvas.shotState = 1;
				// zoomTimer 1024 makes updateMovement ease the view offset from one eighth of the
				// screen toward the centre as it counts down.
				GameCanvas.zoomTimer = 1024;
				if (hasFlag(DCTuxedo.upgradeFlags, FLAG_PIERCING) && GameCanvas.boardTrackingFlag) {
					Resources.vibrate(-1);
				}
			}
		}
	}

	/**
	 * Calls checkFinish first, which may change phase. If ammo is used up during phase 1 with
	 * hasBoard, it records stats, moves to phase 2 and parks the player at spawn. Otherwise it
	 * re-arms the player at spawn with fresh physics, health and boost charges. hasBoard false
	 * (the player slid off the map) re-arms without spending ammo.
	 */
	private static void resetRound(boolean hasBoard) {
		checkFinish();
		if (ammo <= 0 && hasBoard && phase == 1) {
			recordStats();
			phase = 2;
			GameCanvas.actorSprite.posX = GameCanvas.spawnX - (GameCanvas.tileWidth >> 15);
			GameCanvas.actorSprite.posY = GameCanvas.spawnY;
		} else {
			actionPressed = false;
			// In debugMode each shot starts already dropped, in shotState 1, instead of sliding.
			if (!DCTuxedo.debugMode) {
				GameCanvas.shotState = 0;
				GameCanvas.actorSprite.play(0, -1, false);
			} else {
				GameCanvas.shotState = 1;
				GameCanvas.actorSprite.play(1, 1, false);
			}
			GameCanvas.actorSprite.posX = GameCanvas.spawnX - (GameCanvas.tileWidth >> 15);
			GameCanvas.actorSprite.posY = GameCanvas.spawnY;
			// physicsParams[0] is the slide speed used while shotState is 0.
			GameCanvas.velocityX = GameCanvas.physicsParams[0];
			GameCanvas.velocityY = 0;
			GameCanvas.prevActorX = 0;
			GameCanvas.prevActorY = 0;
			GameCanvas.collisionNormalX = 0;
			GameCanvas.collisionNormalY = 0;
			GameCanvas.collisionFriction = 0;
			GameCanvas.bounceFactor = 0;
			GameCanvas.allowedMoveX = 0;
			GameCanvas.allowedMoveY = 0;
			GameCanvas.lastHitTile = -1;
			GameCanvas.hitCount = 0;
			health = 500;
			recoverTimer = 0;
			effectTimer = 0;
			// One boost per shot, or two with upgrade bit 256.
			GameCanvas.boostCharges = 1;
			if (hasFlag(DCTuxedo.upgradeFlags, 256)) {
				GameCanvas.boostCharges = 2;
			}
			// Closes out the previous shot's combo before the new one starts counting.
			recordStats();
			// Ammo is spent after the reset. The tracking flag is then read from the end of
			// flagArray: with 5 flags and ammo 2 left, the index is 2.
			if (hasBoard) {
				ammo--;
			}
			int totalFlags = GameCanvas.flagArray.length;
			if (hasFlag(DCTuxedo.upgradeFlags, FLAG_PIERCING)) {
				GameCanvas.boardTrackingFlag = GameCanvas.flagArray[totalFlags - (ammo + 1)];
				GameCanvas.piercing = GameCanvas.flagArray[totalFlags - (ammo + 1)] ? 1 : 0;
			} else {
				GameCanvas.boardTrackingFlag = false;
				GameCanvas.piercing = 0;
			}
		}
	}

	/**
	 * Clamps the combo to 4 and counts it in combo2Count, combo3Count or combo4Count; 0 and 1
	 * count nothing. A combo of 6 becomes 4 and adds to combo4Count. Always resets comboCount
	 * afterwards.
	 */
	private static final void recordStats() {
		GameCanvas.comboCount = Math.min(GameCanvas.comboCount, 4);
		switch (GameCanvas.comboCount) {
		case 2: {
			GameCanvas.combo2Count++;
			break;
		}
		case 3: {
			GameCanvas.combo3Count++;
			break;
		}
		case 4: {
			GameCanvas.combo4Count++;
			break;
		}
		}
		GameCanvas.comboCount = 0;
		Log.log(" -------- ");
		Log.log(" x2 : " + GameCanvas.combo2Count);
		Log.log(" x3 : " + GameCanvas.combo3Count);
		Log.log(" x4 : " + GameCanvas.combo4Count);
		Log.log(" -------- ");
	}

	/**
	 * Normally draws the player at the fixed view offset, since the camera follows it. When the
	 * camera is held at a map edge (x or y at 0, or at the far edge), it uses world position minus
	 * camera instead.
	 */
	private static void paintPlayer(Graphics g) {
		int px = GameCanvas.viewX;
		int py = GameCanvas.viewY;
		if (GameCanvas.cameraX == 0) {
			px = GameCanvas.actorSprite.posX >> 16;
		}
		if (GameCanvas.cameraY == 0) {
			py = GameCanvas.actorSprite.posY >> 16;
		}
		if (GameCanvas.cameraX + DCTuxedo.screenWidth - GameCanvas.mapPixelWidth == 0) {
			px = (GameCanvas.actorSprite.posX >> 16) - GameCanvas.cameraX;
		}
		if (GameCanvas.cameraY + DCTuxedo.screenHeight - GameCanvas.mapPixelHeight == 0) {
			py = (GameCanvas.actorSprite.posY >> 16) - GameCanvas.cameraY;
		}
		// shotState 3 (shot over) hides the player.
		if (GameCanvas.shotState != 3) {
			GameCanvas.actorSprite.draw(g, px, py);
		}
		if (GameCanvas.shotState == 4) {
			// Turns the spin angle into degrees, adds 90 and mirrors it, then maps it to frame =
			// angle/11, clamped to 0..31. rotation>>16 = 64 gives 90 degrees, 180 after the
			// offset, 360-180 = 180, and frame 16.
			int angle = 360 - Math.abs((90 + ((rotation >> 16) * 360 >> 8)) % 360);
			int frame = angle / 11;
			if (frame < 0) {
				frame = 0;
			}
			if (frame > 31) {
				frame = 31;
			}
			sprites[9].setFrame(frame);
			sprites[9].draw(g, px, py);
			sprites[8].draw(g, px, py);
		}
	}

	/**
	 * States 0, 1 and 2 go on to updateMovement. States 3 (shot over) and 4 (aiming a boost)
	 * return early, so no physics or collision runs for them.
	 */
	private static void updateState(int dt) {
		switch (GameCanvas.shotState) {
		case 0: {
			break;
		}
		case 1: {
			if (GameCanvas.actorSprite.isDone()) {
				// When the drop animation ends, the next animation starts; the state stays 1 until
				// the first collision.
				GameCanvas.actorSprite.play(2, 1000, false);
			}
			break;
		}
		case 2: {
			break;
		}
		case 3: {
			// Half a second after the shot ends, the camera pans back to spawn unless the round is
			// finished. After 1.3 s and once the camera is idle, resetRound starts the next shot.
			GameCanvas.zoomTimer += dt;
			if (GameCanvas.zoomTimer > 1300 && GameCanvas.cameraMode == 0) {
				resetRound(true);
			} else if (GameCanvas.zoomTimer > 500 && GameCanvas.cameraMode != 1 && !checkFinish()) {
				panToStart(1000);
			}
			return;
		}
		case 4: {
			// Adds dt/8 angle units per frame. At 256 units per turn, a full spin takes 2048 ms.
			rotation += dt << 16 >> 3;
			if (actionPressed) {
				int dx = 256 * GameCanvas.sin(rotation >> 16) >> 10;
				int dy = 256 * GameCanvas.cos(rotation >> 16) >> 10;
				// The boost keeps the current speed, raised to at least 8500, and points it along
				// the aim angle. The move into state 2 makes physics resume next frame.
				int speed = GameCanvas.approxDistance(GameCanvas.velocityX, GameCanvas.velocityY);
				if (speed < 8500) {
					speed = 8500;
				}
				GameCanvas.actorSprite.play(5, -1, false);
				GameCanvas.velocityX = dx * speed >> 8;
				GameCanvas.velocityY = dy * speed >> 8;
				GameCanvas.shotState = 2;
				GameCanvas.piercing = 0;
				actionPressed = false;
				Resources.vibrate(-1);
			}
			return;
		}
		default: {
			return;
		}
		}
		updateMovement(dt);
	}

	/**
	 * Order matters: timers, then input, then velocity for the state, then zoom, then moveTo
	 * collision, then the accepted move is applied, then vertical speed is clamped, then the
	 * trail, and last the end-of-shot test.
	 */
	private static final void updateMovement(int dt) {
		if (effectTimer > 0) {
			effectTimer -= dt;
		}
		if (recoverTimer > 0) {
			recoverTimer -= dt;
			if (effectTimer <= 0) {
				int fx = (GameCanvas.actorSprite.posX >> 16) + GameCanvas.nextRandom(4) - 2;
				int fy = (GameCanvas.actorSprite.posY >> 16) + GameCanvas.nextRandom(4) - 2;
				GameCanvas.spawnEntity(fx, fy, 14);
				effectTimer = 50;
			}
		}
		// An action press drops the player while sliding, or starts a boost in flight if charges
		// and the boost upgrade allow it. If nothing pins the box, the press also closes it and
		// shows the deferred text.
		if (actionPressed) {
			if (GameCanvas.shotState == 0) {
				tryDrop();
			} else if (GameCanvas.boostCharges > 0 && hasFlag(DCTuxedo.upgradeFlags, FLAG_BOOST)) {
				GameCanvas.boostCharges--;
				GameCanvas.shotState = 4;
				if (dialogOpen) {
					DCTuxedo.closeMessage();
					dialogOpen = false;
				}
			}
			if (!dialogOpen) {
				DCTuxedo.closeMessage();
				if (pendingText != null) {
					DCTuxedo.showMessage(pendingText);
					DCTuxedo.openMessage();
					if (dialogQueued) {
						dialogOpen = true;
					}
					pendingText = null;
				}
			}
			actionPressed = false;
		}
		// Gravity from physicsParams[4] is added every frame. State 2 adds it a second time, and
		// state 0 resets vertical speed to zero.
		GameCanvas.velocityY += GameCanvas.physicsParams[4] * dt;
		int moveX = 0;
		int moveY = 0;
		if (GameCanvas.shotState == 0) {
			GameCanvas.viewX = DCTuxedo.screenWidth >> 3;
			GameCanvas.viewY = DCTuxedo.screenHeight >> 3;
			// Sliding past the map's last column restarts the slide without spending ammo.
			if (GameCanvas.actorSprite.posX >> 16 > GameCanvas.tileWidth * GameCanvas.mapCols) {
				resetRound(false);
			}
			GameCanvas.velocityY = 0;
			// While sliding the move bypasses moveTo, which only runs for shotState other than 0,
			// so the slide is never collision-checked.
			GameCanvas.allowedMoveX = GameCanvas.velocityX * (GameCanvas.moveScaleX * dt >> 16);
			moveX = GameCanvas.allowedMoveX;
		} else if (GameCanvas.shotState == 1) {
			// Horizontal speed decays by half of itself per physicsParams[1] ms and is floored at
			// zero, so it never reverses.
			GameCanvas.velocityX -= (GameCanvas.velocityX >> 1) * dt / GameCanvas.physicsParams[1];
			GameCanvas.velocityY += GameCanvas.physicsParams[2] * dt;
			if (GameCanvas.velocityX < 0) {
				GameCanvas.velocityX = 0;
			}
			moveX = GameCanvas.velocityX * (GameCanvas.moveScaleX * dt >> 16);
			moveY = GameCanvas.velocityY * (GameCanvas.moveScaleY * dt >> 16);
		} else if (GameCanvas.shotState == 2) {
			GameCanvas.velocityY += GameCanvas.physicsParams[4] * dt;
			moveX = GameCanvas.velocityX * (GameCanvas.moveScaleX * dt >> 16);
			moveY = GameCanvas.velocityY * (GameCanvas.moveScaleY * dt >> 16);
		}
		if (GameCanvas.shotState != 0) {
			// Zoom runs from a view offset of one eighth of the screen (zoomTimer 1024) to the
			// centre (0 or less). On a 240-wide screen startW is 90: timer 1024 gives viewX 30,
			// timer 512 gives 75, and a negative timer gives 120.
			if (GameCanvas.zoomTimer >= 0) {
				int startW = (DCTuxedo.screenWidth >> 1) - (DCTuxedo.screenWidth >> 3);
				int startH = (DCTuxedo.screenHeight >> 1) - (DCTuxedo.screenHeight >> 3);
				GameCanvas.viewX = (DCTuxedo.screenWidth >> 1) - (startW * GameCanvas.zoomTimer >> 10);
				GameCanvas.viewY = (DCTuxedo.screenHeight >> 1) - (startH * GameCanvas.zoomTimer >> 10);
				GameCanvas.zoomTimer -= dt;
			} else {
				GameCanvas.viewX = DCTuxedo.screenWidth >> 1;
				GameCanvas.viewY = DCTuxedo.screenHeight >> 1;
			}
		}
		// Cleared before moveTo so that any contact data handleCollision reads comes only from
		// this move.
		GameCanvas.collisionNormalX = 0;
		GameCanvas.collisionNormalY = 0;
		GameCanvas.lastHitTile = -1;
		collidedThisFrame = false;
		int hit = 0;
		if (GameCanvas.shotState != 0) {
			// The shifts by 15 give half the box size in 16.16, turning the centre-based sprite
			// position into the box's top-left corner.
			hit = GameCanvas.moveTo(GameCanvas.actorSprite.posX - (GameCanvas.actorWidth << 15), GameCanvas.actorSprite.posY - (GameCanvas.actorHeight << 15), GameCanvas.actorWidth, GameCanvas.actorHeight, moveX, moveY, 1);
		}
		// vibratePending is cleared after one vibration, so each smashed tile vibrates once.
		if (GameCanvas.vibratePending) {
			Resources.vibrate(-1);
			GameCanvas.vibratePending = false;
		}
		if (hit != 0) {
			Log.log("xywh: " + ((GameCanvas.actorSprite.posX >> 16) - (GameCanvas.actorWidth >> 1)) + ",\t" + ((GameCanvas.actorSprite.posY >> 16) - (GameCanvas.actorHeight >> 1)) + ",\t" + GameCanvas.actorWidth + ", " + GameCanvas.actorHeight);
			Log.log("spd: " + (GameCanvas.velocityX >> 16) + ",\t" + (GameCanvas.velocityY >> 16));
			handleCollision(dt);
		}
		// The previous position is saved before moveTo's accepted movement is applied.
		GameCanvas.prevActorX = GameCanvas.actorSprite.posX;
		GameCanvas.prevActorY = GameCanvas.actorSprite.posY;
		GameCanvas.actorSprite.posX += GameCanvas.allowedMoveX;
		GameCanvas.actorSprite.posY += GameCanvas.allowedMoveY;
		// Vertical speed is clamped to plus or minus physicsParams[23] after the move, so the
		// limit applies from the next frame.
		int vy = GameCanvas.velocityY;
		if (vy < -GameCanvas.physicsParams[23]) {
			GameCanvas.velocityY = -GameCanvas.physicsParams[23];
		} else if (vy > GameCanvas.physicsParams[23]) {
			GameCanvas.velocityY = GameCanvas.physicsParams[23];
		}
		GameCanvas.actorSprite.update(dt);
		// A tracking shot leaves a type-15 trail every 50 ms while sliding or dropping.
		if ((GameCanvas.shotState == 0 || GameCanvas.shotState == 1) && GameCanvas.boardTrackingFlag && effectTimer <= 0) {
			int fx = (GameCanvas.actorSprite.posX >> 16) + GameCanvas.nextRandom(4) - 2;
			int fy = (GameCanvas.actorSprite.posY >> 16) + GameCanvas.nextRandom(4) - 2;
			GameCanvas.spawnEntity(fx, fy, 15);
			effectTimer = 50;
		}
		// The bounce limit is 3, plus 2 for each of the homing and extra-bounce upgrades, so at
		// most 7. Exceeding it or draining health ends the shot, and zoomTimer 0 starts state 3's
		// 500/1300 ms clock.
		int maxBounces = 3;
		if (hasFlag(DCTuxedo.upgradeFlags, FLAG_HOMING)) {
			maxBounces += 2;
		}
		if (hasFlag(DCTuxedo.upgradeFlags, FLAG_EXTRA_BOUNCES)) {
			maxBounces += 2;
		}
		if (GameCanvas.hitCount > maxBounces || health < 0) {
			GameCanvas.zoomTimer = 0;
			GameCanvas.shotState = 3;
			GameCanvas.spawnEntity(GameCanvas.actorSprite.posX >> 16, GameCanvas.actorSprite.posY >> 16, 6);
			GameCanvas.spawnEntity(GameCanvas.actorSprite.posX >> 16, GameCanvas.actorSprite.posY >> 16, 3);
		}
	}

	/**
	 * The first contact after a drop switches to free flight. Velocity is then split along the
	 * contact normal: the tangential part is scaled by collisionFriction and the normal part is
	 * reflected and scaled by bounceFactor, both out of 256.
	 */
	private static final void handleCollision(int dt) {
		Log.log("SetCollisionData set: fr: " + GameCanvas.collisionFriction + " bo: " + GameCanvas.bounceFactor);
		Log.log("SetCollisionNormal: " + GameCanvas.collisionNormalX + " : " + GameCanvas.collisionNormalY);
		GameCanvas.piercing = 0;
		if (GameCanvas.shotState == 1) {
			GameCanvas.shotState = 2;
			GameCanvas.actorSprite.play(3, 1, false);
			GameCanvas.spawnEntity(GameCanvas.actorSprite.posX >> 16, GameCanvas.actorSprite.posY >> 16, 2);
		}
		int len = GameCanvas.sqrt(GameCanvas.collisionNormalX * GameCanvas.collisionNormalX + GameCanvas.collisionNormalY * GameCanvas.collisionNormalY);
		// OR with 1 keeps the divisor nonzero for a zero normal. It also turns 256 into 257, so a
		// normal (0,-256) normalises to ny = -65536/257 = -255.
		len |= 1;
		if (len == 0) {
			Log.log("--------------------------------------------------------------------------------");
			Log.log("Collision Lenght was " + len + " | normal: " + GameCanvas.collisionNormalX + " " + GameCanvas.collisionNormalY);
			Log.log("collision: " + (GameCanvas.actorSprite.posX - (GameCanvas.actorWidth >> 1 << 16)) + ", " + (GameCanvas.actorSprite.posY - (GameCanvas.actorHeight >> 1 << 16)) + "," + GameCanvas.actorWidth + ", " + GameCanvas.actorHeight + "");
			Log.log("--------------------------------------------------------------------------------");
		}
		// split the velocity into a tangential part (scaled by friction) and a reflected normal part (scaled by bounce)
		int nx = (GameCanvas.collisionNormalX << 8) / len;
		int ny = (GameCanvas.collisionNormalY << 8) / len;
		int tx = -ny;
		int ty = nx;
		int vDotT = (GameCanvas.velocityX * tx >> 8) + (GameCanvas.velocityY * ty >> 8);
		int tangentX = vDotT * tx >> 8;
		int tangentY = vDotT * ty >> 8;
		int frictionTermX = GameCanvas.collisionFriction * tangentX >> 8;
		int frictionTermY = GameCanvas.collisionFriction * tangentY >> 8;
		int vDotN = (GameCanvas.velocityX * nx >> 8) + (GameCanvas.velocityY * ny >> 8);
		int normalOutX = -(vDotN * nx >> 8);
		int normalOutY = -(vDotN * ny >> 8);
		int bounceTermX = GameCanvas.bounceFactor * normalOutX >> 8;
		int bounceTermY = GameCanvas.bounceFactor * normalOutY >> 8;
		// With normal (0,-255), friction 256, bounce 128 and velocity (1000, 2000), the result is
		// about (992, -993): sideways speed is kept and the bounce is halved and reversed.
		GameCanvas.velocityX = frictionTermX + bounceTermX;
		GameCanvas.velocityY = frictionTermY + bounceTermY;
		// High friction with little bounce counts as sliding rather than bouncing: it picks a pose
		// from the direction and exact normal, drains health while speed is under 550, and
		// otherwise refills it. It also spawns dust every 40 ms and returns before hitCount is
		// raised.
		if (GameCanvas.collisionFriction >= 240 && GameCanvas.bounceFactor <= 35) {
			recoverTimer = 0;
			if (GameCanvas.velocityX < 0) {
				if (GameCanvas.collisionNormalX == -160 && GameCanvas.collisionNormalY == -200) {
					GameCanvas.actorSprite.play(9, 0, false);
				} else if (GameCanvas.collisionNormalY == -256) {
					GameCanvas.actorSprite.play(7, 0, false);
				}
			} else if (GameCanvas.collisionNormalX == 160 && GameCanvas.collisionNormalY == -200) {
				GameCanvas.actorSprite.play(8, 0, false);
			} else if (GameCanvas.collisionNormalY == -256) {
				GameCanvas.actorSprite.play(6, 0, false);
			}
			int speed = GameCanvas.approxDistance(GameCanvas.velocityX, GameCanvas.velocityY);
			if (speed < 550) {
				health -= dt;
			} else {
				health = MAX_HEALTH;
			}
			if (effectTimer <= 0) {
				int fx = (GameCanvas.actorSprite.posX >> 16) + GameCanvas.nextRandom(4) - 2;
				int fy = (GameCanvas.actorSprite.posY >> 16) + GameCanvas.nextRandom(4) - 2;
				GameCanvas.spawnEntity(fx, fy, 13);
				effectTimer = 40;
			}
			return;
		}
		// Every other contact counts toward the bounce limit, and with the homing upgrade it also
		// starts a 900 ms particle trail.
		if (hasFlag(DCTuxedo.upgradeFlags, FLAG_HOMING)) {
			recoverTimer = 900;
		}
		GameCanvas.hitCount++;
		GameCanvas.actorSprite.play(3 + GameCanvas.nextRandom(3), -1, false);
		if (!collidedThisFrame) {
			collidedThisFrame = true;
			// Sparks go where the player will be after this frame's accepted move.
			int cx = (GameCanvas.actorSprite.posX + GameCanvas.allowedMoveX) >> 16;
			int cy = (GameCanvas.actorSprite.posY + GameCanvas.allowedMoveY) >> 16;
			GameCanvas.spawnSparks(cx, cy);
		}
	}

	/**
	 * Finishes the round when the number of targets hit equals the total, which holds at once for
	 * a level whose total is 0. Bonus stages go to phase 5 with a 3.5 s pan centring the cursor;
	 * other levels go to phase 2.
	 */
	private static boolean checkFinish() {
		int attack = GameCanvas.getTargetsTotal();
		int defense = GameCanvas.getTargetsHit();
		if (attack == defense) {
			recordStats();
			if (DCTuxedo.bonusStage) {
				markerTimer = 0;
				phase = 5;
				int mx = GameCanvas.cursorSprite.posX;
				int my = GameCanvas.cursorSprite.posY;
				GameCanvas.startCameraPan(mx - (DCTuxedo.screenWidth >> 1), my - (DCTuxedo.screenHeight >> 1), 3500);
			} else {
				phase = 2;
			}
			return true;
		}
		return false;
	}

	/**
	 * The ammo counter is anchored to the spawn point's screen position, offset by (15, 19). The
	 * tens digit is drawn only from 10 upward, and the ones digit always sits one digit-width
	 * further right, so ammo 7 leaves a gap where the tens digit would be.
	 */
	private static void paintHud(Graphics g) {
		int posY = 0;
		int posX = 0;
		int count = ammo;
		posX = (GameCanvas.spawnX >> 16) - GameCanvas.cameraX + 15;
		posY = (GameCanvas.spawnY >> 16) - GameCanvas.cameraY + 19;
		sprites[2].draw(g, posX, posY);
		posX += 4;
		posY += 4;
		if (count >= 10) {
			sprites[3].setFrame(count / 10);
			sprites[3].draw(g, posX, posY);
		}
		posX += 4 + sprites[3].getWidth();
		sprites[3].setFrame(count % 10);
		sprites[3].draw(g, posX, posY);
		// Bonus stages show the hopper gauge instead of the hit count and the target total.
		if (DCTuxedo.bonusStage) {
			paintGauge(g);
		} else {
			int defense = GameCanvas.getTargetsHit();
			int score = hudTotal;
			GameCanvas.drawHud(g, defense, score, true, GameCanvas.scoreCardIcon);
		}
	}

	/**
	 * Draws a 6 px wide vertical bar 10 px from the right edge, with a border, a dark inside and a
	 * fill that rises from the bottom. With screen height 320 and a 20 px bottom bar, h is 138 and
	 * barHeight 140, so 5 of 10 steps left gives emptyHeight 69.
	 */
	private static final void paintGauge(Graphics g) {
		int gaugeValue = GameCanvas.hopperStepsLeft;
		int gaugeTotal = GameCanvas.hopperSteps;
		int h = (DCTuxedo.screenHeight >> 1) - 1 - 1 - Resources.getBottomBarHeight();
		int barHeight = (DCTuxedo.screenHeight >> 1) - Resources.getBottomBarHeight();
		// emptyHeight is the empty part of the bar in pixels, and hopperSteps must be nonzero. The fill colour
		// runs from (249,209,0) when empty to (219,98,37) when full.
		int emptyHeight = h * (gaugeTotal - gaugeValue) / gaugeTotal;
		int barX = DCTuxedo.screenWidth - 4 - 6;
		int barY = DCTuxedo.screenHeight - 4 - barHeight - Resources.getBottomBarHeight();
		int red = 249 - 30 * gaugeValue / gaugeTotal;
		int green = 209 - 111 * gaugeValue / gaugeTotal;
		int blue = 37 * gaugeValue / gaugeTotal;
		g.setColor(5517086);
		g.fillRect(barX, barY, 6, barHeight);
		g.setColor(3215616);
		g.fillRect(barX + 1, barY + 1, 6 - 2, barHeight - 1 - 1);
		g.setColor(red, green, blue);
		g.fillRect(barX + 1, barY + 1 + emptyHeight, 6 - 2, h - emptyHeight);
	}

	/**
	 * Drops only the per-level sprites. The fonts, actorSprite and the GameCanvas sprites made in
	 * step 5 stay referenced.
	 */
	public static void releaseResources() {
		sprites = null;
		GameCanvas.numberEffect = null;
		GameCanvas.sparkImage = null;
	}
}
