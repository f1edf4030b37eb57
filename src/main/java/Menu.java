/*
 * Lays out, draws and drives one panel: an optional title above an item area, with items kept in
 * parallel per-slot arrays. setLayout sizes the slots, and addTitle and the add*Item methods fill
 * them. Once setBounds or setSize has given a width, each change runs layout again, which wraps
 * text and fixes each item's position and height. handleKey turns keys into focus moves,
 * scrolling, value steps or a pending result, and tick hands that result out once. The renderers,
 * the scroll arrows and holdFrames are static, so every menu shares them; layout produces nothing
 * until a title and an item renderer are available.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list, text page and dialog that every screen is built from.
 * A menu of kind 0 is a list of choosable items, kind 1 a text page. Items sit in slots given by
 * their index. tick returns {1, param} when an item is chosen and {0, command} when a soft key
 * fires; command 0 chooses the focused item.
 */
public class Menu
{
    /** Ticks the current direction key has been held; 0 when no key is held. */
    public static int holdFrames;

    /**
     * Shared fallbacks for menus that set no renderers of their own, installed by initRenderers;
     * itemFont falls back to the title renderer, and focusFont falls back to the item renderer.
     */
    private static TextRenderer defaultTitleRenderer;
    private static TextRenderer defaultItemRenderer;
    private static TextRenderer defaultFocusRenderer;
    /**
     * Shared scroll arrows: every menu's tick advances their animation, and draw shows them only
     * while more content lies above or below.
     */
    private static Sprite arrowUp;
    private static Sprite arrowDown;

    /**
     * PAD insets the content on every side of the panel; GAP is added after the title, after each
     * item, after an icon and before a value bar.
     */
    private static final int PAD = 4;
    private static final int GAP = 2;

    /** Index (as given to addItem) of the focused item, -1 if none. */
    public int selected = -1;
    /** Scroll offset of the item area in pixels. */
    public int scrollY;
    /** The panel rectangle after layout. */
    public int menuX, menuY, menuWidth, menuHeight;
    /** Top of the content inside the panel's border (menuY + PAD). */
    public int contentTop;
    /** Colour of the bar behind the focused item. */
    public int focusBarColor = 16755200;
    /** Centre the lines of text horizontally. */
    public boolean centered;

    /**
     * kind 0 is a list with focus, kind 1 a text page that scrolls; bit 1 of layoutFlags centres
     * the text.
     */
    private int kind;
    private int layoutFlags;
    private int mode;
    private String title;
    private Image titleImage;
    /**
     * commands[0] is the left soft key and commands[1] the right; reset hands them to Resources as
     * soft keys 1 and 2.
     */
    private int[] commands = { -1, -1 };
    /**
     * The result the last key produced; tick returns it once and clears it.
     */
    private int[] pending;
    private TextRenderer titleRenderer, itemRenderer, focusRenderer;
    /**
     * While boundsW is 0, relayout does not lay out, so items can be added before the size is
     * known.
     */
    private int boundsX, boundsY, boundsW, boundsH;
    /**
     * The numeric action of the key being held, or 0; only the release of that same key ends the
     * hold.
     */
    private int heldAction;

    // Items by slot: type 0 empty, 1 text or images, 2 icon, 3 value.
    private int[] itemType = new int[0];
    /**
     * All slot arrays keep the same length; setLayout and putItem change them only together.
     */
    private int[] itemKind, itemParam, itemMin, itemMax, itemValue;
    private String[] itemText;
    private Image[][] itemImages;
    private Sprite[] itemIcon;

    // Layout
    private boolean laidOut;
    /**
     * itemY is measured from the top of the item block, not from the panel, so scrollY and the
     * centring offset are added in draw.
     */
    private String[] titleLines;
    private String[][] itemLines;
    private int[] itemY, itemH;
    /**
     * titleH includes its GAP; areaTop and areaH give the visible item area that draw clips to.
     */
    private int titleH, itemsH, areaTop, areaH;

    public static void initRenderers(TextRenderer title, TextRenderer item, TextRenderer focus)
    {
        defaultTitleRenderer = title;
        defaultItemRenderer = item;
        defaultFocusRenderer = focus;
    }

