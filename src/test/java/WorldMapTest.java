/*
 * Plays one game from the main menu onto the world map and through walking, entering regions,
 * level results, the shop, area changes, endings, pause and the reset, by pressing keys through
 * GameHarness. It checks DCTuxedo's static state, partly by reflection. Level results come from
 * calling finishLevel with stats set for three stars, and earlier progress comes from writing a g
 * record and invoking the private loadGame. Code that changes game state runs through
 * onGameThread, between frames of the game loop. Each test waits for the map or a menu before
 * acting, because it starts where the previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: main menu -> Play -> the world map (level 44 of the level file), walking, entering a
 * region, finishLevel -> hint or shop, progress, the area change, the ending, pause and the map
 * cheats. One game runs for the whole class (its state is static), behind the trial screen as a
 * player starts it, so the tests run in name order and each goes on from where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {

    /**
     * While on the map, '*' leads to the area change or ending in h and i, and '7' leads to the
     * ending in j.
     */
    private static final int STAR = '*', SEVEN = '7';

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        GameHarness.start();
        // Left soft key passes the trial screen, Yes answers the sound question, and one FIRE is
        // expected to take the logo to menu 2.
        await("the trial screen", () -> DCTuxedo.currentScene == 18);
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("the sound question", () -> DCTuxedo.currentScene == 0 && num("activeMenu") == 1);
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("the logo", () -> DCTuxedo.currentScene == 2);
        GameHarness.press(GameHarness.FIRE);
        await("the main menu", WorldMapTest::onMainMenu);
    }

    @Test
    public void a_firstPlayPansToTheNewAreaThenShowsTheMap() throws Exception {
        play();
        // cameraX holds 16 fraction bits, so shifting right by 16 gives whole pixels; a value
        // above 0 shows the pan has moved.
        await("the pan (scene 22) towards the gate of the area", () -> DCTuxedo.currentScene == 22 && num("cameraX") >> 16 > 0);
        GameHarness.press(GameHarness.FIRE);
        awaitMap();
        assertEquals(39, DCTuxedo.currentLevel);
        assertEquals(1, DCTuxedo.progressLevel);
        // As these asserts and h read them, state 5 marks the start or a won gate, 4 a region
        // cleared with three stars, 1 an open region and 0 a locked one.
        assertEquals("start region", 5, DCTuxedo.levelStates[39]);
        assertEquals("region 1 is open", 1, DCTuxedo.levelStates[1]);
        assertEquals("region 2 is locked", 0, DCTuxedo.levelStates[2]);
        Image screen = paintScreen();
        int w = screen.getWidth();
        int[] rgb = new int[w * screen.getHeight()];
        screen.getRGB(rgb, 0, w, 0, 0, w, screen.getHeight());
        // The centre pixel, with alpha masked off, must not be white, so something was drawn over
        // it.
        assertTrue("the map's tiles cover the screen", (rgb[rgb.length / 2] & 0xFFFFFF) != 0xFFFFFF);
        boolean counter = false;
        // Looks for any black pixel in a 25 by 15 block near the top right, where the counter is
        // drawn.
        for (int y = 5; y < 20; y++) {
            for (int x = w - 30; x < w - 5; x++) {
                counter |= (rgb[y * w + x] & 0xFFFFFF) == 0;
            }
        }
        assertTrue("the star counter is drawn at the top right", counter);
    }

    @Test
    public void b_arrowsWalkAlongTheLinksAndABlockedMoveStays() throws Exception {
        GameHarness.press(GameHarness.UP);
        // The empty task returns only once the game thread has run it, after the key press queued
        // before it.
        onGameThread(() -> { }); // after the key's event
        assertEquals("no link up from the start", 39, DCTuxedo.currentLevel);
        // moveDirection at -1 means the figure is standing still.
        assertEquals(-1, num("moveDirection"));
        walk(GameHarness.RIGHT, 1);
        // Left soft key id 205 is shown while the figure stands on a level.
        assertEquals("Enter soft key on a level", 205, Resources.leftSoftKeyId);
        GameHarness.press(GameHarness.RIGHT);
        onGameThread(() -> { });
        // RIGHT from region 1 is refused: the figure stays on 1 and does not start moving.
        assertEquals("region 2 is locked and 1 not cleared", 1, DCTuxedo.currentLevel);
        assertEquals(-1, num("moveDirection"));
    }

    @Test
    public void c_fireOnAnOpenRegionEntersItsLevel() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        // Either mode 1001 is already on, or the loader (scene 1000) is shown first with
        // loadingScene at 1001.
        await("the loader for mode 1001", () -> DCTuxedo.currentScene == 1001
                || DCTuxedo.currentScene == 1000 && num("loadingScene") == 1001);
        await("mode 1001", () -> DCTuxedo.currentScene == 1001);
    }

    @Test
    public void d_aWonLevelWithoutEnoughStarsGoesBackToTheMapWithAHint() throws Exception {
        finishLevelWithThreeStars();
        awaitMap();
        // Three stars set the region to 4 and raise the score from 0 to 3.
        assertEquals("three stars", 4, DCTuxedo.levelStates[1]);
        assertEquals(3, DCTuxedo.score);
        // shownHints[12] records that the hint was used, and a non-zero messageState that a
        // message is up.
        assertTrue("hint 96 (stars missing for an upgrade)", DCTuxedo.shownHints[12] && DCTuxedo.messageState != 0);
        assertTrue("the trial gate keeps the progress from the store", (Boolean) GameHarness.field(DCTuxedo.class, "fromSave"));
        // readRecord gives null because no g record exists.
        assertNull("nothing written in trial mode", Resources.readRecord("g"));
    }

    @Test
    public void e_fireOnAClearedRegionAsksToPlayAgain() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        // A region at state 4 asks first (scene 21); the right soft key declines and stays on
        // region 1.
        await("the replay question", () -> DCTuxedo.currentScene == 21);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        awaitMap();
        assertEquals(1, DCTuxedo.currentLevel);
    }

    @Test
    public void f_enoughStarsOpenTheShopAndBuyingSetsTheUpgradeFlag() throws Exception {
        // Region 2 is open now that region 1 is cleared.
        walk(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.FIRE);
        await("mode 1001", () -> DCTuxedo.currentScene == 1001);
        finishLevelWithThreeStars();
        await("the shop list", () -> DCTuxedo.currentScene == 20 && num("shopState") == 1);
        GameHarness.press(GameHarness.FIRE);
        await("the upgrade's description", () -> num("shopState") == 3);
        GameHarness.press(GameHarness.FIRE);
        awaitMap();
        // upgradeFlags is a bit mask, so upgrade 0 alone sets bit 0, which gives 1.
        assertEquals("upgrade 0 bought", 1, DCTuxedo.upgradeFlags);
        assertEquals(1, DCTuxedo.upgradeCount);
        // Three stars from each of regions 1 and 2 make 6, and the total is still 6 after buying.
        assertEquals("the cost is a threshold on the star total", 6, DCTuxedo.score);
        assertEquals("next upgrade", 10, DCTuxedo.getUpgradeCost());
    }

    @Test
    public void g_pauseMenuResumesTheMap() throws Exception {
        // On the map, the right soft key opens pause menu 4, and FIRE on its focused item returns
        // to the map at region 2.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the pause menu", () -> DCTuxedo.currentScene == 0 && num("activeMenu") == 4);
        GameHarness.press(GameHarness.FIRE);
        awaitMap();
        assertEquals(2, DCTuxedo.currentLevel);
    }

    @Test
    public void h_loadedProgressTheStarCheatAndAClearedAreaOpenTheNext() throws Exception {
        toMainMenuWithTheCheat();
        // A save of area 1 with every level cleared but its gate (9), where the figure stands.
        byte[] states = new byte[40];
        for (int i = 1; i <= 8; i++) {
            states[i] = 4;
        }
        // The gate opens (1) once regions 1 to 8 are cleared, and 39 keeps the start state 5.
        states[9] = 1;
        states[39] = 5;
        // Area 1, 9 stars, 1 upgrade, these states, with the figure on region 9.
        loadSave(1, 9, 1, states, 9);
        assertEquals(9, DCTuxedo.currentLevel);
        assertEquals(4, DCTuxedo.levelStates[8]);
        play();
        awaitMap();
        // With the gate the only region left, '*' leads to the pan into the next area.
        GameHarness.press(STAR);
        await("the area changes (pan to the next gate)", () -> DCTuxedo.currentScene == 22);
        GameHarness.press(GameHarness.FIRE);
        awaitMap();
        assertEquals(2, DCTuxedo.progressLevel);
        assertEquals("the gate is won", 5, DCTuxedo.levelStates[9]);
        // Area 2 begins at region 10, just past gate 9.
        assertEquals("the first region of area 2 is open", 1, DCTuxedo.levelStates[10]);
    }

    @Test
    public void i_clearingTheLastAreaShowsTheEndingWhoseNoAsksToReset() throws Exception {
        // Leaves the map for the main menu before the next save is loaded.
        quitToMainMenu();
        byte[] states = new byte[40];
        for (int i = 1; i <= 28; i++) {
            states[i] = 4;
        }
        // The gates of areas 1 and 2 (9 and 19) and the start (39) are won; every other region up
        // to 28 is cleared, and 29 is open.
        states[9] = states[19] = states[39] = 5;
        states[29] = 1;
        // Area 3, 96 stars, 9 upgrades (flags 511), with the figure on region 29.
        loadSave(3, 96, 9, states, 29);
        play();
        awaitMap();
        GameHarness.press(STAR);
        // Scene 9 is the ending reached with 96 stars; test j reaches scene 7 with 95.
        await("the ending with 96 stars", () -> DCTuxedo.currentScene == 9);
        // Clearing the last area raises the area from 3 to 4.
        assertEquals(4, DCTuxedo.progressLevel);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the reset question", () -> DCTuxedo.currentScene == 6);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the main menu", WorldMapTest::onMainMenu);
        assertEquals("No keeps the progress", 4, DCTuxedo.progressLevel);
    }

    @Test
    public void j_theSevenCheatShowsTheEnding() throws Exception {
        play();
        awaitMap();
        // Set between frames: 95 is one short of the 96 in test i, which makes '7' show scene 7
        // instead of 9.
        onGameThread(() -> DCTuxedo.score = 95);
        GameHarness.press(SEVEN);
        await("the ending with less than 96 stars", () -> DCTuxedo.currentScene == 7);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the reset question", () -> DCTuxedo.currentScene == 6);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the main menu", WorldMapTest::onMainMenu);
    }

    @Test
    public void k_optionsResetProgressStartsOver() throws Exception {
        // Main menu item 5 opens Options; one DOWN moves to the reset item, menu 20 asks, and the
        // left soft key answers Yes.
        focusMainMenuItem(5);
        GameHarness.press(GameHarness.FIRE);
        await("the options", () -> DCTuxedo.currentScene == 0 && num("activeMenu") == 5);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        await("the reset question", () -> num("activeMenu") == 20);
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("the main menu", WorldMapTest::onMainMenu);
        assertEquals(1, DCTuxedo.progressLevel);
        assertEquals(0, DCTuxedo.score);
        assertEquals(0, DCTuxedo.upgradeFlags);
        assertEquals(39, DCTuxedo.currentLevel);
        // Gate 9 was won (5) in test h, and the reset takes it back to 0.
        assertEquals(0, DCTuxedo.levelStates[9]);
    }

    // ---------------------------------------------------------------- helpers

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 15 s per wait; these tests set no timeout of their own.
        assertTrue(what, GameHarness.waitFor(condition, 15000));
    }

    private static int num(String field) {
        // Going through Number accepts int, short or byte fields and widens the value to int.
        return ((Number) GameHarness.field(DCTuxedo.class, field)).intValue();
    }

    private static boolean onMainMenu() {
        return DCTuxedo.currentScene == 0 && num("activeMenu") == 2;
    }

    private static void focusMainMenuItem(int item) throws InterruptedException {
        Menu main = ((Menu[]) GameHarness.field(DCTuxedo.class, "menus"))[2];
        // At most 10 DOWN presses; the assert fails if the item was never reached.
        for (int i = 0; i < 10 && main.selected != item; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(item, main.selected);
    }

    private static void play() throws InterruptedException {
        await("the main menu", WorldMapTest::onMainMenu);
        focusMainMenuItem(1);
        GameHarness.press(GameHarness.FIRE);
    }

    private static void awaitMap() throws InterruptedException {
        // Scene 13 with the figure standing still counts as the map being ready for keys.
        await("the map", () -> DCTuxedo.currentScene == 13 && num("moveDirection") == -1);
    }

    private static void walk(int key, int region) throws InterruptedException {
        GameHarness.press(key);
        // Both must hold: the figure is on the region and has stopped moving.
        await("the figure reaches region " + region, () -> DCTuxedo.currentLevel == region && num("moveDirection") == -1);
    }

    /** Runs code between two frames of the game loop, as a level's own code would. */
    private static void onGameThread(Runnable code) throws Exception {
        // The latch is released in finally, so an exception in code still frees the caller, and
        // the assert fails if the task has not run within 10 s.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                code.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** As a level won with every target hit (stat 29 = stat 28): finishLevel(0) gives 3 stars. */
    private static void finishLevelWithThreeStars() throws Exception {
        onGameThread(() -> {
            // Stats 29 and 28 are equal, and roundTarget is set, before finishLevel reads them on
            // the same thread.
            GameCanvas.stats[28] = 3;
            GameCanvas.stats[29] = 3;
            GameCanvas.roundTarget = 1;
            DCTuxedo.finishLevel(0);
        });
    }

    /** Pause soft key, then the pause menu's Menu command. */
    private static void quitToMainMenu() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the pause menu", () -> DCTuxedo.currentScene == 0 && num("activeMenu") == 4);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the main menu", WorldMapTest::onMainMenu);
    }

    private static void toMainMenuWithTheCheat() throws Exception {
        quitToMainMenu();
        for (char key : "268272842".toCharArray()) {
            GameHarness.press(key);
        }
        await("the cheat notice", () -> num("activeMenu") == 9);
        assertTrue(DCTuxedo.unlocked);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("the main menu", WorldMapTest::onMainMenu);
    }

    /**
     * Puts a "g" record as saveGame lays it out (area, stars, upgrades, flags, 40 level states,
     * 40 scores, 33 hints, current region) in the store, as a phone holds it from an earlier
     * game, and has the game's loadGame read it.
     */
    private static void loadSave(int area, int stars, int upgrades, byte[] states, int region) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order: byte area, byte stars, int upgrade count, int flags, 40 state bytes, 40 int
        // scores, 33 hint bytes, byte region.
        out.writeByte(area);
        out.writeByte(stars);
        out.writeInt(upgrades);
        // The low bits for each upgrade are set: 1 upgrade gives 1, and 9 give 511.
        out.writeInt((1 << upgrades) - 1);
        // states must hold exactly 40 bytes, or the length check below fails.
        out.write(states);
        for (int i = 0; i < 40; i++) {
            out.writeInt(0);
        }
        out.write(new byte[33]);
        out.writeByte(region);
        byte[] record = bytes.toByteArray();
        // 1 + 1 + 4 + 4 + 40 + 160 + 33 + 1 = 244, which is 44 + 5 * 40.
        assertEquals(44 + 5 * 40, record.length);
        // loadGame is private, so it is opened by reflection and then called on the game thread.
        Method loadGame = DCTuxedo.class.getDeclaredMethod("loadGame");
        loadGame.setAccessible(true);
        onGameThread(() -> {
            try {
                // An existing g is deleted first, so the store holds only the new record when
                // loadGame reads it.
                if (Resources.readRecord("g") != null) {
                    RecordStore.deleteRecordStore("g");
                }
                RecordStore store = RecordStore.openRecordStore("g", true);
                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
                loadGame.invoke(null);
            } catch (Exception e) {
                // The checked exception is wrapped, since a Runnable cannot throw it; the latch is
                // still released.
                throw new IllegalStateException(e);
            }
        });
        // Checks that loadGame has read the area, stars and upgrade count back into the game.
        assertEquals(area, DCTuxedo.progressLevel);
        assertEquals(stars, DCTuxedo.score);
        assertEquals(upgrades, DCTuxedo.upgradeCount);
    }

    /** Paints the current scene into an image of the screen's size. */
    private static Image paintScreen() throws Exception {
        Image image = Image.createImage(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        onGameThread(() -> {
            try {
                // needsRepaint is a private DCTuxedo field, set on the game instance by reflection
                // before painting.
                Field repaint = DCTuxedo.class.getDeclaredField("needsRepaint");
                repaint.setAccessible(true);
                repaint.setBoolean(GameMidlet.instance, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Paints into the off-screen image's Graphics on the game thread, between frames.
            GameMidlet.instance.paint(image.getGraphics());
        });
        return image;
    }
}
