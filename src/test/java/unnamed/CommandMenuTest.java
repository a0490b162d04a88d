package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The page of an html widget laid out by CommandMenu on MainCanvas in the running program. The
 * widget comes from a small HTTP server of this test; its onLinkPressed puts the link in the
 * page's title.
 */
public class CommandMenuTest {
    static final String PAGE = "&lt;b&gt;&lt;h1&gt;Hello&lt;/h1&gt;&lt;/b&gt;&lt;hr size=1&gt;"
        + "&lt;li&gt;&lt;a href=first&gt;First&lt;/a&gt;&lt;/li&gt;&lt;br&gt;&lt;li&gt;&lt;a href=second&gt;Second&lt;/a&gt;&lt;/li&gt;"
        + "&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;&lt;br&gt;"
        + "&lt;a href=third&gt;Third&lt;/a&gt;&lt;left href=opts&gt;Options&lt;/left&gt;";
    static String widget;

    @BeforeClass
    public static void start() throws Exception {
        String base = Emulator.serve(uri -> !uri.getPath().equals("/page.xml") ? null
            : "<widget width=\"100%\" height=\"30\"><html name=\"page\" title=\"Links\" data=\"" + PAGE
                + "\"/><script>\nfunction onLinkPressed(link)\npage.title = link\nendfunction\n</script></widget>");
        widget = "<widget id=\"61\" src=\"" + base + "page.xml\"/>";
        Emulator.start();
    }

    static Action action(int i) {
        return (Action) CommandMenu.actions.elementAt(i);
    }

    @Test
    public void pageOfAnHtmlWidgetFollowsTheSelectedLinkAndBackReturnsToTheDesktop() throws Exception {
        HtmlView page = (HtmlView) Emulator.addWidgets(widget).findChild("page");
        page.applyAttribute("visible", "true");
        Emulator.settle();
        assertSame(MainCanvas.getInstance(), Emulator.current());
        assertEquals(3, CommandMenu.actions.size());
        assertEquals("first", action(0).data);
        assertEquals(0, CommandMenu.selectedIndex);

        // DOWN steps to the next link, scrolling when it is off screen; FIRE gives it to the script
        Emulator.key(-2);
        assertEquals(1, CommandMenu.selectedIndex);
        assertEquals(0, MainCanvas.scrollOffset);
        Emulator.key(-2);
        assertEquals(2, CommandMenu.selectedIndex);
        assertTrue(MainCanvas.scrollOffset > 0);
        Emulator.key(-5);
        assertEquals("third", page.title);

        // the soft key the page names sends its href; Back stays on the other one
        Emulator.key(-6);
        assertEquals("opts", page.title);
        Emulator.key(-7);
        assertSame(Emulator.app, Emulator.current());
        assertEquals(0, CommandMenu.actions.size());
    }

    @Test
    public void linksWrapWithAnUnderlinePerLineAndNestedFontColorsComeBack() {
        MainCanvas.getInstance().layout(Config.defaultLayout);
        new CommandMenu().setContent(null, "<html><body text=#102030 link=blue><title>T</title>x <a href=a>one</a> "
            + "<font color=red>r<font color=#00ff00>g</font>s</font> t<br><a href=b>so"
            + " many words in a link that is much too long for one line of the screen</a></body></html>", true);

        assertEquals(2, CommandMenu.actions.size());
        Action a = action(0);
        Action b = action(1);
        assertEquals("a", a.data);
        // one line: its top is also the top of the last line, and one underline the link's width
        assertEquals(a.y, a.height);
        assertEquals(4, a.items.size());
        assertEquals("" + 0x0000ff, a.items.elementAt(0));
        assertEquals("" + (a.width - a.x), a.items.elementAt(3));
        assertTrue(b.y > a.y);
        assertTrue(b.height > b.y);
        assertEquals(1 + 3 * (1 + (b.height - b.y) / b.param), b.items.size());

        String colors = "";
        for (int i = 0; i < DisplayList.drawItems.size(); i++) {
            DrawOp op = (DrawOp) DisplayList.drawItems.elementAt(i);
            assertFalse("T".equals(op.text));
            assertTrue(op.kind != 0 || op.x + MainCanvas.smallFont.stringWidth(op.text) <= MainCanvas.displayList.width);
            if (op.text != null && op.text.length() == 1) {
                colors += op.text + Integer.toHexString(op.color) + " ";
            }
        }
        assertEquals("x102030 rff0000 gff00 sff0000 t102030 ", colors);
        MainCanvas.getInstance().release();
    }
}
