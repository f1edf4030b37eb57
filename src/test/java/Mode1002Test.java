import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: level mode 1002 (LevelController). The game is started once, behind the trial screen,
 * the cheat is typed on the main menu and Play leads to the world map, as a player does. Each test
 * then enters scene 1002 for a region the way a won 1001 level does (DCTuxedo.enterScene(1002)
 * after Game's round, whose flagArray of 7 items gives the shots) and plays it with the keys.
 * Region 1 plays level 1 (two targets), region 9 the bonus stage level 9 (src/res/levels.txt).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Mode1002Test {

    private static final long T = 15000;
    private static boolean started;

    /** Runs r on the game's own thread, between two frames, and waits for it. */
    private static void onGameThread(Runnable r) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            r.run();
            done.set(true);
        });
        assertTrue(GameHarness.waitFor(done::get, T));
    }

    private static int menu() {
        return GameHarness.intField(DCTuxedo.class, "activeMenu");
    }

    private static boolean atMap() {
        int scene = DCTuxedo.currentScene;
        return (scene == 13 || scene == 20 || scene == 22) && GameCanvas.entityData != null && GameCanvas.entityData[1] != null;
    }

    /** Starts the game once and types the cheat; then goes to the world map from a level or the menu. */
    private static void toMap() throws Exception {
        if (!started) {
            started = true;
            GameHarness.start();
            assertTrue(GameHarness.toMainMenu());
            for (int key : new int[] {'2', '6', '8', '2', '7', '2', '8', '4', '2'}) {
                GameHarness.press(key);
            }
            assertTrue("the cheat is on", GameHarness.waitFor(() -> DCTuxedo.unlocked && menu() == 9, T));
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        // The game goes on by itself between scenes (13 may load 22 and pan back): wait until it is on one.
        AtomicBoolean settled = new AtomicBoolean();
        for (long end = System.currentTimeMillis() + T; !settled.get() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            onGameThread(() -> settled.set(DCTuxedo.currentScene != 1000 && GameHarness.intField(DCTuxedo.class, "nextScene") == -1
                    && GameHarness.intField(DCTuxedo.class, "pendingMenu") == -1));
        }
        assertTrue("the game settles on a scene", settled.get());
        if (DCTuxedo.currentScene == 1001 || DCTuxedo.currentScene == 1002) {
            onGameThread(() -> DCTuxedo.enterScene(13));
        } else if (!atMap()) {
            assertTrue(GameHarness.toMainMenu());
            GameHarness.chooseMainMenuItem(1);
        }
        for (long end = System.currentTimeMillis() + T; !atMap() && System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (DCTuxedo.currentScene == 18) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            }
        }
        assertTrue("the world map is loaded", atMap());
    }

    /** Region lvl won in mode 1001 with 7 items: scene 1002 loads its level. */
    private static void enter(int lvl, int upgrades) throws Exception {
        toMap();
        onGameThread(() -> {
            DCTuxedo.currentLevel = lvl;
            DCTuxedo.upgradeFlags = upgrades;
            GameCanvas.flagArray = new boolean[7];
            DCTuxedo.enterScene(1002);
        });
        assertTrue("scene 1002 is loaded", GameHarness.waitFor(() -> DCTuxedo.currentScene == 1002, T));
    }

    /** enter, then the overview pan ends and play starts. */
    private static void play(int lvl, int upgrades) throws Exception {
        enter(lvl, upgrades);
        assertTrue("the overview pan ends and play starts", GameHarness.waitFor(() -> LevelController.phase == 1, T));
    }

    private static int x() {
        return GameCanvas.actorSprite.posX >> 16;
    }

    private static int y() {
        return GameCanvas.actorSprite.posY >> 16;
    }

    /** Waits for the figure on the start ramp at x >= atX (it slides round again), fires, returns x. */
    private static int fireAt(int atX) throws Exception {
        assertTrue("sliding to x " + atX, GameHarness.waitFor(() -> LevelController.phase == 1 && GameCanvas.shotState == 0
                && x() >= atX && x() < atX + 40, 3 * T));
        int x = x();
        GameHarness.press(GameHarness.FIRE);
        return x;
    }

    private static Sprite[] targets() {
        return (Sprite[]) GameHarness.field(GameCanvas.class, "spriteList");
    }

    @Test(timeout = 60000)
    public void a_levelLoadsPansFromTheOverviewToTheStartAndTheFigureSlides() throws Exception {
        enter(1, 0);
        // Level 1 (region 1's index): 32x15 tiles, two targets, the overview at column 8 (record 10).
        assertEquals(32, GameCanvas.mapCols);
        assertEquals(2, GameCanvas.getTargetsTotal());
        assertEquals(0, LevelController.phase);
        assertEquals("the pan starts at the overview", 8 * 20 - DCTuxedo.screenWidth / 2,
                GameHarness.intField(GameCanvas.class, "panStartX"));
        assertTrue(GameHarness.waitFor(() -> LevelController.phase == 1, T));
        assertTrue("at the start", GameCanvas.cameraX < 40);
        assertEquals("7 items of the 1001 round, one on the ramp", 6, LevelController.ammo);
        assertEquals("the level's target, from its header", 1, GameCanvas.roundTarget);
        int x = x();
        assertTrue("the figure slides right on the start row", GameHarness.waitFor(() -> x() > x + 20, T));
        assertEquals(0, GameCanvas.shotState);
        assertEquals(5 * 16, y());
    }

    @Test(timeout = 60000)
    public void b_twoTargetsDownInOneShotCountAsAnX2Combo() throws Exception {
        if (DCTuxedo.currentScene != 1002 || LevelController.phase != 1 || GameCanvas.getTargetsHit() != 0) {
            play(1, 0);
        }
        // The ground under both targets goes in one frame, as a block the figure smashes does.
        Method setTile = GameCanvas.class.getDeclaredMethod("setTile", int.class, int.class, byte.class);
        setTile.setAccessible(true);
        onGameThread(() -> {
            for (Sprite s : targets()) {
                try {
                    if (s != null) {
                        setTile.invoke(null, s.valueA, s.valueB, Game.tileEmpty);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertTrue("both targets down", GameHarness.waitFor(() -> GameCanvas.getTargetsHit() == 2, T));
        assertEquals(2, GameCanvas.comboCount);
        // The shot ends as the figure slides off the ramp's end: every target is down, so the level
        // ends, and the combo is tallied once.
        assertTrue(GameHarness.waitFor(() -> LevelController.phase >= 2, T));
        assertEquals("x2, x3, x4", "1 0 0", GameCanvas.combo2Count + " " + GameCanvas.combo3Count + " " + GameCanvas.combo4Count);
        assertEquals(0, GameCanvas.comboCount);
    }

    @Test(timeout = 60000)
    public void c_shotsCrashAndGoOnUntilEveryTargetIsHitThenTheResultAndFireGoBackToTheMap() throws Exception {
        play(1, 0);
        // Each shot aims at the nearest target left: fired drift px before it, drift as measured.
        int drift = 115;
        while (LevelController.phase == 1) {
            int target = 9999;
            for (Sprite s : targets()) {
                target = s == null ? target : Math.min(target, s.posX >> 16);
            }
            int ammo = LevelController.ammo;
            assertTrue("shots left", ammo > 0);
            int fired = fireAt(target - drift);
            assertTrue("launched", GameHarness.waitFor(() -> GameCanvas.shotState != 0, T));
            assertTrue("it flies down", GameHarness.waitFor(() -> y() >= 150, T));
            drift = x() - fired;
            assertTrue("the shot crashes", GameHarness.waitFor(() -> GameCanvas.shotState == 3, T));
            assertTrue("the next shot", GameHarness.waitFor(() -> LevelController.phase != 1
                    || GameCanvas.shotState == 0 && LevelController.ammo == ammo - 1 && y() == 5 * 16, T));
        }
        assertTrue("every target hit: the score card", GameHarness.waitFor(() -> LevelController.phase == 3, T));
        assertEquals(2, GameCanvas.getTargetsHit());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("the result panel", GameHarness.waitFor(() -> LevelController.phase == 4, T));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("finishLevel(1): back to the map or the shop", GameHarness.waitFor(Mode1002Test::atMap, T));
        assertEquals("3 stars for every target", 4, DCTuxedo.levelStates[1]);
        assertTrue(DCTuxedo.levelScores[1] >= 2 * 5);
    }

    @Test(timeout = 60000)
    public void d_theReAimUpgradeStopsTheFigureInTheAirAndRelaunchesIt() throws Exception {
        play(1, 0x20);
        fireAt(30);
        assertTrue(GameHarness.waitFor(() -> GameCanvas.shotState == 1, T));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("aiming in the air", GameHarness.waitFor(() -> GameCanvas.shotState == 4, T));
        assertEquals(0, GameCanvas.boostCharges);
        int y = y();
        Thread.sleep(200);
        assertEquals("it hangs while aiming", y, y());
        GameHarness.press(GameHarness.FIRE);
        assertTrue("relaunched", GameHarness.waitFor(() -> GameCanvas.shotState == 2, T));
        assertTrue(GameCanvas.approxDistance(GameCanvas.velocityX, GameCanvas.velocityY) >= 8000);
    }

    /** One collision of handleCollision: normal (nx, ny), friction, bounce, velocity in; velocity and bounces out. */
    private static int[] collide(int nx, int ny, int friction, int bounce, int vx, int vy) throws Exception {
        Method collide = LevelController.class.getDeclaredMethod("handleCollision", int.class);
        collide.setAccessible(true);
        int[] out = new int[3];
        onGameThread(() -> {
            GameCanvas.shotState = 2;
            int bounces = GameCanvas.hitCount;
            GameCanvas.collisionNormalX = nx;
            GameCanvas.collisionNormalY = ny;
            GameCanvas.collisionFriction = friction;
            GameCanvas.bounceFactor = bounce;
            GameCanvas.velocityX = vx;
            GameCanvas.velocityY = vy;
            try {
                collide.invoke(null, 20);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            out[0] = GameCanvas.velocityX;
            out[1] = GameCanvas.velocityY;
            out[2] = GameCanvas.hitCount - bounces;
        });
        return out;
    }

    @Test(timeout = 60000)
    public void e_collisionResponseBouncesOffWallsAndSlidesOnGround() throws Exception {
        if (DCTuxedo.currentScene != 1002) {
            play(1, 0);
        }
        // A wall on the right: the normal part turns back at bounce 128/256, the rest keeps 200/256.
        int[] wall = collide(-256, 0, 200, 128, 8000, 2000);
        assertTrue("back at half speed: " + wall[0], wall[0] < -3800 && wall[0] > -4100);
        assertTrue("most of the upward part: " + wall[1], wall[1] > 1500 && wall[1] <= 1600);
        assertEquals("a bounce", 1, wall[2]);
        // Ground with friction 240 and bounce 30: a slide, which is no bounce.
        int[] ground = collide(0, -256, 240, 30, 4000, 1000);
        assertTrue("it keeps most of its speed: " + ground[0], ground[0] > 3600 && ground[0] <= 3750);
        assertTrue("and barely rebounds: " + ground[1], ground[1] < 0 && ground[1] > -130);
        assertEquals("no bounce", 0, ground[2]);
        // A sprite whose frame has no data has no hitbox, so nothing hits it.
        boolean[] hit = {true};
        onGameThread(() -> hit[0] = GameCanvas.checkHitboxes(0, 0, 240, 320, 0, 0, new Sprite((short[]) null, true)));
        assertFalse("no frame data, no hit", hit[0]);
    }

    @Test(timeout = 60000)
    public void f_cheatStarEndsABonusStageAtItsMarkerAndFinishLevel2ClearsTheGate() throws Exception {
        play(9, 0);
        assertTrue("a bonus stage", DCTuxedo.bonusStage);
        GameHarness.press('*');
        assertTrue("the pan to the marker", GameHarness.waitFor(() -> LevelController.phase == 5, T));
        assertEquals("every target counted as hit", GameCanvas.getTargetsTotal(), GameCanvas.getTargetsHit());
        assertTrue("then the score card", GameHarness.waitFor(() -> LevelController.phase == 3, T));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(Mode1002Test::atMap, T));
        assertEquals("the gate is cleared", 5, DCTuxedo.levelStates[9]);
    }

    @Test(timeout = 60000)
    public void g_pauseResumesQuitsToTheMainMenuAndRestartsInMode1001() throws Exception {
        play(1, 0);
        int ammo = LevelController.ammo;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("the pause menu", GameHarness.waitFor(() -> DCTuxedo.currentScene == 0 && menu() == 4, T));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("resumed", GameHarness.waitFor(() -> DCTuxedo.currentScene == 1002, T));
        assertEquals(1, LevelController.phase);
        assertEquals(ammo, LevelController.ammo);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> DCTuxedo.currentScene == 0 && menu() == 4, T));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("quit?", GameHarness.waitFor(() -> menu() == 24, T));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("the main menu", GameHarness.waitFor(() -> DCTuxedo.currentScene == 0 && menu() == 2, T));
        play(1, 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> DCTuxedo.currentScene == 0 && menu() == 4, T));
        Menu pause = ((Menu[]) GameHarness.field(DCTuxedo.class, "menus"))[4];
        for (int i = 0; i < 8 && pause.selected != 6; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the level restarts in mode 1001",
                GameHarness.waitFor(() -> GameHarness.intField(DCTuxedo.class, "loadingScene") == 1001, T));
    }
}
