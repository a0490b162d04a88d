package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Random functions used by the application.
 */
public class AppUtil
{
	/**
	 * J2ME display.
	 */
	public static Display display = null;

	public static int platformLevel = 3;
	/**
	 * Tells when Bluetooth is available on the platform
	 */
	public static boolean bluetoothAvailable = false;

	/**
	 * Active Platform where we're running (-1 : generic, -2 : BlackBerry)
	 */
	public static int platform = -1;

	// Platform detection lists :

	// Arrays indexed by platform ; each platform can be detected
	// by a vendor name found in the microedition.platform property
	private static final String[][] platformVendors =
	{
		{ "sony" },
		{ "nokia" },
		{ /* empty */ },
		{ /* empty */ },
		{ /* empty */ },
		{ /* empty */ }
	};

	// Or, each platform can be detected by the presence of 1 or more classes
	private static final String[][] platformClasses =
	{
		{ /* empty */ },
		{ /* empty */ },
		{ /* empty */ },
		// Motorola extensions
		{
			"com.motorola.extensions.ScalableJPGImage",
			"com.motorola.extensions.ScalableImage",
			"com.motorola.game.GameScreen"
		},
		{ /* empty */ },
		{ /* empty */ }
	};

	/**
	 * Runs once at class load, so platform is fixed before any mapKey call. These four codes are
	 * the values mapKey returns for soft and menu keys; change both together.
	 */
	static
	{
		platform = detectPlatform();

		// soft key 1, soft key 2, menu key 1, menu key 2
		SoftKeyMenu.setKeyCodes(
				-2004318079,
				-2004318078,
				-2004318077,
				-2004318076);
	}

	public static StringBuffer consoleLog = null;
	public static StringBuffer pendingErrors = null;
	public static StringBuffer requestLog = null;
	public static int counter = 0;
	public static boolean debugEnabled = false;
	public static String scriptOutput = "";
	public static boolean memoryVisible = false;
	private static Displayable previousScreen = null;

	/**
	 * Inits the display.
	 *
	 * @param midlet the MIDlet
	 */
	public static void initDisplay(MIDlet midlet)
	{
		display = Display.getDisplay(midlet);
	}

	/**
	 * Shows an Alert.
	 *
	 * @param message the message
	 * @param prev the previous Displayable
	 *
	 * @return the Alert
	 */
	public static Alert showAlert(String message, Displayable prev)
	{
		final Alert alert = new Alert("Dashlet....", message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, prev);
		return alert;
	}

	/**
	 * Shows a Command Alert.
	 *
	 * @param message the message
	 * @param prev the previous Displayable
	 *
	 * @return the Alert
	 */
	public static Alert showCommandAlert(String message, Displayable prev)
	{
		// message
		final Alert alert = showAlert(message, prev);

		// Commands
		alert.addCommand( new Command(Localizer.getLine(0), Command.OK, 1));
		// Adding commands removes the alert's default dismiss command, so the caller must set a
		// CommandListener.
		alert.addCommand( new Command(Localizer.getLine(1), Command.CANCEL, 1));

		return alert;
	}

	/**
	 * Shows a timed Alert, unless an Alert is already displayed. This
	 * alert will be dismissed automatically after a timeout.
	 *
	 * @param title the title
	 * @param message the message
	 * @param type Type of the alert
	 * @param timeout the timeout
	 */
	public static void showTimedAlert(String title, String message, AlertType type, int timeout)
	{
		Alert alert = new Alert(title, message, null, type);
		alert.setTimeout(timeout);

		// If an Alert is already showing, this one is dropped, not queued.
		if (!(display.getCurrent() instanceof Alert))
			display.setCurrent(alert);
	}

