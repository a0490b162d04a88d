/*
 * These tests drive the emulated program's account handling. They type credentials into the
 * Options and Login forms, then check the account fields in memory, the settings record kept in
 * the record store, and the layout the server holds for the user. A local HTTP server, built once
 * in start(), serves widget XML whose scripts save the desktop, read the personal values and fetch
 * through the secure call. Its /echo path returns the raw query, so a test sees exactly what the
 * program sent. All tests share one running program, so loggedIn() logs in only when needed and
 * the tests can run in any order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The accounts (demo/demo on the stand-in, user id 1; carol/p&w1, user id 2) through the Options and Login forms and
 * through a widget's script. A small HTTP server of this test serves the widgets and a feed, and
 * answers /echo with the query it was asked with, as it was sent.
 */
public class AccountTest {
    /**
     * The serving lambda reads this at request time, so the widget bodies can name URLs on the
     * same server once serve() has returned and set it.
     */
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = Emulator.serve(uri -> {
            String path = uri.getPath();
            // The raw query keeps its percent escapes, so a password of p&w1 comes back as p%26w1
            // rather than decoded.
            return path.equals("/echo") ? uri.getRawQuery()
                : path.equals("/acct.xml") ? "<widget width=\"100%\" height=\"20\"><text name=\"out\" width=\"900\" data=\"-\"/>"
                    + "<script>\nfunction onUrlFetched(id, body, code)\nout.data = body\nendfunction\n"
                    + "function keep()\ncreateWidget(\"&lt;widget id='82' src='" + base + "note.xml'/&gt;\")\n"
                    + "saveSettings()\nendfunction\nfunction secure()\nout.data = getPersonalValue(\"userId\") + "
                    + "getPersonalValue(\"userName\") + getPersonalValue(\"password\") + getPersonalValue(\"widgetId\")\n"
                    + "fetchURLSecure(\"" + base + "echo\")\nendfunction\n</script></widget>"
                : path.equals("/note.xml") ? "<widget width=\"100%\" height=\"20\"><text data=\"note\"/></widget>"
                : path.equals("/rss.xml") ? "<widget width=\"100%\" height=\"20\"><rssReader name=\"rss\" feed=\""
                    + base + "feed.xml\"/></widget>"
                : path.equals("/feed.xml") ? "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
                    + "<item><title>Alpha</title><link>http://news.example/a</link><description>A</description></item>"
                    + "</channel></rss>"
                : null;
        });
        // Emulator.start() creates the server, so the carol account can only be registered after
        // this call.
        Emulator.start();
        Emulator.server.account("carol", "p&w1");
    }

    /** Options: user name and password typed, Save. */
    static void options(String user, String pass) throws Exception {
        // The Options item must bring up optionsForm; fields 1 and 2 take the user name and
        // password, and Save sends them.
        Emulator.command(Emulator.midlet.optionsItem);
        Form f = Emulator.midlet.optionsForm;
        assertSame(f, Emulator.current());
        ((TextField) f.get(1)).setString(user);
        ((TextField) f.get(2)).setString(pass);
        Emulator.command(Emulator.midlet.saveCommand);
    }

    static void loggedIn() throws Exception {
        // A userId of 2 means carol is logged in; 1 (demo) or a negative value after a refused
        // login both lead to a fresh login.
        if (Emulator.app.userId != 2) {
            options("carol", "p&w1");
        }
        assertEquals(2, Emulator.app.userId);
    }

    /** The settings record the next start reads. */
    static Hashtable<String, String> stored() throws Exception {
        // The record holds an int count followed by that many key and value UTF pairs; a count of
        // zero or less yields an empty table.
        RecordStore rs = RecordStore.openRecordStore("Store_settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        Hashtable<String, String> h = new Hashtable<String, String>();
        for (int n = in.readInt(); n > 0; n--) {
            h.put(in.readUTF(), in.readUTF());
        }
        return h;
    }

    @Test
    public void optionsLoginShowsTheAccountAndAWrongPasswordIsRefused() throws Exception {
        options("demo", "wrong");
        // The refusal arrives as an Alert after the request returns, so the test polls for up to
        // five seconds.
        Emulator.waitFor(() -> Emulator.current() instanceof Alert, 5000);
        assertEquals(Localizer.getLine(51), ((Alert) Emulator.current()).getString());
        // A negative userId marks that no account is logged in.
        assertTrue(Emulator.app.userId < 0);
        Emulator.command(Alert.DISMISS_COMMAND);
        assertSame(Emulator.app, Emulator.current());

        options("demo", "demo");
        assertEquals(1, Emulator.app.userId);
        assertEquals("demo", Emulator.app.userName);
        assertEquals("demo", Emulator.app.password);
        assertSame(Emulator.app, Emulator.current());
        Hashtable<String, String> s = stored();
        assertEquals("1", s.get("userId"));
        assertEquals("demo", s.get("userName"));
        assertEquals("demo", s.get("password"));

        // the next form shows the account; empty fields send nothing and keep it
        options("other", "");
        assertEquals(1, Emulator.app.userId);
        assertEquals("demo", Emulator.app.userName);
        Emulator.command(Emulator.midlet.optionsItem);
        assertEquals("demo", ((TextField) Emulator.midlet.optionsForm.get(1)).getString());
        Emulator.command(Emulator.midlet.cancelCommand);
        assertSame(Emulator.app, Emulator.current());
    }

    @Test
    public void scriptSavesTheDesktopAndTheLoginFormSynchronizesItBackAfterClear() throws Exception {
        loggedIn();
        WidgetPage w = Emulator.addWidgets("<widget id=\"81\" src=\"" + base + "acct.xml\"/>");
        // keep() creates widget 82 and calls saveSettings(), which uploads the desktop for user 2;
        // the upload is asynchronous, so the test waits until the server's layout names note.xml.
        w.eventDispatcher.callScript("keep", new Vector());
        Emulator.settle();
        assertNotNull(Emulator.app.widgetAt(82));
        Emulator.waitFor(() -> Emulator.server.layout(2) != null && Emulator.server.layout(2).indexOf("note.xml") > 0, 5000);
        String layout = Emulator.server.layout(2);
        assertTrue(layout, layout.startsWith("<widgets>") && layout.indexOf("acct.xml") > 0);

        // Clear empties the desktop; logging in again must then rebuild both widgets from the
        // layout stored on the server.
        Emulator.command(Emulator.midlet.clearItem);
        assertNull(Emulator.app.widgetAt(82));
        assertNull(Emulator.app.widgetAt(81));

        Emulator.command(Emulator.midlet.loginItem);
        Form f = Emulator.midlet.loginForm;
        assertSame(f, Emulator.current());
        ((TextField) f.get(0)).setString("carol");
        ((TextField) f.get(1)).setString("p&w1");
        Emulator.command(Emulator.midlet.saveCommand);
        Emulator.waitFor(() -> Emulator.app.widgetAt(82) != null && Emulator.app.widgetAt(81) != null, 10000);
        assertEquals(2, Emulator.app.userId);
        assertSame(Emulator.app, Emulator.current());
    }

    @Test
    public void scriptReadsTheAccountAndFetchesWithIt() throws Exception {
        loggedIn();
        WidgetPage w = Emulator.addWidgets("<widget id=\"83\" src=\"" + base + "acct.xml\"/>");
        w.eventDispatcher.callScript("secure", new Vector());
        // The value is set synchronously as userId, userName, password and widgetId run together:
        // 2, carol, p&w1 and 83 give 2carolp&w183.
        assertEquals("2carolp&w183", w.findChild("out").getAttr("data"));
        Emulator.settle();
        // onUrlFetched later replaces the value with the echoed query, so the test waits for it to
        // change.
        Emulator.waitFor(() -> !"2carolp&w183".equals(w.findChild("out").getAttr("data")), 5000);
        // The secure fetch appends the account as the parameters userId, username, password and
        // wid, with the & in the password escaped as %26.
        assertEquals("userId=2&username=carol&password=p%26w1&wid=83", w.findChild("out").getAttr("data"));
    }

    @Test
    public void feedsGoThroughTheRssProxyOnceLoggedIn() throws Exception {
        loggedIn();
        RssFeedWidget r = (RssFeedWidget) Emulator.addWidgets("<widget id=\"84\" src=\"" + base + "rss.xml\"/>")
            .findChild("rss");
        // The feed loads in the background after the widget is added, so the test polls for its
        // single item.
        Emulator.waitFor(() -> r.items != null && r.items.size() == 1, 10000);
        FeedItem a = (FeedItem) r.items.elementAt(0);
        assertEquals("Alpha", a.title);
        // only the proxy's answer names the link's key
        assertEquals(AppUtil.urlEncode("http://news.example/a"), a.linkMd5);
    }
}
