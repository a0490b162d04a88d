package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The rssReader element in the running program. Its feeds and widgets come from a small HTTP
 * server of this test on 127.0.0.1 (reached through the batch proxy stand-in); /w/feed/NAME is a widget
 * whose script shows the first topic and the unread count of the feed NAME.
 */
public class RssFeedWidgetTest {
    static final Hashtable<String, String> files = new Hashtable<String, String>();
    static String base;
    static int ids = 70;

    @BeforeClass
    public static void start() throws Exception {
        base = Emulator.serve(uri -> {
            String path = uri.getPath();
            boolean widget = path.startsWith("/w/feed/") && !path.endsWith("languages.xml");
            return widget ? widget(path.substring(8)) : files.get(path);
        });
        Emulator.start();
    }

    static String widget(String feed) {
        return "<widget width=\"100%\" height=\"40\"><text name=\"topic\" x=\"2\" y=\"2\" data=\"-\"/>"
            + "<text name=\"count\" x=\"2\" y=\"20\" data=\"-\"/>"
            + "<rssReader name=\"rss\" title=\"News\" feed=\"" + base + feed + "\"/><script>\n"
            + "function onRssFeedLoaded(img)\ntopic.data = rss.firstTopic\ncount.data = rss.unread\nendfunction\n"
            + "function onRefresh()\nrss.refresh = 1\nendfunction\n</script></widget>";
    }

    static String rss(String... titles) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
            + "<link>http://news.example/</link>");
        for (String t : titles) {
            b.append("<item><title>" + t + "</title><link>http://news.example/" + t + "</link><description>Text of "
                + t + "</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>");
        }
        return b.append("</channel></rss>").toString();
    }

    /** Adds the widget of a feed to the desktop and waits for the feed; its rssReader. */
    static RssFeedWidget show(String feed) throws Exception {
        WidgetPage w = Emulator.addWidgets("<widget id=\"" + ++ids + "\" src=\"" + base + "w/feed/" + feed + "\"/>");
        final RssFeedWidget r = (RssFeedWidget) w.findChild("rss");
        Emulator.waitFor(() -> !"-".equals(text(r, "count")), 15000);
        return r;
    }

    static String text(Element e, String name) {
        return (String) ((Container) e.document).findChild(name).getAttr("data");
    }

    @Test
    public void readsTopicsKeepsWhatWasReadAcrossFetchesAndInTheStore() throws Exception {
        files.put("/news.xml", rss("Alpha", "Beta", "Gamma"));
        RssFeedWidget r = show("news.xml");
        assertEquals("Alpha", text(r, "topic"));
        assertEquals("3", text(r, "count"));

        // the list opens full screen with the unread count; OK reads the first topic, 3 the next
        r.applyAttribute("visible", "true");
        Emulator.settle();
        assertSame(Emulator.app.mainCanvas, Emulator.current());
        assertEquals(3, CommandMenu.actions.size());
        assertEquals("3", Emulator.app.mainCanvas.rightLabel);
        Emulator.key(-5);
        Emulator.key(51);
        assertTrue(r.showingItem);
        assertEquals(1, r.currentIndex);
        assertEquals("1", r.getAttr("unread"));
        Emulator.key(-7); // Back: the list
        assertTrue(!r.showingItem);

        // a new topic; * fetches again and what was read stays read
        files.put("/news.xml", rss("Delta", "Alpha", "Beta", "Gamma"));
        Emulator.key(42);
        Emulator.waitFor(() -> "Delta".equals(text(r, "topic")), 15000);
        assertEquals("2", text(r, "count"));
        Emulator.key(-7); // Back: the desktop
        assertSame(Emulator.app, Emulator.current());

        // what a restart reads back from the feed's record store
        RssFeedWidget again = new RssFeedWidget();
        again.feedUrl = r.feedUrl;
        assertTrue(RssFeedWidget.loadItemsOf(again));
        assertEquals(4, again.items.size());
        FeedItem beta = (FeedItem) again.items.elementAt(2);
        assertEquals("Beta", beta.title);
        assertEquals("http://news.example/Beta", beta.link);
        assertEquals(1, beta.seen);
        assertEquals(0, ((FeedItem) again.items.elementAt(0)).seen);
        assertEquals("Text of Beta", beta.loadDescription(r.feedUrl));
        assertEquals(2, again.countUnread());
    }

    @Test
    public void readsAtom() throws Exception {
        files.put("/atom.xml", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
            + "<link href=\"http://atom.example/\"/><entry><title>One &amp; only</title>"
            + "<link href=\"http://atom.example/1\"/><published>2024-01-02T00:00:00Z</published>"
            + "<content>First entry</content></entry><entry><title>Two</title><link href=\"http://atom.example/2\"/>"
            + "<content>Second</content></entry></feed>");
        RssFeedWidget r = show("atom.xml");
        assertEquals("One & only", text(r, "topic"));
        assertEquals("2", text(r, "count"));
        FeedItem one = (FeedItem) r.items.elementAt(0);
        assertEquals("http://atom.example/1", one.link);
        assertEquals("2024-01-02T00:00:00Z", one.pubDate);
        assertEquals("First entry", one.loadDescription(r.feedUrl));
    }

    @Test
    public void characterReferencesInTextAreDecodedAndOtherAmpersandHashesStay() throws Exception {
        files.put("/refs.xml", rss("Q&amp;#A; it&amp;#x2019;s"));
        RssFeedWidget r = show("refs.xml");
        assertEquals("Q&#A; it's", text(r, "topic"));
    }

    @Test
    public void missingFeedShowsItsErrorLine() throws Exception {
        RssFeedWidget r = show("gone.xml");
        assertTrue(RssFeedWidget.ERROR_NOT_FOUND.length() > 0);
        assertEquals(RssFeedWidget.ERROR_NOT_FOUND, text(r, "topic"));
        assertEquals("?", text(r, "count"));
        // the list without topics: Select does nothing and Back returns to the desktop
        r.applyAttribute("visible", "true");
        Emulator.settle();
        Emulator.key(-6);
        Emulator.key(-7);
        assertSame(Emulator.app, Emulator.current());
    }
}