    public static void setScrollArrows(Sprite up, Sprite down)
    {
        arrowUp = up;
        arrowDown = down;
    }

    /** Fills a vertical gradient from rgbFrom at the top to rgbTo at the bottom in steps bands. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int rgbFrom, int rgbTo, int steps)
    {
        if (steps < 1)
        {
            steps = 1;
        }
        int color = g.getColor();
        for (int i = 0; i < steps; i++)
        {
            // Dividing by steps - 1 makes the last band exactly rgbTo; for example steps 3 from
            // red 0 to 255 gives 0, 127, 255.
            int div = steps > 1 ? steps - 1 : 1;
            int r = ((rgbFrom >> 16) & 255) + (((rgbTo >> 16) & 255) - ((rgbFrom >> 16) & 255)) * i / div;
            int gr = ((rgbFrom >> 8) & 255) + (((rgbTo >> 8) & 255) - ((rgbFrom >> 8) & 255)) * i / div;
            int b = (rgbFrom & 255) + ((rgbTo & 255) - (rgbFrom & 255)) * i / div;
            // Band edges come from the running fraction and each height is the next edge minus
            // this one, so no gaps are left: h 10 in 3 steps gives heights 3, 3, 4.
            int top = y + h * i / steps;
            g.setColor(r, gr, b);
            g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
        }
        g.setColor(color);
    }

    /** Wraps text to maxW pixels at spaces; the literal backslash-n sequence starts a new line. */
    public static String[] wrapLines(String text, TextRenderer renderer, int maxW)
    {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        // The shadow's width is taken off once, so a full line plus its shadow still fits in maxW.
        maxW -= renderer.shadowWidth();
        while (true)
        {
            // Each segment between two-character backslash-n markers is wrapped on its own; end is
            // the segment's limit.
            int end = text.indexOf("\\n", start);
            if (end == -1)
            {
                end = length;
            }
            // A do-while, so an empty segment (as between two markers in a row) still adds one
            // empty line.
            do
            {
                int position = start;
                int width = 0;
                int lastSpace = -1;
                while (position < end)
                {
                    char c = text.charAt(position);
                    int w = renderer.getCharWidth(c);
                    // position > start lets a line take at least one character even when that
                    // character is wider than maxW, so the loop always advances.
                    if (width + w > maxW && position > start)
                    {
                        break;
                    }
                    width += w;
                    if (c == ' ')
                    {
                        lastSpace = position;
                    }
                    position++;
                }
                // On overflow the line ends at its last space, which is dropped; a space at the
                // very start of a line is no break point, and then the line is cut hard at
                // position. Example: "ab cd" with room for 4 characters stops at d, breaks at the
                // space and gives "ab" then "cd".
                if (position < end && lastSpace > start)
                {
                    lines.addElement(text.substring(start, lastSpace));
                    start = lastSpace + 1;
                }
                else
                {
                    lines.addElement(text.substring(start, position));
                    start = position;
                }
            } while (start < end);
            if (end >= length)
            {
                break;
            }
            // Skips both characters of the marker.
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Clears the slots, focus and scroll, but the title, mode, renderers and commands stay as they
     * were.
     */
    public void setLayout(int kind, int count, int flags)
    {
        this.kind = kind;
        this.layoutFlags = flags;
        itemType = new int[count];
        itemKind = new int[count];
        itemParam = new int[count];
        itemMin = new int[count];
        itemMax = new int[count];
        itemValue = new int[count];
        itemText = new String[count];
        itemImages = new Image[count][];
        itemIcon = new Sprite[count];
        selected = -1;
        scrollY = 0;
        laidOut = false;
    }

    /**
     * The third argument is ignored.
     */
    public void addTitle(String text, Image image, int unused)
    {
        title = text;
        titleImage = image;
        relayout();
    }

    public void addItem(int idx, int kind, String text, Image[] images, int param)
    {
        putItem(idx, 1, kind, text, param);
        itemImages[idx] = images;
    }

    public void addIconItem(int idx, int kind, String text, Sprite icon, int param)
    {
        putItem(idx, 2, kind, text, param);
        itemIcon[idx] = icon;
    }

    public void addValueItem(int idx, String text, Sprite icon, int min, int max, int param)
    {
        putItem(idx, 3, 0, text, param);
        itemIcon[idx] = icon;
        itemMin[idx] = min;
        itemMax[idx] = max;
        itemValue[idx] = min;
    }

    /**
     * An index beyond the current length grows every slot array to idx + 1 and keeps the old
     * contents, so count in setLayout is only a starting size.
     */
    private void putItem(int idx, int type, int kind, String text, int param)
    {
        if (idx >= itemType.length)
        {
            // Assigning to ints[i] replaces only the element of this local array, which is why the
            // fields are copied back from it afterwards.
            int[][] ints = { itemType, itemKind, itemParam, itemMin, itemMax, itemValue };
            for (int i = 0; i < ints.length; i++)
            {
                int[] grown = new int[idx + 1];
                System.arraycopy(ints[i], 0, grown, 0, ints[i].length);
                ints[i] = grown;
            }
            itemType = ints[0]; itemKind = ints[1]; itemParam = ints[2];
            itemMin = ints[3]; itemMax = ints[4]; itemValue = ints[5];
            String[] texts = new String[idx + 1];
            System.arraycopy(itemText, 0, texts, 0, itemText.length);
            itemText = texts;
            Image[][] images = new Image[idx + 1][];
            System.arraycopy(itemImages, 0, images, 0, itemImages.length);
            itemImages = images;
            Sprite[] icons = new Sprite[idx + 1];
            System.arraycopy(itemIcon, 0, icons, 0, itemIcon.length);
            itemIcon = icons;
        }
        itemType[idx] = type;
        itemKind[idx] = kind;
        itemText[idx] = text;
        itemParam[idx] = param;
        // Images and icon are cleared here, so addItem and addIconItem must set theirs after
        // putItem.
        itemImages[idx] = null;
        itemIcon[idx] = null;
        // Until select is called the focus rests on the first choosable item.
        if (kind == 0 && (selected < 0 || idx < selected))
        {
            selected = idx;
        }
        relayout();
    }

    private boolean isChoosable(int idx)
    {
        // A slot can take focus when it is in range, filled and of kind 0.
        return idx >= 0 && idx < itemType.length && itemType[idx] != 0 && itemKind[idx] == 0;
    }

    public void setValue(int idx, int value)
    {
        if (idx < itemType.length && itemType[idx] == 3)
        {
            // The value is clamped to the item's min..max.
            itemValue[idx] = Math.max(itemMin[idx], Math.min(itemMax[idx], value));
        }
    }

    public int getValue(int idx)
    {
        return idx < itemType.length && itemType[idx] == 3 ? itemValue[idx] : 0;
    }

    /** Sets the command of soft key side (0 left, 1 right); -1 means none. */
    public void setCommand(int command, int side)
    {
        commands[side] = command;
    }

    public void setSize(int w, int h)
    {
        setBounds(0, 0, w, h);
    }

    public void setBounds(int x, int y, int w, int h)
    {
        boundsX = x;
        boundsY = y;
        boundsW = w;
        boundsH = h;
        laidOut = false;
        layout();
    }

    /** Focuses item idx, or the next choosable item after it. */
    public void select(int idx)
    {
        // Searches from idx to the end and then from the start; when no slot can take focus, the
        // focus stays unchanged.
        for (int i = 0; i < itemType.length; i++)
        {
            int slot = (idx + i) % itemType.length;
            if (isChoosable(slot))
            {
                selected = slot;
                showFocus();
                return;
            }
        }
    }

    /** Style bits: 1 opaque background, 2 panel sized to its content, 8 panel at the top of its bounds. */
    public void setMode(int mode)
    {
        this.mode = mode;
        relayout();
    }

    public void setRenderers(TextRenderer title, TextRenderer item, TextRenderer focus)
    {
        titleRenderer = title;
        itemRenderer = item;
        focusRenderer = focus;
        relayout();
    }

    /** Shows the menu: its two commands become the soft keys. */
    public void reset()
    {
        // A text page goes back to the top, while a list keeps its scroll and focus.
        pending = null;
        heldAction = 0;
        if (kind == 1)
        {
            scrollY = 0;
        }
        Resources.clearSoftKeys();
        if (commands[0] != -1)
        {
            Resources.setSoftKey(commands[0], 1);
        }
        if (commands[1] != -1)
        {
            Resources.setSoftKey(commands[1], 2);
        }
    }

    /** type 0/1/2: raw key pressed/released/repeated; type 3: soft key carrying its command id. */
    public void handleKey(int key, int type)
    {
        // Soft key command 0 acts like choosing the focused item; any other command, or 0 with no
        // focus, returns {0, command}.
        if (type == 3)
        {
            if (key == 0 && selected >= 0)
            {
                pending = new int[] { 1, itemParam[selected] };
            }
            else
            {
                pending = new int[] { 0, key };
            }
            return;
        }
        // The key is mapped to a numeric key code so the Canvas KEY_NUM constants work as
        // directions: 2 up, 8 down, 4 and 6 left and right, 5 select.
        int action = Resources.getNumericKeyCode(key);
        if (type == 1)
        {
            if (action == heldAction)
            {
                holdFrames = 0;
                heldAction = 0;
            }
            return;
        }
        // A press starts the hold count; a repeat (type 2) falls through and acts again without
        // resetting it.
        if (type == 0)
        {
            heldAction = action;
            holdFrames = 1;
        }
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)
        {
            int dir = action == Canvas.KEY_NUM2 ? -1 : 1;
            // A list with focus moves the focus. Otherwise one press scrolls one line, and tick
            // scrolls text pages while the key is held.
            if (kind == 0 && selected >= 0)
            {
                moveFocus(dir);
            }
            else if (type == 0)
            {
                scrollBy(dir * lineHeight());
            }
        }
        else if (selected >= 0 && kind == 0)
        {
            // Left and right step a value item by one, and a result is reported only when the
            // clamp let the value change.
            if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && itemType[selected] == 3)
            {
                int old = itemValue[selected];
                setValue(selected, old + (action == Canvas.KEY_NUM4 ? -1 : 1));
                if (itemValue[selected] != old)
                {
                    pending = new int[] { 1, itemParam[selected] };
                }
            }
            else if (action == Canvas.KEY_NUM5 && type == 0)
            {
                pending = new int[] { 1, itemParam[selected] };
            }
        }
    }

