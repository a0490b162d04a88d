package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One drawing operation of a DisplayList. kind: 0 text, 1 line, 2 image, 3 rectangle outline,
 * 4 round rectangle outline, 5 filled rectangle, 6 filled round rectangle. startY and endY are
 * the rows it covers in list coordinates, used only to skip it when off screen.
 */
public class DrawOp
{
    public int kind;
    public int startY;
    public int endY;
    public int color;
    public int anchor;
    public int x;
    public int y;
    public int w;
    public int h;
    public int arcW;
    public int arcH;
    public String text;
    public Image image;
}
