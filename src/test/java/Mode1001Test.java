/*
 * One emulator and one game run through all tests. Each test starts in whatever state the previous
 * one left. The game state is read from static fields by polling: await fails the test if its
 * condition is not met within T. Keys go through GameHarness.press. Direct state changes go
 * through onGameThread, so they run on the display's serial queue and not at the same time as the
 * game's own updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: level mode 1001 (Game, DCTuxedo's Tiles), played in one game behind the trial screen;
 * the tests run in name order, each where the previous one ended. Region 1 names the normal level
 * 48, region 5 the bonus stage 49 (src/res/levels.txt); the launcher's first aim in both goes
 * through the teeth. Where a test needs the last item of a round it sets Game.itemsRemaining to 1 instead of
 * spending six more items (the same code per item); g and h enter a region's level with
 * DCTuxedo.enterScene(1001), as the map does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Mode1001Test {

    private static final int L = GameHarness.SOFT_LEFT, R = GameHarness.SOFT_RIGHT, FIRE = GameHarness.FIRE;
    /**
     * This is the timeout for each await condition. Every test also has its own 60 s limit.
     */
    private static final long T = 20000;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, GameHarness.waitFor(condition, T));
    }

    /**
     * callSerially only queues r and returns at once. The 100 ms sleep gives the queued change
     * time to run before the next key is pressed.
     */
    private static void onGameThread(Runnable r) throws InterruptedException {
        Display.getDisplay(GameMidlet.instance).callSerially(r);
        Thread.sleep(100);
    }

    private static int menu() {
        return GameHarness.intField(DCTuxedo.class, "activeMenu");
    }

    /**
     * This reads DCTuxedo's private menus array by reflection. Index 2 is the main menu and index
     * 4 is the pause menu.
     */
    private static Menu menus(int index) {
        return ((Menu[]) GameHarness.field(DCTuxedo.class, "menus"))[index];
    }

    /** The next item is on the launcher and can be launched. */
    private static boolean ready() {
        return DCTuxedo.currentScene == 1001 && Game.phase == 1 && !Game.shotInPlay && !Game.awaitingItem && Game.slide < 0;
    }

    /** From the main menu: Play, then the world map with the figure standing still. */
    private static void playToMap() throws InterruptedException {
        // The condition presses keys as it polls. On the main menu it presses DOWN until item 1
        // (Play) has focus, then FIRE. On scene 22 it presses FIRE. It is done when the map (scene
        // 13) shows the figure with no move direction.
        await("the world map", () -> {
            try {
                if (DCTuxedo.currentScene == 0 && menu() == 2) {
                    GameHarness.press(menus(2).selected != 1 ? GameHarness.DOWN : FIRE);
                } else if (DCTuxedo.currentScene == 22) {
                    GameHarness.press(FIRE);
                }
            } catch (InterruptedException e) {
                // A BooleanSupplier cannot throw InterruptedException, so the interruption is
                // wrapped in an unchecked exception.
                throw new IllegalStateException(e);
            }
            return DCTuxedo.currentScene == 13 && GameHarness.intField(DCTuxedo.class, "moveDirection") == -1;
        });
    }

    @Test(timeout = 60000)
    public void a_enteringAnOpenRegionLoadsItsLevelAndStartsIt() throws Exception {
        assertTrue("main menu", GameHarness.waitFor(() -> {
            int scene = DCTuxedo.currentScene;
            // On scenes 18 and 2, and on menu 1 of scene 0, the left soft key moves on. The 300 ms
            // pause lets the screen change before the next poll.
            if (GameMidlet.instance != null && (scene == 18 || scene == 2 || scene == 0 && menu() == 1)) {
                try {
                    GameHarness.press(L);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return GameMidlet.instance != null && scene == 0 && menu() == 2;
        }, 40000));
        playToMap();
        // RIGHT walks the figure from its start to region 1. Entering the region is only possible
        // once it has stopped there.
        GameHarness.press(GameHarness.RIGHT);
        await("the figure walks to region 1",
                () -> DCTuxedo.currentLevel == 1 && GameHarness.intField(DCTuxedo.class, "moveDirection") == -1);
        GameHarness.press(FIRE);
        await("scene 1000 loads the level", () -> DCTuxedo.currentScene == 1000);
        await("then mode 1001 plays", () -> DCTuxedo.currentScene == 1001 && Game.roundTime > 0);
        // The assertion message ties 24 map columns to region 1's level 48.
        assertEquals("region 1's level 48", 24, GameCanvas.mapCols);
        assertEquals("its two teeth counted as stat 28", 2, GameCanvas.getTeethTotal());
        assertEquals(1, Game.phase);
        assertEquals("7 items", 7, Game.itemsRemaining);
        assertTrue("the intro wipe runs", Game.roundTime < 900);
        assertEquals("the stageMessage message", 1, Game.stageMessage);
        assertTrue("the first hint is open", DCTuxedo.shownHints[1] && GameHarness.intField(DCTuxedo.class, "messageState") != 0);
        assertEquals("the pause soft key", 9, Resources.rightSoftKeyId);
    }

    @Test(timeout = 60000)
    public void b_leftAndRightTurnTheAimBetweenRightAndLeft() throws Exception {
        await("the first item on the launcher", Mode1001Test::ready);
        // Game.angle is compared against values shifted left by 16. For example, 64 << 16 is
        // 4194304, the lowest angle the aim can reach.
        int start = Game.angle;
        GameHarness.press(GameHarness.LEFT);
        assertTrue("left turns up towards the left", Game.angle > start);
        // This presses RIGHT up to 40 times. It stops once the angle reaches 64 << 16, so the
        // assertion below checks that the angle clamps there.
        for (int i = 0; i < 40 && Game.angle > 64 << 16; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals("no lower than pointing right", 64 << 16, Game.angle);
        // launcherX and launcherY are shifted right by 16 to compare them in the aim line's units.
        // The aim points right when the aim target is more than half an aim length to the right of
        // the launcher and at most 1 unit off its height.
        assertTrue("the aim line points right", Game.targetX > (Game.launcherX >> 16) + Game.aimLength / 2
                && Math.abs(Game.targetY - (Game.launcherY >> 16)) <= 1);
    }

    @Test(timeout = 60000)
    public void c_noHitWithTheLastItemOpensTheFailDialogWhoseRetryRestarts() throws Exception {
        // This turns the aim left until the angle reaches 150 << 16, or after 60 presses. Per the
        // message below, the item then leaves the map to the left without a hit.
        for (int i = 0; i < 60 && Game.angle < 150 << 16; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        // With one item left, this shot is the round's last, so a miss ends the round.
        onGameThread(() -> Game.itemsRemaining = 1);
        GameHarness.press(FIRE);
        await("the item flies off the map to the left: the fail dialog", () -> Game.phase == 2);
        assertEquals(0, GameCanvas.hitCount);
        assertNotNull(Game.retryMenu);
        assertEquals("Retry", 202, Resources.leftSoftKeyId);
        assertEquals("Map", 203, Resources.rightSoftKeyId);
        // The left soft key is Retry (202). A new round starts with 7 items and the aim reset to
        // the launcher's heading.
        GameHarness.press(L);
        await("retry: a new round", () -> Game.phase == 1 && Game.itemsRemaining == 7);
        assertEquals("aim back at the launcher's heading", Game.heading << 16, Game.angle);
        assertEquals(9, Resources.rightSoftKeyId);
    }

    @Test(timeout = 60000)
    public void d_aLaunchedItemFliesTakesTheTeethAndHitsTheObject() throws Exception {
        await("the next item on the launcher", Mode1001Test::ready);
        // This is the launcher's x before the shot. 100 << 16 added to it is the distance the
        // flying item must pass.
        int x = Game.launcherX;
        GameHarness.press(FIRE);
        await("launched", () -> Game.shotInPlay && !Game.awaitingItem);
        assertEquals("one item fewer in the row", 6, Game.itemsRemaining);
        assertFalse("the hint closes", GameHarness.intField(DCTuxedo.class, "messageState") == 1);
        await("it flies", () -> GameCanvas.actorSprite.posX > x + (100 << 16));
        // The shot is over when the next item is awaited or already on the launcher.
        await("the shot ends and the next item comes", () -> Game.awaitingItem || ready());
        assertTrue("teeth taken (the HUD's count)", GameCanvas.getTeethTaken() >= 1);
        assertTrue("the object at column 17 knocked", GameCanvas.getTargetsHit() >= 1);
        assertEquals("one shot, one hit", 1, GameCanvas.hitCount);
        assertTrue(GameCanvas.flagArray[6]);
        assertEquals(1, Game.phase);
    }

    @Test(timeout = 60000)
    public void e_pauseMenuResumesRestartsAndQuits() throws Exception {
        // Per its first assertion, the pause menu's initial focus resumes the game. Pressing FIRE
        // right away returns to scene 1001 with the same 6 items.
        GameHarness.press(R);
        await("pause menu", () -> DCTuxedo.currentScene == 0 && menu() == 4);
        GameHarness.press(FIRE);
        await("resume", () -> DCTuxedo.currentScene == 1001);
        assertEquals("the round goes on", 6, Game.itemsRemaining);
        GameHarness.press(R);
        await("pause menu", () -> DCTuxedo.currentScene == 0 && menu() == 4);
        // This presses DOWN until pause item 6 has focus, up to 5 times. Choosing it reloads the
        // level through scene 1000 with the round and teeth reset.
        for (int i = 0; i < 5 && menus(4).selected != 6; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(FIRE);
        await("restart: the level loads again", () -> DCTuxedo.currentScene == 1000);
        await("and plays from the start", () -> DCTuxedo.currentScene == 1001 && Game.phase == 1);
        assertEquals(7, Game.itemsRemaining);
        assertEquals("teeth back", 0, GameCanvas.getTeethTaken());
        assertEquals(2, GameCanvas.getTeethTotal());
        GameHarness.press(R);
        await("pause menu", () -> DCTuxedo.currentScene == 0 && menu() == 4);
        // In the pause menu, the right soft key asks before quitting (menu 24). The left soft key
        // answers yes and returns to the main menu.
        GameHarness.press(R);
        await("quit asks first", () -> menu() == 24);
        GameHarness.press(L);
        await("yes: the main menu", () -> DCTuxedo.currentScene == 0 && menu() == 2);
    }

    @Test(timeout = 60000)
    public void f_theLastItemEndsARoundWithHitsAndTheLevelGoesOnInMode1002() throws Exception {
        // Test e ended on the main menu. The figure is still at region 1, so FIRE on the map
        // enters that level again.
        playToMap();
        GameHarness.press(FIRE);
        await("region 1's level again", () -> ready() && Game.itemsRemaining == 7);
        onGameThread(() -> Game.itemsRemaining = 1);
        GameHarness.press(FIRE);
        await("a hit with the last item: won", () -> Game.phase == 3);
        assertEquals("the round's hits go on as the bonus", 1, LevelController.bonusPoints);
        // Either scene is accepted, because loading may already be finished by the time of the
        // poll.
        await("after the success message mode 1002 loads",
                () -> GameHarness.intField(DCTuxedo.class, "loadingScene") == 1002
                        && (DCTuxedo.currentScene == 1000 || DCTuxedo.currentScene == 1002));
        assertEquals("region 1's level", 1, DCTuxedo.getLevelToLoad());
        assertEquals("its shots: the round's items", 7, GameCanvas.flagArray.length);
    }

    @Test(timeout = 60000)
    public void g_withTheCheatOnStarWinsAtOnce() throws Exception {
        // This continues from mode 1002 in test f. Setting unlocked and calling enterScene(1001)
        // on the game thread re-enters region 1's level without going through the map.
        onGameThread(() -> {
            DCTuxedo.unlocked = true;
            DCTuxedo.enterScene(1001);
        });
        await("region 1's level", () -> DCTuxedo.currentScene == 1001 && Game.phase == 1);
        // The '*' key (code 42) wins the round right away. All 7 items count as hits, so the bonus
        // is 7.
        GameHarness.press('*');
        await("won at once", () -> Game.phase == 3);
        long won = System.currentTimeMillis();
        assertEquals("every item counts as a hit", 7, LevelController.bonusPoints);
        await("on to mode 1002", () -> GameHarness.intField(DCTuxedo.class, "loadingScene") == 1002);
        // The success message stays up for more than a second before mode 1002 loads.
        assertTrue("after the success message", System.currentTimeMillis() - won > 1000);
    }

    @Test(timeout = 60000)
    public void h_theBonusStageEndsWithAllTeethThenResultPagesAndStars() throws Exception {
        // Setting currentLevel to 5 before enterScene(1001) loads region 5's bonus stage.
        onGameThread(() -> {
            DCTuxedo.currentLevel = 5;
            DCTuxedo.enterScene(1001);
        });
        await("region 5's bonus stage", () -> DCTuxedo.currentScene == 1001 && ready());
        assertTrue(DCTuxedo.bonusStage);
        assertEquals(3, GameCanvas.getTeethTotal());
        // This fires each time an item is ready, with the aim left as it is, until phase 5 (the
        // result pages) opens. That happens once all 3 teeth are taken, even with items left.
        await("all teeth taken: the result pages", () -> {
            if (ready()) {
                try {
                    GameHarness.press(FIRE);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return Game.phase == 5;
        });
        assertEquals(3, GameCanvas.getTeethTaken());
        assertTrue("with items left", Game.itemsRemaining > 0);
        assertEquals("stats page: continue and score page", 1, Resources.leftSoftKeyId);
        assertEquals(200, Resources.rightSoftKeyId);
        // On the stats page, the right soft key (200) opens the score page, phase 6. There, the
        // right soft key (5) goes back to the stats page.
        GameHarness.press(R);
        await("score page", () -> Game.phase == 6);
        assertEquals(5, Resources.rightSoftKeyId);
        GameHarness.press(R);
        await("back to the stats page", () -> Game.phase == 5);
        // The left soft key on the stats page finishes the level. The game returns to the map,
        // shown as scene 13 or 20.
        GameHarness.press(L);
        await("finishLevel: back to the map", () -> DCTuxedo.currentScene == 13 || DCTuxedo.currentScene == 20);
        assertEquals("3 stars (par 1, all 3 teeth)", 4, DCTuxedo.levelStates[5]);
    }
}
