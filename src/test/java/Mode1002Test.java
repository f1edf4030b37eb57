import static org.junit.Assert.assertEquals;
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
    private static final int[] CHEAT = {'2', '6', '8', '2', '7', '2', '8', '4', '2'};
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

    /**
     * Starts the game once (trial OK, sound Yes, logo skipped, the cheat typed on the main menu) and
     * goes from wherever it is to the world map: Play on the main menu, or back from a level.
     */
    private static void toMap() throws Exception {
        if (!started) {
            started = true;
            GameHarness.start();
        }
        boolean cheatTyped = DCTuxedo.unlocked;
        long end = System.currentTimeMillis() + 40000;
        while (!atMap() && System.currentTimeMillis() < end) {
            int scene = DCTuxedo.currentScene;
            if (GameMidlet.instance == null) {
                Thread.sleep(50);
            } else if (scene == 0 && menu() == 2 && !cheatTyped) {
                for (int key : CHEAT) {
                    GameHarness.press(key);
                }
                cheatTyped = true;
                assertTrue("the cheat is on", GameHarness.waitFor(() -> DCTuxedo.unlocked && menu() == 9, T));
                GameHarness.press(GameHarness.SOFT_RIGHT);
                GameHarness.waitFor(() -> menu() == 2, T);
            } else if (scene == 0 && menu() == 2) {
                Menu main = ((Menu[]) GameHarness.field(DCTuxedo.class, "menus"))[2];
                GameHarness.press(main.selected != 1 ? GameHarness.DOWN : GameHarness.FIRE);
                Thread.sleep(200);
            } else if (scene == 18 || scene == 2 || scene == 0 && menu() == 1) {
                GameHarness.press(GameHarness.SOFT_LEFT);
                Thread.sleep(300);
            } else if (scene == 1001 || scene == 1002) {
                onGameThread(() -> DCTuxedo.enterScene(13));
                GameHarness.waitFor(Mode1002Test::atMap, T);
            } else {
                Thread.sleep(50);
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
        return GameCanvas.currentScreen.posX >> 16;
    }

    private static int y() {
        return GameCanvas.currentScreen.posY >> 16;
    }

    /** Waits for the figure on the start ramp at x >= atX (it slides round again), fires, returns x. */
    private static int fireAt(int atX) throws Exception {
        assertTrue("sliding to x " + atX, GameHarness.waitFor(() -> LevelController.phase == 1 && GameCanvas.firstSpawn == 0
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
        assertEquals(2, GameCanvas.getEvenStats());
        assertEquals(0, LevelController.phase);
        assertEquals("the pan starts at the overview", 8 * 20 - DCTuxedo.screenWidth / 2,
                GameHarness.intField(GameCanvas.class, "sceneIndex"));
        assertTrue(GameHarness.waitFor(() -> LevelController.phase == 1, T));
        assertTrue("at the start", GameCanvas.cameraX < 40);
        assertEquals("7 items of the 1001 round, one on the ramp", 6, LevelController.ammo);
        int x = x();
        assertTrue("the figure slides right on the start row", GameHarness.waitFor(() -> x() > x + 20, T));
        assertEquals(0, GameCanvas.firstSpawn);
        assertEquals(5 * 16, y());
    }

    @Test(timeout = 60000)
    public void b_twoTargetsDownInOneShotCountAsAnX2Combo() throws Exception {
        if (DCTuxedo.currentScene != 1002 || LevelController.phase != 1 || GameCanvas.getOddStats() != 0) {
            play(1, 0);
        }
        // The ground under both targets goes in one frame, as a block the figure smashes does.
        Method setTile = GameCanvas.class.getDeclaredMethod("setTile", int.class, int.class, byte.class);
        setTile.setAccessible(true);
        onGameThread(() -> {
            for (Sprite s : targets()) {
                if (s != null) {
                    try {
                        setTile.invoke(null, s.valueA, s.valueB, Game.tileEmpty);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        assertTrue("both targets down", GameHarness.waitFor(() -> GameCanvas.getOddStats() == 2, T));
        assertEquals(2, GameCanvas.hitCount2);
        // The shot ends as the figure slides off the ramp's end; every target is down, so the level
        // ends and the combo is tallied once.
        assertTrue(GameHarness.waitFor(() -> LevelController.phase >= 2, T));
        assertEquals("x2", 1, GameCanvas.mapWidth);
        assertEquals("x3", 0, GameCanvas.goldCount);
        assertEquals("x4", 0, GameCanvas.cursorX);
        assertEquals(0, GameCanvas.hitCount2);
    }

    @Test(timeout = 60000)
    public void c_shotsCrashAndGoOnUntilEveryTargetIsHitThenTheResultAndFireGoBackToTheMap() throws Exception {
        play(1, 0);
        // Each shot aims at the nearest target left: fired drift px before it, drift as measured.
        int drift = 115;
        while (LevelController.phase == 1) {
            int target = -1;
            for (Sprite s : targets()) {
                if (s != null && (target < 0 || (s.posX >> 16) < target)) {
                    target = s.posX >> 16;
                }
            }
            int ammo = LevelController.ammo;
            assertTrue("shots left", ammo > 0);
            int fired = fireAt(target - drift);
            assertTrue("launched", GameHarness.waitFor(() -> GameCanvas.firstSpawn != 0, T));
            assertTrue("it flies down", GameHarness.waitFor(() -> y() >= 150, T));
            drift = x() - fired;
            assertTrue("the shot crashes", GameHarness.waitFor(() -> GameCanvas.firstSpawn == 3, T));
            assertTrue("the next shot", GameHarness.waitFor(() -> LevelController.phase != 1
                    || GameCanvas.firstSpawn == 0 && LevelController.ammo == ammo - 1 && y() == 5 * 16, T));
        }
        assertTrue("every target hit: the score card", GameHarness.waitFor(() -> LevelController.phase == 3, T));
        assertEquals(2, GameCanvas.getOddStats());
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
        assertTrue(GameHarness.waitFor(() -> GameCanvas.firstSpawn == 1, T));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("aiming in the air", GameHarness.waitFor(() -> GameCanvas.firstSpawn == 4, T));
        assertEquals(0, GameCanvas.boostCharges);
        int y = y();
        Thread.sleep(200);
        assertEquals("it hangs while aiming", y, y());
        GameHarness.press(GameHarness.FIRE);
        assertTrue("relaunched", GameHarness.waitFor(() -> GameCanvas.firstSpawn == 2, T));
        assertTrue(GameCanvas.approxDistance(GameCanvas.playerSpeed, GameCanvas.frameCount) >= 8000);
    }

    @Test(timeout = 60000)
    public void e_collisionResponseBouncesOffWallsAndSlidesOnGround() throws Exception {
        if (DCTuxedo.currentScene != 1002) {
            play(1, 0);
        }
        Method collide = LevelController.class.getDeclaredMethod("handleCollision", int.class);
        collide.setAccessible(true);
        int[] out = new int[6];
        onGameThread(() -> {
            try {
                GameCanvas.firstSpawn = 2;
                int bounces = GameCanvas.hitCount;
                // A wall on the right (normal -256, 0), friction 200, bounce 128.
                GameCanvas.releasedCount = -256;
                GameCanvas.mouseX = 0;
                GameCanvas.mouseY = 200;
                GameCanvas.gravity = 128;
                GameCanvas.playerSpeed = 8000;
                GameCanvas.frameCount = 2000;
                collide.invoke(null, 20);
                out[0] = GameCanvas.playerSpeed;
                out[1] = GameCanvas.frameCount;
                out[2] = GameCanvas.hitCount - bounces;
                // Ground (normal 0, -256), friction 240, bounce 30: a slide, not a bounce.
                GameCanvas.releasedCount = 0;
                GameCanvas.mouseX = -256;
                GameCanvas.mouseY = 240;
                GameCanvas.gravity = 30;
                GameCanvas.playerSpeed = 4000;
                GameCanvas.frameCount = 1000;
                collide.invoke(null, 20);
                out[3] = GameCanvas.playerSpeed;
                out[4] = GameCanvas.frameCount;
                out[5] = GameCanvas.hitCount - bounces;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue("the wall sends it back at half speed: " + out[0], out[0] < -3800 && out[0] > -4100);
        assertTrue("friction keeps most of the upward part: " + out[1], out[1] > 1500 && out[1] <= 1600);
        assertEquals("a bounce", 1, out[2]);
        assertTrue("sliding keeps most of its speed: " + out[3], out[3] > 3600 && out[3] <= 3750);
        assertTrue("and barely rebounds: " + out[4], out[4] < 0 && out[4] > -130);
        assertEquals("a slide is no bounce", 1, out[5]);
    }

    @Test(timeout = 60000)
    public void f_cheatStarEndsABonusStageAtItsMarkerAndFinishLevel2ClearsTheGate() throws Exception {
        play(9, 0);
        assertTrue("a bonus stage", DCTuxedo.bonusStage);
        GameHarness.press('*');
        assertTrue("the pan to the marker", GameHarness.waitFor(() -> LevelController.phase == 5, T));
        assertEquals("every target counted as hit", GameCanvas.getEvenStats(), GameCanvas.getOddStats());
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
        while (pause.selected != 6) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the level restarts in mode 1001",
                GameHarness.waitFor(() -> GameHarness.intField(DCTuxedo.class, "loadingScene") == 1001, T));
    }
}
