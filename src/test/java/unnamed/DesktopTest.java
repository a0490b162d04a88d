package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop of the running program. root.xml names clock/clock.xml and logo/logo.xml, test
 * widgets here: the clock has a view and writes the keys it gets, its view's changes and a refresh
 * into its text "last"; the logo has no view and writes its onSelected into "logoText".
 */
public class DesktopTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static App app;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        app = Emulator.app;
    }

    @Before
    public void focusTheClock() {
        app.focusWidget(1);
    }

    /** Adds a widget as a script's createWidget ends: on the desktop, focused, in the stored layout. */
    static WidgetPage add(String widget) throws Exception {
        WidgetPage w = Emulator.addWidgets(widget);
        Emulator.app.addWidget(w);
        Emulator.settle();
        return w;
    }

    /** The command of a type on a screen: an alert's OK or Cancel, the debug text's Ok. */
    static Command command(Displayable d, int type) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Waits for a pixel of the screen's row y, from x on width pixels, whose color passes (a capture may fall in a repaint). */
    static void shows(final int x, final int y, final int width, final IntPredicate color) throws Exception {
        Emulator.waitFor(() -> {
            BufferedImage s = Emulator.screen();
            for (int i = x; i < x + width; i++) {
                if (color.test(s.getRGB(i, y) & 0xffffff)) {
                    return true;
                }
            }
            return false;
        }, 3000);
    }

    @Test
    public void rootXmlWidgetsAreShownWithTheirScriptsRun() throws Exception {
        WidgetPage clock = app.widgetAt(1), logo = app.widgetAt(2);
        assertEquals("clock logo 30", clock.name + " " + logo.name + " " + logo.posY);
        assertTrue((String) clock.getAttr("clockText.data"), ((String) clock.getAttr("clockText.data")).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(2, app.root.children.size());
        shows(150, 50, 1, c -> c == 0xe0e0ff);
        // the clock's time in its first row
        shows(6, 10, 50, c -> c != 0xffffff);
    }

    @Test
    public void arrowsMoveTheFocusAndScrollToAWidgetBelowTheScreen() throws Exception {
        Emulator.key(DOWN);
        assertSame(app.widgetAt(2), app.selectedElement);
        Emulator.key(UP);
        assertSame(app.widgetAt(1), app.selectedElement);

        WidgetPage far = add("<widget id=\"40\" name=\"far\" src=\"desk/note.xml\" x=\"60\" y=\"400\"/>");
        app.focusWidget(2);
        Emulator.key(DOWN);
        assertSame(far, app.selectedElement);
        assertTrue(app.root.posY < 0 && 400 + app.root.posY + far.height < app.height);
        shows(150, 400 + app.root.posY + 25, 1, c -> c == 0xffffe0);
        assertEquals(1 | 4, App.keyState & 0xf);
        // left and right follow the list, round
        Emulator.key(RIGHT);
        assertSame(app.widgetAt(1), app.selectedElement);
        assertEquals(0, app.root.posY);
        Emulator.key(LEFT);
        assertSame(far, app.selectedElement);
        app.removeWidget(far);
    }

    @Test
    public void fireOpensTheViewOfAWidgetOrRunsItsOnSelected() throws Exception {
        WidgetPage clock = app.widgetAt(1);
        Emulator.key(FIRE);
        assertSame(clock.view, app.selectedWidget);
        assertEquals("details true", clock.getAttr("last.data"));
        shows(app.width / 2, app.height / 2, 1, c -> c == 0x202060);
        // the open view keeps the focus; FIRE closes it
        Emulator.key(DOWN);
        assertSame(clock, app.selectedElement);
        Emulator.key(FIRE);
        assertNull(app.selectedWidget);
        assertFalse(clock.view.visible);
        assertEquals("details false", clock.getAttr("last.data"));
        shows(app.width / 2, app.height / 2, 1, c -> c == 0xffffff);

        Emulator.key(DOWN);
        Emulator.key(FIRE);
        assertEquals("selected true", app.widgetAt(2).getAttr("logoText.data"));
    }

    @Test
    public void everyKeyReachesTheKeyHandlersOfTheWidgets() throws Exception {
        Emulator.key(DOWN);
        assertSame(app.widgetAt(2), app.selectedElement);
        assertEquals("key down", app.widgetAt(1).getAttr("last.data"));
        Emulator.key(Canvas.KEY_NUM5);
        assertEquals("key 5", app.widgetAt(1).getAttr("last.data"));
        // shortcut keys after the handlers: 1 previous widget, 3 next, * refresh
        Emulator.key(Canvas.KEY_NUM1);
        assertSame(app.widgetAt(1), app.selectedElement);
        Emulator.key(Canvas.KEY_NUM3);
        assertSame(app.widgetAt(2), app.selectedElement);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.key(Canvas.KEY_STAR);
        assertEquals("refreshed", app.widgetAt(1).getAttr("last.data"));
    }

    @Test
    public void nineOpensTheDebugConsoleAndNinetyNineXItsPages() throws Exception {
        Emulator.key(Canvas.KEY_NUM9);
        TextBox t = (TextBox) Emulator.current();
        assertEquals("Debug", t.getTitle());
        assertTrue(t.getString().indexOf("'991'") > 0);
        Emulator.command(command(t, Command.OK));
        assertSame(app, Emulator.current());

        Emulator.key(Canvas.KEY_NUM9);
        Emulator.key(Canvas.KEY_NUM9);
        Emulator.key(Canvas.KEY_NUM1);
        t = (TextBox) Emulator.current();
        assertTrue(t.getString().startsWith("Element: clock "));
        Emulator.command(command(t, Command.OK));
        Emulator.key(Canvas.KEY_NUM9);
        Emulator.key(Canvas.KEY_NUM9);
        Emulator.key(Canvas.KEY_NUM0);
        t = (TextBox) Emulator.current();
        assertTrue(t.getString().indexOf("#2.y=30\n") >= 0);
        Emulator.command(command(t, Command.OK));
        assertSame(app, Emulator.current());
    }
}
