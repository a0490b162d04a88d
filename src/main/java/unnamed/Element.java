/*
 * Holds the position, size, colors, flags and free-form attributes of one screen element, and
 * exposes them to scripts by name. applyAttribute is the single write path: it parses percent,
 * numeric, boolean and color values into fields, or stores anything else in the attributes table.
 * getAttr reads the same names back as strings or Integers, and setValue, getValue and invoke
 * route script access through these two methods. Drawing, hit testing and repaints turn element
 * coordinates into screen coordinates through the shared page context and the canvas root's
 * offset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Element
implements ScriptBridge
{
    public int posX = 0;
    public int posY = 0;
    public int width = 10;
    public int height = 10;
    public int color = 0x0;
    /**
     * The all-ones value 0xFFFFFFFF marks no background, and draw skips the fill while bgColor
     * holds it.
     */
    public int bgColor = 0xFFFFFFFF;
    public int borderColor = 0xFFFFFFFF;
    public String name = null;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean selected = false;
    public boolean selectable = false;
    public boolean removable = true;
    /**
     * Holds only the entries that applyAttribute does not map onto a field, so toString and
     * copyFromElement never see field-backed keys such as width or visible.
     */
    public Hashtable attributes = new Hashtable();
    public Container document;
    public WidgetPage context;

    public void draw(Graphics g, int x, int y)
    {
        // Skipped while bgColor still holds the 0xFFFFFFFF marker; any other value fills the
        // element's box, offset by the caller's origin.
        if (bgColor != 0xFFFFFFFF)
        {
            g.setColor(bgColor);
            g.fillRect(x + posX, y + posY, width, height);
        }

        // The frame appears only while the owning document's focusIndex is above zero. It is two
        // red rectangles, one and two pixels outside the box.
        if (selected &&
            document.focusIndex > 0)
        {
            g.setColor(0xFF0000);
            g.drawRect(x + posX - 1, y + posY - 1, width + 1, height + 1);
            g.drawRect(x + posX - 2, y + posY - 2, width + 3, height + 3);
        }
    }

    public void setValue(String variable, Object value)
    {
        applyAttribute(variable, value);
    }

    public Object getValue(String variable)
    {
        return getAttr(variable);
    }

    public void repaintScreen()
    {
        context.canvas.repaint();
    }

    /**
     * Repaints the box widened by five pixels on each side, enough to cover the two-pixel
     * selection frame, and shifted by the root element's position on the canvas.
     */
    public void repaintArea()
    {
        context.canvas.repaint(context.canvas.root.posX + posX - 5, context.canvas.root.posY + posY - 5, width + 10, height + 10);
    }

    /**
     * Only "getAttrValue", which returns the attribute, and "setAttrValue", which returns null,
     * are recognised. Any other name does nothing and returns null, and arguments are read by
     * position from args.
     */
    public Object invoke(String fname, Vector args)
    {
        Object retval = null;
        if (fname.equals("getAttrValue"))
        {
            retval = getAttr((String) args.elementAt(0));
        }
        else if (fname.equals("setAttrValue"))
        {
            applyAttribute((String) args.elementAt(0), args.elementAt(1));
        }
        return retval;
    }

    public String toString()
    {
        String s = "Element: " + name + " x:" + posX + " y:" + posY + " width:" + width + " height:" + height;
        for (Enumeration e = attributes.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            s += " " + key + ":" + attributes.get(key);
        }
        return s;
    }

    /**
     * Strings ending in "%" become a pixel count of base, still as a string: "50%" with base 240
     * gives 50 * 240 / 100 = "120". Other strings and non-strings come back unchanged, and the
     * integer division truncates.
     */
    public Object resolvePercent(Object o, int base)
    {
        if (o instanceof String)
        {
            String s = (String) o;
            if (s.endsWith("%"))
            {
                o = Integer.toString(toInt(s.substring(0, s.length() - 1)) * base / 100);
            }
        }
        return o;
    }

    /**
     * Returns false for a null key or a null value. A null value only removes the key from the
     * attributes table and leaves field-backed values as they were. Recognised keys update their
     * field and return without storing into the table, while unknown keys are stored as given.
     * Width and x percentages resolve against the canvas width, and height and y against its
     * height.
     */
    public boolean applyAttribute(String key, Object o)
    {
        if (key == null)
        {
            return false;
        }
        else if (o == null)
        {
            attributes.remove(key);
            return false;
        }
        if (key.equals("name"))
        {
            name = (String) o;
            return true;
        }
        else if (key.equals("width"))
        {
            width = toInt(toInteger(resolvePercent(o, context.canvas.width)));
            return true;
        }
        else if (key.equals("height"))
        {
            height = toInt(toInteger(resolvePercent(o, context.canvas.height)));
            return true;
        }
        else if (key.equals("x") || key.equals("X"))
        {
            posX = toInt(toInteger(resolvePercent(o, context.canvas.width)));
            return true;
        }
        else if (key.equals("y") || key.equals("Y"))
        {
            posY = toInt(toInteger(resolvePercent(o, context.canvas.height)));
            return true;
        }
        else if (key.equals("visible"))
        {
            visible = toBoolean(o);
            return true;
        }
        else if (key.equals("selectable"))
        {
            selectable = toBoolean(o);
            return true;
        }
        else if (key.equals("selected"))
        {
            selected = toBoolean(o);
            return true;
        }
        else if (key.equals("removable"))
        {
            removable = toBoolean(o);
            return true;
        }
        else if (key.equals("color"))
        {
            color = AppUtil.parseHexColor((String) o);
            return true;
        }
        else if (key.equals("bgColor") ||
                 key.equals("bgcolor"))
        {
            bgColor = AppUtil.parseHexColor((String) o);
            return true;
        }
        else if (key.equals("borderColor"))
        {
            // Drops the first two characters and reads the rest as hex, so "0x00FF00" gives
            // 0x00FF00. Unlike color and bgColor, this value does not pass through
            // AppUtil.parseHexColor.
            borderColor = Integer.parseInt(((String) o).substring(2), 16);
            return true;
        }
        else if (key.equals("class"))
        {
            // Copies the named element's attributes first, then falls through so that "class"
            // itself is also stored.
            copyFromElement((String) o);
        }
        attributes.put(key, o);
        return true;
    }

    /**
     * Looks the element up by name on the canvas and reapplies each entry of its attributes table
     * here; the source's field-backed values are not in that table and are not copied. Nothing
     * happens when no element matches or the match is this element, and a copied "class" entry
     * applies that class's element in turn.
     */
    public void copyFromElement(String key)
    {
        Element e = context.canvas.findChild(key);
        if (e != null &&
            e != this)
        {
            for (Enumeration en = e.attributes.keys(); en.hasMoreElements();)
            {
                // key is reused as the loop variable once the lookup name is no longer needed.
                key = (String) en.nextElement();
                applyAttribute(key, e.attributes.get(key));

            }
        }
    }

    /**
     * A String counts as true only when it is exactly "true". Any other value goes through toInt,
     * so it must be a String or an Integer, and it is true only for 1.
     */
    public boolean toBoolean(Object o)
    {
        boolean retval = false;
        if (o instanceof String)
        {
            retval = ((String) o).equals("true");
        }
        else
        {
            retval = toInt(o) == 1;
        }
        return retval;
    }

    /**
     * Booleans come back as "true" or "false" strings, coordinates and sizes as Integers, and
     * colors as "#" plus unpadded lowercase hex, so 0xff gives "#ff". Names not matched here are
     * read from the attributes table and give null when absent.
     */
    public Object getAttr(String key)
    {
        Object o = null;
        if (key.equals("name"))
        {
            o = name;
        }
        else if (key.equals("y"))
        {
            o = new Integer(posY);
        }
        else if (key.equals("x"))
        {
            o = new Integer(posX);
        }
        else if (key.equals("width"))
        {
            o = new Integer(width);
        }
        else if (key.equals("height"))
        {
            o = new Integer(height);
        }
        else if (key.equals("visible"))
        {
            o = visible ? "true" : "false";
        }
        else if (key.equals("selected"))
        {
            o = selected ? "true" : "false";
        }
        else if (key.equals("selectable"))
        {
            o = selectable ? "true" : "false";
        }
        else if (key.equals("removable"))
        {
            o = removable ? "true" : "false";
        }
        else if (key.equals("color"))
        {
            o = "#" + Integer.toHexString(color);
        }
        else if (key.equals("bgColor") ||
                 key.equals("bgcolor"))
        {
            o = "#" + Integer.toHexString(bgColor);
        }
        else if (key.equals("borderColor"))
        {
            o = "#" + Integer.toHexString(borderColor);
        }
        else if (key.equals("value"))
        {
            // "value" is passed through Localizer.translate on every read. The stored text stays
            // untranslated.
            o = attributes.get(key);
            if (o != null)
            {
                o = Localizer.translate((String) o);
            }
        }
        else
        {
            o = attributes.get(key);
        }
        return o;
    }

    /**
     * Strings are trimmed and parsed, and any parse failure gives 0: " 12 " gives 12 and "abc"
     * gives 0. Every other value is cast to Integer, and null stays null.
     */
    public static Integer toInteger(Object i)
    {
        Integer retval;
        if (i instanceof String)
        {
            try
            {
                retval = new Integer(Integer.parseInt(((String) i).trim()));
            }
            catch (Exception e)
            {
                retval = new Integer(0);
            }
        }
        else
        {
            retval = (Integer) i;
        }
        return retval;
    }


    /**
     * Unlike toInteger, this parses strings without trimming, and a parse failure throws
     * NumberFormatException.
     */
    public static int toInt(Object i)
    {
        return i instanceof String ?
            Integer.parseInt((String) i) :
            ((Integer) i).intValue();
    }

    /**
     * Converts the point from canvas coordinates to root-relative ones and compares strictly, so
     * points exactly on the box edge miss. Invisible elements never match.
     */
    public Element hitTest(int x, int y)
    {
        Element retval = null;
        if (visible)
        {
            x -= context.canvas.root.posX;
            y -= context.canvas.root.posY;
            retval = (x > posX && x < posX + width && y > posY && y < posY + height ? this : null);
        }
        return retval;
    }

    public void attach(ScriptInterpreter e)
    {
    }

    public void init()
    {
    }

    /**
     * Runs the script held in the "onselected" attribute through the page's interpreter, and
     * ignores any script error.
     */
    public void fireSelected(boolean sel)
    {
        String onSelected = (String) getAttr("onselected");
        if (onSelected != null)
        {
            try
            {
                context.eventDispatcher.interpreter.evaluate(onSelected);
            }
            catch (ScriptException ex)
            {
            }
        }
    }

    /**
     * Reads a comma-separated list of keywords. Each keyword sets its own flag and clears the
     * other two flags on the same axis, so a later keyword overrides an earlier one:
     * "right,vcenter" yields RIGHT | VCENTER. Unknown words are ignored, and the default stays
     * top-left.
     */
    public static int parseAlign(String align)
    {
        // defaults to top-left
        int alignFlags = (Graphics.TOP | Graphics.LEFT);
        for (Enumeration e = AppUtil.splitString(align, ",").elements(); e.hasMoreElements();)
        {
            String value = (String) e.nextElement();

            if (value.equals("left"))
            {
                alignFlags = ((alignFlags &
                               ~(Graphics.RIGHT)) &
                              ~(Graphics.HCENTER)) |
                    Graphics.LEFT;
            }
            else if (value.equals("right"))
            {
                alignFlags = ((alignFlags &
                               ~(Graphics.LEFT)) &
                              ~(Graphics.HCENTER)) |
                    Graphics.RIGHT;
            }
            else if (value.equals("top"))
            {
                alignFlags = ((alignFlags &
                               ~(Graphics.BOTTOM)) &
                              ~(Graphics.VCENTER)) |
                    Graphics.TOP;
            }
            else if (value.equals("bottom"))
            {
                alignFlags = ((alignFlags &
                               ~(Graphics.TOP)) &
                              ~(Graphics.VCENTER)) |
                    Graphics.BOTTOM;
            }
            else if (value.equals("hcenter"))
            {
                alignFlags = ((alignFlags &
                               ~(Graphics.LEFT)) &
                              ~(Graphics.RIGHT)) |
                    Graphics.HCENTER;
            }
            else if (value.equals("vcenter"))
            {
                alignFlags = ((alignFlags &
                               ~(Graphics.TOP)) &
                              ~(Graphics.BOTTOM)) |
                    Graphics.VCENTER;
            }
        }
        return alignFlags;
    }

    /**
     * Relative URLs get the page's basePath prepended with no separator added, while http and
     * https URLs and null pass through unchanged.
     */
    public String resolveUrl(String url)
    {
        if (url == null)
        {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://"))
        {
            url = context.basePath + url;
        }
        return url;
    }
}
