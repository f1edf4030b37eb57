/*
 * Holds shared loading state for other code. When run, it passes resourcePath to
 * GameMidlet.openUrl and sets loadState to -1 if that call returns false.
 */
import javax.microedition.lcdui.Image;

public final class Hud implements Runnable {

    static Menu currentTask;
    static Menu[] pendingTasks;
    static String resourcePath;
    static int loadState = 0;
    static int loadCount = 0;
    public static int progress = 0;

    static String[] fileNames = null;
    static String[] fileLabels = null;

    static Menu loadedLevel = null;
    static Menu nextLevel = null;

    static Image logoImage = null;
    static Image backgroundImage = null;

    public final void run() {
        if (!GameMidlet.openUrl(resourcePath))
            loadState = -1;
    }

}
