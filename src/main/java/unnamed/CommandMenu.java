package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page shown on MainCanvas. setContent lays a small HTML page out into MainCanvas.displayList
 * with the canvas's small font and keeps one Action per link in actions, in page order.
 * Tags: html, body (bgcolor, bggradient, text, link), title (not shown), ul, li, a href, br,
 * b, h1, nw (no wrapping, cut with "..."), font color, hr size, img src (several sources
 * separated by commas play as an animation) and the soft keys a page names,
 * left href and right href with the label as their text. Other tags are skipped, their text is
 * kept.
 */
public class CommandMenu implements Callback
{
    public static Vector actions = new Vector();
    public static int selectedIndex = 0;
    public static int contentHeight = 0;
    private static ElementListener listener = null;

    public boolean active = false;
    public MenuItem primary = null;
    public MenuItem secondary = null;
    public String leftText = null;
    public String rightText = null;

    // layout state of the page being laid out
    private DisplayList list;
    private Font font;
    private int lineHeight;
    private int left;
    private int right;
    private int x;
    private int y;
    private int lineH;
    private int color;
    private int linkColor;
    private boolean bold;
    private boolean noWrap;
    private boolean clipped;
    private boolean space;
    private int skip; // 0 laid out, 1 title, 2 left soft key label, 3 right soft key label
    private String skipHref;
    private StringBuffer label = new StringBuffer();
    private StringBuffer run = new StringBuffer();
    private int runX;
    private Action link;

    /**
     * The listener that shows the pages: it is refreshed when an image of the page arrives.
     */
    public static void bind(ElementListener l)
    {
        listener = l;
    }

    /**
     * A new page starts with the first link selected and scrolled to the top; otherwise both are
     * kept.
     */
    public void setContent(Object base, String html, boolean newPage)
    {
        list = MainCanvas.displayList;
        list.reset();
        font = MainCanvas.smallFont;
        lineHeight = font.getHeight() + 2;
        actions.removeAllElements();
        active = false;
        primary = null;
        secondary = null;
        leftText = null;
        rightText = null;
        left = 4;
        right = list.width - 2;
        x = left;
        y = 2;
        lineH = lineHeight;
        color = 0x000000;
        linkColor = 0x0000ff;
        bold = false;
        noWrap = false;
        clipped = false;
        space = false;
        skip = 0;
        link = null;
        run.setLength(0);
        TextUtil.clearStack();
        TextUtil.push(color);

        int i = 0;
        int n = html.length();
        while (i < n)
        {
            int e;
            if (html.charAt(i) == '<')
            {
                e = html.indexOf('>', i);
                if (e == -1)
                {
                    break;
                }
                tag(html.substring(i + 1, e));
                i = e + 1;
            }
            else
            {
                e = html.indexOf('<', i);
                if (e == -1)
                {
                    e = n;
                }
                text(html.substring(i, e));
                i = e;
            }
        }
        newLine();
        contentHeight = y;

        // A page naming only the left soft key keeps Back on the right.
        if (active && secondary == null)
        {
            secondary = new MenuItem(Localizer.getLine(2), Command.CANCEL, 1);
            rightText = "exit";
        }
        if (newPage)
        {
            selectedIndex = 0;
            MainCanvas.scrollOffset = 0;
        }
        if (DisplayList.animations.size() > 0)
        {
            ImageSequence.startThread();
        }
    }

    public void clear()
    {
        actions.removeAllElements();
        selectedIndex = 0;
        contentHeight = 0;
        MainCanvas.scrollOffset = 0;
        MainCanvas.displayList.reset();
        active = false;
        primary = null;
        secondary = null;
        leftText = null;
        rightText = null;
    }

    /**
     * An image of the page has arrived: the page is laid out again.
     */
    public void handle(CachedResource res)
    {
        res.removeListener(this);
        if (res.acquireImage() != null)
        {
            res.imageRefCount--;
            if (listener != null)
            {
                listener.refresh();
            }
        }
    }