    private void moveFocus(int dir)
    {
        int n = itemType.length;
        // Tries the n - 1 other slots in the given direction, wrapping around; the double modulo
        // keeps the slot non-negative, for example n 5, selected 0, dir -1 gives 4.
        for (int i = 1; i < n; i++)
        {
            int slot = ((selected + dir * i) % n + n) % n;
            if (isChoosable(slot))
            {
                selected = slot;
                break;
            }
        }
        showFocus();
    }

    private void showFocus()
    {
        if (!laidOut || selected < 0)
        {
            return;
        }
        // Scrolls just enough to show the whole focused item, aligning it to the top or bottom
        // edge of the area.
        if (itemY[selected] < scrollY)
        {
            scrollY = itemY[selected];
        }
        else if (itemY[selected] + itemH[selected] > scrollY + areaH)
        {
            scrollY = itemY[selected] + itemH[selected] - areaH;
        }
    }

    private void scrollBy(int dy)
    {
        scrollY = Math.max(0, Math.min(maxScroll(), scrollY + dy));
    }

    private int maxScroll()
    {
        // Before layout there is nothing to scroll.
        return laidOut ? Math.max(0, itemsH - areaH) : 0;
    }

    /** Advances animation and scrolling; returns the pending choice or null. */
    public int[] tick(int ms)
    {
        if (holdFrames > 0 && heldAction != 0)
        {
            holdFrames++;
            // After 4 ticks of holding, a text page scrolls by roughly one line per 200 ms and at
            // least 1 pixel: with a line height of 12 and ms 50 that is 3 pixels per tick.
            if (holdFrames > 4 && kind == 1 && (heldAction == Canvas.KEY_NUM2 || heldAction == Canvas.KEY_NUM8))
            {
                scrollBy((heldAction == Canvas.KEY_NUM2 ? -1 : 1) * Math.max(1, ms * lineHeight() / 200));
            }
        }
        if (selected >= 0 && itemIcon[selected] != null)
        {
            itemIcon[selected].update(ms);
        }
        if (arrowUp != null)
        {
            arrowUp.update(ms);
        }
        if (arrowDown != null)
        {
            arrowDown.update(ms);
        }
        int[] result = pending;
        pending = null;
        return result;
    }

