import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The score board of scene 15 (DCTuxedo's ScoreBoard, made by Resources.createHighScoreBoard).
 * DCTuxedo submits to table 0 the total of the levels' best points and to table -1 the points of
 * the level just played. Each table keeps its best SIZE scores, best first, in the record store
 * "hs"; the board shows one table as a list, and its Back soft key (command 5) leaves it.
 */
public final class HighScoreBoard {

    static final int SIZE = 5;

    private static final String STORE = "hs";

    /** scores[0] is table 0, scores[1] table -1; counts[t] entries are used, best first. */
    private final int[][] scores = new int[2][SIZE];

    private final int[] counts = new int[2];

    private Menu menu;

    public HighScoreBoard() {
        byte[] data = Resources.readRecord(STORE);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int t = 0; t < 2; ++t) {
                    counts[t] = in.readByte();
                    for (int i = 0; i < counts[t]; ++i) {
                        scores[t][i] = in.readInt();
                    }
                }
            } catch (Exception e) {
                Log.log(e, "HighScoreBoard()");
                counts[0] = counts[1] = 0;
            }
        }
    }

    /** The main menu's label for the board. */
    public String getLabel() {
        return Resources.getLocalizedText(11);
    }

    /** Opens the board on the given table (0 or -1). */
    public void reset(int table) {
        int t = table == -1 ? 1 : 0;
        menu = new Menu();
        menu.setLayout(1, counts[t], 1);
        menu.addTitle(getLabel(), (Image) null, 1);
        for (int i = 0; i < counts[t]; ++i) {
            menu.addItem(i, 1, (i + 1) + ". " + scores[t][i], (Image[]) null, -1);
        }
        menu.setCommand(5, 1);
        menu.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
        menu.reset();
    }

    /** Returns 1 when the player leaves the board, else 0. */
    public int tick(int ms) {
        return menu != null && menu.tick(ms) != null ? 1 : 0;
    }

    public void handleKey(int key, int type) {
        if (menu != null) {
            menu.handleKey(key, type);
        }
    }

    public void draw(Graphics g) {
        if (menu != null) {
            menu.draw(g, 0, 0);
        }
    }

    /** Enters values[0] into the table (0 or -1), best first; DCTuxedo passes no name. */
    public void submitScore(int table, int[] values, String name) {
        int t = table == -1 ? 1 : 0;
        int value = values[0];
        int at = counts[t];
        while (at > 0 && scores[t][at - 1] < value) {
            --at;
        }
        if (at >= SIZE) {
            return;
        }
        int last = Math.min(counts[t], SIZE - 1);
        System.arraycopy(scores[t], at, scores[t], at + 1, last - at);
        scores[t][at] = value;
        counts[t] = last + 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int k = 0; k < 2; ++k) {
                out.writeByte(counts[k]);
                for (int i = 0; i < counts[k]; ++i) {
                    out.writeInt(scores[k][i]);
                }
            }
            Resources.setRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
            Log.log(e, "HighScoreBoard.submitScore()");
        }
    }
}
