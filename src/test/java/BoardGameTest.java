/*
 * Plays the board game through GameHarness key presses in one shared game session: the class setup
 * walks from the trial screen to the main menu, and each test, run in name order, starts from the
 * state the one before it left. Tests read and write the statics of GameCanvas and DCTuxedo
 * directly and reach private members through the reflection helpers mask, setInt and num. Any
 * change to game state is made inside onGameThread, so it lands between two frames of the game
 * loop. await polls every condition with a 15 second limit, and walkTo steers the selection along
 * a breadth-first path of neighbours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9: the board game of main menu item 112 (scene 1004), played with the keys in one game
 * behind the trial screen; the tests run in name order and each goes on from where the last ended.
 * Territory i of GameCanvas.entityData: [0],[1] position, [2] units (positive: the player's
 * penguins, negative: the phone's bears), [6..9] the neighbour up, right, down, left (0 = none).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardGameTest {

    /**
     * L answers the dialogs and soft-key prompts below (Next, Skip, OK), and R opens the pause
     * menu and then its quit entry.
     */
    private static final int L = GameHarness.SOFT_LEFT, R = GameHarness.SOFT_RIGHT;
    /** Keys moving to neighbour 6 + d, and attackMask bit 1 << d for the same direction. */
    private static final int[] KEYS = {GameHarness.UP, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.LEFT};

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        // Each key press waits for the screen it leads to before the next one, so no key reaches a
        // screen that has not appeared yet.
        GameHarness.start();
        await("the trial screen", () -> DCTuxedo.currentScene == 18);
        GameHarness.press(L);
        await("the sound question", () -> DCTuxedo.currentScene == 0 && num(DCTuxedo.class, "activeMenu") == 1);
        GameHarness.press(L);
        await("the logo", () -> DCTuxedo.currentScene == 2);
        GameHarness.press(GameHarness.FIRE);
        await("the main menu", BoardGameTest::onMainMenu);
    }

    @Test
    public void a_item112LoadsABoardAndShowsTerritoriesSidesAndPhase() throws Exception {
        openBoard();
        assertTrue("a board map: 5 columns of 40 pixel tiles", GameCanvas.mapCols == 5 && GameCanvas.tileWidth == 40);
        byte[] tiles = (byte[]) GameHarness.field(GameCanvas.class, "tileMap");
        int free = 0;
        for (byte tile : tiles) {
            free += tile == 0 ? 1 : 0;
        }
        // Slot 0 is counted in territoryCount but has no tile, hence free + 1.
        assertEquals("a territory per free tile after slot 0", free + 1, GameCanvas.territoryCount);
        assertEquals("placeholder slot 0 has no side nor units", 0, GameCanvas.entityData[0][2]);
        for (int i = 1; i < GameCanvas.territoryCount; i++) {
            assertTrue("territory " + i + " has a side", GameCanvas.entityData[i][2] != 0);
        }
        assertEquals("pause soft key", 9, Resources.rightSoftKeyId);
        Image screen = Image.createImage(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
        // The board is drawn to an offscreen image on the game thread, and pure blue and pure red
        // pixels are taken as the unit counts of the two sides.
        onGameThread(() -> GameCanvas.drawBoard(screen.getGraphics()));
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        boolean blue = false, red = false;
        for (int p : rgb) {
            blue |= (p & 0xFFFFFF) == 0x0000FF;
            red |= (p & 0xFFFFFF) == 0xFF0000;
        }
        assertTrue("unit counts of both sides are drawn", blue && red);
    }

    @Test
    public void b_neighboursAreTheAdjacentTilesAndMasksTheEnemiesAmongThem() throws Exception {
        int[][] board = GameCanvas.entityData;
        int w = GameCanvas.tileWidth, h = GameCanvas.tileHeight;
        int[] dx = {0, 1, 0, -1}, dy = {-1, 0, 1, 0};
        // Neighbours are found by position: with 40-pixel tiles, the right neighbour of a
        // territory at (80, 40) must sit at (120, 40), and 0 means no territory there.
        for (int i = 1; i < GameCanvas.territoryCount; i++) {
            int expectedMask = 0;
            for (int d = 0; d < 4; d++) {
                int at = 0;
                for (int k = 1; k < GameCanvas.territoryCount; k++) {
                    if (board[k][0] == board[i][0] + dx[d] * w && board[k][1] == board[i][1] + dy[d] * h) {
                        at = k;
                    }
                }
                assertEquals("neighbour " + d + " of " + i, at, board[i][6 + d]);
                // Two sides are enemies when the product of their unit counts is negative, for
                // example 3 * -2 = -6.
                if (at != 0 && board[at][2] * board[i][2] < 0) {
                    expectedMask |= 1 << d;
                }
            }
            assertEquals("enemies around " + i, expectedMask, mask("getOpposingMask", i));
            assertEquals("one unit cannot attack", Math.abs(board[i][2]) == 1 ? 0 : expectedMask, mask("getAttackMask", i));
        }
    }

    @Test
    public void c_fireOnATerritoryThatIsNotThePlayersIsRefused() throws Exception {
        // walkTo picks the nearest territory with a negative count, that is, one held by the
        // bears.
        walkTo(t -> GameCanvas.entityData[t][2] < 0);
        GameHarness.press(GameHarness.FIRE);
        await("the not-yours message", () -> GameCanvas.shownHintId == 4 && DCTuxedo.messageState != 0);
        assertFalse("no attack from it", GameCanvas.selectingTarget);
        assertEquals("still the player's move", 0, GameCanvas.boardPhase);
    }

    @Test
    public void d_anAttackIsResolvedThenThePhoneTakesItsTurn() throws Exception {
        // The origin needs more than one unit and at least one enemy neighbour, so the attack mask
        // is nonzero and FIRE starts choosing a target.
        int origin = walkTo(t -> GameCanvas.entityData[t][2] > 1 && mask("getAttackMask", t) != 0);
        GameHarness.press(GameHarness.FIRE);
        await("choosing the enemy", () -> GameCanvas.selectingTarget);
        // The lowest set bit picks the direction: a mask of 0b0110 gives d = 1, so RIGHT is
        // pressed and the target is neighbour slot 7.
        int d = Integer.numberOfTrailingZeros(GameCanvas.attackMask);
        int target = GameCanvas.entityData[origin][6 + d];
        GameHarness.press(KEYS[d]);
        // Phase 1 follows a won battle and phase 10 a lost one; either way the attacker is left
        // with one unit.
        await("the battle's result", () -> GameCanvas.boardPhase == 1 || GameCanvas.boardPhase == 10);
        boolean won = GameCanvas.boardPhase == 1;
        assertEquals("the attacker keeps one unit", 1, GameCanvas.entityData[origin][2]);
        assertEquals("the target changes hands when won", won, GameCanvas.entityData[target][2] > 0);
        await("the player's move again, with Next", () -> GameCanvas.boardPhase == 0 && Resources.leftSoftKeyId == 204);
        GameHarness.press(L);
        await("new armies dealt, Skip", () -> Resources.leftSoftKeyId == 14);
        GameHarness.press(L);
        int[] bear = new int[1];
        // Up to three tries, because the rigging only happens while phase 4 still has more than
        // 100 ms left on iStateTimeout; a try that finds the window too short leaves bear[0] at 0
        // and waits again.
        for (int tries = 0; tries < 3 && bear[0] == 0; tries++) {
            await("the phone's turn", () -> num(GameCanvas.class, "turnCount") == 1 && GameCanvas.boardPhase == 4);
            onGameThread(() -> {
                // while its move blinks: one bear surely able to attack, 6 units next to a penguin of 1
                int[][] board = GameCanvas.entityData;
                for (int i = 1; i < GameCanvas.territoryCount && GameCanvas.boardPhase == 4
                        && GameCanvas.iStateTimeout > 100 && bear[0] == 0; i++) {
                    for (int k = 6; k < 10 && bear[0] == 0; k++) {
                        if (board[i][2] < 0 && board[i][k] != 0 && board[board[i][k]][2] > 0) {
                            board[i][2] = -6;
                            board[board[i][k]][2] = 1;
                            bear[0] = i;
                            GameCanvas.selectTerritory(i);
                        }
                    }
                }
            });
        }
        // A bear of 6 attacking leaves -1 on its own territory, the same rule as for the player in
        // the test above.
        await("the phone's attack resolved", () -> GameCanvas.boardPhase == 5 && num(GameCanvas.class, "turnCount") == 1);
        assertEquals(bear[0], GameCanvas.attackOrigin);
        assertEquals(-1, GameCanvas.entityData[bear[0]][2]);
    }

    @Test
    public void e_whenOneSideHoldsTheBoardTheGameEndsWithItsDialog() throws Exception {
        // The check for phase 5 makes sure the board is still on the result of the phone's attack
        // from the test above before every count is turned negative.
        onGameThread(() -> {
            // the phone's attack took the last penguin territory
            assertEquals("the result of the phone's attack", 5, GameCanvas.boardPhase);
            for (int i = 1; i < GameCanvas.territoryCount; i++) {
                GameCanvas.entityData[i][2] = -Math.abs(GameCanvas.entityData[i][2]);
            }
        });
        // Phase 8 with left soft key 1 is the dialog shown when the bears hold every territory.
        await("the lost dialog", () -> GameCanvas.boardPhase == 8 && Resources.leftSoftKeyId == 1);
        GameHarness.press(L);
        await("OK goes back to the main menu", BoardGameTest::onMainMenu);
    }

    @Test
    public void f_battleDiceEveryAttackingUnitButOneRolls() throws Exception {
        openBoard();
        onGameThread(() -> {
            int[][] board = GameCanvas.entityData;
            // Slot 7 is the right neighbour, so a and b are two adjacent territories; the scan
            // starts at 1 to skip placeholder slot 0.
            int a = 1;
            while (board[a][7] == 0) {
                a++;
            }
            int b = board[a][7], savedA = board[a][2], savedB = board[b][2];
            // A fixed seed makes the 2000 rounds repeat the same dice on every run; the saved
            // counts are put back after the loop so later tests see the board unchanged.
            setInt("randomSeed", 12345);
            for (int n = 0; n < 2000; n++) {
                // one die against at least five: the defender always wins and loses at most one unit
                board[a][2] = 2;
                board[b][2] = -5;
                assertFalse(GameCanvas.battle(a, b));
                assertTrue(board[a][2] == 1 && (board[b][2] == -5 || board[b][2] == -4));
                // five dice of the bears against one: conquered, the 5 moved in; else the penguin keeps 1
                board[a][2] = -6;
                board[b][2] = 1;
                boolean won = GameCanvas.battle(a, b);
                assertEquals(-1, board[a][2]);
                assertEquals(won ? -5 : 1, board[b][2]);
            }
            board[a][2] = savedA;
            board[b][2] = savedB;
        });
    }

    @Test
    public void g_pauseQuitAsksWithMenu25AndReturnsToTheMainMenu() throws Exception {
        // This relies on the test above having left the board open, with the player to move.
        GameHarness.press(R);
        await("the pause menu", () -> DCTuxedo.currentScene == 0 && num(DCTuxedo.class, "activeMenu") == 4);
        GameHarness.press(R);
        await("quit the board game?", () -> num(DCTuxedo.class, "activeMenu") == 25);
        GameHarness.press(L);
        await("the main menu", BoardGameTest::onMainMenu);
    }

    // ---------------------------------------------------------------- helpers

    private static void openBoard() throws Exception {
        await("the main menu", BoardGameTest::onMainMenu);
        // Menu 2 is the main menu; pressing DOWN at most 10 times stops the loop if index 2 is
        // never reached, and then the await below fails.
        Menu main = ((Menu[]) GameHarness.field(DCTuxedo.class, "menus"))[2];
        for (int i = 0; i < 10 && main.selected != 2; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        // turnCount 0 and phase 0 mean a fresh game with the player to move.
        await("the board, the player's move", () -> DCTuxedo.currentScene == 1004 && GameCanvas.boardPhase == 0
                && num(GameCanvas.class, "turnCount") == 0);
    }

    /** Moves the selection with the arrow keys to the nearest territory that fits; returns it. */
    private static int walkTo(java.util.function.IntPredicate goal) throws Exception {
        int[][] board = GameCanvas.entityData;
        // from holds each territory's predecessor on the search path, -1 for unvisited; the start
        // marks itself so the loop that rebuilds the path ends there.
        int[] from = new int[board.length];
        java.util.Arrays.fill(from, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(GameCanvas.selectedTerritory);
        from[GameCanvas.selectedTerritory] = GameCanvas.selectedTerritory;
        int found = -1;
        // The search stops at the first match, which may be the start itself; the path is then
        // empty and no key is pressed.
        while (!queue.isEmpty() && found < 0) {
            int t = queue.poll();
            if (goal.test(t)) {
                found = t;
            }
            for (int d = 0; d < 4; d++) {
                int n = board[t][6 + d];
                if (n > 0 && from[n] < 0) {
                    from[n] = t;
                    queue.add(n);
                }
            }
        }
        assertTrue("a territory to go to", found > 0);
        ArrayDeque<Integer> path = new ArrayDeque<Integer>();
        // The path is rebuilt backwards and pushed, so it iterates from the first step: start 3,
        // then 5, then goal 8 gives from[8] = 5 and from[5] = 3, and the keys go to 5, then 8.
        for (int t = found; t != GameCanvas.selectedTerritory; t = from[t]) {
            path.push(t);
        }
        for (int next : path) {
            for (int d = 0; d < 4; d++) {
                if (board[GameCanvas.selectedTerritory][6 + d] == next) {
                    GameHarness.press(KEYS[d]);
                    break;
                }
            }
            // Each step waits for the selection to move before the next key, since the next
            // direction is read from the newly selected territory.
            await("the selection moves to " + next, () -> GameCanvas.selectedTerritory == next);
        }
        return found;
    }

    private static int mask(String name, int territory) {
        try {
            // The named private static method takes a territory index and returns its direction
            // bits; any reflection failure becomes an IllegalStateException that carries the
            // cause.
            Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(null, territory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setInt(String name, int value) {
        try {
            // The same reflection is used to write a private static int field of GameCanvas.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs code between two frames of the game loop; its assertion errors fail the test. */
    private static void onGameThread(Runnable code) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // callSerially runs the code on the display thread between frames; the latch makes the
        // test thread wait up to 10 seconds for it.
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Assertion errors are rethrown as they are, so their own message shows; any other
        // throwable is wrapped so the test still fails.
        if (failure[0] instanceof AssertionError) {
            throw (AssertionError) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Every wait gets a limit of 15000 ms and fails with the given description.
        assertTrue(what, GameHarness.waitFor(condition, 15000));
    }

    private static int num(Class<?> owner, String field) {
        // Going through Number reads a field whatever its integer type.
        return ((Number) GameHarness.field(owner, field)).intValue();
    }

    private static boolean onMainMenu() {
        // Scene 0 showing menu 2 is the main menu.
        return DCTuxedo.currentScene == 0 && num(DCTuxedo.class, "activeMenu") == 2;
    }
}