    private TextRenderer titleFont()
    {
        return titleRenderer != null ? titleRenderer : defaultTitleRenderer;
    }

    private TextRenderer itemFont()
    {
        return itemRenderer != null ? itemRenderer : defaultItemRenderer != null ? defaultItemRenderer : titleFont();
    }

    private TextRenderer focusFont()
    {
        return focusRenderer != null ? focusRenderer : defaultFocusRenderer != null ? defaultFocusRenderer : itemFont();
    }

    private int lineHeight()
    {
        TextRenderer r = itemFont();
        // With no item renderer, 12 pixels stands in as the line height for scrolling.
        return r != null ? r.getLineHeight() : 12;
    }

    private void relayout()
    {
        laidOut = false;
        if (boundsW > 0)
        {
            layout();
        }
    }

    private void layout()
    {
        TextRenderer tr = titleFont();
        TextRenderer ir = itemFont();
        menuX = boundsX;
        menuY = boundsY;
        menuWidth = boundsW;
        menuHeight = boundsH;
        contentTop = menuY + PAD;
        // Without renderers only the panel rectangle is set; laidOut stays false, so draw shows
        // nothing.
        if (tr == null || ir == null)
        {
            return;
        }
        int innerW = boundsW - 2 * PAD;
        titleLines = null;
        titleH = 0;
        // A title image takes the place of the title text.
        if (titleImage != null)
        {
            titleH = titleImage.getHeight() + GAP;
        }
        else if (title != null)
        {
            titleLines = wrapLines(title, tr, innerW);
            titleH = titleLines.length * tr.getLineHeight() + GAP;
        }
        int n = itemType.length;
        itemLines = new String[n][];
        itemY = new int[n];
        itemH = new int[n];
        itemsH = 0;
        for (int i = 0; i < n; i++)
        {
            // Empty slots keep height 0 and are skipped in draw.
            if (itemType[i] == 0)
            {
                continue;
            }
            // The text is wrapped into what is left after the icon and the value bar.
            int textW = innerW - iconWidth(i) - valueWidth(i);
            int h = 0;
            if (itemText[i] != null)
            {
                itemLines[i] = wrapLines(itemText[i], ir, textW);
                h = itemLines[i].length * ir.getLineHeight();
            }
            if (itemImages[i] != null)
            {
                for (int k = 0; k < itemImages[i].length; k++)
                {
                    if (itemImages[i][k] != null)
                    {
                        h += itemImages[i][k].getHeight();
                    }
                }
            }
            if (itemIcon[i] != null)
            {
                // The icon's height is a minimum for the row, not added to the text.
                h = Math.max(h, itemIcon[i].getHeight());
            }
            itemY[i] = itemsH;
            itemH[i] = h + GAP;
            itemsH += itemH[i];
        }
        // Mode bits 2 or 8 (10 is both) shrink the panel to its content, capped at the bounds;
        // without bit 8 it is centred vertically: bounds height 200 and content 80 give menuY =
        // boundsY + 60.
        if ((mode & 10) != 0)
        {
            menuHeight = Math.min(boundsH, titleH + itemsH + 2 * PAD);
            if ((mode & 8) == 0)
            {
                menuY = boundsY + (boundsH - menuHeight) / 2;
            }
        }
        contentTop = menuY + PAD;
        areaTop = contentTop + titleH;
        areaH = menuY + menuHeight - PAD - areaTop;
        laidOut = true;
        // Content may have shrunk, so the scroll is clamped again.
        scrollY = Math.min(scrollY, maxScroll());
        showFocus();
    }

