package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SoftKeyMenu
{
    /**
     * Default key codes, used only to compare against the key passed to keyPressed; setKeyCodes
     * replaces all four at once.
     */
    private static int keyLeft  = -6; // key codes for the left and right command keys
    private static int keyRight = -7;
    private static int keyMenu  = -8; // key codes for the center command key
    private static int keyBack  = -11; // key code for the back/cancel command key

    // layout dimensions and options
    public static int padding = 5;
    public static int lineGap = 2;
    public static int edgeInset = 2; // subtracted from the maximum label width
    public static int iconWidth = 5; // width of the soft key end cap taken from the background image
    public static int maxMenuHeight = 40; // maximum height in pixels of the bottom menu bar
    public static boolean leftPositioned = true; // whether the menu soft key is on the left side
    public static int menuOffset = 0;
    public static boolean enabled = true;
    public static boolean showSoftLabels = true;
    public static String cancelLabel = "Cancel"; // label shown instead of the primary label while the menu is open
    
    // state variables
    public boolean menuOpen = false;
    public Vector commands = new Vector();
    public Canvas canvas = null;
    public CommandListener listener;
    public String primaryLabel = null; // label for the primary command key when the menu is closed
    public int selectedIndex = 0;
    public Font font = null;
    public int lineHeight = 0;
    public int softKeyWidth = 0; // width of the last drawn soft key area, in pixels
    public int leftKeyWidth = 0; // width of the last drawn left soft key area, in pixels
    public int barHeight = 0; // height of the soft key bar
    public SoftKeyMenu subMenu = null;
    public MenuItem primaryCommand = null;
    
    public int menuWidth = 0;
    public int menuBoxHeight = 0;
    public int menuX = 0; // x coordinate of the menu box
    public int menuY = 0; // y coordinate of the menu box
    public int boxY = 0; // y coordinate of this menu's box as last drawn, a submenu's too
    public int hintX = 0;
    public int hintY = 0;
    public int hintWidth = 0;
    public String hint = null; // hint text shown when the menu is closed
    public Image background = null;
    
    public SoftKeyMenu(Canvas c, Image background)
    {
	canvas = c;
	this.background = background;
    }
    
    /**
     * The first command with priority 1 becomes the primary soft key command; any later priority-1
     * command joins the menu list.
     */
    public void addCommand(MenuItem command)
    {
	if ((primaryCommand == null) && (command.getPriority() == 1))
	{
	    setPrimaryCommand(command);
	}
	else
	{
	    commands.addElement(command);
	}
    }
    
    public void removeCommand(MenuItem command)
    {
	if (command == primaryCommand)
	{
	    primaryCommand = null;
	    primaryLabel = null;
	}
	else
	{
	    commands.removeElement(command);
	    if (selectedIndex >= commands.size())
	    {
		selectedIndex = 0;
	    }
	}
    }
    
    /**
     * An existing primary command is moved into the menu list rather than dropped, so replacing it
     * never loses a command.
     */
    public void setPrimaryCommand(MenuItem command)
    {
	if (primaryCommand != null)
	{
	    commands.addElement(primaryCommand);
	}
	primaryCommand = command;
	primaryLabel = command.getLabel();
    }
    
    /**
     * When the custom menu is disabled the listener goes straight to the canvas, so native command
     * handling takes over.
     */
    public void setCommandListener(CommandListener listener)
    {
	if (enabled)
	{
	    this.listener = listener;
	}
	else
	{
	    canvas.setCommandListener(listener);
	}
    }
    
    public void paint(Graphics g)
    {
	if (enabled)
    	{
	    paintMenu(g, 0, 0, -1);
	}
    }
    
    public void drawSoftLabel(Graphics g, String item, int color, int anchor)
    {
	if (item == null)
	{
	    return;
	}
	if (item.equals(""))
	{
	    return;
	}
	
	// Space for one label is half the screen minus fixed margins; for a 176-pixel-wide canvas with
	// default settings this is 88 - 19 - 2 - 5 - 5 = 57 pixels.
	int fullWidth = (canvas.getWidth() >> 1) - 19 - edgeInset - iconWidth - padding;
	int itemWidth = font.stringWidth(item);
	int y = canvas.getHeight() - barHeight;
	if (itemWidth > fullWidth) // the label is wider than it should be, so trim it
	{
	    String trimmedItem = item;
	    int len = item.length() - 1;
	    // Drops one trailing character per pass; this always ends, because an empty prefix has
	    // zero width.
	    while (font.stringWidth(trimmedItem) > fullWidth)
	    {
		trimmedItem = item.substring(0, len--);
	    }
	    // The dot is appended after trimming, so it is not counted against fullWidth.
	    item = trimmedItem + ".";
	    itemWidth = font.stringWidth(item);
	}
	// Overwritten on every call, so after paintMenu it holds the right label's width, which
	// pointerPressed hit-tests the right soft key with; leftKeyWidth keeps the left one's.
	softKeyWidth = itemWidth + padding + iconWidth;
	int textWidth = itemWidth + padding;
	int textAnchor;
	int textX;
	
	if ((anchor & Graphics.RIGHT) != 0)
	{
	    textAnchor = Graphics.TOP | Graphics.RIGHT;
	    int x = canvas.getWidth() - softKeyWidth;
	    // Background columns from 0 hold the right end cap, columns from 5 the left end cap, and
	    // columns from 10 the fill behind the text.
	    if (background != null)
	    {
		// draw the end cap, then the label background
		g.drawRegion(background, 0, 0, iconWidth, barHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(background, 10, 0, textWidth, barHeight, Sprite.TRANS_NONE, x + iconWidth, y, Graphics.TOP | Graphics.LEFT);
	    }
	    textX = canvas.getWidth() - padding;
	}
	else
	{
	    textAnchor = Graphics.TOP | Graphics.LEFT;
	    leftKeyWidth = softKeyWidth;
	    if (background != null)
	    {
		// draw the label background, then the end cap
		g.drawRegion(background, 10, 0, textWidth, barHeight, Sprite.TRANS_NONE, 0, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(background, 5, 0, iconWidth, barHeight, Sprite.TRANS_NONE, textWidth, y, Graphics.TOP | Graphics.LEFT);
	    }
	    textX = padding;
	}
	g.setColor(color);
	g.drawString(item, textX, y + padding, textAnchor);
    }
    
    public void paintMenu(Graphics g, int depth, int x, int parentMenuItemY)
    {
	menuX = x;
	// Metrics are computed only on the first paint, so hint must be set before then for hintX and
	// hintWidth to be derived.
	if (font == null) // initialize some menu metrics
	{
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    lineHeight = font.getHeight() + lineGap;
	    // With a 12-pixel font this gives 12 + 5 + 2 = 19, which is below the 40-pixel cap.
	    barHeight = font.getHeight() + padding + lineGap;
	    if (barHeight > maxMenuHeight)
	    {
		barHeight = maxMenuHeight;
	    }
	    
	    if (hint != null)
	    {
		// Measured with this menu's font, which draws it.
		hintWidth = font.stringWidth(hint) + 10;
		hintX = canvas.getWidth() - 10 - hintWidth;
	    }
	    hintY = canvas.getHeight() - lineHeight - 4;
	}
	g.setFont(font);
	// Zero means "not set"; the default lifts the menu to the top of the soft key bar.
	if (menuOffset == 0)
	{
	    menuOffset = font.getHeight() + padding + lineGap;
	}
	
	String leftLabel = null;
	// With no commands there is no menu key, so the menu is forced closed; a single command shows
	// its own label instead of "Menu".
	if (commands.size() == 0)
	{
	    leftLabel = null;
	}
	else if (commands.size() == 1)
	{
	    leftLabel = ((MenuItem)commands.elementAt(0)).getLabel();
	}
	else
	{
	    leftLabel = "Menu";
	}
	if (leftLabel == null)
	{
	    menuOpen = false;
	}
	
	String rightLabel = null;
	if (menuOpen) 
	{
	    rightLabel = cancelLabel;
	}
	else
	{
	    rightLabel = primaryLabel;
	}
	
	// When the menu key sits on the right, the two labels trade sides.
	if (!leftPositioned)
	{
	    String temp = leftLabel;
	    leftLabel = rightLabel;
	    rightLabel = temp;
	}
	
	if (showSoftLabels)
	{
	    drawSoftLabel(g, leftLabel, 0x222222, Graphics.TOP + Graphics.LEFT); // draw the left soft label
	    drawSoftLabel(g, rightLabel, 0x222222, Graphics.TOP + Graphics.RIGHT); // draw the right soft label
	}
	
	if (menuOpen)
	{
	    // For 3 items with a 14-pixel line height the box is 3 * 14 + 4 = 46 pixels; the extra 4
	    // leaves a 2-pixel margin above and below.
	    menuBoxHeight = commands.size() * lineHeight + 4;
	    // Each nesting level is raised 4 pixels more, so submenus are staggered above their
	    // parent.
	    int y=canvas.getHeight() - 1 - menuBoxHeight - depth * 4 - menuOffset;
	    // the menu opens above the soft key bar
	    
	    if (leftPositioned)
	    {
		int boxX = x; // menu on the left side
		if (boxX + menuWidth > canvas.getWidth())
		{
		    boxX = canvas.getWidth()-menuWidth;
		}
		x = boxX;
	    }
	    else // menu on the right side
	    {
		x = canvas.getWidth() - 1 - menuWidth - depth * 3 - x;
		if (x < 0)
		{
		    x = 0;
		}
	    }
	    if ((parentMenuItemY != -1) && (parentMenuItemY < y))
	    {
		y = parentMenuItemY;
	    }
	    parentMenuItemY -= 20;
	    boxY = y;
	    // Only the top-level box position is kept in menuY, because pointerPressed compares taps
	    // left of a box against it.
	    if (depth == 0)
	    {
		menuY = y;
	    }

            g.setColor(0xFFFFFF);
	    g.fillRoundRect(x, y, menuWidth, menuBoxHeight, 2, 2);

	    // y of the item whose submenu is open
	    int submenuItemY = -1;
            g.setColor(0x666666);
            g.drawRoundRect(x, y, menuWidth, menuBoxHeight, 2, 2);
            g.setColor(0xcccccc);
            g.drawRoundRect(x+1, y+1, menuWidth-2, menuBoxHeight-2, 2, 2);
	    
            g.drawLine(x-1,y, x-1, y+menuBoxHeight-1);
            g.drawLine(x+menuWidth,y, x+menuWidth, y+menuBoxHeight-1);
            g.drawLine(x,y-1, x+menuWidth-1, y-1);
            g.drawLine(x,y+menuBoxHeight, x+menuWidth-1, y+menuBoxHeight);
	    
	    y += 2;
	    MenuItem item;
	    for (int i = 0; i < commands.size(); i++)
	    {
		item = (MenuItem)commands.elementAt(i);
		item.paint(g, selectedIndex == i, x, y, menuWidth);
		if (subMenu == item.owner)
		{
		    submenuItemY = y;
		}
		y += lineHeight;
	    }
	    if (subMenu != null)
		subMenu.paintMenu(g, depth+1, menuWidth, submenuItemY);
	}
	else
	{
	    if (hint != null)
	    {
		// draw a box around the hint
         	g.setColor(0xf0f0f0);
		g.fillRoundRect(hintX, hintY, hintWidth, lineHeight, 4, 4);
         	g.setColor(0x000000);
		g.drawString(hint, hintX + 4, hintY + 1, Graphics.TOP | Graphics.LEFT);
         	g.setColor(0x808080);
		g.drawRoundRect(hintX, hintY, hintWidth, lineHeight, 4, 4);
	    }  
	}
    }
    
    /**
     * A lone command fires at once, with no list shown.
     */
    private void openMenu()
    {
	if (commands.size() == 1) // if there's only one command, just issue it
	{
            if (listener != null)
            {
                listener.commandAction((Command)commands.elementAt(0), canvas);
            }
	}
	else
	{
	    menuOpen = true;
	    int w;
	    for (int i = 0; i < commands.size(); i++)
	    {
		// menuWidth only grows here, so it keeps the widest item seen across every opening, plus 8
		// pixels of margin.
		w = ((MenuItem)commands.elementAt(i)).getWidth() + 8;
		if (menuWidth < w)
		{
		    menuWidth = w;
		}
	    }
	    canvas.repaint(); // draw the menu
	}
    }
    
    public boolean pointerPressed(int x, int y)
    {
	if (!enabled)
	{
	    return false;
	}
	
	if (menuOpen)
	{
	    // The box bounds are those of the box as last drawn; its items start 2 pixels below its top.
	    int menuTop = boxY + 1;
	    int menuBottom = menuTop + menuBoxHeight;
	    // The open submenu gets the tap first; if it takes it, this menu closes too.
	    if ((subMenu != null) && subMenu.pointerPressed(x, y))
	    {
		menuOpen = false;
		subMenu = null;
		return true;
	    }
	    
	    int pointerX = x;
	    // For a right-side menu the x coordinate is mirrored before it is compared with menuX.
	    if (!leftPositioned)
	    {
		pointerX = canvas.getWidth() - pointerX;
	    }
	    
	    if ((pointerX > menuX) && (pointerX < menuX + menuWidth) && (y > menuTop) && (y < menuBottom)) // the pointer is inside the menu box
	    {
		int itemY = menuTop;
		for (int i = 0; i < commands.size(); i++)
		{
		    // Selects the first item whose bottom edge is at or below the tap.
		    if (itemY + lineHeight >= y)
		    {
			selectedIndex = i;
			activateSelected(true);
			return true;
		    }
		    itemY += lineHeight;
		}
	    }
	    else
	    {
		menuOpen = false;
		subMenu = null;
		canvas.repaint();
		// A tap to the left of the box and below its top is reported unhandled so the caller can
		// process it; every other outside tap is consumed.
		if ((pointerX > 0) && (pointerX < menuX) && (y > menuY))
		{
		    return false;
		}
		else
		{
		    return true;
		}
	    }
	}
	else
	{
	    // Only taps below hintY count as soft key presses.
	    if (y > hintY)
	    {
		if (x < leftKeyWidth) // if the pointer is within the bounds of the left soft key
		{
		    if (leftPositioned)
		    {
			openMenu();
		    }
		    else
		    {
			if ((primaryCommand != null) && (listener != null))
			{
			    listener.commandAction(primaryCommand, canvas);
			}
			else
			{
			    return false;
			}
		    }
		    return true;
		}
		else if (x > canvas.getWidth() - softKeyWidth) // if the pointer is within the bounds of the right soft key
		{
		    if (!leftPositioned)
		    {
			openMenu();
		    }
		    else
		    {
			if ((primaryCommand != null) && (listener != null))
			{
			    listener.commandAction(primaryCommand, canvas);
			}
			else
			{
			    return false;
			}
		    }
		    return true;
		}
	    }
	}
	return false;
    }
    
    /**
     * An item that owns a submenu opens it and passes down the listener instead of firing,
     * whatever completed says.
     */
    private void activateSelected(boolean completed)
    {
	MenuItem item = (MenuItem) commands.elementAt(selectedIndex);
	if (item.owner != null)
	{
	    completed = false;
	    subMenu = item.owner;
	    subMenu.listener = listener;
	    subMenu.openMenu();
	}
	
	if (completed)
	{
	    if (listener != null)
	    {
		listener.commandAction(item, canvas);
	    }
	    menuOpen = false;
	}
    }
    
    public static final void setKeyCodes(int keyLeft, int keyRight, int keyBack, int keyMenu)
    {
	SoftKeyMenu.keyLeft  = keyLeft; // key codes for the left and right command keys
	SoftKeyMenu.keyRight = keyRight;
	SoftKeyMenu.keyMenu  = keyMenu; // key codes for the center command key
	SoftKeyMenu.keyBack  = keyBack; // key code for the back/cancel command key
    }
    
    public boolean keyPressed(int keyCode, int key)
    {
	if (!enabled)
	{
	    return false;
	}
	
    	if (menuOpen)
	{
	    // After the submenu handles the key, it is dropped once it has closed, and FIRE closes
	    // this level as well.
	    if (subMenu != null)
	    {
		subMenu.keyPressed(keyCode, key);
		if ((subMenu != null) && !subMenu.menuOpen)
		{
		    subMenu = null;
		    if (key == Canvas.FIRE)
		    {
			menuOpen = false;
		    }
		}
		return true;
	    }
	    else
	    {
		switch (key)
		{
		    case Canvas.UP:
		    // Adding the size keeps the operand non-negative, so UP on item 0 wraps to the last
		    // item.
		    selectedIndex = (commands.size() + (selectedIndex - 1)) % commands.size();
		    canvas.repaint();
		    break;
		    case Canvas.DOWN:
		    selectedIndex = (commands.size() + (selectedIndex + 1)) % commands.size();
		    canvas.repaint();
		    break;
		    case Canvas.RIGHT:
		    // if this command is a submenu owner, open the submenu
		    activateSelected(false);
		    canvas.repaint();
		    break;
		    case Canvas.FIRE:
		    activateSelected(true);
		    canvas.repaint();
		    break;
		    case Canvas.LEFT:
		    menuOpen = false;
		    canvas.repaint();
		    break;
		}
		// Any soft key or back key closes the open menu, after the switch has acted on the same
		// key.
		if ((key == keyRight ) || (key == keyLeft ) || (key == keyMenu) || (key == keyBack))
		{
		    menuOpen = false;
		    canvas.repaint();
		}
		return true;
	    }
	}
	else
	{
	    if (key == keyLeft ) // left soft key
	    {
		if (leftPositioned)
		{
		    openMenu();
		}
		else if ((primaryCommand != null) && (listener != null))
		{
		    listener.commandAction(primaryCommand, canvas);
		}
		return true;
	    }
	    else if (key == keyRight ) // right soft key
	    {
		if (!leftPositioned)
		{
		    openMenu();
		}
		else if ((primaryCommand != null) && (listener != null))
		{
		    listener.commandAction(primaryCommand, canvas);
		}
		return true;
	    }
	}
	return false;
    }
}