	/**
	 * Opens a platformRequest to open a web browser.
	 *
	 * @param url the URL to be opened
	 */
	public static final void openPlatformRequest(String url)
	{
		try
		{
			// Captured before the request so Cancel can restore it.
			final Displayable active = Display.getDisplay(App.midlet).getCurrent();

			// true means the MIDlet must exit before the platform can handle the request; the user
			// either exits now (OK) or goes back (Cancel).
			if (App.midlet.platformRequest(url))
			{
				final Alert alert = showCommandAlert(
					Localizer.getLine(62)+" \""+url+"\","+
					Localizer.getLine(63),
					active);

				alert.setCommandListener(new CommandListener() {
					public void commandAction(Command c, Displayable d) {
						if (c.getCommandType() != Command.CANCEL)
						{
							App.midlet.exit();
						}
						else
						{
							Display.getDisplay(App.midlet).setCurrent(active);
						}
					}});
			}
		}
		catch (ConnectionNotFoundException e)
		{
			logMessage("Could not perform platform request "+e);
		}
	}

	/**
	 * Detects if bluetooth is present
	 *
	 * @return true if Bluetooth was found
	 */
	public static boolean detectBluetooth()
	{
		try {
			Class.forName("javax.bluetooth.LocalDevice");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			// ok, class not Found
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Refresh flag indicating presence of Bluetooth on the platform
	 *
	 * @param force ignored, the flag is always refreshed
	 */
	public static void refreshBluetooth(boolean force)
	{
		bluetoothAvailable = detectBluetooth();
	}

	/**
	 * Flag indicating if running on BlackBerry.
	 *
	 * @return true if running on BlackBerry platform
	 */
	public static final boolean isRimPlatform()
	{
		return platform == -2;
	}

	/**
	 * Platform detection routine
	 *
	 * @return the index of the detected platform, -2 for BlackBerry, -1 if none
	 */
	private static final int detectPlatform()
	{
		// The result is an index into both detection arrays, which must keep the same length and
		// order; -2 and -1 lie outside that range. The class list is checked even when the
		// property is missing.
		String str = System.getProperty("microedition.platform");
		// The prefix test is case-sensitive, so it runs before lowercasing.
		if (str != null)
		{
			// Special case for BlackBerry
			if (str.startsWith("RIM"))
			{
				return -2;
			}

			// Vendor names are matched as substrings of the lowercased value.
			str = str.toLowerCase();

			// 1st : look in the vendors lists
			for (int i = 0; i < platformVendors.length; i++)
				for (int j = 0; j < platformVendors[i].length; j++)
					if (str.indexOf(platformVendors[i][j]) != -1)
						return i;
		}

		// 2nd : look in the class list (Motorola ?)
		for (int i = 0; i < platformClasses.length; i++)
			for (int j = 0; j < platformClasses[i].length; j++)
				if (classExists(platformClasses[i][j]))
					return i;

		// no platform found - use generic
		return -1;
	}

	/**
	 * Returns true if a system property or a Class with this name is present
	 *
	 * @param classname the Class to look for
	 *
	 * @return true if the class exists, false otherwise
	 */
	private static final boolean classExists(String classname)
	{
		// A system property with the same name also counts as present.
		if ((System.getProperty(classname)) != null)
			return true;
		// Any failure while loading, errors included, means absent.
		try
		{
			Class.forName(classname);
			return true;
		}
		catch (ClassNotFoundException e)
		{			// not present
		}
		catch (Exception e)
		{
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	/**
	 * Returns true if our current platform is Motorola or RIM, which provides
	 * special handling of some keys needed.
	 *
	 * @return true for Motorola and RIM
	 */
	private static final boolean isSpecialPlatform()
	{
		// 3 is the index of the class-detected entry in platformClasses.
		return platform == -2 || platform == 3;
	}

	/**
	 * Maps the keyCode to a game action or to one of the soft key and
	 * menu key codes, depending on the platform.
	 *
	 * @param keyCode the keycode to map
	 *
	 * @return the mapped value
	 */
	public static int mapKey(int keyCode)
	{
		// Allows custom mapping for the platform
		int gameAction = App.toGameAction(keyCode);
		// Directions always win. A game action of 0 means none, and other actions may be replaced
		// by the key mapping below.
		if (gameAction != 0)
			if (gameAction == Canvas.DOWN
				|| gameAction == Canvas.UP
				|| gameAction == Canvas.LEFT
				|| gameAction == Canvas.RIGHT)
				return gameAction;

		// On platforms -2 and 3, -6 and -7 skip this test and go to the platform switch.
		if (keyCode == -6 && !isSpecialPlatform())
			return -2004318079; // soft key 1
		else if (keyCode == -7 && !isSpecialPlatform())
			return -2004318078; // soft key 2

		switch (platform)
		{
			case 3: // Motorola
				if (keyCode == -21 || keyCode == 21) return -2004318079;
				else if (keyCode == -22 || keyCode == 22) return -2004318078;
				else return gameAction;

			case -2: // BlackBerry
				if (keyCode == -8) return Canvas.FIRE;
				else if (keyCode == 8) return -2004318079;
				else if (keyCode == 10) return -2004318078;
				else return gameAction;

			case -1: // generic
				if (keyCode == -21) return -2004318079;
				else if (keyCode == -22) return -2004318078;
				else return gameAction;

			// Index 0 is the first entry of platformVendors.
			case 0:
				if (keyCode == -8) return -2004318076; // menu key 2
				else if (keyCode == -11) return -2004318077; // menu key 1
				else return gameAction;

			default:
				return gameAction;
		}
	}

	public static final void enableDebug()
	{
		debugEnabled = true;
		consoleLog = new StringBuffer();
		pendingErrors = new StringBuffer();
		requestLog = new StringBuffer();

		consoleLog.append("Debug console is now activated. \n"
						  + "Type '999' to display pending errors.\n"
						  + "Type '990' to display current settings.\n"
						  + "Type '991' to display current widget.\n"
						  + "Type '992' to display widgets'scripts outputs.\n"
						  + "Type '993' to display last synchro details.\n"
						  + "Type '994' to display network requests.\n"
						  + "Type '995' to display memory usage.\n"
						  + "Type '996' to force a garbage collection");
	}

	public static final void handleDebugCommand(int keyCode, App gw)
	{
		// Key 9 both enables debug and, reaching case 9 below, shows the console with the help
		// text on that same press.
		if (!debugEnabled && keyCode == 9)
		{
			AppUtil.enableDebug();
		}

		if (!debugEnabled)
		{
			return;
		}

		StringBuffer sb_debug = null;
		String screen = null;

		switch (keyCode)
		{
			case 0 :
				sb_debug = new StringBuffer();
				gw.dumpSettings(sb_debug);
				screen = sb_debug.toString();
				showDebugText(screen, gw);
				break;

			case 1 :
				sb_debug = new StringBuffer();
				gw.dumpWidget(sb_debug);
				screen = sb_debug.toString();
				showDebugText(screen, gw);
				break;

			case 2 :
				// Each log buffer is replaced after being read, so every view shows only what was
				// logged since the previous one.
				screen = pendingErrors.toString();
				pendingErrors = new StringBuffer();

				System.gc();

				showDebugText(screen, gw);
				break;

			case 3 :

				showDebugText(scriptOutput, gw);
				break;

			case 4 :
				screen = requestLog.toString();
				requestLog = new StringBuffer();

				System.gc();

				showDebugText(screen, gw);
				break;

			case 5 :

				// Only toggles the flag; the repaint lets the canvas show or hide the overlay.
				memoryVisible = !memoryVisible;
				gw.repaint();
				break;

			case 6 :

				System.gc();
				gw.repaint();

				break;

			case 9 :
				screen = consoleLog.toString();
				consoleLog = new StringBuffer();

				System.gc();

				showDebugText(screen, gw);
				break;
		}
	}

	public static final void logError(String error)
	{
		appendLog(error, pendingErrors);
	}

	public static final void logRequest(String request)
	{
		appendLog("+", requestLog);
		appendLog(request, requestLog);
		appendLog("\n", requestLog);
	}

	public static final void logConsole(String msg)
	{
		appendLog("+", consoleLog);
		appendLog(msg, consoleLog);
		appendLog("\n", consoleLog);
	}

	public static void appendLog(Object msg, StringBuffer logHolder)
	{
		// The buffers stay null until enableDebug runs, so this check must come first.
		if (debugEnabled)
		{
			// Logs are capped at about 10000 chars by dropping everything, not just the oldest
			// part.
			if (logHolder.length() > 10000)
			{
				logHolder.setLength(0);
				System.gc();
			}

			logHolder.append(msg);
		}
	}

	private static void showDebugText(String screenDump, Displayable prev)
	{
		// Stored statically. The Ok listener reads it at dismissal, so the latest caller's screen
		// wins.
		previousScreen = prev;

		// The TextBox max size equals the text length and TextBox rejects a zero max size, hence
		// the placeholder.
		if (screenDump == null || screenDump.equals(""))
			screenDump = "No pending output.";

		TextBox debugBox =
			new TextBox("Debug", screenDump, screenDump.length(), TextField.ANY);

		display.setCurrent(debugBox);

		debugBox.addCommand(new Command("Ok", Command.OK, 1));

		debugBox.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				display.setCurrent(getPreviousScreen());
			}
		});
	}

	/**
	 * Draws the amount of used memory in the top-left corner.
	 */
	public static final void drawMemoryUsage(Graphics g)
	{
		// The value drawn is total minus free, the memory in use, in bytes.
		int usedMem = (int) (Runtime.getRuntime().totalMemory()
							 - Runtime.getRuntime().freeMemory());

		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		g.setColor(0xffffff);

		// digits are drawn from right to left
		int x = 0;

		int m = usedMem / 10;
		int first = 0;

		// Draws the lowest digit first, right-aligned at x = 100, moving left; usedMem - 10*m is
		// usedMem % 10. 1234 draws 4, 3, 2, 1, and 0 draws nothing.
		while (usedMem > 0)
		{
			char chiffre = (char) ('0' + (usedMem - (10 * m)));

			g.drawChar(chiffre, 100 - x, 0, Graphics.TOP | Graphics.RIGHT);
			x += g.getFont().charWidth(chiffre);

			usedMem = m;
			m = usedMem / 10;
		}
	}

	public static void logMessage(Object msg)
	{
		// A non-String msg throws ClassCastException here.
		logConsole((String)msg);
		System.err.println((String) msg);
	}

	public static final String joinWithComma(Vector v)
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = v.elements(); e.hasMoreElements();)
		{
			sb.append(e.nextElement().toString());
			sb.append(", ");
		}
		// Drops the trailing ", ". [a, b] gives "a, b" and an empty vector gives "".
		sb.setLength(Math.max(0, sb.length() - 2));

