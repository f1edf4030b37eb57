import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The links screen of scene 16 (main menu item 104, shown when packager property 5 is set).
 * It lists the entries with their pictures and texts; choosing one opens its link through Hud
 * (GameMidlet.openUrl, i.e. the platform request, after which the game closes). When Hud records
 * that the request failed, a page says so. Back (command 5) leaves the screen. Hud holds the
 * state: the entries' names and labels, the menus (linkMenus[0] the list, [1] the failure
 * page, shownMenu the one shown), linkUrl and requestState (1 while a request runs).
 */
public final class OptionsMenu {

    private static String[] links;

    private OptionsMenu() {
    }

    /**
     * Builds the list. links may be null, or hold null entries: those entries open the link in
     * packager property 5. images may hold null entries.
     */
    static void setup(String[] titles, String[] entryLinks, String[] texts, Image[] images) {
        Hud.linkTitles = titles;
        Hud.linkTexts = texts;
        Hud.linkCount = titles.length;
        Hud.requestState = 0;
        links = entryLinks;
        int width = Resources.getScreenWidth();
        int height = Resources.getScreenHeight();
        Menu list = new Menu();
        list.setLayout(0, titles.length, 0);
        list.addTitle(Resources.getLocalizedText(33), (Image) null, 1);
        for (int i = 0; i < titles.length; ++i) {
            list.addItem(i, 0, titles[i] + "\\n" + texts[i], images[i] != null ? new Image[]{images[i]} : null, i);
        }
        list.setCommand(0, 0);
        list.setCommand(5, 1);
        list.setSize(width, height);
        list.select(0);
        Menu failure = new Menu();
        failure.setLayout(1, 1, 1);
        failure.addItem(0, 1, Resources.getLocalizedText(35), (Image[]) null, -1);
        failure.setCommand(5, 1);
        failure.setSize(width, height);
        Hud.linkMenus = new Menu[]{list, failure};
        show(list);
    }

    private static void show(Menu menu) {
        Hud.shownMenu = menu;
        menu.reset();
    }

    /** Returns 1 when the player leaves the screen, else 0. */
    static int tick(int ms) {
        if (Hud.requestState == -1) {
            Hud.requestState = 0;
            Hud.linkMenus[1].addTitle(Hud.linkTitles[Hud.chosenLink], (Image) null, 1);
            show(Hud.linkMenus[1]);
            return 0;
        }
        int[] choice = Hud.shownMenu.tick(ms);
        if (choice == null || Hud.requestState == 1) {
            return 0;
        }
        if (Hud.shownMenu != Hud.linkMenus[0]) {
            show(Hud.linkMenus[0]);
            return 0;
        }
        if (choice[0] == 1) {
            Hud.chosenLink = choice[1];
            Hud.linkUrl = links != null && links[choice[1]] != null ? links[choice[1]] : Resources.getPackagerProperty(5);
            Hud.requestState = 1;
            new Thread(new Hud()).start();
            return 0;
        }
        return choice[1] == 5 ? 1 : 0;
    }

    static void handleKey(int key, int type) {
        Hud.shownMenu.handleKey(key, type);
    }

    static void draw(Graphics g) {
        Hud.shownMenu.draw(g, 0, 0);
    }
}
