/*
 * Drives one shared game through the start-up and the main menu's screens by pressing keys through
 * GameHarness, then polling DCTuxedo, Resources and the trial dialog, often by reflection, until
 * each expected screen shows. Two child JVMs are launched before the in-process game and play
 * ExitScenario and LaunchLimitScenario on their own. They report through printed STEP lines, which
 * the b, j and k tests search once the child has ended. Each test leaves the game where the next
 * one begins, so skipping or reordering tests breaks the chain. The record helpers read record 1
 * of a named store or add a record, so stored state can be checked or planted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 5: the start-up from launch to the main menu and the main menu's own screens, played with
 * the keys in one game, the start-up steps first (the tests run in name order, each menu test
 * starts and ends on the main menu; the last one ends the game). The exit and the launch limit run
 * in child JVMs that start with the class and run alongside. The trial stays in force throughout
 * (property 12 = 5 launches, property 11 = 600 s of play).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    /**
     * Short aliases for the harness key codes passed to press and choose.
     */
    private static final int L = GameHarness.SOFT_LEFT, R = GameHarness.SOFT_RIGHT, DOWN = GameHarness.DOWN,
            FIRE = GameHarness.FIRE;

    /**
     * Each task yields a child JVM's output once that JVM has ended; get() blocks until then, so b
     * and j wait on the same exit child and k waits on the launch-limit child.
     */
    private static FutureTask<String> exitChild, launchLimitChild;

    @BeforeClass
    public static void startGames() {
        // The children start before GameHarness.start, so they run while this JVM's tests go on;
        // child() gives each a 55 s budget.
        exitChild = child(ExitScenario.class);
        launchLimitChild = child(LaunchLimitScenario.class);
        GameHarness.start();
    }

    @Test(timeout = 60000)
    public void a_trialScreenCountsTheLaunchAndOkPlays() throws Exception {
        // Scene 18 alone is not enough: the dialog's currentScreen must be set before its
        // screenIndex and the soft keys can be read.
        await("scene 18, the trial screen", () -> DCTuxedo.currentScene == 18 && trial().currentScreen != null);
        // Byte 0 of store pc holds the launch count, so the first launch of a fresh store reads 1.
        assertEquals("the play counter pc counts this launch", 1, record("pc")[0]);
        assertEquals("intro screen", 0, trial().screenIndex);
        assertSoftKeys(1, -1);
        // The private flag is read by reflection and cast to Boolean.
        assertTrue("writes are refused in trial mode", (Boolean) GameHarness.field(Resources.class, "recordWritesBlocked"));
        press(L);
        await("OK goes on to the sound question", () -> onMenu(1));
        // finished is read only after the sound question shows, so OK has been handled by then.
        assertTrue("the trial's play time now runs", trial().finished);
    }

    @Test(timeout = 60000)
    public void b_soundQuestionYesSetsVolume3AndNo0() throws Exception {
        // The output is fetched first but checked only at the end, after the parent's own Yes path
        // has been asserted.
        String child = exitChild.get(); // the child answers No
        await("the sound question", () -> onMenu(1));
        // Left 2 and right 7 form the Yes/No pair here; the reset question in f uses the same
        // pair.
        assertSoftKeys(2, 7);
        press(L);
        // Either scene passes, because loading can end before the poll sees scene 1.
        await("then scene 1, loading", () -> DCTuxedo.currentScene == 1 || DCTuxedo.currentScene == 2);
        assertEquals(3, Resources.getSoundEffectVolume());
        assertEquals(3, Resources.getMusicVolume());
        // The child pressed the right soft key (No), so its printed volumes must both be 0.
        assertTrue(child, child.contains("STEP volume after No: 0 0"));
    }

    @Test(timeout = 60000)
    public void c_logoSplashSkipsToTheMainMenu() throws Exception {
        await("scene 2, the logo splash", () -> DCTuxedo.currentScene == 2);
        long start = System.currentTimeMillis();
        // Time the splash has already run, in ms, is subtracted from the budget below.
        int shown = GameHarness.intField(DCTuxedo.class, "sceneTimer");
        skipSplash();
        // The budget is the 6 s splash minus the time already shown minus a 1 s margin; with 2000
        // ms already shown, the skip must finish within 3000 ms.
        assertTrue("two keys skip the 6 s splash",
                System.currentTimeMillis() - start < 6000 - shown - 1000);
        assertSoftKeys(0, 6);
        assertEquals("focus on the first item", 0, menu().selected);
    }

    @Test(timeout = 60000)
    public void d_helpShowsItsFivePages() throws Exception {
        await("main menu", () -> onMenu(2));
        // Main menu item 3 opens Help, which is menu 10.
        choose(3);
        await("Help", () -> onMenu(10));
        // Help item i opens menu 11 + i, so the five pages are menus 11 to 15, and right soft key
        // 5 goes back to Help each time.
        for (int page = 0; page < 5; page++) {
            choose(page);
            // Copied into a final local because the lambda cannot capture the loop variable, which
            // changes.
            final int shown = 11 + page;
            await("help page " + shown, () -> onMenu(shown));
            assertSoftKeys(-1, 5);
            press(R);
            await("back to Help", () -> onMenu(10));
        }
        press(R);
        await("back to the main menu", () -> onMenu(2));
    }

    @Test(timeout = 60000)
    public void e_optionsVolumeIsAppliedAtOnceAndKeptInS() throws Exception {
        await("main menu", () -> onMenu(2));
        // Main menu item 5 opens Options, which is menu 5.
        choose(5);
        await("Options", () -> onMenu(5));
        // The volume starts at 3 (Yes in b), so one RIGHT on this item must give 4 for both sound
        // and music.
        assertEquals("the volume item has the focus", 3, menu().selected);
        press(GameHarness.RIGHT);
        await("volume 4 applied at once",
                () -> Resources.getSoundEffectVolume() == 4 && Resources.getMusicVolume() == 4);
        press(R);
        await("back to the main menu", () -> onMenu(2));
        // Record 1 of store s starts with the volume as a big-endian int.
        assertEquals("kept in s", 4, new DataInputStream(new ByteArrayInputStream(record("s"))).readInt());
        // The flag reads true again even though s was written.
        assertTrue("and the trial refuses writes again", (Boolean) GameHarness.field(Resources.class, "recordWritesBlocked"));
    }

    @Test(timeout = 60000)
    public void f_resetProgressAsksThenClearsTheProgress() throws Exception {
        await("main menu", () -> onMenu(2));
        // Planting g and non-zero progress lets a real reset be told apart from one that does
        // nothing.
        writeRecord("g", new byte[] { 1, 2, 3 });
        DCTuxedo.score = 9;
        DCTuxedo.progressLevel = 3;
        DCTuxedo.levelStates[1] = 2;
        choose(5);
        await("Options", () -> onMenu(5));
        choose(6);
        await("Reset progress?", () -> onMenu(20));
        assertSoftKeys(2, 7);
        // No, on the right soft key, must leave every planted value as it was.
        press(R);
        await("No returns to Options", () -> onMenu(5));
        assertEquals(9, DCTuxedo.score);
        choose(6);
        await("Reset progress?", () -> onMenu(20));
        press(L);
        await("Yes resets and shows the main menu", () -> onMenu(2));
        assertEquals(0, DCTuxedo.score);
        assertEquals(1, DCTuxedo.progressLevel);
        assertEquals(0, DCTuxedo.levelStates[1]);
        // After the reset, the current level is 39, the start region of the world map.
        assertEquals(39, DCTuxedo.currentLevel);
        // g still holds the planted bytes, so the trial left the store untouched.
        assertArrayEquals("in trial mode the store refuses to delete g", new byte[] { 1, 2, 3 }, record("g"));
    }

    @Test(timeout = 60000)
    public void g_aboutShowsAndGoesBack() throws Exception {
        await("main menu", () -> onMenu(2));
        // Main menu item 8 opens About, which is menu 22.
        choose(8);
        await("About", () -> onMenu(22));
        assertSoftKeys(-1, 5);
        press(R);
        await("back to the main menu", () -> onMenu(2));
    }

    @Test(timeout = 60000)
    public void h_cheatSequenceShowsMenu9AndAWrongKeyStartsItOver() throws Exception {
        await("main menu", () -> onMenu(2));
        // Nine keys with one different key near the end; menu 9 must not appear within the 500 ms
        // wait.
        type('2', '6', '8', '2', '7', '2', '8', '1', '2');
        assertFalse("a wrong key in the middle starts it over", GameHarness.waitFor(() -> onMenu(9), 500));
        assertFalse(DCTuxedo.unlocked);
        // The same sequence with the other key in that place shows menu 9 and sets unlocked.
        type('2', '6', '8', '2', '7', '2', '8', '4', '2');
        await("the whole sequence shows menu 9", () -> onMenu(9));
        assertTrue(DCTuxedo.unlocked);
        press(R);
        await("back to the main menu", () -> onMenu(2));
    }

    @Test(timeout = 60000)
    public void i_pauseAndResumeReachSetState0And1() throws Exception {
        // sceneState[0] at 2 marks the menu with its music on; the pause checks below wait for it
        // to fall to 0 and then come back to 2.
        await("main menu with its music on", () -> onMenu(2) && DCTuxedo.sceneState[0] == 2);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another Displayable takes the canvas off screen, which reaches hideNotify.
        display.setCurrent(new Form("Call"));
        await("hideNotify pauses: setState(0)", () -> DCTuxedo.sceneState[0] == 0);
        display.setCurrent(Resources.canvasInstance);
        await("showNotify resumes: setState(1) starts the menu music",
                () -> DCTuxedo.sceneState[0] == 2 && GameHarness.current() == Resources.canvasInstance);
        // The emulator's MIDlet access calls pauseApp and startApp directly, the lifecycle path to
        // the same states.
        MIDletBridge.getMIDletAccess().pauseApp();
        await("pauseApp: setState(0)", () -> DCTuxedo.sceneState[0] == 0);
        MIDletBridge.getMIDletAccess().startApp();
        await("startApp: setState(1)", () -> DCTuxedo.sceneState[0] == 2);
        // Opening Help after resuming shows that keys are handled again.
        choose(3);
        await("the loop runs again", () -> onMenu(10));
        press(R);
        await("back to the main menu", () -> onMenu(2));
    }

    @Test(timeout = 60000)
    public void j_exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        // Each line asserted here was printed by ExitScenario only after the await before it had
        // passed.
        String out = exitChild.get();
        assertTrue(out, out.contains("STEP exit asks: soft keys 2 7"));
        assertTrue(out, out.contains("STEP No returns to menu 2"));
        assertTrue(out, out.contains("STEP Yes"));
        assertTrue("Yes ends the MIDlet: " + out, out.contains("STEP ended"));
    }

    @Test(timeout = 60000)
    public void k_moreLaunchesThanProperty12AllowsShowOnlyTheLimitScreen() throws Exception {
        String out = launchLimitChild.get();
        // The planted 5 plus this launch make launch 6, which shows screen 1 with no left soft key
        // (-1) and 6 on the right.
        assertTrue(out, out.contains("STEP launch 6 screen 1 soft keys -1 6"));
        // 500 ms after L, the trial is still on scene 18, screen 1, so the left key changes
        // nothing there.
        assertTrue("OK is gone: " + out, out.contains("STEP after L scene 18 screen 1"));
        assertTrue("Exit ends the MIDlet: " + out, out.contains("STEP ended"));
    }

    @Test(timeout = 60000)
    public void l_playTimeOverProperty11ShowsTheLimitScreenWhoseExitEndsTheGame() throws Exception {
        await("main menu", () -> onMenu(2));
        TrialScreen trial = trial();
        // delayMillis holds the play limit in ms: 600 s is 600000.
        assertEquals("property 11: 600 s", 600000, trial.delayMillis);
        // Moving ticks straight to the limit makes the game act as if 600 s of play had passed,
        // without waiting.
        trial.ticks = trial.delayMillis; // the 600 s of play have passed
        await("setState(5) shows the trial's limit screen", () -> DCTuxedo.currentScene == 18 && trial.currentScreen != null);
        assertEquals(1, trial.screenIndex);
        assertSoftKeys(-1, 6);
        press(R);
        // The MIDlet counts as ended once the bridge's current MIDlet is no longer this instance;
        // up to 20 s is allowed.
        assertTrue("Exit ends the MIDlet", GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 20000));
    }

    /**
     * Child JVM scenarios print STEP lines; then the game should end: the emulator destroys the
     * MIDlet and shows its launcher (headless, it does not end the JVM, so the scenario does).
     */
    public abstract static class Scenario implements Runnable {
        /**
         * The scenario's own steps; any Throwable they raise is caught by run and printed as STEP
         * failed.
         */
        abstract void play() throws Exception;

        public final void run() {
            try {
                play();
                // The end is detected the same way as in test l, and the printed line tells the
                // parent which way it went.
                System.out.println(GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 20000)
                        ? "STEP ended" : "STEP still running");
            } catch (Throwable t) {
                System.out.println("STEP failed: " + t);
            }
            // Ends the child JVM in every case, so the parent's FutureTask always completes.
            System.exit(0);
        }
    }

    public static class ExitScenario extends Scenario {
        void play() throws Exception {
            // Same start as the parent's game, except that the sound question gets No.
            await("trial screen", () -> DCTuxedo.currentScene == 18 && trial().currentScreen != null);
            press(L);
            await("sound question", () -> onMenu(1));
            press(R);
            // Any scene other than 0 means the sound menu has been left.
            await("loading", () -> DCTuxedo.currentScene != 0);
            System.out.println("STEP volume after No: " + Resources.getSoundEffectVolume() + " " + Resources.getMusicVolume());
            await("logo splash", () -> DCTuxedo.currentScene == 2);
            skipSplash();
            // On the main menu, the right soft key opens the exit question, menu 3, where right is
            // No and left is Yes.
            press(R);
            await("exit question", () -> onMenu(3));
            System.out.println("STEP exit asks: soft keys " + Resources.leftSoftKeyId + " " + Resources.rightSoftKeyId);
            press(R);
            await("main menu", () -> onMenu(2));
            System.out.println("STEP No returns to menu 2");
            press(R);
            await("exit question", () -> onMenu(3));
            System.out.println("STEP Yes");
            press(L);
        }
    }

    public static class LaunchLimitScenario extends Scenario {
        void play() throws Exception {
            // Waits only for the canvas, so pc can be planted while the trial's helper has not yet
            // been made.
            await("splash", () -> GameHarness.current() instanceof GameCanvas);
            // Five earlier launches, so the trial counts this one as the sixth.
            writeRecord("pc", new byte[] { 5 });
            assertNull("pc is planted before the trial reads it", GameHarness.field(Resources.class, "helperInstance"));
            await("trial screen", () -> DCTuxedo.currentScene == 18 && trial().currentScreen != null);
            System.out.println("STEP launch " + record("pc")[0] + " screen " + trial().screenIndex + " soft keys "
                    + Resources.leftSoftKeyId + " " + Resources.rightSoftKeyId);
            press(L);
            // A fixed sleep rather than an await, because nothing is meant to change; the scene
            // and screen are printed afterwards.
            Thread.sleep(500);
            System.out.println("STEP after L scene " + DCTuxedo.currentScene + " screen " + trial().screenIndex);
            press(R);
        }
    }

    // ------------------------------------------------------------------ playing

    private static FutureTask<String> child(Class<? extends Runnable> scenario) {
        // runInChild gets 55 s, less than the 60 s timeouts of the tests that block on get().
        FutureTask<String> task = new FutureTask<String>(() -> GameHarness.runInChild(scenario, 55000));
        // Each task runs on its own thread, so class setup does not block on a child.
        new Thread(task).start();
        return task;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait may take up to 30 s, within a test's 60 s timeout; failing to see the
        // condition fails the test with the given text.
        assertTrue(what, GameHarness.waitFor(condition, 30000));
    }

    static boolean onMenu(int menu) {
        // pendingMenu must be -1 as well, so a menu that is still being switched to does not count
        // as shown.
        return DCTuxedo.currentScene == 0 && GameHarness.intField(DCTuxedo.class, "activeMenu") == menu
                && GameHarness.intField(DCTuxedo.class, "pendingMenu") == -1;
    }

    static Menu menu() {
        // Indexes the private menus array with activeMenu, both read by reflection.
        return ((Menu[]) GameHarness.field(DCTuxedo.class, "menus"))[GameHarness.intField(DCTuxedo.class, "activeMenu")];
    }

    static TrialScreen trial() {
        // Casts the private dialog field; a dialog of another type would throw ClassCastException.
        return (TrialScreen) GameHarness.field(DCTuxedo.class, "dialog");
    }

    static void press(int key) throws InterruptedException {
        GameHarness.press(key);
    }

    static void type(char... keys) throws InterruptedException {
        for (char key : keys) {
            press(key);
        }
    }

    /** Moves the focus down to the item and chooses it. */
    static void choose(int item) throws InterruptedException {
        // At most 12 DOWN presses; if the item is never reached, FIRE still chooses whatever has
        // the focus, and the next await fails.
        for (int i = 0; i < 12 && menu().selected != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** One key takes the splash to its title, a second one to the main menu. */
    static void skipSplash() throws InterruptedException {
        // The first key may go straight to menu 2 or move the splash to its title, seen as
        // sceneTimer at 3000 ms or more; a second key is pressed only in the latter case.
        press(FIRE);
        await("title or main menu", () -> onMenu(2) || GameHarness.intField(DCTuxedo.class, "sceneTimer") >= 3000);
        if (!onMenu(2)) {
            press(FIRE);
        }
        await("main menu", () -> onMenu(2));
    }

    static void assertSoftKeys(int left, int right) {
        assertEquals("left soft key", left, Resources.leftSoftKeyId);
        assertEquals("right soft key", right, Resources.rightSoftKeyId);
    }

    static byte[] record(String name) {
        try {
            // With false, a missing store throws instead of being created, which leads to the null
            // below.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception missing) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        // Creates the store if needed; addRecord appends, so in a store that already has records,
        // record 1 keeps its old bytes.
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
