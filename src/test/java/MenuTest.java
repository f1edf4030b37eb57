/*
 * Each test gets two freshly built menus from the @Before method, so no focus, value or pending
 * choice carries over between tests. The test sends key codes through handleKey, then reads
 * selected, getValue or tick. tick(40) gives a pending result once, as a two-int array: {1, item
 * id} for a chosen or changed item and {0, command id} for a soft-key command. It gives null when
 * nothing is pending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Builds the main menu and the options menu the way DCTuxedo.initMenus does and drives them
 * through handleKey and tick. Keys are the digit key codes, which Resources.getNumericKeyCode
 * passes through: 2 up, 8 down, 4 left, 6 right, 5 fire.
 */
public class MenuTest
{
    /**
     * These are the character codes of the digits: '2' is 50, '8' is 56, '4' is 52, '6' is 54 and
     * '5' is 53.
     */
    private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

    private Menu mainMenu;
    private Menu optionsMenu;

    @Before
    public void buildMenus()
    {
        // DCTuxedo.initMenus: menus[2] (items 6 and 7 left out, as without packager properties).
        mainMenu = new Menu();
        mainMenu.setLayout(0, 9, 0);
        mainMenu.addTitle("Main", (Image) null, 1);
        mainMenu.setCommand(0, 0);
        mainMenu.setCommand(6, 1);
        mainMenu.addIconItem(0, 0, "Get more", null, 111);
        mainMenu.addIconItem(1, 0, "Play", null, 102);
        mainMenu.addIconItem(2, 0, "Board", null, 112);
        mainMenu.addIconItem(3, 0, "Help", null, 10);
        // Item 5 is added before item 4 on purpose. The focus test then shows that DOWN follows
        // item indices, not the order in which items were added.
        mainMenu.addIconItem(5, 0, "Options", null, 5);
        mainMenu.addIconItem(4, 0, "Scores", null, 103);
        mainMenu.addIconItem(8, 0, "About", null, 22);
        mainMenu.setSize(176, 208);
        // Focus starts on item 0. Indices 6 and 7 have no item, so from 5 the next DOWN lands on
        // 8.
        mainMenu.select(0);

        // menus[5] and DCTuxedo.addOptionItems.
        optionsMenu = new Menu();
        optionsMenu.setLayout(0, 8, 0);
        optionsMenu.setCommand(0, 0);
        optionsMenu.setCommand(5, 1);
        optionsMenu.addTitle("Options", (Image) null, 1);
        optionsMenu.addValueItem(3, "Volume", null, 0, 5, 106);
        // The volume starts at 3. The range test relies on 0 being its lowest value.
        optionsMenu.setValue(3, 3);
        optionsMenu.addIconItem(6, 0, "Reset", null, 20);
        optionsMenu.setSize(176, 208);
    }

    @Test
    public void focusMovesThroughTheItemsInIndexOrderAndWraps()
    {
        // From item 0, DOWN gives 1. Two UPs then go 1 to 0 and wrap from 0 to 8, the highest
        // index.
        mainMenu.handleKey(DOWN, 0);
        assertEquals(1, mainMenu.selected);
        mainMenu.handleKey(UP, 0);
        mainMenu.handleKey(UP, 0);
        assertEquals(8, mainMenu.selected);
        mainMenu.select(3);
        mainMenu.handleKey(DOWN, 0);
        assertEquals(4, mainMenu.selected);
        // With 2 as the second argument, focus goes from 4 to 5, then skips the empty 6 and 7 and
        // lands on 8.
        mainMenu.handleKey(DOWN, 2);
        mainMenu.handleKey(DOWN, 2);
        assertEquals(8, mainMenu.selected);
        // Only moving the focus leaves nothing for tick to report.
        assertNull(mainMenu.tick(40));
    }

    @Test
    public void fireChoosesTheFocusedItemOnce()
    {
        mainMenu.handleKey(DOWN, 0);
        mainMenu.handleKey(FIRE, 0);
        assertArrayEquals(new int[] { 1, 102 }, mainMenu.tick(40));
        // The choice is reported once, so a second tick returns null.
        assertNull(mainMenu.tick(40));
    }

    @Test
    public void leftAndRightChangeTheVolumeWithinItsRange()
    {
        // No select call was made, yet focus is already on item 3, the volume.
        assertEquals(3, optionsMenu.selected);
        optionsMenu.handleKey(RIGHT, 0);
        assertEquals(4, optionsMenu.getValue(3));
        assertArrayEquals(new int[] { 1, 106 }, optionsMenu.tick(40));
        optionsMenu.setValue(3, 0);
        optionsMenu.handleKey(LEFT, 0);
        assertEquals(0, optionsMenu.getValue(3));
        // LEFT at value 0 keeps the value at 0 and reports nothing.
        assertNull(optionsMenu.tick(40));
        // Index 4 has no item in this menu, so setting its value does not change what getValue
        // returns.
        optionsMenu.setValue(4, 1);
        assertEquals(0, optionsMenu.getValue(4));
    }

    @Test
    public void softKeysFireTheirCommandsAndCommandZeroChooses()
    {
        // Key 6 with 3 as the second argument fires command 6, and tick reports {0, 6}. Command 0
        // instead chooses the focused item: item 5, whose id is 5.
        mainMenu.handleKey(6, 3);
        assertArrayEquals(new int[] { 0, 6 }, mainMenu.tick(40));
        mainMenu.select(5);
        mainMenu.handleKey(0, 3);
        assertArrayEquals(new int[] { 1, 5 }, mainMenu.tick(40));
        // In the options menu, DOWN goes from item 3 to item 6 (Reset, id 20). Command 0 then
        // chooses it.
        optionsMenu.handleKey(DOWN, 0);
        optionsMenu.handleKey(0, 3);
        assertArrayEquals(new int[] { 1, 20 }, optionsMenu.tick(40));
        optionsMenu.handleKey(5, 3);
        assertArrayEquals(new int[] { 0, 5 }, optionsMenu.tick(40));
    }

    @Test
    public void resetShowsTheTwoCommandsAsSoftKeys()
    {
        // Each command id gets two table entries: 0x1000000 | id maps to a label and 0x3000000 |
        // id maps to Integer 0. For id 6, these are the keys 0x1000006 and 0x3000006.
        Resources.softKeyTable = new Hashtable();
        int[] ids = { 0, 5, 6 };
        for (int i = 0; i < ids.length; i++)
        {
            Resources.softKeyTable.put(new Integer(0x1000000 | ids[i]), "cmd" + ids[i]);
            Resources.softKeyTable.put(new Integer(0x3000000 | ids[i]), new Integer(0));
        }
        // reset puts the command set with 0 on the left soft key and the one set with 1 on the
        // right, so the main menu gives left 0 and right 6.
        mainMenu.reset();
        assertEquals(0, Resources.leftSoftKeyId);
        assertEquals(6, Resources.rightSoftKeyId);
        optionsMenu.reset();
        assertEquals(0, Resources.leftSoftKeyId);
        assertEquals(5, Resources.rightSoftKeyId);
    }
}