    private void tag(String t)
    {
        flush();
        boolean end = t.startsWith("/");
        String name = end ? t.substring(1) : t;
        int e = 0;
        while (e < name.length() && name.charAt(e) > ' ' && name.charAt(e) != '/')
        {
            e++;
        }
        name = name.substring(0, e).toLowerCase();

        if (name.equals("title"))
        {
            skip = end ? 0 : 1;
        }
        else if (name.equals("left") || name.equals("right"))
        {
            if (!end)
            {
                skip = name.equals("left") ? 2 : 3;
                skipHref = attr(t, "href");
                label.setLength(0);
            }
            else if (skip > 1)
            {
                String text = label.toString().trim();
                String href = skipHref != null ? skipHref : text;
                active = true;
                if (skip == 2)
                {
                    primary = new MenuItem(text, Command.OK, 2);
                    leftText = href;
                }
                else
                {
                    secondary = new MenuItem(text, Command.CANCEL, 1);
                    rightText = href;
                }
                skip = 0;
            }
        }
        else if (name.equals("body") && !end)
        {
            String v = attr(t, "bgcolor");
            if (v != null)
            {
                list.setTopColor(TextUtil.parseColor(v));
            }
            v = attr(t, "bggradient");
            if (v != null)
            {
                list.setBottomColor(TextUtil.parseColor(v));
            }
            v = attr(t, "link");
            if (v != null)
            {
                linkColor = TextUtil.parseColor(v);
            }
            v = attr(t, "text");
            if (v != null)
            {
                color = TextUtil.parseColor(v);
            }
            // the body's text color is the bottom of the color stack
            TextUtil.clearStack();
            TextUtil.push(color);
        }
        else if (name.equals("font") || name.equals("a"))
        {
            if (end)
            {
                color = TextUtil.pop();
                if (name.equals("a"))
                {
                    link = null;
                }
            }
            else
            {
                TextUtil.push(color);
                String v = attr(t, name.equals("a") ? "href" : "color");
                if (v != null && name.equals("a"))
                {
                    color = linkColor;
                    // links to other sites open in the platform's browser
                    link = new Action();
                    link.setAll(v.indexOf("://") > 0 ? 5 : 0, v, 0);
                }
                else if (v != null)
                {
                    color = TextUtil.parseColor(v);
                }
            }
        }
        else if (name.equals("b"))
        {
            bold = !end;
        }
        else if (name.equals("nw"))
        {
            noWrap = !end;
            clipped = false;
        }
        else if (name.equals("br"))
        {
            newLine();
        }
        else if (name.equals("h1"))
        {
            breakLine();
            if (end)
            {
                y += lineHeight >> 1;
            }
            bold = !end;
        }
        else if (name.equals("ul"))
        {
            breakLine();
            left += end ? -8 : 8;
            x = left;
        }
        else if (name.equals("li") && !end)
        {
            breakLine();
            list.setCurrentColor(color);
            list.addFillRoundRect(left, y + (lineHeight >> 1) - 3, 4, 4, 4, 4);
            x = left + 8;
        }
        else if (name.equals("hr") && !end)
        {
            breakLine();
            int size = TextUtil.parseIntOrZero(attr(t, "size"));
            if (size < 1)
            {
                size = 2;
            }
            y += 2;
            list.setCurrentColor(color);
            if (size == 1)
            {
                list.addLine(left, y, right, y);
            }
            else
            {
                list.addFillRect(left, y, right - left, size);
            }
            y += size + 2;
        }
        else if (name.equals("img") && !end)
        {
            image(attr(t, "src"));
        }
    }

