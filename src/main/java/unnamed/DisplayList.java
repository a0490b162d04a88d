/*
 * Records drawing operations in content coordinates and replays them onto a Graphics over a
 * background, scrolled by a vertical offset. Each add method appends one DrawOp to a static vector
 * that every instance shares. The DrawOp carries the current color and a vertical extent. paint
 * fills the background below topOffset with a tiled image, a gradient or a solid color, then draws
 * each item whose extent overlaps the visible band. setSize must run before painting, and it also
 * clears the shared items through reset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisplayList
{
    public int topColor;
    public int bottomColor;
    public int currentColor;
    public int width;
    public int height;
    public Image backgroundImage;
    /**
     * Screen rows above the list's area; everything paint draws is shifted down by this amount.
     */
    public int topOffset = 50;
    
    /**
     * Static, so every instance adds to and paints the same items, and reset on any instance
     * empties them for all.
     */
    public static Vector drawItems = new Vector(1);
    public static Vector animations = new Vector(1);
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        reset();
    }

    /**
     * Restores black drawing color and a plain white background with no image, and drops every
     * recorded item and animation.
     */
    public void reset()
    {
        currentColor = 0x000000;
        topColor = 0xffffff;
        bottomColor = 0xffffff;
        backgroundImage = null;
        drawItems.removeAllElements();
        animations.removeAllElements();
    }

    /**
     * Setting both ends equal selects the solid fill in paint; call setBottomColor afterwards to
     * get a gradient.
     */
    public void setTopColor(int c)
    {
        topColor = c;
        bottomColor = c;
    }

    public void setBottomColor(int c)
    {
        bottomColor = c;
    }

    public int getCurrentColor()
    {
        return currentColor;
    }

    /**
     * Only items added after this call use the new color, because each item copies the color when
     * it is added.
     */
    public void setCurrentColor(int c)
    {
        currentColor = c;
    }

    public void addText(String text, int x, int y, int anchor)
    {
	// Null or empty text is dropped here, so it never reaches drawString.
	if(text==null || text.length()==0)return;
	DrawOp item = new DrawOp();
        item.kind = 0; // text
        item.startY = y;
        // Text height is taken as one row of MainCanvas.rowHeight, and only for the visibility test
        // in paint.
        item.endY = y + MainCanvas.rowHeight;
        item.color = currentColor;
        item.anchor = anchor;
        item.x = x;
        item.y = y;
        item.text = text;
        drawItems.addElement(item);
    }

    /**
     * The end point is kept in w and h; paint reads them back as the second coordinate, not as a
     * size.
     */
    public void addLine(int x, int y, int x2, int y2)
    {
        DrawOp item = new DrawOp();
        item.kind = 1; // line
        item.startY = y;
        item.endY = y2;
        item.color = currentColor;
        item.x = x;
        item.y = y;
        item.w = x2;
        item.h = y2;
        drawItems.addElement(item);
    }
    
    /**
     * img must be non-null because its height sets the item's extent; the stored color has no
     * effect when the image is drawn.
     */
    public void addImage(Image img, int x, int y, int anchor)
    {
        DrawOp item = new DrawOp();
        item.kind = 2; // image
        item.startY = y;
        item.endY = y + img.getHeight();
        item.anchor = anchor;
        item.color = 0x000000;
        item.x = x;
        item.y = y;
        item.image = img;
        drawItems.addElement(item);
    }
    
    public void addRect(int x, int y, int w, int h)
    {
        DrawOp item = new DrawOp();
        item.kind = 3; // rectangle outline
        item.startY = y;
        item.endY = y + h;
        item.color = currentColor;
        item.x = x;
        item.y = y;
        item.w = w;
        item.h = h;
        drawItems.addElement(item);
    }
    
    public void addFillRect(int x, int y, int w, int h)
    {
        DrawOp item = new DrawOp();
        item.kind = 5; // filled rectangle
        item.startY = y;
        item.endY = y + h;
        item.color = currentColor;
        item.x = x;
        item.y = y;
        item.w = w;
        item.h = h;
        drawItems.addElement(item);
    }
    
    public void addFillRoundRect(int x, int y, int w, int h, int arcW, int arcH)
    {
        DrawOp item = new DrawOp();
        item.kind = 6; // filled round rectangle
        item.startY = y;
        item.endY = y + h;
        item.color = currentColor;
        item.x = x;
        item.y = y;
        item.w = w;
        item.h = h;
        item.arcW = arcW;
        item.arcH = arcH;
        drawItems.addElement(item);
    }
    
    /**
     * Draws one-pixel rows from yStart up to yEnd, moving each RGB channel linearly from top's
     * value to bottom's. Example with top 0xFF0000, bottom 0x0000FF and 4 rows: row 2 gets red
     * 255+2*(0-255)/4 = 128 and blue 2*255/4 = 127. If yEnd is not above yStart no row is drawn,
     * so the division is never reached.
     */
    public void fillGradient(Graphics g, int top, int bottom, int x, int yStart, int x1, int yEnd)
    {
        int heightGradient = yEnd - yStart;
        int widthGradient = x1 - x;

        int initR = (top >> 16) & 0xff;
        int initG = (top >> 8) & 0xff;
        int initB = top & 0xff;
        int tr = (bottom >> 16) & 0xff;
        int tg = (bottom >> 8) & 0xff;
        int tb = bottom & 0xff;
        for (int y = 0; y < heightGradient; y++)
        {
            g.setColor(
                initR + (y * (tr - initR) / heightGradient),
                initG + (y * (tg - initG) / heightGradient),
                initB + (y * (tb - initB) / heightGradient));
            g.fillRect(x, yStart + y, widthGradient, 1);
        }
    }
    
    /**
     * top is the scroll position in content coordinates. An item at content y appears at y - top +
     * topOffset. It is drawn only when its startY..endY range overlaps top..top + height.
     */
    public void paint(Graphics g, int top)
    {
        int y;
        int x;
        int x2;
        int y2;
        int endY = top + height;

        // draw the background
        if (backgroundImage == null)
        {
            if (topColor != bottomColor) // gradient
            {
                fillGradient(g, topColor, bottomColor, 0, topOffset, width, height+topOffset-0);
            }
            else // solid background
            {
                g.setColor(topColor);
                g.fillRect(0, topOffset, width, height);
            }
        }
        else // tile a background image
        {
            int imgWidth = backgroundImage.getWidth();
            int imgHeight = backgroundImage.getHeight();
            y = top % imgHeight;
            for (x = 0; x < width; x += imgWidth)
            {
                // Starting each column at -(top % imgHeight) makes the tiles scroll with the
                // content; with top 70 and 32-pixel tiles, the first row begins 6 pixels above
                // topOffset.
                for (y = -(top % imgHeight); y < height; y += imgHeight)
                {
                    g.drawImage(backgroundImage, x, y+topOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // draw the display list contents to the screen
        Enumeration e = drawItems.elements();
        DrawOp item;
        // Items are drawn in insertion order, so later ones cover earlier ones.
        while (e.hasMoreElements())
        {
            item = (DrawOp)e.nextElement();
            if ((item.endY >= top) && (item.startY <= endY))
            {
                g.setColor(item.color);
                switch (item.kind)
                {
                    case 0: // text
                    {
                        g.drawString(item.text, item.x, item.y-top+topOffset, item.anchor);
                        break;
                    }
                    case 1: // line
                    {
                        x = item.x;
                        y = item.y-top+topOffset;
                        x2 = item.w;
                        y2 = item.h-top+topOffset;
                        // Horizontal and vertical lines are drawn as one-pixel-wide rectangles
                        // rather than through drawLine.
                        if (y == y2)
                        {
                            g.fillRect(Math.min(x, x2), y, Math.abs(x2-x), 1);
                        }
                        else if (x == x2)
                        {
                            g.fillRect(x, Math.min(y, y2), 1, Math.abs(y2-y));
                        }
                        else
                        {
                            g.drawLine(x, y, x2, y2);
                        }
                        break;
                    }
                    case 3: // rectangle outline
                    {
                        g.drawRect(item.x, item.y-top+topOffset, item.w, item.h);
                        break;
                    }
                    case 5: // filled rectangle
                    {
                        g.fillRect(item.x, item.y-top+topOffset, item.w, item.h);
                        break;
                    }
                    case 2: // image
                    {
                        g.drawImage(item.image, item.x, item.y-top+topOffset, item.anchor);
                        break;
                    }
                    case 4: // round rectangle outline
                    {
                        g.drawRoundRect(item.x, item.y-top+topOffset, item.w, item.h, item.arcW, item.arcH);
                        break;
                    }
                    case 6: // filled round rectangle
                    {
                        g.fillRoundRect(item.x, item.y-top+topOffset, item.w, item.h, item.arcW, item.arcH);
                        break;
                    }
                }
            }
        }
    }
}
