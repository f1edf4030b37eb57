/*
 * Holds shared loading state for other code. When run, it passes linkUrl to
 * GameMidlet.openUrl and sets requestState to -1 if that call returns false.
 */
import javax.microedition.lcdui.Image;

public final class Hud implements Runnable {

    static Menu shownMenu;
    static Menu[] linkMenus;
    static String linkUrl;
    static int requestState = 0;
    static int linkCount = 0;
    public static int chosenLink = 0;

    static String[] linkTitles = null;
    static String[] linkTexts = null;

    static Menu loadedLevel = null;
    static Menu nextLevel = null;

    static Image logoImage = null;
    static Image backgroundImage = null;

    public final void run() {
        if (!GameMidlet.openUrl(linkUrl))
            requestState = -1;
    }

}
