/*
 * Draws text with an optional one-pixel outline: four copies in the shadow color offset up, left,
 * right and down, then the text color on top, and then it restores the caller's Graphics color.
 * With the outline on, the string width and line height measurements add 2 pixels, so layout
 * leaves room for it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private Font font;
    private int textColor;
    private int shadowColor;
    private boolean shadowEnabled;

    /**
     * Every instance starts with the outline on, text color -1 and a fixed shadow color; the
     * fields are private and no method here changes them.
     */
    public TextRenderer(Font font, int index)
    {
        int shadowRgb = 2919355;
        this.textColor = -1;
        this.shadowColor = shadowRgb;
        this.shadowEnabled = true;
        this.font = font;
    }

    public final int getStringWidth(String string)
    {
        // Adds one pixel on each side for the outline.
        return this.font.stringWidth(string) + (this.shadowEnabled ? 2 : 0);
    }

    public final int getCharWidth(char character)
    {
        return this.font.charWidth(character);
    }

    public final int shadowWidth()
    {
        if (this.shadowEnabled)
        {
            return 2;
        }
        return 0;
    }

    public final int getLineHeight()
    {
        return this.font.getHeight() + (this.shadowEnabled ? 2 : 0);
    }

    public final void drawString(Graphics graphics, String string, int x, int y, int anchor)
    {
        graphics.setFont(this.font);
        int color = graphics.getColor();
        if (this.shadowEnabled)
        {
            // The Graphics bits LEFT (4), RIGHT (8), TOP (16) and BOTTOM (32) move the text one
            // pixel inward so the outline stays inside the measured box; HCENTER, VCENTER and
            // BASELINE are not shifted.
            if ((anchor & 4) != 0)
            {
                x++;
            }
            else if ((anchor & 8) != 0)
            {
                x--;
            }
            if ((anchor & 16) != 0)
            {
                y++;
            }
            else if ((anchor & 32) != 0)
            {
                y--;
            }
            graphics.setColor(this.shadowColor);
            graphics.drawString(string, x, y - 1, anchor);
            graphics.drawString(string, x - 1, y, anchor);
            graphics.drawString(string, x + 1, y, anchor);
            graphics.drawString(string, x, y + 1, anchor);
        }
        graphics.setColor(this.textColor);
        graphics.drawString(string, x, y, anchor);
        // Puts the caller's color back so drawing the text has no lasting side effect.
        graphics.setColor(color);
    }

    // characters are always drawn with TOP | LEFT anchoring
    public final void drawChar(Graphics graphics, char character, int x, int y, int anchor)
    {
        graphics.setFont(this.font);
        int color = graphics.getColor();
        if (this.shadowEnabled)
        {
            // The one-pixel shift keeps the outline's top-left corner at the given x and y.
            x++;
            y++;
            graphics.setColor(this.shadowColor);
            graphics.drawChar(character, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(character, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(character, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(character, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(this.textColor);
        graphics.drawChar(character, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }
}
