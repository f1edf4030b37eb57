/*
 * Sets up and draws a round in stages, all through static state shared with World, DCTuxedo and
 * Util. runStage is called with rising indices so the work can be spread across frames: it loads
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
if(DCTuxedo.paused2)
{
	if(World.getStat28() == World.getStat29() && DCTuxedo.paused2)
		phase = 4;

}

		// Only a fast call made while count is 0 opens the dialog or moves phase on. Every other
		// call restarts slide at 700 and records fast.
		if (count == 0 && fast)
			if (World.hitCount == 0) {

				if(DCTuxedo.paused2)
				{
					phase = 4;
					return;
				}

				// The dialog gets two entries before it opens, and step is reset so it starts from
				// its first step.
				level = DCTuxedo.createDialog(null, Resources.getString(108));
				level.entries[0] = 202;
				level.entries[1] = 203;
				step = 0;
				level.open();
				phase = 2;
				return;
			} else {
				// The nonzero hit count is copied out before phase changes, so it outlives the
				// reset of World.hitCount in initRound.
				Util.savedHits = World.hitCount;

				if(DCTuxedo.paused2)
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
		step = 0;
		// dialTicks starts at 256, and updateDial scales it into dialAngle.
		dialTicks = 255 + 1;

		// 80 ints give 20 particle slots. A type of 0 marks a slot as empty, and both particle
		// loops skip such slots.
		particles = new int[16 * 5];
		for (int idx = 0; idx < particles.length; ++idx)
			particles[idx] = 0;

		World.clearEntities();
		World.resetCamera();

		if(DCTuxedo.paused2)
            World.fastMode = 3;
        else
            World.fastMode = 2;

		// At most one message is shown per call. In the paused2 case only achievement 28 is
		// checked. Otherwise the first unset one of 1, 13, 14, 15 wins, and the last three are
		// also gated on featureMask bits 2, 4 and 16.
		if(DCTuxedo.paused2)
		{
			if (!DCTuxedo.achievements[28]) {
				DCTuxedo.achievements[28] = true;
				DCTuxedo.showMessage(Resources.getString(106));
				DCTuxedo.startFadeIn();
			}
		}
		else
		{

		if (!DCTuxedo.achievements[1]) {
			DCTuxedo.achievements[1] = true;
			DCTuxedo.showMessage(Resources.getString(92));
			DCTuxedo.startFadeIn();
		} else if (!DCTuxedo.achievements[13] && Util.hasFlag(DCTuxedo.featureMask, 2)) {
			DCTuxedo.achievements[13] = true;
			DCTuxedo.showMessage(Resources.getString(97));
			DCTuxedo.startFadeIn();
		} else if (!DCTuxedo.achievements[14] && Util.hasFlag(DCTuxedo.featureMask, 4)) {
			DCTuxedo.achievements[14] = true;
			DCTuxedo.showMessage(Resources.getString(98));
			DCTuxedo.startFadeIn();
		} else if (!DCTuxedo.achievements[15] && Util.hasFlag(DCTuxedo.featureMask, 16)) {
			DCTuxedo.achievements[15] = true;
			DCTuxedo.showMessage(Resources.getString(99));
			DCTuxedo.startFadeIn();
		}
		}

		phase = 1;

		// Base of 7, plus 2 for bit 2 and 3 for bit 4, so both bits give 12. flagArray is sized to
		// this count.
		count = 7;

		if (Util.hasFlag(DCTuxedo.featureMask, 2))
			count += 2;

		if (Util.hasFlag(DCTuxedo.featureMask, 4))
			count += 3;


        World.hitCount = 0;
		World.flagArray = null;
		World.flagArray = new boolean[count];

		// angle keeps the heading in its upper 16 bits, and angle >> 16 recovers the 0..255 index
		// passed to World.sin and World.cos.
		angle = heading << 16;
		tick = 0;
		lastTick = 0;

		// stepX is a quarter of tileWidth * speed, so tileWidth 16 and speed 8 give 32 pixels.
		stepX = World.tileWidth * speed >> 2;
		stepY = World.tileWidth;
		halfTileSize = World.tileWidth >> 1;

		// The target lies stepX pixels from the pixel position along the heading. The >> 10
		// divides the sin/cos product by 1024.
		targetX = (worldX >> 16) + (stepX * World.sin(angle >> 16) >> 10);
		targetY = (worldY >> 16) + (stepX * World.cos(angle >> 16) >> 10);

		// A delta of 0 recomputes rightX and bottomY from the current dialTicks without moving the
		// dial.
		updateDial(0);

		// count is at least 7 here, so beginTransition takes its slide branch: slide becomes 700
		// and fastMode true.
		beginTransition(true);

		transitionDone = true;
		running = true;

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
			if (World.stats == null)
				World.stats = new short[32];

			World.resetStats();

			delay = 200;
			stage = 0;
			frameData = DCTuxedo.spriteData;
			step = 0;
		}

		else if (stageIndex == 1) {
			// Stream 65538 is read with goal 0 only while shortBuffer is null, then again with the
			// level goal. Any exception is swallowed, so a failed load still lets the caller go on
			// to the next stage.
			try {
				if (World.shortBuffer == null)
					World.loadLevel(Resources.openStream(65538), 0, true, 0);
				World.loadLevel(Resources.openStream(65538),
						DCTuxedo.getLevelGoal(), false, 1);
			} catch (Exception techEx) {
			}
		}

		else if (stageIndex == 2) {
            World.mapOffsetX = World.tileWidth * 12 << 8 + 1;
            World.frameCount2 = World.tileHeight * 12 << 8 + 1;

			alarm = true;

            World.currentScreen = new Sprite(new short[][]{frameData[52],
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
			sprites[12] = new Sprite(frameData[64], 1 != 0);
			sprites[13] = new Sprite(frameData[65], false);
			sprites[20] = new Sprite(frameData[105], false);
			sprites[21] = new Sprite(frameData[107], false);
			sprites[22] = new Sprite(frameData[106], false);

            World.digitFont = new Sprite(World.tileHeights[28], false);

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
			sprites[14] = new Sprite(frameData[21], 1 != 0);

			sprites[15] = new Sprite(frameData[66], 1 != 0);
			sprites[23] = new Sprite(frameData[31], false);
		}

		else if (stageIndex == 5) {
			initRound();
		}

		else if (stageIndex == 6) {
            World.applyBackdropTheme(3);
		}

        else if (stageIndex == 7) {
            World.loadScreenImages();
        }

        else if (stageIndex == 8) {
            if (DCTuxedo.paused2)
                World.loadLabels();
        }

        else if (stageIndex == 9) {

		    // Clears the round flags and centres the camera on currentScreen. Its posX and posY
		    // are 16.16 fixed-point, so >> 16 gives pixels.
		    playerSprite = new Sprite(frameData[1], true);
			running = false;
			transitionDone = false;
			showIntro = false;
			int x = World.currentScreen.posX >> 16;
			int y = World.currentScreen.posY >> 16;
            World.updateCamera(0, x - (DCTuxedo.screenWidth >> 1), y - (DCTuxedo.screenHeight >> 1));
		}

		else if (stageIndex == 10) {
			DCTuxedo.openMainPanel();
            World.musicIndex = 0;
            mapChoice = World.lastAnim;

			// When the current level's flag is at least 2, stat 28 replaces lastAnim as the map
			// choice.
			if (DCTuxedo.flags[DCTuxedo.levelIndex] >= 2)
                mapChoice = World.getStat28();
		}

		else if (stageIndex == 11) {
			// For "en", "us" and "xx" the message sprites are drawn. Any other language code
			// instead draws strings 2, 45 and 22 as text through paintMessage.
			if (Resources.languageCodes[Resources.languageIndex].compareTo("en") == 0 || Resources.languageCodes[Resources.languageIndex].compareTo("us") == 0 || Resources.languageCodes[Resources.languageIndex].compareTo("xx") == 0)
				usesCustomLang = false;
			else
			{
				usesCustomLang = true;
				titleText = Resources.getString(2);
				hintText = Resources.getString(45);
				footerText = Resources.getString(22);
			}

		}

		else if (stageIndex == 12)
			return true;
		return false;
	}

	/**
	 * Draws in layers, back to front: the marker at the position, the aim line and arrow, the dot
	 * arc for modes 1 and 2, the moving sprite and item row, the hint, currentScreen, and last a
	 * stage message.
	 */
	static void paintHud(Graphics gc) {
        int screenX = World.cameraX;
        int screenY = World.cameraY;

        // worldX and worldY are 16.16 fixed-point. The shift gives pixels, and subtracting the
        // camera gives screen coordinates.
        int playerX = (worldX >> 16) - screenX;
        int playerY = (worldY >> 16) - screenY;

		// Sprite 13 is preferred, and sprite 12 is drawn only while 13 is hidden.
		if (!sprites[13].isHidden())
            sprites[13].draw(gc, playerX, playerY);
		else
            sprites[12].draw(gc, playerX, playerY);

		// Lines offset by one and two pixels in three colours build a thick line from the position
		// to the target.
		gc.setColor(1117966);
		gc.drawLine(playerX, playerY, targetX - screenX, targetY - screenY);
		gc.setColor(4010021);
		gc.drawLine(playerX - 1, playerY, targetX - screenX - 1, targetY - screenY);
		gc.drawLine(playerX, playerY - 1, targetX - screenX, targetY - screenY - 1);
		gc.setColor(5981741);
		gc.drawLine(playerX, playerY - 2, targetX - screenX, targetY - screenY - 2);
		gc.drawLine(playerX, playerY - 2, targetX - screenX, targetY - screenY - 2);

        sprites[1].draw(gc, playerX, playerY);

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
        sprites[23].draw(gc, targetX - screenX, targetY - screenY);

		if (mode == 2) {
			Graphics g = gc;
			int k = World.cameraX;
			int k2 = World.cameraY;
			int startY = endY - k2;
			// Vertical distance from endY to bottomY in 8.8 fixed-point, split into 15 steps, so
			// the dots walk from endY toward bottomY.
			int step = ((startY - (bottomY - k2)) << 8) / 15;
			int pos = 0;
			int pos2 = startY << 8;
			int endScreenX = endX - k;
			int anchorX = endX - k;

			// The four slot values are set before the loop that calls World.cubicInterp for each
			// dot's x.
			World.slotValues[0] = anchorX;
			World.slotValues[1] = endScreenX;
			World.slotValues[2] = anchorX;
			World.slotValues[3] = anchorX;

			int pow = 1;
			if (!running)
				pow = 3;
			World.slotValues[0] += endScreenX;
			World.slotValues[0] >>= 1;

			// The bend oscillates with dialTicks, at 7 ± 13*pow*cos/1024. Multiplying by (700 -
			// slide) / 700 gives the full bend at slide 0 and none at 700.
			int deltaX = (7 + (((13 * pow * World.cos((dialTicks >> 1) & 0xFF)) >> 10)));
			World.slotValues[3] = (anchorX - deltaX * ((700) - slide) / 700);

			for (int t = 0; t < 15; t++) {
				int idx = t;

				if (!running)
					idx = Math.min(t, 15);

				int j2 = World.cubicInterp((idx << 8 + 4) >> 4);

				pos2 -= step;

                sprites[11].draw(g, j2, pos2 >> 8);
			}
		}

		else if (mode == 1) {
			Graphics g = gc;
			int k = World.cameraX;
			int k2 = World.cameraY;
			int startY = endY - k2;
			int step = (startY - (bottomY - k2) << 8) / 15;
			int pos = 0;
			int pos2 = startY << 8;

			int endScreenX = endX - k;
			int anchorX = rightX - k;

			World.slotValues[0] = anchorX;
			World.slotValues[1] = endScreenX;
			World.slotValues[2] = anchorX;
			World.slotValues[3] = anchorX;

			// In mode 1 the control points bend only while not running.
			if (!running) {
				World.slotValues[0] += endScreenX;
				World.slotValues[0] >>= 1;

				int deltaX = (25 + (((50 * World.cos((dialTicks >> 1) & 0xFF)) >> 10)));

				World.slotValues[3] = (anchorX - deltaX * ((700) - slide) / 700);
			}

			int pow = 0;
			if (!running)
				pow = 3;

			// While not running, three extra dots are drawn. idx is clamped to 15, so they reuse
			// the last x but keep stepping down in y.
			for (int t = 0; t < 15 + pow; t++) {
				int idx = t;

				if (!running)
					idx = Math.min(t, 15);

				int j2 = World.cubicInterp((idx << 8 + 4) >> 4);

				pos2 -= step;

                sprites[11].draw(g, j2, pos2 >> 8);
			}

		}

		Graphics g = gc;

		// Items are spaced 1.5 tiles apart, for example 24 pixels with tileWidth 16.
		int kk2 = 30 * World.tileWidth / 20;

		// This is how many spacings fit left of endX on screen, plus 2. tr caps it at count.
		int maxOfParticles = (endX - World.cameraX) / kk2 + 2;

		int k2 = 0;
		int particleOffset = 0;
		int k2a = 0;
		int shakeFrame = 0;
		int k4 = 0;

		int tr = Math.min(maxOfParticles, count);
		int startCrate = 0;

		if (mode == 1 || mode == 2) {
			// While slide is non-negative, the first item slot is taken by the moving sprite, so
			// the row starts at 1.
			if (slide >= 0) {
				startCrate = 1;

				int fromX;

				if (mode == 2)
					fromX = endX - World.cameraX;
				else
					fromX = rightX - World.cameraX;

				int fromY = bottomY - World.cameraY;
				int toX = endX - World.cameraX;
				int toY = endY - World.cameraY - 22;

				int k7 = 0;
				// Frame 0 at slide 700, 1 for 234..467, and 2 near 0. Its position interpolates
				// from (fromX, fromY) at slide 0 to (toX, toY) at slide 700.
				int carFrame = 2 - slide / 234;
				int i5a = (fromX + (toX - fromX) * slide / 700);
				int k2s = (fromY + (toY - fromY) * slide / 700);
                World.currentScreen.setAnimation(ANIM_CAR, 1, false);
                World.currentScreen.setFrame(carFrame);
                World.currentScreen.draw(g, i5a, k2s);
			}
		}

		// A non-negative shakeOffset switches the row to the case 1 drawing. It sets a frame of
		// shakeOffset / 126 and shifts the row left by shakeOffset * kk2 / 750.
		if (shakeOffset >= 0) {
			k2 = shakeOffset / 126;
			particleOffset = shakeOffset * kk2 / 750;
			k2a = 1;
			shakeFrame = shakeOffset / 126;

		}

		for (int j3 = startCrate; j3 < tr; j3++) {
			int k82 = endX - j3 * kk2 - particleOffset - World.cameraX;

			if (mode == 1 || mode == 2)
				k82 = k82 - 8;

			int k83 = endY - World.cameraY;

			switch (k2a) {
			case 0:
				// Slots where (j3 + count) % 3 is 0 show the picked item sprite only when
				// bonusScore is over 2000. Otherwise default falls through and draws sprite 6,
				// like cases 1 and 2.
				switch ((j3 + count) % 3) {
				default:
					if ((bonusScore > 2000)) {
                        sprites[pickItemSprite()].draw(g, k82, k83);
						break;
					}

				case 1:
				case 2:
                    sprites[6].draw(g, k82, k83);

					break;

				}
				break;

			case 1:
				// The + binds before the &, so (j3 + count) & 2 alternates sprites 5 and 15 in
				// pairs.
				if (((j3 + count & 2) == 0)) {
                    sprites[5].setFrame(k2);
                    sprites[5].draw(g, k82, k83);
				} else {
                    sprites[15].setFrame(shakeFrame);
                    sprites[15].draw(g, k82, k83);
				}

				break;

			}

		}

		// The marker moves from the left end of the row at slide 0 to one spacing left of the
		// screen edge at slide 700. It is drawn 8 pixels higher.
		if ((slide >= 0) && (!fastMode)) {
			int k5a = endY - World.cameraY;
			int k6a = World.cameraX - kk2;
			int k7a = endX - tr * kk2 - particleOffset;

			if (k7a > k6a) {
				k7a -= ((k7a - k6a) * slide / 700) + World.cameraX;

		        World.currentScreen.setAnimation(ANIM_MARKER, 1, false);
		        World.currentScreen.draw(g, k7a, k5a - 8);
			}
		}

		if(!DCTuxedo.paused2)
        if (Util.hasFlag(DCTuxedo.featureMask, 16))
			sprites[14].draw(gc, hintX - World.cameraX, hintY - World.cameraY);

		if (!transitionDone) {
			if ((mode == 1) && (!running)) {

				// Angles above 0x80 are mirrored, so the folded 0..128 value gives frames 3 to 9
				// (128 / 19 is 6).
				int k7a2 = dialAngle;

				if (k7a2 > 0x80)
					k7a2 = 0xff - k7a2;

				int op = k7a2 / 19;

                World.currentScreen.setAnimation(ANIM_SIDE_B, 0, false);
                World.currentScreen.setFrame(op + 3);

			} else if ((mode == 2) && (!running)) {
				// Rotated by 64, angles up to 0x80 give frames 1 to 6 and all others give frame 0.
				int k7a2 = (dialAngle + 64) & 0xff;
				int op2 = 0;
				if ((k7a2 <= 0x80)) {
					op2 = 1 + (k7a2 / 22);
				}

                World.currentScreen.setAnimation(ANIM_SIDE_A, 0, false);
                World.currentScreen.setFrame(op2);
			} else if (running) {
				// alarm makes each animation start only once per change of lift: ANIM_START when
				// lift turns positive, ANIM_END when it falls to 0 or below.
				if (lift > 0) {
					if (alarm) {
						alarm = false;

                        World.currentScreen.setAnimation(ANIM_START, 100000, false);
					}
				} else if (!alarm) {
					alarm = true;

                    World.currentScreen.setAnimation(ANIM_END, 100000, false);
				}
			}

            World.currentScreen.draw(gc, (World.currentScreen.posX >> 16) - screenX, (World.currentScreen.posY >> 16) - screenY);
		}

        if(DCTuxedo.paused2)
            return;

		// Messages appear only while slide is positive or phase is 3.
		if ((slide <= 0) && (phase != 3))
			return;

		switch (stage) {
		case 0:
			return;

		case 1:
			paintMessage(gc, sprites[20], hintText);
			break;

		case 2:
			paintMessage(gc, sprites[21], footerText);
			break;

		case 3:
			paintMessage(gc, sprites[22], titleText);
			break;

		default:
			return;
		}
	}

	private final static void paintMessage(Graphics g, Sprite animation,
			String text) {

        int centerX = (worldX >> 16) - World.cameraX;
        // Text is lifted one tile above the position. Sprite messages sit on it.
        int centerY = (worldY >> 16) - World.cameraY - (usesCustomLang ? World.tileHeight : 0);

		if (usesCustomLang) {
			DCTuxedo.panels[0].drawString(g, text, centerX, centerY, 1 | 0x40);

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

    public static final byte SOLID_TILE = 27;

    public static final byte FLOOR_TILE = 7;

    public static final byte WATER_TILE = 26;

    public static final byte LAVA_TILE = 28;

    public static final byte ICE_TILE = 29;

    public static final byte PIT_TILE = 30;

    public static final int SOLID_ID = SOLID_TILE;

    public static final int BLOCK_ID = 31;

    public static final byte ITEM_TILE = 17;

    public static final byte STAIRS_TILE = 14;

	public static final byte tileRules[][] = {

			{ 0, 5, 1 },

			{ 1, 6, 1 }, { 2, 7, 1 }, { 3, 8, 1 }, { 4, 9, 1 },
			{ 5, 27, 1 }, { 6, 27, 1 }, { 7, 10, 1 }, { 8, 27, 1 },
			{ 9, 27, 1 }, { 10, 27, 0 }, { 27, 27, 0 }, { 26, 27, 0 },
			{ 29, 27, 0 }, { 30, 27, 0 } };

	public static final short tileHeights[] = { 0, 0, 0, 0, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 2, 0 };

	public static final int[] itemOffsets = { 18, 8, 3, -1, -1, 12, 0, 5, 20,
			-1, 1, 6, 13, 21, -1, 19, 4, 9, -1, -1 };

	public static final int spriteTable[] = { 22, 9, 10, 23, 9, 10, 24, 9, 10,
			20, 17, 18, 21, 17, 18, 14, 13, 14, 15, 13, 14, 16, 13, 14, 17, 13,
			14, 18, 21, 22, 19, 21, 22, 12, 21, 22, 13, 21, 22, 2, 11, 12, 7,
			11, 12, 10, 11, 12, 0, 11, 12, 1, 11, 12, 3, 11, 12, 4, 11, 12, 5,
			11, 12, 6, 11, 12, 8, 11, 12, 9, 11, 12 };

	public static int delay;
	public static int phase;
	static Sprite playerSprite;

	public static Menu level;
	static int step;
	/**
	 * worldX and worldY are 16.16 fixed-point positions.
	 */
	public static int worldX;
	public static int worldY;
	static int angle;
	static int tick;
	static int stepX;
	static int stepY;
	static int targetX;
	static int targetY;
	static int lastTick;
	public static int heading;
	public static int speed;
	public static int cameraX;
	public static int cameraY;
	public static int endX;
	public static int endY;
	public static int powerScale;
	public static int angleScale;
	public static int mode;
	/**
	 * A value of 700 starts a slide, and 0 or below means no slide is in progress.
	 */
	static int slide;
	static int lift;
	static int rowsTotal;
	static int halfTileSize;

	static int lastStage;
	static int stage;
	public static int hintX;
	public static int hintY;
	static int mapChoice;

	public static int count;
	public static boolean running;
	static boolean transitionDone;
	static boolean showIntro;
	static boolean showOutro;
	static int rightX;
	static int bottomY;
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
	static int shakeOffset;
	static int itemIndex;
	static int bonusScore;
	// four ints per particle: x, y, type, vertical speed
	static int particles[];

	/**
	 * Adds deltai to dialTicks, then derives dialAngle = dialTicks * angleScale / 100 masked to
	 * 0..255. rightX swings up to 1.5 tiles around endX and bottomY up to a tile below endY + 2
	 * tile heights, both scaled by powerScale percent. With tileWidth 16 and power 100 these are
	 * 24 and 16 pixels.
	 */
	static void updateDial(int deltai) {
		dialTicks += deltai;
		int power = powerScale;
		int scale = angleScale;

		int deltaX = (World.tileWidth >> 1) * 3 * power / 100;
		int deltaY = World.tileWidth * power / 100;
		dialAngle = (dialTicks * scale / 100) & 0xff;

		int _2hs = World.tileHeight << 1;

		int cos = World.cos(dialAngle);
		rightX = (endX + ((deltaX * cos) >> 10));
		int dy = ((deltaY * World.sin(dialAngle)) >> 10);

		// In mode 1 the vertical swing is folded to non-negative, so bottomY never rises above
		// endY + 2 tile heights.
		if (mode == 1)
			if (dy < 0)
				dy = -dy;

		bottomY = (endY + _2hs + dy);
	}

	static final void updateParticles(int deltai) {
		for (int p = 0; p < 16 * 5; p += 4) {
			int c = 0;

			// Only particle types whose (type - 1) % 8 is 2 or 6 move. Other types stay where they
			// are.
			if ((particles[p + 2] != 0)
					&& (((c = (particles[p + 2] - 1) % 8) == 2) || (c == 6))) {
				particles[p + 3] += deltai << 2;

				// Speed is held at 10000 while it sits between 10000 and 80000.
				if (particles[p + 3] > 10000 && particles[p + 3] < 80000)
					particles[p + 3] = 10000;

				// Below 160000 the particle checks for a solid tile, skipping the outer columns. A
				// hit sets speed to 160000, and later calls then add deltai * 30 each time.
				if (particles[p + 3] < 80000 * 2) {
					int ptx = (particles[p + 0] >> 16) / World.tileWidth;
					int pty = (particles[p + 1] >> 16) / World.tileHeight;
					if (ptx >= 1 && ptx < World.mapCols - 1)
						if (pty >= 0 && pty < World.mapRows)
							if (World.getTile(ptx, pty) == SOLID_ID)
								particles[p + 3] = 80000 * 2;
				} else if (particles[p + 3] > 80000 * 2)
					particles[p + 3] += deltai * 30;

				particles[p + 1] += (particles[p + 3] >> 4) * deltai;

				// Once a particle passes World.waitCounter in y, all four ints are zeroed, which
				// frees the slot.
				if (particles[p + 1] >> 16 > World.waitCounter)
					for (int j = 0; j < 4; j++)
						particles[p + j] = 0;
			}
		}
	}

	static final void paintParticles(Graphics g) {
		for (int p = 0; p < 16 * 5; p += 4) {
			int x = (particles[p + 0] >> 16) - World.cameraX;
			int y = (particles[p + 1] >> 16) - World.cameraY;

			int dt = 0;
			if ((dt = particles[p + 2]) != 0) {
				// The type packs sprite and frame together: type 11 gives frame 2 of sprite 4.
				int c = (dt - 1) & 7;
				int d = (dt - 1) / 8;
				sprites[3 + d].setFrame(c);
				sprites[3 + d].draw(g, x, y);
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

		int x = endX - World.cameraX - w;

		// Frame 1 is tiled leftward from endX until it passes the left edge. Frame 0 then caps the
		// end at endX.
		int t = x / w + 2;
		int y = endY - World.cameraY;

		ladderSprite.setFrame(1);

		for (int a = 0; a < t; a++) {
			ladderSprite.draw(g, x, y);
			x -= w;
		}

		ladderSprite.setFrame(0);
		ladderSprite.draw(g, endX - World.cameraX, y);
	}

	static void paintScore(Graphics g) {
		int num = count;

		// The box sits one tile left of endX in mode 0 and two tiles left otherwise.
		int c = (mode == 0) ? -World.tileWidth : (-World.tileWidth << 1);

		int x = (endX - World.cameraX) + c;
		int y = endY - World.cameraY + 4;

		sprites[8].draw(g, x, y);

		x += 4;
		y += 4;

		// count is drawn as two digit frames, with the tens digit only when count is 10 or more.
		// For example, 12 draws frames 1 and 2.
		if (num >= 10) {
			sprites[9].setFrame(num / 10);
			sprites[9].draw(g, x, y);
		}

		x += sprites[9].getWidth() + 4;
		sprites[9].setFrame(num % 10);
		sprites[9].draw(g, x, y);
	}
}
