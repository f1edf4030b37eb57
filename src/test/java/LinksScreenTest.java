import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11: main menu item 104 (slot 6, packager property 5 set) opens the links screen, scene 16.
 * The keys move the focus over its entries, Hud's recorded failure shows the failure page, Back
 * returns to the main menu; choosing an entry makes the platform request (the game then ends, so
 * that part runs in a child JVM and is read from the emulator's log).
 */
public class LinksScreenTest {

    @Test(timeout = 90000)
    public void keysMoveTheFocusAFailureIsShownAndBackLeaves() throws Exception {
        GameHarness.start();
        assertTrue("main menu", GameHarness.toMainMenu());
        GameHarness.chooseMainMenuItem(6);
        assertTrue("scene 16", GameHarness.waitFor(() -> DCTuxedo.currentScene == 16, 5000));
        assertEquals(4, Hud.linkTitles.length);
        assertSame(Hud.linkMenus[0], Hud.shownMenu);
        assertEquals(0, Hud.shownMenu.selected);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, Hud.shownMenu.selected);
        Hud.requestState = -1;
        assertTrue("failure page", GameHarness.waitFor(() -> Hud.shownMenu == Hud.linkMenus[1], 2000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back on the list", GameHarness.waitFor(() -> Hud.shownMenu == Hud.linkMenus[0], 2000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("Back: main menu", GameHarness.toMainMenu());
    }

    @Test(timeout = 120000)
    public void choosingAnEntryMakesThePlatformRequest() throws Exception {
        String link = null; // packager property 5, the link every entry opens
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("src/res/p.txt"))) {
            link = line.startsWith("5=") ? line.substring(2) : link;
        }
        String log = GameHarness.runInChild(ChooseFirstLink.class, 80000);
        assertTrue(log, log.contains("MIDlet requests that the device handle the following URL: " + link));
    }

    /** Child JVM: main menu, item 104, fire on the first entry. */
    public static class ChooseFirstLink implements Runnable {
        public void run() {
            try {
                GameHarness.toMainMenu();
                GameHarness.chooseMainMenuItem(6);
                GameHarness.waitFor(() -> DCTuxedo.currentScene == 16, 5000);
                GameHarness.press(GameHarness.FIRE);
                GameHarness.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 20000);
            } catch (InterruptedException e) {
                // ends with the child
            }
        }
    }
}
