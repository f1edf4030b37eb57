import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelController {

	public static Sprite[] sprites;

	private static final int FLAG_STAGE_START = 0x20;
	private static final int FLAG_BOOST_EXTRA = 0x10;
	private static final int FLAG_HOMING = 1;
	private static final int FLAG_EXTRA_BOUNCES = 0x80;

	private static final int BOSS_START_DELAY = 5500;

	public static int introTimer = 0;
	public static int phase = 0;
	public static boolean actionPressed = false;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static boolean dialogOpen = false;
	public static boolean dialogQueued = false;
	public static String pendingText = null;
	public static int displayValue = 0;
	private static boolean textBusy = false;
	private static int rotation = 0;
	public static boolean collidedThisFrame = false;

	private static int effectTimer = 0;
	public static int health = 0;
	public static int recoverTimer = 0;
	public static int ammo = 0;

	private static final int MAX_HEALTH = 500;

	public static final int mix(int a, int b) {
		return a | b;
	}

	public static final boolean hasFlag(int set, int flag) {
		return (set & flag) != 0;
	}

	/**
	 * Called with step 0, 1, 2, ... once per call to spread loading over frames. It returns true
	 * only at step 12 and false for every other step.
	 */
	public static boolean initLevelStep(int step) {
		Log.log("LevelModeInit(): step: " + step);
		switch (step) {
		case 0: {
			if (GameEngine.statistics == null) {
				GameEngine.statistics = new short[32];
			}
			GameEngine.resetStats();
			scrollX = GameEngine.worldWidth - DCTuxedo.screenWidth;
			scrollY = 0;
			break;
		}
		case 1: {
			GameEngine.initGameEngine();
			break;
		}
		case 2: {
			try {
				Log.log("loading level");
				// Any exception here is only logged, and loading continues with the later steps.
				DataInputStream is = Resources.openStream(65538);
				GameEngine.loadLevel(is, DCTuxedo.getLevelValue(), false, 2);
				Resources.loadSprites(Resources.levelSprites);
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
			GameEngine.player = null;
			GameEngine.player = new Sprite(new short[][] { GameEngine.spriteData[39], GameEngine.spriteData[40], GameEngine.spriteData[41], GameEngine.spriteData[42], GameEngine.spriteData[43], GameEngine.spriteData[44], GameEngine.spriteData[45], GameEngine.spriteData[77], GameEngine.spriteData[46], GameEngine.spriteData[47] }, false);
			break;
		}
		case 5: {
			sprites = new Sprite[12];
			GameEngine.comboFont = new Sprite(GameEngine.spriteData[34], false);
			sprites[2] = new Sprite(GameEngine.spriteData[79], false);
			sprites[3] = new Sprite(GameEngine.spriteData[80], false);
			sprites[5] = new Sprite(GameEngine.spriteData[148], false);
			GameEngine.numberEffect = new Sprite(GameEngine.spriteData[32], false);
			GameEngine.numberEffect.value = 10000;
			GameEngine.numberEffect.update(1);
			GameEngine.scoreCardIcon = new Sprite(GameEngine.spriteData[26], false);
			GameEngine.scoreCardStars = new Sprite(GameEngine.spriteData[19], false);
			if (GameEngine.bigFont == null) {
				GameEngine.bigFont = new Sprite(GameEngine.spriteData[78], false);
			}
			if (GameEngine.smallFont == null) {
				GameEngine.smallFont = new Sprite(GameEngine.spriteData[33], false);
			}
			sprites[8] = new Sprite(GameEngine.spriteData[36], false);
			sprites[9] = new Sprite(GameEngine.spriteData[35], false);
			break;
		}
		case 6: {
			GameEngine.initScoreCard();
			break;
		}
		case 7: {
			if (GameEngine.territories[DCTuxedo.selectedTerritory][5] == 2) {
				GameEngine.loadBossSprite();
			}
			break;
		}
		case 8: {
			// Multiplication binds tighter than the shift, so this is (tileWidth*12)<<9. With
			// tileWidth 16 it gives 98304.
			GameEngine.accelX = GameEngine.tileWidth * 12 << 9;
			GameEngine.accelY = GameEngine.tileHeight * 12 << 9;
			GameEngine.setTerritoryType(GameEngine.territories[DCTuxedo.selectedTerritory][5]);
			// Must follow setTerritoryType and player creation in step 4, since resetRound writes
			// the player position and reads levelVars.
			resetRound(true);
			GameEngine.startPlayState();
			break;
		}
		case 9: {
			int dist = GameEngine.maxApprox(scrollX, scrollY);
			// Pan duration in ms for four tiles per second. A distance of 320 with tileWidth 16
			// gives 320000/64 = 5000 ms.
			int time = (dist * 1000) / (GameEngine.tileWidth * 4);
			GameEngine.cameraX = scrollX;
			GameEngine.cameraY = scrollY;
			centerCamera(time);
			dialogOpen = false;
			GameEngine.paused = false;
			break;
		}
		case 10: {
			dialogQueued = false;
			pendingText = null;
			textBusy = false;
			// Each hint is shown once per unlockFlags entry. The first goes to the ticker, and
			// each later one overwrites pendingText, so only the last queued hint survives.
			if (!DCTuxedo.unlockFlags[2]) {
				DCTuxedo.unlockFlags[2] = true;
				showMessage(Resources.getText(91));
			}
			if (!DCTuxedo.unlockFlags[29] && DCTuxedo.replayMode) {
				DCTuxedo.unlockFlags[29] = true;
				showMessage(Resources.getText(107));
			}
			if (!DCTuxedo.unlockFlags[31] && GameEngine.hasSpecialTile) {
				DCTuxedo.unlockFlags[31] = true;
				showMessage(Resources.getText(104));
			}
			if (!DCTuxedo.unlockFlags[16] && hasFlag(DCTuxedo.unlockBits, 16)) {
				DCTuxedo.unlockFlags[16] = true;
				showMessage(Resources.getText(100));
			}
			if (!DCTuxedo.unlockFlags[17] && hasFlag(DCTuxedo.unlockBits, 8)) {
				DCTuxedo.unlockFlags[17] = true;
				showMessage(Resources.getText(101));
			}
			if (!DCTuxedo.unlockFlags[18] && hasFlag(DCTuxedo.unlockBits, 1)) {
				DCTuxedo.unlockFlags[18] = true;
				showMessage(Resources.getText(102));
			}
			if (!DCTuxedo.unlockFlags[19] && hasFlag(DCTuxedo.unlockBits, 64)) {
				DCTuxedo.unlockFlags[19] = true;
				showMessage(Resources.getText(103));
			}
			if (!DCTuxedo.unlockFlags[9] && hasFlag(DCTuxedo.unlockBits, 32)) {
				DCTuxedo.unlockFlags[9] = true;
				// Decided before showMessage, which sets textBusy. A free ticker opens the dialog
				// now; a busy one defers it until the pending text is shown.
				if (!textBusy) {
					dialogOpen = true;
				} else {
					dialogQueued = true;
				}
				showMessage(Resources.getText(93));
			}
			phase = 0;
			DCTuxedo.transitionOffset = 0;
			break;
		}
		case 11: {
			GameEngine.scoreTimer = 0;
			displayValue = GameEngine.scoreY;
			if (DCTuxedo.starsPerLevel[DCTuxedo.selectedTerritory] >= 2) {
				displayValue = GameEngine.getAttackStat();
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
	 * Shows text immediately if the ticker is idle; otherwise it replaces any text already
	 * waiting.
	 */
	private static void showMessage(String text) {
		if (!textBusy) {
			DCTuxedo.setTickerText(text);
			DCTuxedo.showTicker();
			textBusy = true;
		} else {
			pendingText = text;
		}
	}

	/**
	 * Spawn coordinates are 16.16 fixed point. The view offset of one eighth of the screen places
	 * the spawn near the top-left while panning over time ms.
	 */
	private static final void centerCamera(int time) {
		int cx = GameEngine.spawnX >> 16;
		int cy = GameEngine.spawnY >> 16;
		GameEngine.viewX = DCTuxedo.screenWidth >> 3;
		GameEngine.viewY = DCTuxedo.screenHeight >> 3;
		int targetX = cx - GameEngine.viewX;
		int targetY = cy - GameEngine.viewY;
		GameEngine.moveViewTo(targetX, targetY, time);
	}

	public static final void paint(Graphics g) {
		int steelColor;
		switch (phase) {
		case 2:
			break;
		case 3: {
			g.setColor(8237251);
			g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
			if (GameEngine.scoreTimer > 512) {
				int defense = GameEngine.getDefenseStat();
				int attack = GameEngine.getAttackStat();
				int remaining = GameEngine.scoreY;
				int timer = GameEngine.scoreTimer - 512;
				GameEngine.drawScoreCard(defense, remaining, attack, timer, false);
			}
			GameEngine.drawResultHud(g, GameEngine.scoreSprite, GameEngine.panelOffset, true, false);
			DCTuxedo.drawTicker(g);
			break;
		}
		case 4: {
			g.setColor(8237251);
			g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
			GameEngine.drawResultPanel(g, GameEngine.resultSprite, GameEngine.panelOffset, false, true);
			break;
		}
		case 0: {
			GameEngine.drawBackground(g);
			GameEngine.drawObjects(g);
			GameEngine.drawForeground(g);
			steelColor = 2;
			if (GameEngine.territories[DCTuxedo.selectedTerritory][5] != steelColor && DCTuxedo.cheatsEnabled) {
				GameEngine.drawSnow(g, DCTuxedo.bonusScore);
			}
			paintHud(g);
			if (DCTuxedo.transitionOffset < 900) {
				// Fades in over 900 ms on a 0..256 scale. An offset of 450 gives alpha 128.
				int alpha = (DCTuxedo.transitionOffset << 8) / 900;
				DCTuxedo.drawTransition(g, alpha, 3);
			}
			break;
		}
		case 1: {
			GameEngine.drawBackground(g);
			GameEngine.drawObjects(g);
			paintOverlay(g);
			GameEngine.drawForeground(g);
			steelColor = 2;
			if (GameEngine.territories[DCTuxedo.selectedTerritory][5] != steelColor && DCTuxedo.cheatsEnabled) {
				GameEngine.drawSnow(g, DCTuxedo.bonusScore);
			}
			paintHud(g);
			DCTuxedo.drawTicker(g);
			break;
		}
		case 5: {
			GameEngine.drawBackground(g);
			GameEngine.drawObjects(g);
			paintOverlay(g);
			GameEngine.drawForeground(g);
			steelColor = 2;
			if (GameEngine.territories[DCTuxedo.selectedTerritory][5] != steelColor && DCTuxedo.cheatsEnabled) {
				GameEngine.drawSnow(g, DCTuxedo.bonusScore);
			}
			paintHud(g);
			break;
		}
		}
	}

	public static void update(int dt) {
		// The spark animation advances only on territory type 2, the same type that loads the boss
		// sprite.
		if (GameEngine.territories[DCTuxedo.selectedTerritory][5] == 2) {
			GameEngine.sparkImage.update(dt);
		}
		switch (phase) {
		case 0: {
			GameEngine.updateObjects2(dt);
			GameEngine.updateEffects(dt);
			int centerX = (GameEngine.spawnX >> 16) - GameEngine.viewX;
			int centerY = (GameEngine.spawnY >> 16) - GameEngine.viewY;
			GameEngine.updateView(dt, centerX, centerY);
			if (DCTuxedo.transitionOffset < 900) {
				DCTuxedo.transitionOffset += dt;
			}
			// The intro only ends once the fade has finished and the engine reports phase 0.
			if (GameEngine.phase == 0 && DCTuxedo.transitionOffset >= 900) {
				phase = 1;
			}
			break;
		}
		case 1: {
			DCTuxedo.updateTicker(dt);
			GameEngine.updateObjects2(dt);
			updateState(dt);
			GameEngine.updateEffects(dt);
			int centerX2 = (GameEngine.player.posX >> 16) - GameEngine.viewX;
			int centerY2 = (GameEngine.player.posY >> 16) - GameEngine.viewY;
			GameEngine.updateView(dt, centerX2, centerY2);
			if (!GameEngine.numberEffect.isFinished()) {
				GameEngine.numberEffect.update(dt);
			}
			break;
		}
		case 2: {
			int defense = GameEngine.getDefenseStat();
			int attack = GameEngine.getAttackStat();
			GameEngine.buildScoreCardTexts(defense, GameEngine.scoreY, attack);
			phase = 3;
			GameEngine.scoreSprite.reset();
			break;
		}
		case 3: {
			GameEngine.scoreTimer += dt;
		}
		// Phase 3 deliberately falls through so the score timer advances and then the shared panel
		// logic runs. Phase 4 skips only the timer.
		case 4: {
			GameEngine.panelOffset += dt;
			if (phase == 4) {
				GameEngine.resultSprite.advance(dt);
			} else {
				GameEngine.scoreSprite.advance(dt);
			}
			DCTuxedo.updateTicker(dt);
			if (actionPressed) {
				Resources.clearActions();
				if (DCTuxedo.replayMode) {
					DCTuxedo.returnFromGame2(2);
				} else {
					DCTuxedo.returnFromGame2(1);
				}
			}
			break;
		}
		case 5: {
			GameEngine.updateObjects2(dt);
			GameEngine.updateEffects(dt);
			GameEngine.updateView(dt, GameEngine.cameraX, GameEngine.cameraY);
			// markerSpawned makes the marker effects and placement happen once. The phase then
			// moves to the score screen after BOSS_START_DELAY ms.
			if (GameEngine.phase == 0 && GameEngine.markerSpawned == 0) {
				int mx = GameEngine.marker.posX;
				int my = GameEngine.marker.posY;
				GameEngine.spawnEffect(mx, my, 6);
				GameEngine.spawnEffect(mx, my, 3);
				GameEngine.placeMarker(mx, my);
				GameEngine.markerSpawned = 1;
				InputHandler.sendKey(-1);
			}
			introTimer += dt;
			if (introTimer > BOSS_START_DELAY) {
				phase = 2;
			}
			break;
		}
		}
	}

	private static void checkTarget() {
		if (GameEngine.flightState == 0) {
			// Converts the centre position to the top-left corner in 16.16. The launch is allowed
			// only if a zero-length move reports no collision.
			int px = (GameEngine.player.posX - (GameEngine.playerWidth << 16 >> 1));
			int py = (GameEngine.player.posY - (GameEngine.playerHeight << 16 >> 1));
			if (GameEngine.moveWithCollision(px, py, GameEngine.playerWidth, GameEngine.playerHeight, 0, 0, 0) == 0) {
				GameEngine.player.setState(1, 1, false);
				GameEngine.flightState = 1;
				GameEngine.zoomTimer = 1024;
				if (hasFlag(DCTuxedo.unlockBits, FLAG_BOOST_EXTRA) && GameEngine.boardTrackingFlag) {
					InputHandler.sendKey(-1);
				}
			}
		}
	}

	private static void resetRound(boolean hasBoard) {
		// Runs first, so a level that is already finished moves to phase 2 or 5 before any ammo is
		// spent.
		checkFinish();
		// Out of ammo during play ends the round instead of respawning.
		if (ammo <= 0 && hasBoard && phase == 1) {
			recordStats();
			phase = 2;
			GameEngine.player.posX = GameEngine.spawnX - (GameEngine.tileWidth >> 15);
			GameEngine.player.posY = GameEngine.spawnY;
		} else {
			actionPressed = false;
			if (!DCTuxedo.debugOverlay) {
				GameEngine.flightState = 0;
				GameEngine.player.setState(0, -1, false);
			} else {
				GameEngine.flightState = 1;
				GameEngine.player.setState(1, 1, false);
			}
			GameEngine.player.posX = GameEngine.spawnX - (GameEngine.tileWidth >> 15);
			GameEngine.player.posY = GameEngine.spawnY;
			GameEngine.velocityX = GameEngine.levelVars[0];
			GameEngine.velocityY = 0;
			GameEngine.playerXFixed = 0;
			GameEngine.playerYFixed = 0;
			GameEngine.normalX = 0;
			GameEngine.normalY = 0;
			GameEngine.frictionCoef = 0;
			GameEngine.bounceCoef = 0;
			GameEngine.deltaX = 0;
			GameEngine.deltaY = 0;
			GameEngine.collisionId = -1;
			GameEngine.bounceCount = 0;
			health = 500;
			recoverTimer = 0;
			effectTimer = 0;
			GameEngine.boostCharges = 1;
			if (hasFlag(DCTuxedo.unlockBits, 256)) {
				GameEngine.boostCharges = 2;
			}
			recordStats();
			// Ammo is spent after the reset. The tracking flag is then read from the end of
			// levelFlags: with flagCount 5 and ammo 2 left, the index is 2.
			if (hasBoard) {
				ammo--;
			}
			int totalFlags = GameEngine.flagCount;
			if (hasFlag(DCTuxedo.unlockBits, FLAG_BOOST_EXTRA)) {
				GameEngine.boardTrackingFlag = GameEngine.levelFlags[totalFlags - (ammo + 1)];
				GameEngine.bounceFlag = GameEngine.levelFlags[totalFlags - (ammo + 1)] ? 1 : 0;
			} else {
				GameEngine.boardTrackingFlag = false;
				GameEngine.bounceFlag = 0;
			}
		}
	}

	private static final void recordStats() {
		// Combos above 4 are counted as x4, and counts below 2 are not recorded. The combo is
		// cleared every time.
		GameEngine.comboCount = Math.min(GameEngine.comboCount, 4);
		switch (GameEngine.comboCount) {
		case 2: {
			GameEngine.x2Count++;
			break;
		}
		case 3: {
			GameEngine.x3Count++;
			break;
		}
		case 4: {
			GameEngine.x4Count++;
			break;
		}
		}
		GameEngine.comboCount = 0;
		Log.log(" -------- ");
		Log.log(" x2 : " + GameEngine.x2Count);
		Log.log(" x3 : " + GameEngine.x3Count);
		Log.log(" x4 : " + GameEngine.x4Count);
		Log.log(" -------- ");
	}

	private static void paintOverlay(Graphics g) {
		int px = GameEngine.viewX;
		int py = GameEngine.viewY;
		// At a world edge the camera stops scrolling, so the player is drawn at its actual screen
		// position instead of the fixed view offset.
		if (GameEngine.cameraX == 0) {
			px = GameEngine.player.posX >> 16;
		}
		if (GameEngine.cameraY == 0) {
			py = GameEngine.player.posY >> 16;
		}
		if (GameEngine.cameraX + DCTuxedo.screenWidth - GameEngine.worldWidth == 0) {
			px = (GameEngine.player.posX >> 16) - GameEngine.cameraX;
		}
		if (GameEngine.cameraY + DCTuxedo.screenHeight - GameEngine.worldHeight == 0) {
			py = (GameEngine.player.posY >> 16) - GameEngine.cameraY;
		}
		if (GameEngine.flightState != 3) {
			GameEngine.player.paint(g, px, py);
		}
		if (GameEngine.flightState == 4) {
			// Converts 256-unit rotation to degrees offset by 90, then to one of 32 frames. For
			// example, rotation>>16 = 64 gives 90+90 = 180, angle 180, frame 16.
			int angle = 360 - Math.abs((90 + ((rotation >> 16) * 360 >> 8)) % 360);
			int frame = angle / 11;
			if (frame < 0) {
				frame = 0;
			}
			if (frame > 31) {
				frame = 31;
			}
			sprites[9].setFrame(frame);
			sprites[9].paint(g, px, py);
			sprites[8].paint(g, px, py);
		}
	}

	private static void updateState(int dt) {
		switch (GameEngine.flightState) {
		case 0: {
			break;
		}
		case 1: {
			if (GameEngine.player.isFinished()) {
				GameEngine.player.setState(2, 1000, false);
			}
			break;
		}
		case 2: {
			break;
		}
		case 3: {
			GameEngine.zoomTimer += dt;
			if (GameEngine.zoomTimer > 1300 && GameEngine.phase == 0) {
				resetRound(true);
			} else if (GameEngine.zoomTimer > 500 && GameEngine.phase != 1 && !checkFinish()) {
				centerCamera(1000);
			}
			return;
		}
		case 4: {
			// In 16.16 fixed point, rotation grows by dt/8 angle units (256 per turn). At dt 16
			// that is 2 units per frame.
			rotation += dt << 16 >> 3;
			if (actionPressed) {
				int dx = 256 * GameEngine.sinFixed(rotation >> 16) >> 10;
				int dy = 256 * GameEngine.cosFixed(rotation >> 16) >> 10;
				int speed = GameEngine.maxApprox(GameEngine.velocityX, GameEngine.velocityY);
				// A launch from state 4 always goes at least at speed 8500, even from a
				// standstill.
				if (speed < 8500) {
					speed = 8500;
				}
				GameEngine.player.setState(5, -1, false);
				GameEngine.velocityX = dx * speed >> 8;
				GameEngine.velocityY = dy * speed >> 8;
				GameEngine.flightState = 2;
				GameEngine.bounceFlag = 0;
				actionPressed = false;
				InputHandler.sendKey(-1);
			}
			return;
		}
		default: {
			return;
		}
		}
		// Only flight states 0, 1 and 2 get here. States 3 and 4 and unknown states return early,
		// so they get no movement or collision.
		updateMovement(dt);
	}

	private static final void updateMovement(int dt) {
		if (effectTimer > 0) {
			// effectTimer throttles trail effects to one per 40–50 ms and is shared by the
			// recover, tracking and sliding trails.
			effectTimer -= dt;
		}
		if (recoverTimer > 0) {
			recoverTimer -= dt;
			if (effectTimer <= 0) {
				int fx = (GameEngine.player.posX >> 16) + GameEngine.cycleTerritoryCheck(4) - 2;
				int fy = (GameEngine.player.posY >> 16) + GameEngine.cycleTerritoryCheck(4) - 2;
				GameEngine.spawnEffect(fx, fy, 14);
				effectTimer = 50;
			}
		}
		if (actionPressed) {
			if (GameEngine.flightState == 0) {
				checkTarget();
			} else if (GameEngine.boostCharges > 0 && hasFlag(DCTuxedo.unlockBits, FLAG_STAGE_START)) {
				GameEngine.boostCharges--;
				GameEngine.flightState = 4;
				if (dialogOpen) {
					DCTuxedo.hideTicker();
					dialogOpen = false;
				}
			}
			if (!dialogOpen) {
				DCTuxedo.hideTicker();
				if (pendingText != null) {
					DCTuxedo.setTickerText(pendingText);
					DCTuxedo.showTicker();
					if (dialogQueued) {
						dialogOpen = true;
					}
					pendingText = null;
				}
			}
			actionPressed = false;
		}
		GameEngine.velocityY += GameEngine.levelVars[4] * dt;
		int moveX = 0;
		int moveY = 0;
		if (GameEngine.flightState == 0) {
			GameEngine.viewX = DCTuxedo.screenWidth >> 3;
			GameEngine.viewY = DCTuxedo.screenHeight >> 3;
			// Sliding past the map's right edge restarts the run with hasBoard false, so no ammo
			// is spent.
			if (GameEngine.player.posX >> 16 > GameEngine.tileWidth * GameEngine.mapWidth) {
				resetRound(false);
			}
			GameEngine.velocityY = 0;
			GameEngine.deltaX = GameEngine.velocityX * (GameEngine.accelX * dt >> 16);
			moveX = GameEngine.deltaX;
		} else if (GameEngine.flightState == 1) {
			// Horizontal speed decays by half of itself per levelVars[1] ms and is floored at
			// zero, so it never reverses.
			GameEngine.velocityX -= (GameEngine.velocityX >> 1) * dt / GameEngine.levelVars[1];
			GameEngine.velocityY += GameEngine.levelVars[2] * dt;
			if (GameEngine.velocityX < 0) {
				GameEngine.velocityX = 0;
			}
			moveX = GameEngine.velocityX * (GameEngine.accelX * dt >> 16);
			moveY = GameEngine.velocityY * (GameEngine.accelY * dt >> 16);
		} else if (GameEngine.flightState == 2) {
			GameEngine.velocityY += GameEngine.levelVars[4] * dt;
			moveX = GameEngine.velocityX * (GameEngine.accelX * dt >> 16);
			moveY = GameEngine.velocityY * (GameEngine.accelY * dt >> 16);
		}
		if (GameEngine.flightState != 0) {
			// zoomTimer counts down from 1024 and slides the view offset from one eighth of the
			// screen to its centre. For width 240, startW is 90: timer 1024 gives viewX 30, and
			// timer 0 gives 120.
			if (GameEngine.zoomTimer >= 0) {
				int startW = (DCTuxedo.screenWidth >> 1) - (DCTuxedo.screenWidth >> 3);
				int startH = (DCTuxedo.screenHeight >> 1) - (DCTuxedo.screenHeight >> 3);
				GameEngine.viewX = (DCTuxedo.screenWidth >> 1) - (startW * GameEngine.zoomTimer >> 10);
				GameEngine.viewY = (DCTuxedo.screenHeight >> 1) - (startH * GameEngine.zoomTimer >> 10);
				GameEngine.zoomTimer -= dt;
			} else {
				GameEngine.viewX = DCTuxedo.screenWidth >> 1;
				GameEngine.viewY = DCTuxedo.screenHeight >> 1;
			}
		}
		GameEngine.normalX = 0;
		GameEngine.normalY = 0;
		GameEngine.collisionId = -1;
		collidedThisFrame = false;
		int hit = 0;
		if (GameEngine.flightState != 0) {
			hit = GameEngine.moveWithCollision(GameEngine.player.posX - (GameEngine.playerWidth << 15), GameEngine.player.posY - (GameEngine.playerHeight << 15), GameEngine.playerWidth, GameEngine.playerHeight, moveX, moveY, 1);
		}
		// paused is cleared after injecting one key, so the key is sent once per pause.
		if (GameEngine.paused) {
			InputHandler.sendKey(-1);
			GameEngine.paused = false;
		}
		if (hit != 0) {
			Log.log("xywh: " + ((GameEngine.player.posX >> 16) - (GameEngine.playerWidth >> 1)) + ",\t" + ((GameEngine.player.posY >> 16) - (GameEngine.playerHeight >> 1)) + ",\t" + GameEngine.playerWidth + ", " + GameEngine.playerHeight);
			Log.log("spd: " + (GameEngine.velocityX >> 16) + ",\t" + (GameEngine.velocityY >> 16));
			handleCollision(dt);
		}
		GameEngine.playerXFixed = GameEngine.player.posX;
		GameEngine.playerYFixed = GameEngine.player.posY;
		GameEngine.player.posX += GameEngine.deltaX;
		GameEngine.player.posY += GameEngine.deltaY;
		// The clamp runs after the position update, so it limits the velocity used in the next
		// frame.
		int vy = GameEngine.velocityY;
		if (vy < -GameEngine.levelVars[23]) {
			GameEngine.velocityY = -GameEngine.levelVars[23];
		} else if (vy > GameEngine.levelVars[23]) {
			GameEngine.velocityY = GameEngine.levelVars[23];
		}
		GameEngine.player.update(dt);
		if ((GameEngine.flightState == 0 || GameEngine.flightState == 1) && GameEngine.boardTrackingFlag && effectTimer <= 0) {
			int fx = (GameEngine.player.posX >> 16) + GameEngine.cycleTerritoryCheck(4) - 2;
			int fy = (GameEngine.player.posY >> 16) + GameEngine.cycleTerritoryCheck(4) - 2;
			GameEngine.spawnEffect(fx, fy, 15);
			effectTimer = 50;
		}
		// The bounce limit is 3, plus 2 for each of the two flags, so at most 7. Exceeding it or
		// health below zero switches to the crashed state 3.
		int maxBounces = 3;
		if (hasFlag(DCTuxedo.unlockBits, FLAG_HOMING)) {
			maxBounces += 2;
		}
		if (hasFlag(DCTuxedo.unlockBits, FLAG_EXTRA_BOUNCES)) {
			maxBounces += 2;
		}
		if (GameEngine.bounceCount > maxBounces || health < 0) {
			GameEngine.zoomTimer = 0;
			GameEngine.flightState = 3;
			GameEngine.spawnEffect(GameEngine.player.posX >> 16, GameEngine.player.posY >> 16, 6);
			GameEngine.spawnEffect(GameEngine.player.posX >> 16, GameEngine.player.posY >> 16, 3);
		}
	}

	private static final void handleCollision(int dt) {
		Log.log("SetCollisionData set: fr: " + GameEngine.frictionCoef + " bo: " + GameEngine.bounceCoef);
		Log.log("SetCollisionNormal: " + GameEngine.normalX + " : " + GameEngine.normalY);
		GameEngine.bounceFlag = 0;
		if (GameEngine.flightState == 1) {
			GameEngine.flightState = 2;
			GameEngine.player.setState(3, 1, false);
			GameEngine.spawnEffect(GameEngine.player.posX >> 16, GameEngine.player.posY >> 16, 2);
		}
		int len = GameEngine.sqrt(GameEngine.normalX * GameEngine.normalX + GameEngine.normalY * GameEngine.normalY);
		len |= 1;
		if (len == 0) {
			Log.log("--------------------------------------------------------------------------------");
			Log.log("Collision Lenght was " + len + " | normal: " + GameEngine.normalX + " " + GameEngine.normalY);
			Log.log("collision: " + (GameEngine.player.posX - (GameEngine.playerWidth >> 1 << 16)) + ", " + (GameEngine.player.posY - (GameEngine.playerHeight >> 1 << 16)) + "," + GameEngine.playerWidth + ", " + GameEngine.playerHeight + "");
			Log.log("--------------------------------------------------------------------------------");
		}
		// split the velocity into a tangential part (scaled by friction) and a reflected normal part (scaled by bounce)
		int nx = (GameEngine.normalX << 8) / len;
		int ny = (GameEngine.normalY << 8) / len;
		int tx = -ny;
		int ty = nx;
		int vDotT = (GameEngine.velocityX * tx >> 8) + (GameEngine.velocityY * ty >> 8);
		int tangentX = vDotT * tx >> 8;
		int tangentY = vDotT * ty >> 8;
		int termX = GameEngine.frictionCoef * tangentX >> 8;
		int termY = GameEngine.frictionCoef * tangentY >> 8;
		int vDotN = (GameEngine.velocityX * nx >> 8) + (GameEngine.velocityY * ny >> 8);
		// Reflects the normal part of the velocity. Each coefficient is out of 256, so friction
		// 256 keeps the full slide and bounce 0 kills the rebound.
		int normalOutX = -(vDotN * nx >> 8);
		int normalOutY = -(vDotN * ny >> 8);
		int bounceTermX = GameEngine.bounceCoef * normalOutX >> 8;
		int bounceTermY = GameEngine.bounceCoef * normalOutY >> 8;
		GameEngine.velocityX = termX + bounceTermX;
		GameEngine.velocityY = termY + bounceTermY;
		// High friction with low bounce counts as sliding along the surface rather than bouncing,
		// so bounceCount is not increased. Stopping below speed 550 drains health by elapsed time,
		// and moving refills it to MAX_HEALTH.
		if (GameEngine.frictionCoef >= 240 && GameEngine.bounceCoef <= 35) {
			recoverTimer = 0;
			if (GameEngine.velocityX < 0) {
				// These compare the raw normal before scaling, matching a slope of (±160,-200) or
				// a flat floor of (0,-256). Any other normal leaves the animation state unchanged.
				if (GameEngine.normalX == -160 && GameEngine.normalY == -200) {
					GameEngine.player.setState(9, 0, false);
				} else if (GameEngine.normalY == -256) {
					GameEngine.player.setState(7, 0, false);
				}
			} else if (GameEngine.normalX == 160 && GameEngine.normalY == -200) {
				GameEngine.player.setState(8, 0, false);
			} else if (GameEngine.normalY == -256) {
				GameEngine.player.setState(6, 0, false);
			}
			int speed = GameEngine.maxApprox(GameEngine.velocityX, GameEngine.velocityY);
			if (speed < 550) {
				health -= dt;
			} else {
				health = MAX_HEALTH;
			}
			if (effectTimer <= 0) {
				int fx = (GameEngine.player.posX >> 16) + GameEngine.cycleTerritoryCheck(4) - 2;
				int fy = (GameEngine.player.posY >> 16) + GameEngine.cycleTerritoryCheck(4) - 2;
				GameEngine.spawnEffect(fx, fy, 13);
				effectTimer = 40;
			}
			return;
		}
		if (hasFlag(DCTuxedo.unlockBits, FLAG_HOMING)) {
			recoverTimer = 900;
		}
		GameEngine.bounceCount++;
		GameEngine.player.setState(3 + GameEngine.cycleTerritoryCheck(3), -1, false);
		// The impact effect spawns at most once per frame; updateMovement clears the flag before
		// each collision pass.
		if (!collidedThisFrame) {
			collidedThisFrame = true;
			int cx = (GameEngine.player.posX >> 16) + GameEngine.deltaX;
			int cy = (GameEngine.player.posY >> 16) + GameEngine.deltaY;
			GameEngine.spawnImpact(cx, cy);
		}
	}

	/**
	 * The level finishes when the two stats match. In replay mode a 3500 ms pan to the marker
	 * happens first through phase 5.
	 */
	private static boolean checkFinish() {
		int attack = GameEngine.getAttackStat();
		int defense = GameEngine.getDefenseStat();
		if (attack == defense) {
			recordStats();
			if (DCTuxedo.replayMode) {
				introTimer = 0;
				phase = 5;
				int mx = GameEngine.marker.posX;
				int my = GameEngine.marker.posY;
				GameEngine.moveViewTo(mx - (DCTuxedo.screenWidth >> 1), my - (DCTuxedo.screenHeight >> 1), 3500);
			} else {
				phase = 2;
			}
			return true;
		}
		return false;
	}

	private static void paintHud(Graphics g) {
		int posY = 0;
		int posX = 0;
		int count = ammo;
		posX = (GameEngine.spawnX >> 16) - GameEngine.cameraX + 15;
		posY = (GameEngine.spawnY >> 16) - GameEngine.cameraY + 19;
		sprites[2].paint(g, posX, posY);
		posX += 4;
		posY += 4;
		// Draws ammo as two digits, and the tens digit appears only from 10 upward.
		if (count >= 10) {
			sprites[3].setFrame(count / 10);
			sprites[3].paint(g, posX, posY);
		}
		posX += 4 + sprites[3].getWidth();
		sprites[3].setFrame(count % 10);
		sprites[3].paint(g, posX, posY);
		if (DCTuxedo.replayMode) {
			paintGauge(g);
		} else {
			int defense = GameEngine.getDefenseStat();
			int score = displayValue;
			GameEngine.drawHud(g, defense, score, true, GameEngine.scoreCardIcon);
		}
	}

	private static final void paintGauge(Graphics g) {
		int maxGauge = GameEngine.gaugeValue;
		int totGauge = GameEngine.gaugeMax;
		int h = (DCTuxedo.screenHeight >> 1) - 1 - 1 - Resources.getFontHeight();
		int y2 = (DCTuxedo.screenHeight >> 1) - Resources.getFontHeight();
		// g2 is the empty part of the bar in pixels, and gaugeMax must be nonzero. The fill colour
		// runs from (249,209,0) when empty to (219,98,37) when full.
		int g2 = h * (totGauge - maxGauge) / totGauge;
		int x2 = DCTuxedo.screenWidth - 4 - 6;
		int y3 = DCTuxedo.screenHeight - 4 - y2 - Resources.getFontHeight();
		int red = 249 + -30 * maxGauge / totGauge;
		int green = 209 + -111 * maxGauge / totGauge;
		int blue = 0 + 37 * maxGauge / totGauge;
		g.setColor(5517086);
		g.fillRect(x2, y3, 6, y2);
		g.setColor(3215616);
		g.fillRect(x2 + 1, y3 + 1, 6 - 2, y2 - 1 - 1);
		g.setColor(red, green, blue);
		g.fillRect(x2 + 1, y3 + 1 + g2, 6 - 2, h - g2);
	}

	public static void releaseResources() {
		sprites = null;
		GameEngine.numberEffect = null;
		GameEngine.sparkImage = null;
	}
}