    private int iconWidth(int i)
    {
        return itemIcon[i] != null ? itemIcon[i].getWidth() + GAP : 0;
    }

    private int valueWidth(int i)
    {
        // A value bar takes 5 pixels per step plus GAP: min 0 and max 10 need 52 pixels.
        return itemType[i] == 3 ? (itemMax[i] - itemMin[i]) * 5 + GAP : 0;
    }

    public void paint(Graphics g)
    {
        draw(g, 0, 0);
    }

    public void draw(Graphics g, int x, int y)
    {
        if (!laidOut)
        {
            layout();
            if (!laidOut)
            {
                return;
            }
        }
        g.translate(x, y);
        // The caller's clip is saved because clipRect below only narrows it.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if ((mode & 1) != 0)
        {
            g.setColor(16777215);
            g.fillRect(menuX, menuY, menuWidth, menuHeight);
        }
        int centerX = menuX + (menuWidth >> 1);
        if (titleImage != null)
        {
            g.drawImage(titleImage, centerX, contentTop, Graphics.TOP | Graphics.HCENTER);
        }
        else if (titleLines != null)
        {
            TextRenderer tr = titleFont();
            for (int l = 0; l < titleLines.length; l++)
            {
                tr.drawString(g, titleLines[l], centerX, contentTop + l * tr.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.clipRect(menuX, areaTop, menuWidth, areaH);
        // A block shorter than the area is centred in it.
        int top = areaTop + (itemsH < areaH ? (areaH - itemsH) >> 1 : -scrollY);
        // Lists always centre their text; text pages do only when centered is set or layout flag 1
        // is given.
        boolean centerText = kind == 0 || centered || (layoutFlags & 1) != 0;
        for (int i = 0; i < itemType.length; i++)
        {
            if (itemType[i] != 0)
            {
                drawItem(g, i, top + itemY[i], centerText);
            }
        }
        if (arrowUp != null && scrollY > 0)
        {
            arrowUp.draw(g, centerX, areaTop);
        }
        if (arrowDown != null && scrollY < maxScroll())
        {
            arrowDown.draw(g, centerX, areaTop + areaH - arrowDown.getHeight());
        }
        // Restores the clip and translation, so the caller's Graphics is left as it was.
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(-x, -y);
    }

    private void drawItem(Graphics g, int i, int rowY, boolean centerText)
    {
        boolean focused = kind == 0 && i == selected;
        int left = menuX + PAD;
        int right = menuX + menuWidth - PAD;
        if (focused)
        {
            g.setColor(focusBarColor);
            // The focus bar covers the item but not its trailing GAP.
            g.fillRoundRect(left, rowY, right - left, itemH[i] - GAP, 6, 6);
        }
        if (itemIcon[i] != null)
        {
            itemIcon[i].draw(g, left, rowY);
            left += iconWidth(i);
        }
        if (itemType[i] == 3)
        {
            int span = itemMax[i] - itemMin[i];
            // The bar sits at the right, one 4-pixel column per step with heights rising to 8:
            // span 4 gives 2, 4, 6, 8. Columns below value - min are white.
            int barX = right - span * 5;
            // The 8-pixel bar is centred vertically in the row.
            int barY = rowY + ((itemH[i] - GAP - 8) >> 1);
            for (int k = 0; k < span; k++)
            {
                g.setColor(k < itemValue[i] - itemMin[i] ? 16777215 : 2919355);
                g.fillRect(barX + k * 5, barY + 8 - (k + 1) * 8 / span, 4, (k + 1) * 8 / span);
            }
            right = barX - GAP;
        }
        int lineY = rowY;
        if (itemLines[i] != null)
        {
            TextRenderer r = focused ? focusFont() : itemFont();
            // Centred text uses the space between the icon and the value bar, not the whole panel.
            int textX = centerText ? (left + right) >> 1 : left;
            for (int l = 0; l < itemLines[i].length; l++)
            {
                r.drawString(g, itemLines[i][l], textX, lineY, centerText ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
                lineY += r.getLineHeight();
            }
        }
        if (itemImages[i] != null)
        {
            for (int k = 0; k < itemImages[i].length; k++)
            {
                if (itemImages[i][k] != null)
                {
                    // Images are centred on the whole panel and stacked below the item's text
                    // lines.
                    g.drawImage(itemImages[i][k], menuX + (menuWidth >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += itemImages[i][k].getHeight();
                }
            }
        }
    }
}
