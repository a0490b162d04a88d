/*
 * Drives the menu's commands on one shared emulator started once for the class. Tests run in name
 * order, and each starts with widget 1 focused. Tests add note widgets with their own ids and
 * mostly remove them again, so later tests see the desktop they expect. Results are checked in
 * three places: the live App, the ROOTXML layout record, and the Store_settings record, which the
 * helpers decode.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import com.brimelia.engine.MobidgetsMain;

/**
 * The menu's commands through MobidgetsMain.commandAction in the running program, on DesktopTest's
 * desktop and desk/note.xml (preferences "city" and "unit", a textbox "memo", onPropertyChanged
 * into "out") and desk/fixed.xml (not removable). Exit ends the program: it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuCommandsTest {
    static MobidgetsMain m;
    static App app;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        m = Emulator.midlet;
        app = Emulator.app;
    }

    @Before
    public void focusTheClock() {
        // Item commands act on the selected widget, so each test starts from a known selection.
        app.focusWidget(1);
    }

    static WidgetPage note(int id) throws Exception {
        // Each test uses its own id so that layout checks can search for id="N".
        return DesktopTest.add("<widget id=\"" + id + "\" name=\"note\" src=\"desk/note.xml\"/>");
    }

    static String layout() throws Exception {
        byte[] b = AppUtil.loadRecord("ROOTXML");
        // A missing record gives "", so the layout checks then find nothing.
        return b == null ? "" : new String(b, "UTF-8");
    }

    /** The settings as stored for the next start. */
    static Hashtable<String, String> stored() throws Exception {
        // The record is an int count followed by that many pairs of UTF strings, key first; a
        // missing record makes the stream constructor throw.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(AppUtil.loadRecord("Store_settings")));
        Hashtable<String, String> h = new Hashtable<String, String>();
        for (int n = in.readInt(); n-- > 0;) {
            h.put(in.readUTF(), in.readUTF());
        }
        return h;
    }

    /** The alert shown says text; its command of a type (OK or Cancel, else Dismiss) returns to the desktop. */
    static void alert(String text, int type) throws Exception {
        Alert a = (Alert) Emulator.current();
        assertEquals(text, a.getString());
        Command c = DesktopTest.command(a, type);
        // An alert with no command of that type is left through Dismiss.
        Emulator.command(c == null ? Alert.DISMISS_COMMAND : c);
        assertSame(app, Emulator.current());
    }

    @Test
    public void aboutShowsVersionTrafficAndKeys() throws Exception {
        // picked as the user does: the left soft key opens the menu, About is its sixth line
        Emulator.key(-6);
        for (int i = 0; i < 5; i++) {
            Emulator.key(DesktopTest.DOWN);
        }
        Emulator.key(DesktopTest.FIRE);
        String s = ((Alert) Emulator.current()).getString();
        // The byte count in tenths of a kilobyte, rounded down: 3000 bytes give 30000 >> 10 = 29,
        // shown as "2,9".
        int r = CachedResource.bytesReceived * 10 >> 10;
        assertTrue(s, s.startsWith("Gadgetdeck version v1.0.0 "));
        assertTrue(s, s.indexOf(Localizer.getLine(35) + " : " + r / 10 + "," + r % 10 + "\n") > 0);
        assertTrue(s, s.indexOf("*: " + Localizer.getLine(39) + "\n0: " + Localizer.getLine(40)) > 0);
        alert(s, Command.OK);
    }

    @Test
    public void clearDropsCacheAndLayoutAndStartsAgainFromRootXml() throws Exception {
        note(25);
        assertTrue(layout().indexOf("id=\"25\"") > 0);
        Emulator.command(m.clearItem);
        // Clear leaves only the root's two children and drops the widget's saved "#25.y", its
        // cached XML and its place in the layout.
        assertEquals(2, app.root.children.size());
        assertEquals(-1, layout().indexOf("id=\"25\""));
        assertNull(app.settings.getString("#25.y", null));
        assertNull(CachedResource.getByUrl("desk/note.xml"));
        assertSame(app.widgetAt(1), app.selectedElement);
    }

    @Test
    public void deleteAsksAndOkTakesTheWidgetOffTheDesktop() throws Exception {
        WidgetPage w = note(22);
        assertTrue(layout().indexOf("id=\"22\"") > 0);
        Emulator.command(m.deleteItem);
        // Cancel keeps the widget; only OK removes it.
        alert(Localizer.getLine(33) + " : note ?", Command.CANCEL);
        assertSame(w, app.widgetAt(22));
        Emulator.command(m.deleteItem);
        alert(Localizer.getLine(33) + " : note ?", Command.OK);
        assertNull(app.widgetAt(22));
        assertEquals(-1, layout().indexOf("id=\"22\""));
        assertTrue(app.selectedElement != null && app.selectedElement != w);
    }

    @Test
    public void mistakesShowTheirMessage() throws Exception {
        // a widget that is not removable stays
        WidgetPage fixed = DesktopTest.add("<widget id=\"21\" name=\"fixed\" src=\"desk/fixed.xml\"/>");
        Emulator.command(m.deleteItem);
        alert(Localizer.getLine(32), Command.OK);
        assertSame(fixed, app.widgetAt(21));
        fixed.removable = true;
        app.removeWidget(fixed);
        // no widget selected
        app.clearFocus();
        for (Command c : new Command[] {m.item0, m.itemStar, m.item7, m.deleteItem, m.moveItem, app.editCommand}) {
            Emulator.command(c);
            alert(Localizer.getLine(31), Command.OK);
        }
        assertEquals(1, app.screenType);
    }

    @Test
    public void moveTakesTheWidgetElsewhereAndKeepsThePlace() throws Exception {
        WidgetPage w = note(23);
        int x = w.posX, y = w.posY;
        Emulator.command(m.moveItem);
        // Screen type 2 is the move mode, in which the arrow keys shift the widget.
        assertEquals(2, app.screenType);
        Emulator.key(DesktopTest.RIGHT);
        Emulator.key(DesktopTest.DOWN);
        assertSame(w, app.selectedElement);
        // any command ends the move
        Emulator.command(m.itemStar);
        assertEquals(1, app.screenType);
        // Each arrow press moved the widget 4 pixels.
        assertEquals((x + 4) + " " + (y + 4), w.posX + " " + w.posY);
        assertEquals("" + (y + 4), stored().get("#23.y"));
        assertTrue(layout().indexOf("x=\"" + (x + 4) + "\" y=\"" + (y + 4) + "\" id=\"23\"") > 0);
        // The moved place is in the settings and in the layout, so a rebuilt desktop keeps it.
        app.restart(false, false, false, false);
        Emulator.settle();
        assertEquals(y + 4, app.widgetAt(23).posY);
        app.removeWidget(app.widgetAt(23));
    }

    static TextField text(int i) {
        return (TextField) ((Form) Emulator.current()).get(i);
    }

    static ChoiceGroup choice(int i) {
        return (ChoiceGroup) ((Form) Emulator.current()).get(i);
    }

    @Test
    public void optionsSaveIntervalSoundAndRefreshForTheNextStart() throws Exception {
        // (the language: OptionsLanguageTest)
        Emulator.command(m.optionsItem);
        assertSame(m.optionsForm, Emulator.current());
        // Index 2 of item 4 gives an interval of 120, index 1 of item 8 turns sound off, and index
        // 0 of item 10 turns widget refresh on.
        choice(4).setSelectedIndex(2, true);
        choice(8).setSelectedIndex(1, true);
        choice(10).setSelectedIndex(0, true);
        Emulator.command(m.saveCommand);
        assertSame(app, Emulator.current());
        // Save drops the form, so the next Options builds a new one from the current values.
        assertNull(m.optionsForm);
        assertEquals(120, app.refreshInterval);
        assertFalse(app.soundEnabled);
        Hashtable<String, String> s = stored();
        assertEquals("120 false true", s.get("refreshInterval") + " " + s.get("sound") + " " + s.get("refreshWidgets"));
        // the form shows them again; Cancel changes nothing
        Emulator.command(m.optionsItem);
        assertEquals("2 1 0", choice(4).getSelectedIndex() + " " + choice(8).getSelectedIndex() + " " + choice(10).getSelectedIndex());
        choice(4).setSelectedIndex(0, true);
        // Cancel drops the change made on item 4, so the interval stays 120.
        Emulator.command(m.cancelCommand);
        assertSame(app, Emulator.current());
        assertEquals(120, app.refreshInterval);
    }

    @Test
    public void preferencesSaveWritesEachFieldAndTheNextStartShowsThem() throws Exception {
        WidgetPage w = note(20);
        // Item 0 opens the selected widget's preferences as a FormScreen titled with its name.
        Emulator.command(m.item0);
        assertTrue(Emulator.current() instanceof FormScreen);
        assertEquals("Note", Emulator.current().getTitle());
        assertEquals("Paris", text(0).getString());
        text(0).setString("Rome");
        Emulator.command(m.cancelCommand);
        assertSame(app, Emulator.current());
        assertEquals("Paris", w.getAttr("prefs.city.value"));

        Emulator.command(m.item0);
        // Quotes, an ampersand and angle brackets check how the value is stored and escaped.
        text(0).setString("Rome \"B&B\" <2>");
        choice(1).setSelectedIndex(1, true);
        Emulator.command(m.saveCommand);
        assertSame(app, Emulator.current());
        // Saving fires the script's onPropertyChanged, which writes out.data.
        assertEquals("unit=f", w.getAttr("out.data"));
        assertEquals("Rome \"B&B\" <2> f", stored().get("#20.city") + " " + stored().get("#20.unit"));
        // In the layout, quote, ampersand and < are escaped, while > stays as it is.
        assertTrue(layout(), layout().indexOf("id=\"20\" city=\"Rome &quot;B&amp;B&quot; &lt;2>\" unit=\"f\"") > 0);
        // the desktop built again from what is stored, as the next start does
        app.restart(false, false, false, false);
        Emulator.settle();
        // A new page object, built from what was stored, still shows the saved values.
        assertNotSame(w, app.widgetAt(20));
        Emulator.command(m.item0);
        assertEquals("Rome \"B&B\" <2> 1", text(0).getString() + " " + choice(1).getSelectedIndex());
        Emulator.command(m.cancelCommand);
        app.removeWidget(app.widgetAt(20));
    }

    @Test
    public void prevAndNextMoveTheFocus() throws Exception {
        Emulator.command(m.nextCommand);
        assertSame(app.widgetAt(2), app.selectedElement);
        Emulator.command(m.prevCommand);
        assertSame(app.widgetAt(1), app.selectedElement);
        Emulator.command(m.prevCommand);
        // prev from the first widget wraps around to the last child of the root.
        assertSame(app.root.children.lastElement(), app.selectedElement);
    }

    @Test
    public void refreshFetchesTheWidgetsAgain() throws Exception {
        WidgetPage clock = app.widgetAt(1);
        // The number of requests served so far, so only fetches made after it are counted.
        int n = Emulator.server.served().size();
        clock.applyAttribute("last.data", "old");
        Emulator.command(m.refreshItem);
        assertTrue(Emulator.server.served().lastIndexOf("clock/clock.xml") >= n);
        // A new page object without the "old" value shows that the clock was fetched and built
        // again.
        assertNotSame(clock, app.widgetAt(1));
        assertEquals("-", app.widgetAt(1).getAttr("last.data"));
        assertSame(app.widgetAt(1), app.selectedElement);
    }

    @Test
    public void selectAndEditStoreTheTextOfATextbox() throws Exception {
        WidgetPage w = note(24);
        Emulator.command(app.selectCommand);
        // Select puts the App in mode 3, where Edit acts on the widget's textbox.
        assertEquals(3, app.mode);
        Emulator.command(app.editCommand);
        TextBox t = (TextBox) Emulator.current();
        assertEquals("Memo hello", t.getTitle() + " " + t.getString());
        t.setString("never");
        Emulator.command(m.cancelCommand);
        assertEquals("hello", w.getAttr("memo.value"));
        // Edit, the menu's last line, picked with the soft key: the script hears of the new text
        Emulator.key(-6);
        // The menu is a private field of App, read through reflection to put its selection on the
        // last line.
        java.lang.reflect.Field f = App.class.getDeclaredField("menu");
        f.setAccessible(true);
        SoftKeyMenu menu = (SoftKeyMenu) f.get(app);
        menu.selectedIndex = menu.commands.size() - 1;
        Emulator.key(DesktopTest.FIRE);
        ((TextBox) Emulator.current()).setString("bye");
        Emulator.command(m.saveCommand);
        assertSame(app, Emulator.current());
        assertEquals("bye", w.getAttr("memo.value"));
        // Saving updates memo.value and fires the script, which writes "memo=bye".
        assertEquals("memo=bye", w.getAttr("out.data"));
        // the right soft key ends the select mode and its frame; the menu then runs its first line
        Emulator.key(-7);
        assertEquals(0, app.mode);
        assertEquals(0, w.focusIndex);
        Emulator.key(-6);
        Emulator.key(DesktopTest.FIRE);
        // The menu's first line opens an SmsForm, and its back command leaves it.
        Emulator.command(((SmsForm) Emulator.current()).backCommand);
        app.removeWidget(w);
    }

    @Test
    public void starRefreshesAndSevenSharesTheSelectedWidget() throws Exception {
        app.widgetAt(1).applyAttribute("last.data", "-");
        Emulator.command(m.itemStar);
        // The star key refreshed the clock, whose last.data became "refreshed".
        assertEquals("refreshed", app.widgetAt(1).getAttr("last.data"));
        Emulator.command(m.item7);
        SmsForm f = (SmsForm) Emulator.current();
        // The share form starts with the widget's name as its message.
        assertEquals("clock", f.messageField.getString());
        f.numberField.setString("5553");
        f.messageField.setString("");
        int n = Connection.sent.size();
        Emulator.command(f.sendCommand);
        // The send finishes later, so the test waits up to 5000 ms for the new entry.
        Emulator.waitFor(() -> Connection.sent.size() > n, 5000);
        assertArrayEquals(new String[] {"5553", CachedResource.baseUrl + "clock/clock.xml " + Localizer.getLine(68)},
            Connection.sent.get(n));
    }

    @Test
    public void submenuLineTappedIsThePickedOneAndTheMenuOpensAgainWithoutTheSubmenu() throws Exception {
        // the submenu of Widget, opened with the keys, is drawn 4 pixels above a top-level box of
        // its height, or at Widget's line where that is higher
        Emulator.key(-6);
        java.lang.reflect.Field f = App.class.getDeclaredField("menu");
        f.setAccessible(true);
        SoftKeyMenu menu = (SoftKeyMenu) f.get(app);
        menu.selectedIndex = menu.commands.indexOf(m.widgetItem);
        // RIGHT on the Widget line opens its submenu.
        Emulator.key(DesktopTest.RIGHT);
        Emulator.screen();
        SoftKeyMenu sub = m.widgetItem.owner;
        // For example, a height of 320, a box of 80 and an offset of 20 give 215, while a menuY of
        // 100 with index 3 and lines of 20 give 162; the higher one, 162, is used.
        int top = Math.min(app.getHeight() - 1 - sub.menuBoxHeight - 4 - SoftKeyMenu.menuOffset,
            menu.menuY + 2 + menu.selectedIndex * menu.lineHeight);
        // a tap on the top row of its fourth line, Delete
        Emulator.display().pointerPressed(menu.menuWidth + 10, top + 2 + 3 * sub.lineHeight);
        Emulator.settle();
        alert(Localizer.getLine(33) + " : " + app.selectedElement.name + " ?", Command.CANCEL);
        // the next key goes to the menu, not to the closed submenu
        Emulator.key(-6);
        Emulator.key(DesktopTest.DOWN);
        // After the alert the menu is opened again, and DOWN moves its own selection to the line
        // after Widget.
        assertEquals(menu.commands.indexOf(m.widgetItem) + 1, menu.selectedIndex);
        Emulator.key(-7);
        assertFalse(menu.menuOpen);
    }

    /** Last: the program ends. */
    @Test
    public void zExitSavesTheSettingsStopsTheWorkerAndEndsTheMidlet() throws Exception {
        // The interval is only in memory; Exit must write it to the store.
        app.settings.putInt("refreshInterval", 240); // a change not saved yet
        Emulator.command(m.exitItem);
        assertTrue(app.exiting);
        assertEquals("240", stored().get("refreshInterval"));
        // Exit also stops CachedResource and removes the MIDlet's context.
        assertFalse(CachedResource.isRunning());
        assertNull(MIDletBridge.getMIDletContext(m));
    }
}
