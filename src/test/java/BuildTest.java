import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 2's done-criteria: the game starts in MicroEmulator, the GameCanvas splash is shown, its
 * loader succeeds (the MIDlet is not destroyed, which would end this JVM) and GameMidlet's loop
 * starts: setState(2) reaches DCTuxedo, whose scene machine leaves its initial state (scene 0
 * without a menu) for the start-up scene 24 and what follows it.
 */
public class BuildTest {

    @Test(timeout = 60000)
    public void gameStartsShowsTheSplashAndRunsTheStartUp() throws Exception {
        GameHarness.start();
        assertTrue("the GameCanvas splash is shown",
                GameHarness.waitFor(() -> GameHarness.current() instanceof GameCanvas, 20000));
        assertTrue("GameMidlet's loop reaches DCTuxedo through setState(2)",
                GameHarness.waitFor(() -> GameMidlet.instance != null
                        && (DCTuxedo.currentScene != 0 || GameHarness.intField(DCTuxedo.class, "activeMenu") != -1), 30000));
        assertFalse("the MIDlet is not quitting", GameMidlet.instance.quitting);
    }
}
