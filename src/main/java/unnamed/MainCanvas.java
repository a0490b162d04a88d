/*
 * A single full-screen canvas paints a page of actions from the shared display list, along with a
 * title bar, a scrollbar, a soft-key menu and key hints. It turns keys, taps and drags into
 * selection, scrolling and actions passed to an ElementListener. Selection and scroll position
 * live in static state shared with other classes: CommandMenu.selectedIndex and actions, plus
 * scrollOffset here. layout fixes listBottom and the display list's topOffset, which paint,
 * navigate and the pointer handlers use to map content y values to the screen. paint also computes
 * itemVisible, which gates the FIRE key in navigate, and rebuilds App.keyState on every pass.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas
{
    public String title = "Tilepad";
    public String rightLabel = null;
    public Image icon = null;
    public String leftLabel = null;
    public String prevLink = null;
    public String nextLink = null;
    public int titleColor = 0x000000;
    public int topColor = 0x267ccf;
    public int bottomColor = 0x267ccf;
    public int fontSize = Font.SIZE_SMALL;
    public int titleAlign = 0; // 1 = center, 2 = right
    public int rightLabelColor = 0xFFFFFF;
    public int rightLabelBgColor = 0x000000;
    public boolean softKeysEnabled = false;
    public boolean arrowsEnabled = false;
    /**
     * Set by paint when the selected action overlaps the visible list; navigate fires the selected
     * action only while this is true.
     */
    private boolean itemVisible = true;
    private ElementListener listener = null;
    /**
     * Stays null on the platform that AppUtil.isRimPlatform detects, and every use checks for null
     * or for that platform first.
     */
    private SoftKeyMenu menu = null;
    /**
     * Pointer gesture state. pressX and pressStartY hold the press point, lastY holds the previous
     * drag y, dragBaseY holds the y from which the current drag direction is measured, dragDelta
     * holds the last drag distance, and dragCount counts drag events since the press.
     */
    private int pressX = 0;
    private int pressStartY = 0;
    private int lastY = 0;
    private int dragBaseY = 0;
    private int spacing = 0;
    private int dragDelta = 0;
    /**
     * Set when the soft-key menu took the press, so the drag and release of that gesture are
     * ignored.
     */
    private boolean pointerConsumed = false;
    private int dragCount = 0;
    private boolean firstShow = true;
    /**
     * Set by showNotify, so the next paint only clears the screen and schedules another paint.
     */
    private boolean repaintPending = false;
    private static MainCanvas instance = null;
    public static int width = -1;
    public static int height = -1;
    public static int listBottom;
    public static DisplayList displayList = new DisplayList();
    public static Font font = null;
    public static Font smallFont = null;
    public static int rowHeight = 0;
    public static int scrollOffset = 0;
    public static boolean needsLayout = true;
    public static Element focusedElement = null;

    /**
     * Creates the canvas on the first call; every caller then shares this one instance together
     * with the statics above.
     */
    public static final MainCanvas getInstance()
    {
        if (instance == null)
        {
            instance = new MainCanvas();
        }
        return instance;
    }

    private MainCanvas()
    {
        firstShow = true;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        // The soft-key menu and its localized cancel label exist only off the Rim platform. On
        // that platform, commands go to the Canvas's own command handling instead.
        if (!AppUtil.isRimPlatform())
        {
            menu = new SoftKeyMenu(this, App.menuTitle);
            SoftKeyMenu.cancelLabel = Localizer.getLine(1);
        }
    }

    public void sizeChanged(int w, int h)
    {
        // Acts only while the canvas is shown or on the first call, and asks the listener to
        // refresh only when the size actually changed.
        if (isShown() ||
            firstShow)
        {
            if (firstShow)
            {
                firstShow = false;
            }
            if (width != w || height != h)
            {
                width = w;
                height = h;
                listener.refresh();
            }
        }
    }

    public void showNotify()
    {
        repaintPending = true;
        repaint();
    }

    /**
     * Also reloads the shared fonts, so paint works again after release has nulled them. The row
     * height is the bold font's height minus two, raised to 18 when below 16: a 15-pixel font
     * gives 18, a 20-pixel font also gives 18, and a 24-pixel font gives 22.
     */
    private int computeRowHeight()
    {
        smallFont = AppUtil.isRimPlatform() ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font = AppUtil.isRimPlatform() ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
        int rh = font.getHeight() - 2;
        if (rh < 16)
        {
            rh = 18;
        }
        return rh;
    }

    /**
     * With a height of 320 and a row of 18, listBottom is 303, the display list gets 277 pixels of
     * height, and content starts 20 pixels down, below the title bar.
     */
    public void layout(int alignment)
    {
        needsLayout = false;
        width = getWidth();
        height = getHeight();

        rowHeight = computeRowHeight();
        listBottom = height - 17;
        displayList.setSize(width - 4, listBottom - (rowHeight + 8));
        displayList.topOffset = rowHeight + 2;
    }

    /**
     * Clears the page's labels, links, listener and fonts, and sets needsLayout so the next page
     * is laid out again; paint reloads the fonts itself.
     */
    public void release()
    {
        needsLayout = true;
        displayList.reset();
        title = null;
        rightLabel = null;
        icon = null;
        leftLabel = null;
        prevLink = null;
        nextLink = null;
        listener = null;
        font = null;
        smallFont = null;
    }

    public void paint(Graphics g)
    {
        // The first paint after showNotify only fills the screen grey and requests a fresh paint.
        if (repaintPending)
        {
            g.setColor(0xa0a0a0);
            g.fillRect(0, 0, width, height);
            repaintPending = false;
            repaint();
            return;
        }

        // Fonts are recomputed on every paint because release may have nulled them.
        rowHeight = computeRowHeight();
        g.setFont(smallFont);
        try
        {
            displayList.paint(g, scrollOffset);

            // highlight the selected action
            if (CommandMenu.actions.size() > 0 &&
                CommandMenu.selectedIndex < CommandMenu.actions.size())
            {
                Action c = (Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex);
                // Action y values are content coordinates, and subtracting scrollOffset then
                // adding topOffset maps them to the screen. lastLineY maps c.height the same way,
                // and the item counts as visible when it starts above listBottom and ends below
                // the title bar.
                int y = c.y + 1 - scrollOffset + displayList.topOffset;
                int lastLineY = c.height + 1 - scrollOffset + displayList.topOffset;
                itemVisible = false;
                if (y < listBottom && lastLineY > displayList.topOffset)
                {
                    itemVisible = true;
                }
                if (c.items != null && c.items.size() > 0 && itemVisible)
                {
                    // Type 1 items are four numeric strings, x, y, width and height, drawn as one
                    // rectangle with only y shifted by the scroll.
                    if (c.type == 1)
                    {
                        g.drawRect(Integer.parseInt((String) c.items.elementAt(0)),
                                   Integer.parseInt((String) c.items.elementAt(1)) - scrollOffset + displayList.topOffset,
                                   Integer.parseInt((String) c.items.elementAt(2)),
                                   Integer.parseInt((String) c.items.elementAt(3)));
                    }
                    else
                    {
                        // Other types carry a color first, then x, y and length triples, each
                        // drawn as a horizontal line one pixel below its scrolled y. For example,
                        // "255","10","40","30" draws one line from x 10 to x 40, and the loop
                        // bound skips an incomplete trailing triple.
                        g.setColor(Integer.parseInt((String) c.items.elementAt(0)));
                        for (int i = 1; i + 2 < c.items.size(); i += 3)
                        {
                            int lineX = Integer.parseInt((String) c.items.elementAt(i));
                            int lineY = Integer.parseInt((String) c.items.elementAt(i + 1)) - scrollOffset + displayList.topOffset + 1;
                            g.drawLine(lineX, lineY, lineX + Integer.parseInt((String) c.items.elementAt(i + 2)), lineY);
                        }
                    }
                }
            }
            g.setFont(font);
            // The title bar spans the top topOffset pixels and is drawn as a gradient when the two
            // colors differ.
            if (topColor != bottomColor)
            {
                displayList.fillGradient(g, topColor, bottomColor, 0, 0, width, displayList.topOffset);
            }
            else
            {
                g.setColor(topColor);
                g.fillRect(0, 0, width, displayList.topOffset);
            }

            // Text starts 20 pixels in, or 40 pixels in when a 16 by 16 icon is drawn at x 20.
            int tx = 20;
            if (icon != null)
            {
                AppUtil.drawScaledImage(g, tx, 2, icon, 16, 16);

                tx = 20 + 20;
            }
            g.setColor(titleColor);
            if (title != null)
            {
                // Translation and truncation write back into title, so later paints start from the
                // shortened text ending in "...".
                title = Localizer.translate(title);
                int startX = tx;
                // trailWidth is the room left for the title after a five-pixel right margin and,
                // when present, the right label plus 8 pixels. Characters are removed one at a
                // time until the text plus "..." fits. Centring then adds half the spare room, and
                // right alignment adds all of it.
                int trailWidth = width - startX - 5;
                int titleWidth;
                if (rightLabel != null)
                {
                    trailWidth -= font.stringWidth(rightLabel) + 8;
                }
                if (font.stringWidth(title) > trailWidth)
                {
                    while (font.stringWidth(title + "...") > trailWidth)
                    {
                        title = title.substring(0, title.length() - 1);
                    }
                    title += "...";
                }
                titleWidth = font.stringWidth(title);
                if (titleAlign == 1)
                {
                    startX += ((trailWidth - titleWidth) >> 1);
                }
                else if (titleAlign == 2)
                {
                    startX += trailWidth - titleWidth;
                }
                g.drawString(title, startX, (rowHeight - font.getHeight()) / 2 + 2, Graphics.LEFT | Graphics.TOP);
            }

            if (rightLabel != null)
            {
                // The label box is the text width plus four, filled against the right edge, with a
                // black outline one pixel up and left of the fill.
                int rightLabelActualWidth = font.stringWidth(rightLabel) + 4;
                g.setColor(rightLabelBgColor);
                g.fillRect(width - rightLabelActualWidth - 2, 2, rightLabelActualWidth, rowHeight - 1);
                g.setColor(0x000000);
                g.drawRect(width - rightLabelActualWidth - 3, 1, rightLabelActualWidth, rowHeight - 1);
                g.setColor(rightLabelColor);
                g.drawString(rightLabel, width - 5 + 1, (rowHeight - font.getHeight()) / 2 + 2, Graphics.RIGHT | Graphics.TOP);
            }
        }
        catch (Exception e)
        {
        }
        // Any drawing failure above is swallowed, so the scrollbar, menu and hints below are still
        // drawn.
        g.setColor(displayList.topColor);

        g.fillRect(width - 4, displayList.topOffset, 4, listBottom);
        // keyState is rebuilt from zero on each paint. Bits 1 and 4 are set together when the view
        // or selection can move up, 2 and 8 when it can move down, 0x10 when there is a previous
        // link and 0x20 when there is a next link.
        App.keyState = 0;
        // The scrollbar track is drawn only when the content is taller than the list area.
        if (CommandMenu.contentHeight > listBottom - displayList.topOffset)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(width - 4, displayList.topOffset, 4, listBottom);
            g.setColor(0x000000);
            g.drawLine(width - 4, displayList.topOffset, width - 4, listBottom);
            g.setColor(0x777777);
            g.drawLine(width - 3, displayList.topOffset, width - 3, listBottom);
            g.setColor(0xaaaaaa);
            g.drawLine(width - 2, displayList.topOffset, width - 2, listBottom);

            // Thumb position and length scale the track, which is the view height plus 4, by
            // scrollOffset and by the view's share of contentHeight. With listBottom 303,
            // topOffset 20, contentHeight 574 and scrollOffset 100, the track is 287, scrollTop is
            // 287 * 100 / 574 = 50, and scrollBottom is 50 + 287 * 287 / 574 + 20 = 213.
            int scrollTop = ((listBottom - displayList.topOffset + 4) * scrollOffset) / CommandMenu.contentHeight;
            int scrollBottom = scrollTop + ((listBottom - displayList.topOffset + 4) * (listBottom - displayList.topOffset + 4)) / CommandMenu.contentHeight + displayList.topOffset;

            // key hint flags for the scroll directions still available
            if (arrowsEnabled)
            {
                // With arrows enabled, the up and down hints follow the scroll thumb; otherwise,
                // further below, they follow the selected index.
                if (scrollTop > 0)
                {
                    App.keyState |= 4;
                    App.keyState |= 1;
                }
                if (scrollBottom < listBottom)
                {
                    App.keyState |= 8;
                    App.keyState |= 2;
                }
            }

            g.setColor(0xaaaaaa);
            g.drawLine(width - 3, scrollTop + displayList.topOffset, width - 3, scrollBottom);
            g.setColor(0x777777);
            g.drawLine(width - 2, scrollTop + displayList.topOffset, width - 2, scrollBottom);
            g.setColor(0x333333);
            g.drawLine(width - 1, scrollTop + displayList.topOffset, width - 1, scrollBottom);
        }

        // Off the Rim platform, a 23-pixel white strip at the bottom holds the soft-key menu. On
        // it, only a 10-pixel white band around listBottom is cleared.
        if (!AppUtil.isRimPlatform())
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, height - 23, width, 23);
            menu.paint(g);
        }
        else
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, listBottom - 5, width, 10);
        }

        if (prevLink != null)
        {
            App.keyState |= 0x10;
        }
        if (nextLink != null)
        {
            App.keyState |= 0x20;
        }
        if (!arrowsEnabled)
        {
            if (CommandMenu.selectedIndex > 0)
            {
                App.keyState |= 4;
                App.keyState |= 1;
            }
            if (CommandMenu.selectedIndex < CommandMenu.actions.size() - 1)
            {
                App.keyState |= 8;
                App.keyState |= 2;
            }
        }
        // Hints are drawn last so that they read the keyState assembled above.
        App.drawScrollIndicators(g, width, height);
        App.drawKeyHint(g, width - 12, 20, 1);
        if (AppUtil.memoryVisible)
        {
            AppUtil.drawMemoryUsage(g);
        }
    }

    /**
     * Commands go to the soft-key menu when one exists and otherwise to the Canvas's own commands;
     * removeMenuCommand mirrors this.
     */
    public void addMenuCommand(MenuItem item)
    {
        if (menu != null)
        {
            menu.addCommand(item);
        }
        else
        {
            super.addCommand(item);
        }
    }

    public void removeMenuCommand(MenuItem item)
    {
        if (menu != null)
        {
            menu.removeCommand(item);
        }
        else
        {
            super.removeCommand(item);
        }
    }

    /**
     * Routes the listener to the own menu when one exists.
     * @param listener CommandListener
     */
    public void setCommandListener(CommandListener listener)
    {
        if (menu != null)
        {
            menu.setCommandListener(listener);
        }
        else
        {
            super.setCommandListener(listener);
        }
    }

    public void setListener(ElementListener listener)
    {
        this.listener = listener;
    }

    /**
     * Moves the selection or the scroll position for one key and requests a repaint. FIRE
     * activates the selected action only if the last paint found it visible.
     */
    public void navigate(int keyCode)
    {
        int action = AppUtil.mapKey(keyCode);
        if (action == (Canvas.FIRE) &&
            listener != null &&
            CommandMenu.actions.size() > 0 &&
            CommandMenu.selectedIndex < CommandMenu.actions.size() &&
            itemVisible)
        {
            listener.onAction((Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex));
        }
        if (softKeysEnabled)
        {
            // With soft keys enabled, keys 1 and 3 open the previous and next links and end
            // handling there, even when that link is null.
            if (keyCode == Canvas.KEY_NUM1)
            {
                if (prevLink != null && listener != null)
                {
                    Action c = new Action();
                    c.setAll(0, prevLink, 0);
                    listener.onAction(c);
                }
                return;
            }
            else if (keyCode == Canvas.KEY_NUM3)
            {
                if (nextLink != null && listener != null)
                {
                    Action c = new Action();
                    c.setAll(0, nextLink, 0);
                    listener.onAction(c);
                }
                return;
            }
        }
        // LEFT steps back until it reaches an action starting above the top of the view, stopping
        // at index 0. RIGHT steps forward until an action starts below the bottom of the view,
        // stopping at the last index. Both keys then also count as up and down for the scrolling
        // below.
        if (action == (Canvas.LEFT))
        {
            do
            {
                CommandMenu.selectedIndex--;
                if (CommandMenu.selectedIndex < 0)
                {
                    CommandMenu.selectedIndex = 0;
                    break;
                }
            }
            while (((Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex)).y >= scrollOffset + displayList.topOffset);
        }
        if (action == (Canvas.RIGHT))
        {
            do
            {
                CommandMenu.selectedIndex++;
                if (CommandMenu.selectedIndex >= CommandMenu.actions.size())
                {
                    CommandMenu.selectedIndex = CommandMenu.actions.size() - 1;
                    break;
                }
            }
            while (((Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex)).y <= scrollOffset + listBottom - displayList.topOffset);
        }
        boolean navigateUp = action == (Canvas.UP) || action == (Canvas.LEFT);
        boolean navigateDown = action == (Canvas.DOWN) || action == (Canvas.RIGHT);
        if (CommandMenu.actions.size() > 0 && CommandMenu.selectedIndex < CommandMenu.actions.size())
        {
            // offBuffer is three quarters of listBottom, 227 for a listBottom of 303. It is the
            // jump used when the next item is too far away or there is none.
            int offBuffer = (listBottom * 3) >> 2;
            Action c = (Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex);
            Action neighbour = null;
            int adjust = 0;
            if (navigateUp)
            {
                if (CommandMenu.selectedIndex > 0)
                {
                    neighbour = (Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex - 1);
                }
            }
            else if (navigateDown)
            {
                if (CommandMenu.selectedIndex + 1 < CommandMenu.actions.size())
                {
                    neighbour = (Action) CommandMenu.actions.elementAt(CommandMenu.selectedIndex + 1);
                }
            }
            if (navigateUp || navigateDown)
            {
                if (neighbour != null)
                {
                    // A neighbour more than a screen away is not scrolled exactly into view; the
                    // view moves by offBuffer instead.
                    if (Math.abs(c.y - neighbour.y) > listBottom)
                    {
                        adjust = offBuffer;
                    }
                    else
                    {
                        // Otherwise the view scrolls up to the neighbour's top, or down far enough
                        // to reach selectionEndY. It is then clamped to zero and to the largest
                        // offset, contentHeight - listBottom + topOffset - 4, for example 574 -
                        // 303 + 20 - 4 = 287.
                        if (neighbour.y < scrollOffset)
                        {
                            scrollOffset = neighbour.y;
                        }
                        int selectionEndY = neighbour.height + neighbour.height - neighbour.y + rowHeight;
                        if (selectionEndY > scrollOffset + listBottom - displayList.topOffset)
                        {
                            scrollOffset += selectionEndY - (scrollOffset + listBottom - displayList.topOffset);
                        }
                        if (scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                        if (CommandMenu.contentHeight > listBottom - displayList.topOffset + 4 &&
                            scrollOffset + listBottom >= CommandMenu.contentHeight + displayList.topOffset - 4)
                        {
                            scrollOffset = CommandMenu.contentHeight - listBottom + displayList.topOffset - 4;
                        }
                    }
                    // Only UP and DOWN change the index here, because LEFT and RIGHT already moved
                    // it in the loops above.
                    if (action == (Canvas.UP))
                    {
                        CommandMenu.selectedIndex--;
                    }
                    else if (action == (Canvas.DOWN))
                    {
                        CommandMenu.selectedIndex++;
                    }
                }
                else
                {
                    // At the first or last item, the view still moves by offBuffer when the
                    // content is taller than the list area.
                    if (CommandMenu.contentHeight > listBottom - displayList.topOffset + 4)
                    {
                        adjust = offBuffer;
                    }
                }
                if (adjust != 0)
                {
                    if (navigateUp)
                    {
                        scrollOffset -= adjust;
                        if (scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                    }
                    else
                    {
                        scrollOffset += adjust;
                        if (scrollOffset + listBottom >= CommandMenu.contentHeight + displayList.topOffset - 4)
                        {
                            scrollOffset = CommandMenu.contentHeight - listBottom + displayList.topOffset - 4;
                        }
                    }
                }
            }
        }
        else
        {
            // With no actions, the up and down keys scroll by two rows, for example 36 pixels for
            // a row height of 18, within the same limits.
            if (CommandMenu.contentHeight > listBottom - displayList.topOffset + 4)
            {
                if (navigateUp)
                {
                    scrollOffset -= rowHeight * 2;
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }
                }
                else if (navigateDown)
                {
                    scrollOffset += rowHeight * 2;
                    if (scrollOffset + listBottom >= CommandMenu.contentHeight + displayList.topOffset - 4)
                    {
                        scrollOffset = CommandMenu.contentHeight - listBottom + displayList.topOffset - 4;
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Key 0, star, pound and two mapped action codes bypass the menu and navigation. They are sent
     * to the listener as a new Action of type 2 for key 0, 3 for star and 4 for the rest. With
     * soft keys enabled, one of those action codes is first replaced by another code, so it no
     * longer matches and goes on to the soft-key menu.
     */
    public void keyPressed(int keyCode)
    {
        int action = AppUtil.mapKey(keyCode);
        if (softKeysEnabled && action == -2004318077)
        {
            action = -2004318078;
        }
        if (keyCode == Canvas.KEY_NUM0 ||
            keyCode == Canvas.KEY_STAR ||
            keyCode == Canvas.KEY_POUND ||
            action == -2004318076 ||
            action == -2004318077)
        {
            Action c = new Action();
            c.setType(keyCode == Canvas.KEY_NUM0 ? 2 :
                      keyCode == Canvas.KEY_STAR ? 3 :
                      4);
            listener.onAction(c);
            return;
        }
        // The soft-key menu gets the key before navigation and stops it there when it handles the
        // key.
        if (!AppUtil.isRimPlatform() && menu.keyPressed(keyCode, action))
        {
            return;
        }
        navigate(keyCode);
    }

    /**
     * Repeated keys skip the shortcut and menu checks and go straight to navigation.
     */
    public void keyRepeated(int keyCode)
    {
        navigate(keyCode);
    }

    /**
     * The menu gets the first chance at a press; otherwise the press point becomes the base for
     * the drag and release that follow.
     */
    public void pointerPressed(int x, int y)
    {
        pointerConsumed = false;
        if (!AppUtil.isRimPlatform())
        {
            pointerConsumed = menu.pointerPressed(x, y);
        }
        if (pointerConsumed)
        {
            return;
        }
        dragBaseY = y;
        dragDelta = 0;
        pressX = x;
        pressStartY = y;
        lastY = dragBaseY;
        dragCount = 0;
    }

    public void pointerDragged(int x, int y)
    {
        if (pointerConsumed)
        {
            return;
        }
        // Within 15 pixels of the right edge, the strip holding the scrollbar, the drag direction
        // is inverted so that dragging down scrolls down; elsewhere the content follows the
        // finger. When the direction turns, the base resets to the turning point.
        int moveY = pressX < width - 15 ? y - lastY : lastY - y;
        if ((dragDelta < 0 && moveY > 0) || (dragDelta > 0 && moveY < 0))
        {
            dragBaseY = y;
        }
        // d is measured from the base rather than from the previous event and is subtracted on
        // every event, so a long drag in one direction speeds up. From a base of 100, events at
        // 110 and 120 subtract 10 and then 20.
        int d = pressX < width - 15 ? y - dragBaseY : dragBaseY - y;
        lastY = y;
        dragDelta = d;
        scrollOffset -= d;
        dragCount++;

        // These limits leave out the 4-pixel margin that navigate uses.
        int maxOff = CommandMenu.contentHeight - listBottom + displayList.topOffset;
        if (maxOff < 0)
        {
            maxOff = 0;
        }
        if (scrollOffset <= 0)
        {
            scrollOffset = 0;
        }
        else if (scrollOffset >= maxOff)
        {
            scrollOffset = maxOff;
        }
        repaint();
    }

    public void pointerReleased(int x, int y)
    {
        if (pointerConsumed)
        {
            return;
        }
        // Three or fewer drag events count as a tap, and taps below listBottom are ignored.
        if (dragCount <= 3)
        {
            if (y > listBottom)
            {
                return;
            }
            int s = CommandMenu.actions.size();
            for (int i = 0; i < s; i++)
            {
                Action c = (Action) CommandMenu.actions.elementAt(i);
                // The hit box runs in x from c.x to c.width and in y from c.y to c.height plus
                // c.param, both mapped to the screen. When c.height exceeds c.y, the box reaches
                // the full screen width, and the first matching action is selected and sent to the
                // listener.
                int left = c.x;
                int top = c.y - scrollOffset + displayList.topOffset;
                int right = c.width;
                int bottom = c.height + c.param - scrollOffset + displayList.topOffset;
                if (c.height - c.y > 0)
                {
                    right = width;
                }
                if (x >= left && x <= right && y >= top && y <= bottom)
                {
                    CommandMenu.selectedIndex = i;
                    listener.onAction(c);
                    break;
                }
            }
            repaint();

        }
        else
        {
            // swipe action
            int swipe = x - pressX;
            // A horizontal movement of more than 30 pixels counts as a swipe: leftward opens the
            // previous link and rightward the next. Shorter drags do nothing on release.
            if (Math.abs(swipe) > 30)
            {
                if (swipe < 0)
                {
                    if (prevLink != null && listener != null)
                    {
                        Action c = new Action();
                        c.setAll(0, prevLink, 0);
                        listener.onAction(c);
                    }
                }
                else
                {
                    if (nextLink != null && listener != null)
                    {
                        Action c = new Action();
                        c.setAll(0, nextLink, 0);
                        listener.onAction(c);
                    }
                }
                repaint();
                return;
            }
        }
    }
}
