import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Issue 10: main menu item 103 (slot 4) opens the score board, scene 15. Before any level is
 * finished it lists none; then it lists what DCTuxedo.finishLevel submits (table 0, the total of
 * the levels' best points), best first; Back returns to the main menu.
 */
public class ScoreBoardTest {

    @Test(timeout = 90000)
    public void listsTheSubmittedScoresBestFirstAndBackLeaves() throws Exception {
        GameHarness.start();
        assertTrue("main menu", GameHarness.toMainMenu());
        HighScoreBoard board = (HighScoreBoard) GameHarness.field(DCTuxedo.class, "scoreBoard");
        assertEquals(Resources.getLocalizedText(11), board.getLabel());
        GameHarness.chooseMainMenuItem(4);
        assertTrue("scene 15", GameHarness.waitFor(() -> DCTuxedo.currentScene == 15, 5000));
        assertEquals("none before a level is finished", 0, shown(board).length);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("Back: main menu", GameHarness.toMainMenu());
        for (int total : new int[]{120, 300, 200}) {
            board.submitScore(0, new int[]{total}, "");
        }
        board.submitScore(-1, new int[]{55}, "");
        GameHarness.chooseMainMenuItem(4);
        assertTrue("scene 15 again", GameHarness.waitFor(() -> DCTuxedo.currentScene == 15, 5000));
        assertArrayEquals(new int[]{300, 200, 120}, shown(board));
    }

    /** The scores of table 0 that the board holds and lists. */
    private static int[] shown(HighScoreBoard board) throws Exception {
        java.lang.reflect.Field scores = HighScoreBoard.class.getDeclaredField("scores"), counts = HighScoreBoard.class.getDeclaredField("counts");
        scores.setAccessible(true);
        counts.setAccessible(true);
        return Arrays.copyOf(((int[][]) scores.get(board))[0], ((int[]) counts.get(board))[0]);
    }
}