    private void image(String src)
    {
        ImageSequence frames = new ImageSequence();
        String s;
        for (int k = 1; src != null && (s = TextUtil.nthToken(src, k, ',', true)) != null; k++)
        {
            s = s.trim();
            // relative sources are files of the widget showing the page
            if (!s.startsWith("http://") && listener instanceof Element)
            {
                s = ((Element) listener).context.basePath + s;
            }
            CachedResource res = CachedResource.load(s, false);
            Image img = res.acquireImage();
            if (img == null)
            {
                res.addListener(this);
            }
            else
            {
                res.imageRefCount--;
                frames.addFrame(img);
            }
        }
        Image img = frames.getCurrentFrame();
        if (img == null)
        {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int sw = (space && x > left) ? font.charWidth(' ') : 0;
        space = false;
        if (x + sw + w > right && x > left)
        {
            newLine();
            sw = 0;
        }
        x += sw;
        list.addImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        if (frames.getFrameCount() > 1)
        {
            frames.setPosition(x, y);
            DisplayList.animations.addElement(frames);
        }
        placed(x, w, h, h, true);
        x += w;
        if (h + 2 > lineH)
        {
            lineH = h + 2;
        }
    }

    private void text(String s)
    {
        if (skip == 1)
        {
            return;
        }
        if (skip > 1)
        {
            label.append(s);
            return;
        }
        int n = s.length();
        int i = 0;
        while (i < n)
        {
            if (s.charAt(i) <= ' ')
            {
                space = true;
                i++;
                continue;
            }
            int e = i;
            while (e < n && s.charAt(e) > ' ')
            {
                e++;
            }
            word(s.substring(i, e));
            i = e;
        }
    }

    private void word(String w)
    {
        if (clipped)
        {
            return;
        }
        int sw = (space && x > left) ? font.charWidth(' ') : 0;
        space = false;
        if (x + sw + font.stringWidth(w) > right)
        {
            if (noWrap)
            {
                // the text of the line loses characters until it fits with "...", the rest is
                // dropped
                append(w, sw);
                String s = run.toString();
                while (s.length() > 0 && runX + font.stringWidth(s + "...") > right)
                {
                    s = s.substring(0, s.length() - 1);
                }
                run.setLength(0);
                run.append(s.trim()).append("...");
                x = runX + font.stringWidth(run.toString());
                clipped = true;
                return;
            }
            if (x > left)
            {
                newLine();
                sw = 0;
            }
            // a word longer than a line is broken where the line ends
            while (w.length() > 1 && font.stringWidth(w) > right - x)
            {
                int k = w.length() - 1;
                while (k > 1 && font.stringWidth(w.substring(0, k)) > right - x)
                {
                    k--;
                }
                append(w.substring(0, k), 0);
                newLine();
                w = w.substring(k);
            }
        }
        append(w, sw);
    }

    private void append(String w, int sw)
    {
        if (run.length() == 0)
        {
            runX = x + sw;
        }
        else if (sw > 0)
        {
            run.append(' ');
        }
        run.append(w);
        x += sw + font.stringWidth(w);
    }

    /**
     * Draws the text gathered on this line in one style; bold is drawn twice, 1 px apart.
     */
    private void flush()
    {
        if (run.length() > 0)
        {
            String s = run.toString();
            list.setCurrentColor(color);
            list.addText(s, runX, y, Graphics.TOP | Graphics.LEFT);
            if (bold)
            {
                list.addText(s, runX + 1, y, Graphics.TOP | Graphics.LEFT);
                x++;
            }
            placed(runX, x - runX, font.getBaselinePosition(), lineHeight, false);
            run.setLength(0);
        }
    }

    /**
     * Adds a piece laid out at (px, y), pw wide and ph high, to the open link. The first piece
     * starts the Action at its top left; x, y are that corner, width the right end of the last
     * piece, height the top of its line and param its height. An image first in a local link
     * makes it type 1, outlined by a rectangle; other links are underlined piece by piece at
     * under rows below the line top, in the link's color.
     */
    private void placed(int px, int pw, int under, int ph, boolean image)
    {
        if (link == null)
        {
            return;
        }
        if (link.items == null)
        {
            link.setPosition(px, y);
            link.items = new Vector();
            if (image && link.type == 0)
            {
                link.type = 1;
                link.items.addElement("" + (px - 1));
                link.items.addElement("" + (y - 1));
                link.items.addElement("" + (pw + 1));
                link.items.addElement("" + (ph + 1));
            }
            else
            {
                link.items.addElement("" + color);
            }
            actions.addElement(link);
        }
        link.setSize(px + pw, y);
        link.param = ph;
        if (link.type != 1)
        {
            link.items.addElement("" + px);
            link.items.addElement("" + (y + under));
            link.items.addElement("" + pw);
        }
    }

    private void breakLine()
    {
        if (x > left)
        {
            newLine();
        }
    }

    private void newLine()
    {
        flush();
        y += lineH;
        x = left;
        lineH = lineHeight;
        space = false;
    }

    /**
     * The value of attribute key in the tag text t, quoted or not; null when absent.
     */
    private static String attr(String t, String key)
    {
        String lt = t.toLowerCase();
        int i = lt.indexOf(key + "=");
        while (i > 0 && lt.charAt(i - 1) > ' ')
        {
            i = lt.indexOf(key + "=", i + 1);
        }
        if (i <= 0)
        {
            return null;
        }
        i += key.length() + 1;
        int e;
        if (i < t.length() && (t.charAt(i) == '"' || t.charAt(i) == '\''))
        {
            e = t.indexOf(t.charAt(i), i + 1);
            i++;
        }
        else
        {
            e = i;
            while (e < t.length() && t.charAt(e) > ' ')
            {
                e++;
            }
        }
        return t.substring(i, e < 0 ? t.length() : e);
    }
}
