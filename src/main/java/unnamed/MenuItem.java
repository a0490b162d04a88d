/*
 * A menu Command that paints itself into a row: a grey highlight bar when selected, the label, an
 * optional shortcut character in a shaded rounded box at the right edge, and a triangle marker
 * when an owner menu is set. getWidth gives the content width used to size the menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuItem extends Command {
    /**
     * When set, paint draws the triangle marker.
     */
    public SoftKeyMenu owner = null;
    /**
     * Zero means no shortcut box is drawn.
     */
    public char shortcut = 0;
    public Font font = null;
    
    public MenuItem(String label, int commandType, int priority) {
        super(label, commandType, priority);
        font = Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
    }

    public void setShortcut(char c) {
        shortcut = c;
    }
    
    public void setOwner(SoftKeyMenu owner) {
        this.owner = owner;
    }

    public void paint(Graphics g, boolean isSelected, int x, int y, int maxWidth) {
        g.setFont(font);
        // Row height is the font height plus 2 pixels of padding.
        int h = 2 + font.getHeight();
        if (isSelected) {
            g.setColor(0xA0A0A0);
            g.fillRect(x+3, y, maxWidth-5, h);
        }
        
        // draw the label
        g.setColor(0x000000);
        g.drawString(this.getLabel(), x + 4, y + 1, Graphics.LEFT | Graphics.TOP);

        // draw the shortcut if set
        if (shortcut != 0) {
            // The box width comes from "#" rather than the actual character, so every shortcut box
            // has the same size.
            int boxW = 4 + font.stringWidth("#");
            g.setColor(0xFFFFFF);
            g.fillRoundRect(x + maxWidth - boxW - 4, y + 1, boxW, font.getHeight(), 4, 4);
            if (isSelected) {
                g.setColor(0x000000);
            } else {
                g.setColor(0x979797);
            }
            g.drawRoundRect(x + maxWidth - boxW - 4, y + 1, boxW, font.getHeight() - 1, 4, 4);
            g.setColor(0xB5B5B5);
            // Two lighter lines just inside the box's bottom edge give it a shaded base.
            g.drawLine(x + maxWidth - boxW - 3, y + font.getHeight() - 1,
                       x + maxWidth - 5, y + font.getHeight() - 1);
            g.setColor(0xD7D7D7);
            g.drawLine(x + maxWidth - boxW - 3, y + font.getHeight() - 2,
                       x + maxWidth - 5, y + font.getHeight() - 2);
            g.setColor(0x000000);
            g.drawChar(shortcut, x + maxWidth - boxW - 1, y + 2, Graphics.LEFT | Graphics.TOP);
        }

        // draw more options marker
        if (this.owner != null) {
            if (isSelected) { 
                g.setColor(0x000000);
            } else {
                g.setColor(0x979797);
            }
            // Triangle spans 6 pixels wide and 8 tall, ending 2 pixels from the right edge.
            g.fillTriangle(x + maxWidth - 8, y + 2,
                           x + maxWidth - 2, y + 6,
                           x + maxWidth - 8, y + 10);
        } 
    }

    /**
     * Counts the label plus, when a shortcut exists, its character width and 6 pixels; padding and
     * the triangle are not included.
     */
    public int getWidth() {
        int w = font.stringWidth(this.getLabel());
        if (shortcut != 0) {
            w += 6 + font.charWidth(shortcut);
        }
        return w;
    }
}
