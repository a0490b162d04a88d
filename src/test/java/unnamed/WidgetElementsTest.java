/*
 * Each test adds one widget from the elems folder at x 0, y 80, changes its attributes through the
 * widget's script interpreter or keys, and checks colours of single screen pixels or counts them
 * in small rectangles. A local HTTP server, started once before the emulator, serves a slow PNG
 * that is green on its first request and blue after, so a test can see the loading spinner and
 * then tell a first load from a reload. The last added widget is kept in page, and the @After
 * method removes it and shows the app again, so tests do not see each other's widgets or screens.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Elements of the widget files in widgets/elems, seen on the running program's screen, with
 * attributes from the file, from saved "#id.name" values and from scripts.
 */
public class WidgetElementsTest {
    /**
     * Built from the port the server actually got; every path gets the same image, since the
     * handler is bound to "/".
     */
    static String slowUrl;
    /**
     * Counts the answered requests; only the first is answered green.
     */
    static int served;
    /**
     * Set by add and removed after each test; each test adds one widget, so none stays on the
     * root.
     */
    static WidgetPage page;

    @BeforeClass
    public static void setUp() throws Exception {
        // an image that takes a while, green the first time, then blue
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A fresh 10x6 image per request, one pixel per i: i = 13 paints x 3, y 1.
        http.createContext("/", x -> {
            BufferedImage b = new BufferedImage(10, 6, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 60; i++) {
                b.setRGB(i % 10, i / 10, served == 0 ? 0x00ff00 : 0x0000ff);
            }
            // Incremented after painting, so request one is green and every later one blue.
            served++;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(b, "png", png);
            try {
                // The 1.5 s pause before the headers keeps a load pending long enough for a shot
                // to catch the activity icon instead of the image.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        http.start();
        // Port 0 at creation lets the system pick a free port, read back here.
        slowUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/p.png";
        start();
        // Waits for the startup scripts to finish, so they cannot repaint or change state in the
        // middle of a test.
        waitFor(() -> !WidgetScriptStarter.running, 30000);
    }

    @After
    public void remove() throws Exception {
        app.removeFromRoot(page);
        // A test may end on a form, text box or alert; this returns the display to the widget
        // screen before the next test.
        app.showDisplayable(app);
        settle();
    }

    static WidgetPage add(int id, String file) throws Exception {
        // y 80 puts the widget's top at screen row 80, so a point like (2, 82) is two rows into
        // the widget.
        return page = addWidgets("<widget id=\"" + id + "\" src=\"elems/" + file + "\" x=\"0\" y=\"80\"/>");
    }

    static void run(WidgetPage w, String script) throws Exception {
        w.eventDispatcher.interpreter.execute(script);
        // Repaints after the script, so a following shot shows its changes.
        w.repaintScreen();
    }

    /** The screen as painted by now, or after a full paint. */
    static BufferedImage shot(boolean repaint) throws Exception {
        // With repaint false the display component's current image is read without a new paint,
        // which shows what a background task or a timer has painted by itself.
        BufferedImage b = repaint ? screen() : (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu
            .device.impl.DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
        // The pause comes after the capture, so consecutive shots are spread out: the eight shots
        // of the animation loop span about 3.2 s.
        Thread.sleep(400);
        return b;
    }

    static int rgb(BufferedImage b, int x, int y) {
        // Masks off alpha so colours compare as 0xRRGGBB.
        return b.getRGB(x, y) & 0xffffff;
    }

    static void is(int color, BufferedImage b, int x, int y) {
        // Compares hex strings so a failing assert prints both colours readably.
        assertEquals(Integer.toHexString(color), Integer.toHexString(rgb(b, x, y)));
    }

    /**
     * Scans the w by h rectangle row by row: with w 30, i 35 reads (x + 5, y + 1).
     */
    static int count(BufferedImage b, int x, int y, int w, int h, int color) {
        int n = 0;
        for (int i = 0; i < w * h; i++) {
            n += rgb(b, x + i % w, y + i / w) == color ? 1 : 0;
        }
        return n;
    }

    @Test
    public void imagesFromTheWidgetFolderInTheirModesWithTheSpinnerWhileLoading() throws Exception {
        app.settings.put("#21.bgColor", "0xc0c0ff");
        Image icon = Image.createImage(12, 12);
        Graphics g = icon.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 12, 12);
        // A magenta activity icon, so a pending load is told apart by the colour 0xff00ff.
        App.setActivityIcon(icon, 1);
        WidgetPage w = add(21, "img.xml");
        // Gives the background resize time to finish before the unrepainted shot.
        Thread.sleep(1000);
        // the resized copy, made in the background, is painted when ready
        BufferedImage s = shot(false);
        is(0x000000, s, 16, 90);
        is(0xff0000, s, 30, 90);
        s = shot(true);
        is(0x000000, s, 2, 82);
        is(0xc0c0ff, s, 12, 82); // the saved bgColor
        assertEquals(3, count(s, 50, 82, 30, 1, 0x000000)); // repeat: three tiles a row
        is(0x000000, s, 50, 99);
        is(0xff0000, s, 99, 82); // align right: ends at x
        is(0xc0c0ff, s, 101, 82);
        is(0x0000ff, s, 25, 106); // an absolute src

        run(w, "plain.src = \"" + slowUrl + "\"");
        // Taken during the server's 1.5 s pause, so the icon, not the image, is at (88, 100).
        is(0xff00ff, shot(true), 88, 100);
        waitFor(() -> w.loadingSpinner == 0, 10000);
        s = shot(true);
        is(0xc0c0ff, s, 88, 100);
        is(0x00ff00, s, 2, 82);
        // reload makes the same URL go out again; served is now 1, so the answer is blue.
        run(w, "plain.reload = \"true\"\nplain.src = \"" + slowUrl + "\"\nbig.mode = \"repeat\"");
        // Lets the reload start before waiting, so the wait does not pass on the spinner's zero
        // from the first load.
        Thread.sleep(300);
        waitFor(() -> w.loadingSpinner == 0, 10000);
        s = shot(true);
        is(0x0000ff, s, 2, 82);
        // After big.mode becomes repeat, the 30 pixels from x 16 hold three black tile edges.
        assertEquals(3, count(s, 16, 82, 30, 1, 0x000000));
    }

    @Test
    public void textsWrapAlignAndTakeStyleSizeShadowAndABitmapFont() throws Exception {
        WidgetPage w = add(22, "text.xml");
        BufferedImage s = shot(true);
        assertEquals(3, ((TextItem) w.findChild("wrap")).lines.length);
        Font big = ((TextItem) w.findChild("big")).font;
        assertTrue(big.getSize() == Font.SIZE_LARGE && big.isBold() && big.isUnderlined());
        assertTrue(count(s, 150, 130, 20, 12, 0x000000) > 0);
        assertEquals(0, count(s, 171, 130, 5, 12, 0x000000));
        assertTrue(count(s, 90, 110, 40, 12, 0x000000) > 0);
        // the glyphs of tiny.fnt: A is 01110 over its bar 11111 three rows down
        is(0xffffe0, s, 2, 150);
        is(0xff0000, s, 3, 150);
        // The bar 11111 of A gives five red pixels in row 153, three rows below the glyph's top at
        // 150.
        assertEquals(5, count(s, 2, 153, 5, 1, 0xff0000));

        run(w, "shadow.shadowColor = \"0xff0000\"\nbig.data = \"BA\"\nbig.font = \"elems/tiny.fnt\"");
        s = shot(true);
        // Once shadowColor is red, no black shadow pixels stay in that area.
        assertEquals(0, count(s, 90, 110, 40, 12, 0x000000));
        assertTrue(count(s, 90, 110, 40, 12, 0xff0000) > 0);
        // B's top row 11110 gives four pixels of 0x008000 in the six columns from x 90.
        assertEquals(4, count(s, 90, 82, 6, 1, 0x008000)); // B: 11110
    }

    @Test
    public void animationsPolygonPlaceholderStyleClassAndTheViewOfTheSelectedWidget() throws Exception {
        WidgetPage w = add(23, "shapes.xml");
        BufferedImage s = shot(true);
        is(0x00c800, s, 3, 83); // frame 1 of the strip
        is(0x0000ff, s, 60, 96); // the triangle points up
        is(0xe0ffe0, s, 52, 105);
        is(0x800080, s, 85, 85);
        is(0x000000, s, 120, 100); // the ad placeholder
        assertTrue(count(s, 2, 130, 50, 12, 0xff0000) > 0); // shadow of the style "loud"
        java.util.Set<Integer> frames = new java.util.HashSet<Integer>();
        // Eight unrepainted shots about 400 ms apart; only the animator's own repaints can make
        // them differ.
        for (int i = 0; i < 8; i++) {
            frames.add(rgb(shot(false), 21, 83)); // the animator's timer repaints
        }
        assertTrue(frames.toString(), frames.size() > 1);

        // spin.timer 0 stops that animation, so its pixel must keep one frame over the 700 ms
        // below.
        run(w, "strip.numAnim = 3\narrow.angle = 90\nspin.timer = 0");
        s = shot(true);
        is(0xffff00, s, 3, 83);
        is(0xe0ffe0, s, 60, 96); // now it points left
        is(0x0000ff, s, 52, 105);
        int frame = rgb(s, 21, 83);
        Thread.sleep(700);
        assertEquals(frame, rgb(shot(true), 21, 83));

        // FIRE on the widget shows its view centred or, with mode full, on the whole screen
        app.focusWidget(23);
        // key -5 is FIRE; the second press closes the view again, as the page's colour at (30,
        // 145) shows.
        key(-5);
        s = shot(true);
        is(0x202060, s, 30, 82);
        is(0xffffff, s, 27, 180);
        key(-5);
        is(0xe0ffe0, shot(true), 30, 145);
        run(w, "details.mode = \"full\"");
        key(-5);
        is(0x202060, shot(true), 1, 170);
        // Closes the full view before the @After method runs.
        key(-5);
    }

    @Test
    public void timersRunTheirOnTimerOrThePagesOnTimerFiredWhileThePageIsVisible() throws Exception {
        WidgetPage w = add(24, "timer.xml");
        Thread.sleep(1200);
        // After 1.2 s the element's own timer has fired at least four times and the page's timer
        // at least twice.
        assertTrue(Element.toInt(w.getAttr("own.data")) >= 4);
        assertTrue(Element.toInt(w.getAttr("page.data")) >= 2);
        run(w, "this.visible = \"false\"");
        // Lets a tick already under way finish before the value is sampled.
        Thread.sleep(100);
        Object own = w.getAttr("own.data");
        Thread.sleep(700);
        assertEquals(own, w.getAttr("own.data"));
        run(w, "this.visible = \"true\"");
        Thread.sleep(700);
        assertNotEquals(own, w.getAttr("own.data"));
    }

    @Test
    public void prefsFormShowsEachFieldTypeAndSavesAndTheEditCommandEditsATextbox() throws Exception {
        app.settings.put("#25.city", "Nice");
        WidgetPage w = add(25, "form.xml");
        app.focusWidget(25);
        // KEY_NUM0 on the focused widget opens its settings form, whose items are checked in
        // order.
        key(Canvas.KEY_NUM0);
        Form f = (Form) current();
        assertEquals("Settings", f.getTitle());
        assertEquals("Nice", ((TextField) f.get(0)).getString());
        assertEquals(TextField.PASSWORD, ((TextField) f.get(1)).getConstraints());
        assertEquals(TextField.PHONENUMBER, ((TextField) f.get(2)).getConstraints());
        ChoiceGroup unit = (ChoiceGroup) f.get(3), size = (ChoiceGroup) f.get(4), show = (ChoiceGroup) f.get(5);
        assertEquals("Fahrenheit m", unit.getString(unit.getSelectedIndex()) + " " + size.getString(size.getSelectedIndex()));
        assertTrue(show.isSelected(0) && show.isSelected(1));
        assertTrue(((StringItem) f.get(6)).getText().startsWith("Press")); // button
        assertTrue(((StringItem) f.get(7)).getText().startsWith("example")); // link
        assertEquals("v1", ((StringItem) f.get(8)).getText());
        // The field named secret is shown under no label.
        for (int i = 0; i < f.size(); i++) {
            assertNotEquals("secret", f.get(i).getLabel());
        }
        ((TextField) f.get(0)).setString("Lyon");
        command(midlet.saveCommand);
        // Saving writes the field under the "#25.city" key that the test set before the widget was
        // added.
        assertEquals("Lyon", app.settings.getString("#25.city", null));

        // Enters select mode, in which FIRE opens the note's text box instead of the widget's
        // onSelected.
        midlet.commandAction(app.selectCommand, app);
        key(-5);
        TextBox box = (TextBox) current();
        assertEquals("hello", box.getString());
        box.setString("bye");
        command(midlet.saveCommand);
        assertEquals("bye", w.getAttr("note.value"));
        app.setSelectMode(false);

        // a form of inputs that the widget's onSelected shows
        key(-5);
        assertEquals("why", ((TextField) ((Form) current()).get(0)).getString());
        // its onChanged hides a field: the form drops it, past the text that is no field
        FormScreen ask = (FormScreen) current();
        ((TextField) ask.get(0)).setString("how");
        // A MIDP listener is not called for setString from code, so the change is reported by
        // hand.
        ask.itemStateChanged(ask.get(0));
        assertEquals(1, ask.size());
        command(midlet.cancelCommand);

        // a choice whose label begins the label of the one before it (the stat field has no item)
        app.focusWidget(25);
        key(Canvas.KEY_NUM0);
        ((ChoiceGroup) ((Form) current()).get(9)).setSelectedIndex(1, true);
        command(midlet.saveCommand);
        assertEquals("daily", app.settings.getString("#25.when", null));
    }

    @Test
    public void aSecureSrcLoadsAndASecondImageSlidesInAfterTheFirst() throws Exception {
        WidgetPage w = add(27, "img.xml");
        run(w, "tiles.src = \"https://widgets.vendor.example/mob/elems/strip.png\"\nslide.src = \"strip.png\"");
        settle();
        is(0x00c800, shot(true), 65, 84); // the strip, cut to the 30 pixels of tiles
        // The second image slides in over time, so the point it reaches at x 125 is polled for up
        // to 16 s.
        waitFor(() -> rgb(shot(true), 125, 84) == 0x00c800, 16000);
    }

    @Test
    public void aFontThatCannotBeReadLeavesTheFilesFetchedWithItLoaded() throws Exception {
        add(28, "fonts.xml");
        is(0xff0000, shot(true), 22, 84);
    }

    @Test
    public void unknownTagsAreSkippedAndPluginTagsMadeFromTheirClass() throws Exception {
        WidgetPage w = add(26, "plugin.xml");
        assertTrue(w.findChild("dot") instanceof com.brimelia.plugins.Dot);
        // An unknown tag makes no child, so a lookup of its name gives null.
        assertNull(w.findChild("gizmo"));
        BufferedImage s = shot(true);
        is(0x00a000, s, 3, 83);
        is(0x0000ff, s, 41, 83);
    }

    @Test
    public void aScriptInsertsAnElementThatIsDrawnAndATapFindsTheChildUnderIt() throws Exception {
        WidgetPage w = add(27, "plugin.xml");
        // Before the insert, point (48, 90) lies on the child named after.
        assertEquals("after", w.hitTest(48, 90).name);
        run(w, "var n = this.createElement(\"text\")\nn.setAttrValue(\"data\", \"NEW\")\nn.x = 60\nn.y = 2\n"
            + "this.insertBefore(n, after)\ndot.data = n.getAttrValue(\"data\")");
        // dot.data equals "NEW" only if getAttrValue returned what setAttrValue stored.
        assertEquals("NEW", w.getAttr("dot.data"));
        // n.x 60 and n.y 2 inside a widget at y 80 put the new text from screen point (60, 82).
        assertTrue(count(shot(true), 60, 82, 30, 14, 0x000000) > 0);
    }
}