		return new String(sb);
	}

	/**
	 * Splits a String using the given separator. Empty values are kept.
	 * After each separator, the search goes on one character further.
	 *
	 * @param s the String that you want to split
	 * @param separator the separator
	 * @return a Vector containing the separated values of the String.
	 */
	public static Vector splitString(String s, String separator)
	{
		Vector ret = new Vector();
		int index_start = 0;
		int index_end;

		// "1,,2" gives [1, "", 2], "a," gives [a, ""], and "" gives [""]. With a longer separator
		// the search resumes one char after its start, so "a::b" split on "::" gives [a, ":b"].
		do
		{
			index_end = s.indexOf(separator, index_start);

			if (index_end == -1)
			{
				index_end = s.length();
			}

			// Adds the value to the vector
			ret.addElement(s.substring(index_start, index_end));

			// Increments the start index
			index_start = index_end + 1;

		} while (index_end < s.length());

		return ret;
	}

	/**
	 * Replaces spaces with %20. Unlike urlEncode, no other character
	 * is escaped.
	 *
	 * @param str the String to escape
	 * @return the "HTTP safe" version of the String, where spaces were
	 * substituted with %20
	 */
	public static String encodeSpaces(String str)
	{
		// Returns the same instance when there is no space.
		if (str.indexOf(' ') != -1)
		{
			StringBuffer ret = new StringBuffer();

			for (int i = 0; i < str.length(); i++)
			{
				final char val = str.charAt(i);

				if (val == ' ')
				{
					ret.append("%20");
				}
				else
				{
					ret.append(val);
				}
			}

			str = ret.toString();
		}

		return str;
	}

	/**
	 * URLEncodes a String. Escapes some specifics characters only
	 *
	 * @param str the String to escape
	 * @return the URL encoded String
	 */
	public static String urlEncode(String str)
	{
		StringBuffer dup = new StringBuffer();

		for (int i = 0; i < str.length(); i++)
		{
			final char val = str.charAt(i);

			switch (val)
			{
				case ':':
				case ' ':
				case '&':
				case '?':
				case '@':
				case '(':
				case ')':
				case '%':
					// toHexString gives lowercase: ' ' becomes %20, ':' %3a, '%' %25. All other
					// chars, non-ASCII included, pass through unchanged.
					dup.append("%" + Integer.toHexString(val));
					break;

				default:
					dup.append(str.charAt(i));
					break;
			}
		}

		return dup.toString();
	}

	/**
	 * Replaces every occurrence of a substring by another one
	 *
	 * @param txt the string to replace
	 * @param target the substring to replace
	 * @param replace the substring to put into
	 *
	 * @return the new string
	 */
	public static String replaceAll(String txt, String target, String replace)
	{
		StringBuffer s = new StringBuffer();

		int pos = 0;
		int oldPos = 0;

		// target must not be empty, since an empty target is found again at oldPos on every pass.
		while ((pos = txt.indexOf(target, oldPos)) != -1)
		{
			s.append(txt.substring(oldPos, pos));
			s.append(replace);

			oldPos = pos + target.length();
		}

		// complete the txt
		s.append(txt.substring(oldPos));

		return s.toString();
	}

	private static String truncateText(String text, int w, Object font)
	{
		final int tl = text.length();
		// Text of three chars or fewer always becomes "..." whatever the width.
		if (tl <= 3) return "...";

		String suffix = "...";
		final int suffixWidth = measureText(suffix, 0, 3, font);

		int cutLen = 0;
		int width = Integer.MAX_VALUE;
		// Shortens by one char per measurement until prefix plus suffix is narrower than w.
		// Returns the suffix alone when nothing fits.
		while (width >= w)
		{
			if (tl - cutLen <= 0) return suffix;
			width = suffixWidth + measureText(text, 0, tl - cutLen, font);
			cutLen++;
		}

		// cutLen was counted once more after the prefix that fits was measured.
		return new StringBuffer(text.substring(0, tl - cutLen + 1)).append(suffix).toString();
	}

	/**
	 * splits the text into lines
	 *
	 * @param text the text to split
	 * @param width width of the requested area
	 * @param height height of the requested area
	 * @param ft font (a BitmapFont or a Font)
	 *
	 * @return vector of string (one string per row)
	 */
	public static Vector wrapText(String text, int width, int height, Object ft)
	{
		Vector words = new Vector();

		final StringBuffer sb = new StringBuffer();

		// step 1 : split into words
		int beginWord = 0;
		int endWord = 0;
		final int s = text.length();
		int i = 0;

		// Step 1 makes every space and newline its own token, and other runs become words: "ab
		// c\n" gives [ab, " ", " ", c, "\n"].
		while (i < s)
		{
			final char currentChar = text.charAt(i);

			if (currentChar == ' ')
			{
				// End of a word found
				words.addElement(" ");
				i++;
				continue;
			}

			if (currentChar == '\n')
			{
				// End of a line found
				words.addElement("\n");
				i++;
				continue;
			}

			// Word in progress
			sb.append(currentChar);
			i++;

			for (; i < s; i++)
			{
				final char nextChar = text.charAt(i);

				if ((nextChar == '\n') || (nextChar == ' '))
				{
					// End of a word
					break;
				}

				sb.append(nextChar);
			}

			words.addElement(new String(sb));
			sb.setLength(0);
		}

		// Splits the text in lines
		Vector lines = new Vector();

		// we get the size of the font, to know if the last row will pass over the limit
		final int tailleFont = (ft instanceof BitmapFont ? ((BitmapFont) ft).getLineHeight() : ((Font) ft).getHeight());

		// At least one line is always allowed, even if height is smaller than the font.
		height = Math.max(height, tailleFont);

		// The first line is counted up front; each break adds the height of the next line.
		int heightLines = tailleFont;

		int lineLength = 0; // Length of the line
		int wordLength = 0;

		final StringBuffer currentLine = new StringBuffer(); // Line currently dealing with

		// Scan the words and adds them to the lines Vector
		Enumeration e = words.elements();

		while (e.hasMoreElements())
		{
			final String word = (String) e.nextElement();
			final boolean newLine = "\n".equals(word);

			// a line break keeps the width of the previous word
			if (!newLine) wordLength = measureText(word, 0, word.length(), ft);

			// Must be strictly narrower than width. A word wider than width on its own is not
			// split.
			if (lineLength + wordLength < width && !newLine)
			{
				// Adds a new word to the line if there is room
				lineLength += wordLength;
				currentLine.append(word);
				continue;
			}

			// Start on a new line
			final String line = new String(currentLine);
			heightLines += tailleFont;

			// When the next line would overflow height, the current line plus the pending word is
			// cut with "...", unless that word is the last and fits.
			if (heightLines > height)
			{
				// No more room : the last line is truncated if needed
				if (!e.hasMoreElements() && lineLength + wordLength < width)
				{
					lines.addElement(line.trim());
				}
				else
				{
					lines.addElement(truncateText(line + word, width, ft).trim());
				}

				return lines;
			}

			// Lines are trimmed, so spaces at a break are dropped.
			lines.addElement(line.trim());
			currentLine.setLength(0);

			if (newLine)
			{
				lineLength = 0;
				continue;
			}

			currentLine.append(word);
			lineLength = wordLength;
		}

		// Don't forget the last one
		if (currentLine.length() > 0)
		{
			lines.addElement(new String(currentLine).trim());
		}

		words = null;

		System.gc();

		return lines;
	}

	public static int measureText(String str, int posStart, int posEnd, Object ft)
	{
		// ft must be a BitmapFont or a Font; anything else throws ClassCastException. With a Font,
		// posEnd is passed as a length, which matches the end index only when posStart is 0, as in
		// every call here.
		if (ft instanceof BitmapFont) return ((BitmapFont)ft).measureSubstring(str, posStart, posEnd);
		return ((Font) ft).charsWidth(str.toCharArray(), posStart, posEnd);
	}

	public static void drawRoundedRect(Graphics g, int x, int y, int w, int h, int arcw, int arch, int borderThickness)
	{
		// Thickness is at least 1 and arcs are clamped to the box. A non-positive size draws
		// nothing.
		if (borderThickness <= 0)
		{
			borderThickness = 1;
		}

		if (w < arcw)
		{
			arcw = w;
		}

		if (h < arch)
		{
			arch = h;
		}

		if ((w <= 0) || (h <= 0) || (arcw <= 0) || (arch <= 0))
		{
			return;
		}

		int diffY = h - arch;
		int diffX = w - arcw;

		int i = 0;

		// Each pass draws the four corner arcs one pixel further out, so the border grows outward
		// from the box.
		while (i < borderThickness)
		{
			g.drawArc(x - i, y - i, arcw + (i * 2), arch + (i * 2), 90, 90);
			g.drawArc(x - i,
				y + diffY - i,
				arcw + (i * 2),
				arch + (i * 2),
				180,
				90);
			g.drawArc(x + diffX - i,
				y - i,
				arcw + (i * 2),
				arch + (i * 2),
				0,
				90);
			g.drawArc(x + diffX - i,
				y + diffY - i,
				arcw + (i * 2),
				arch + (i * 2),
				270,
				90);

			i++;
		}

		// Straight edges fill the gaps between the corner arcs with the same thickness.
		if (diffX > 0)
		{
			g.fillRect(x + (arcw >> 1), y - borderThickness + 1, diffX, borderThickness);
			g.fillRect(x + (arcw >> 1), y + h, diffX, borderThickness);
		}

		if (diffY > 0)
		{
			g.fillRect(x - borderThickness + 1, y + (arch >> 1), borderThickness, diffY + 1);
			g.fillRect(x + w, y + (arch >> 1), borderThickness, diffY + 1);
		}
	}

	/**
	 * Draws a scaled version of an Image on a Graphics
	 *
	 * @param g the Graphics where to draw
	 * @param x the x coordinate of the Image when drawn on the Graphics
	 * @param y the y coordinate of the Image when drawn on the Graphics
	 * @param img the Image to draw
	 * @param dw the width of the Image when drawn on the Graphics
	 * @param dh the height of the Image when drawn on the Graphics. If -1, then
	 * the image will have its proportions kept
	 */
	public static void drawScaledImage(final Graphics g, final int x, final int y, final Image img, int dw, int dh)
	{
		final int sw = img.getWidth();
		final int sh = img.getHeight();

		// Keeps proportions: a 200x100 image at dw = 50 gets dh = 25.
		if (dh == -1) dh = img.getHeight() * dw / img.getWidth();

		// Nearest-neighbour scaling: destination pixel xx copies source column xx*sw/dw, and row i
		// copies source row i*sh/dh.
		int[] data = new int[sw]; // Current Line of Pixels of the source
		int[] buf = new int[dw]; // Current Line of Pixels of the destination
		int[] blitx = new int[dw];

		// Calculate the array of output-screen x-values just once
		for (int xx = 0; xx < dw; xx++) blitx[xx] = (xx * sw) / dw;

		int inLine = -1;

		for (int i = 0; i < dh; i++)
		{
			// For each line of the destination image

			int sy = (i * sh) / dh;

			// A source row is read only when it changes, so rows repeated by enlarging reuse buf.
			if (sy != inLine)
			{
				// If the Line isn't already into "data"

				img.getRGB(data, 0, sw, 0, sy, sw, 1);
				inLine = sy;

				for (int k = 0; k < dw; k++) buf[k] = data[blitx[k]];
			}

			// else we just use the "output" buffer

			g.drawRGB(buf, 0, dw, x, y + i, dw, 1, true);
		}
	}
	
	public static void drawImageRegion(final Graphics g, final Image img, final int x_src, final int y_src, 
			final int w_src, final int h_src, final int x_dest, final int y_dest, final int anchor) 
	{
		// Only TOP|LEFT goes to drawRegion. Other anchors clip to the region's box and draw the
		// whole image beneath it.
		if (anchor == (Graphics.TOP | Graphics.LEFT)) 
		{
			g.drawRegion(img, x_src, y_src, w_src,
							h_src, Sprite.TRANS_NONE, x_dest,
							y_dest, anchor);
		}
		else
		{
			// x, y become the top-left of a w_src by h_src box placed at the anchor.
			int x = x_dest, y = y_dest;
			
			if ((anchor & Graphics.HCENTER) != 0) x -= w_src >> 1;
			if ((anchor & Graphics.VCENTER) != 0) y -= h_src >> 1;
			if ((anchor & Graphics.RIGHT) != 0) x -= w_src;
			if ((anchor & Graphics.BOTTOM) != 0) y -= h_src;

			g.setClip(x, y, w_src, h_src);
			g.drawImage(img, x - x_src, y - y_src, Graphics.TOP | Graphics.LEFT);
			// The clip is reset to the whole current screen, so any clip set by the caller is
			// lost, and a Displayable must be current.
			g.setClip(0, 0, display.getCurrent().getWidth(),display.getCurrent().getHeight());
		}
	}

	/**
	 * Parses a String containing one HTML Hexadecimal color and returns an int
	 *
	 * @param s the String to parse
	 *
	 * @return the integer value of the String
	 */
	public static int parseHexColor(String s)
	{
		try
		{
			// Parses after '#', else after the first 'x', else the whole string, so "#ff0000" and
			// "0xff0000" both give 0xff0000. Any failure gives 0, including null or values above
			// 0x7fffffff such as "ffffffff".
			int prefixEnd = s.indexOf('#');

			if (prefixEnd == -1)
			{
				prefixEnd = s.indexOf('x');
			}

			s = s.substring(prefixEnd + 1);
			return Integer.parseInt(s, 16);

		}
		catch (Exception e)
		{
		}

		return 0;
	}
	/**
	 * Standard base64 order: index 0 is 'A', 62 is '+' and 63 is '/'.
	 */
	public static final char[] base64Alphabet =
		new char[]
		{
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
			'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z',
			'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
			'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
			'u', 'v', 'w', 'x', 'y', 'z',
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'+', '/'
		};

	/**
	 * Saves data into the first record of a record store (RMS)
	 */
	public static final void saveRecord(String uri, byte[] data)
	{
		RecordStore rs = null;

		try
		{
			// The store is created if missing, and the data always lives in record 1.
			rs = RecordStore.openRecordStore(uri, true);

			// An empty store has no record 1 yet, and setRecord needs an existing ID.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			 {
				rs.setRecord(1, data, 0, data.length);
			}

			rs.closeRecordStore();

			rs = null;
			data = null;

			System.gc();
		}
		catch (Exception e)
		{
			// Failures are logged, not thrown, so the caller can't tell the save failed.
			AppUtil.logMessage("Error while saving " + uri + " to RMS:" + e);
			try
			{
				// Closes the store that the failure left open.
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public static final byte[] loadRecord(String uri)
	{

		byte data[] = null;
		RecordStore rs = null;

		try
		{
			// Returns null when the store doesn't exist (silently) or on any other error (logged).
			rs = RecordStore.openRecordStore(uri, false);

			data = rs.getRecord(1);

			rs.closeRecordStore();

			rs = null;

			System.gc();
		}
		catch (RecordStoreNotFoundException e)
		{
			// Silent
		}
		catch (Exception e)
		{
			AppUtil.logMessage("Error while loading " + uri + " from RMS:" + e);
			try
			{
				// Closes the store that the failure left open.
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}

		return data;
	}

	public static void writeInt(ByteArrayOutputStream bytes, int value, int nbByte)
	{
		// Big-endian, low nbByte bytes of value: writeInt(out, 0x1234, 2) writes 0x12, 0x34.
		// nbByte should be at most 4, since Java masks int shift counts to 5 bits.
		while (nbByte-- > 0)
		{
			bytes.write((value >> (nbByte * 8)) & 0xFF);
		}
	}

	public static int readInt(byte[] bytes, int pos, int nbByte)
	{
		int value = 0;

		while (nbByte-- > 0)
		{
			int c = bytes[pos++];

			// Java bytes are signed, and adding 256 reads them unsigned. Reads big-endian as the
			// inverse of writeInt, so 0x12, 0x34 gives 4660; with 4 bytes a set top bit gives a
			// negative int, matching what was written.
			if (c < 0) c += 256;

			value <<= 8;
			value += c;
		}

		return value;
	}

	public static Displayable getPreviousScreen()
	{
		return previousScreen;
	}
}
