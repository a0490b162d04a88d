package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The elements of widget files (src/test/resources/widgets/elems) in the running program, checked
 * on the emulated screen: attributes from the file, from saved "#id.name" values and from scripts.
 */
public class WidgetElementsTest {
    static String slowUrl;
    static int served;

    @BeforeClass
    public static void start() throws Exception {
        // an image that comes after a while, green the first time, then blue
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            BufferedImage b = new BufferedImage(10, 6, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = b.getGraphics();
            g.setColor(new java.awt.Color(served++ == 0 ? 0x00ff00 : 0x0000ff));
            g.fillRect(0, 0, 10, 6);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(b, "png", png);
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        http.start();
        slowUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/p.png";
        Emulator.start();
        Emulator.waitFor(() -> !WidgetScriptStarter.running, 30000);
    }

    static WidgetPage add(int id, String file) throws Exception {
        return Emulator.addWidgets("<widget id=\"" + id + "\" src=\"elems/" + file + "\" x=\"0\" y=\"80\"/>");
    }

    static void run(WidgetPage w, String script) throws Exception {
        w.eventDispatcher.interpreter.execute(script);
        w.refresh2();
    }

    /** The screen as painted by now; repaint forces a full paint first. */
    static BufferedImage shot(boolean repaint) throws Exception {
        BufferedImage b = repaint ? Emulator.screen() : (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
            org.microemu.device.impl.DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
        Thread.sleep(400);
        return b;
    }

    static int rgb(BufferedImage b, int x, int y) {
        return b.getRGB(x, y) & 0xffffff;
    }

    static int count(BufferedImage b, int x, int y, int w, int h, int color) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                n += rgb(b, i, j) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void imagesFromTheWidgetFolderInTheirModesWithTheSpinnerWhileLoading() throws Exception {
        Emulator.app.settings.put("#21.bgColor", "0xc0c0ff");
        Image icon = Image.createImage(12, 12);
        javax.microedition.lcdui.Graphics g = icon.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 12, 12);
        App.setActivityIcon(icon, 1);
        WidgetPage w = add(21, "img.xml");
        Thread.sleep(1000);
        // the resized copy is made in the background, and its page is repainted when it is ready
        BufferedImage s = shot(false);
        assertEquals(0x000000, rgb(s, 16, 90));
        assertEquals(0xff0000, rgb(s, 30, 90));
        s = shot(true);
        assertEquals(0xc0c0ff, rgb(s, 1, 81));
        assertEquals(0x000000, rgb(s, 2, 82));
        assertEquals(0xff0000, rgb(s, 11, 87));
        assertEquals(0xc0c0ff, rgb(s, 12, 82));
        assertEquals(3, count(s, 50, 82, 30, 1, 0x000000)); // repeat: three tiles a row
        assertEquals(0x000000, rgb(s, 50, 99));
        assertEquals(0x000000, rgb(s, 90, 82)); // align right: ends at x
        assertEquals(0xc0c0ff, rgb(s, 100, 82));
        assertEquals(0x0000ff, rgb(s, 25, 106)); // an absolute src

        run(w, "plain.src = \"" + slowUrl + "\"");
        assertEquals(0xff00ff, rgb(shot(true), 88, 100));
        Emulator.settle();
        assertEquals(0, w.loadingSpinner);
        s = shot(true);
        assertEquals(0xc0c0ff, rgb(s, 88, 100));
        assertEquals(0x00ff00, rgb(s, 2, 82));
        run(w, "plain.reload = \"true\"\nplain.src = \"" + slowUrl + "\"\nbig.mode = \"repeat\"");
        Emulator.settle();
        s = shot(true);
        assertEquals(0x0000ff, rgb(s, 2, 82));
        assertEquals(3, count(s, 16, 82, 30, 1, 0x000000));
        Emulator.app.removeFromRoot(w);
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
        assertEquals(0xffffe0, rgb(s, 2, 150));
        assertEquals(0xff0000, rgb(s, 3, 150));
        assertEquals(5, count(s, 2, 153, 5, 1, 0xff0000));

        run(w, "shadow.shadowColor = \"0xff0000\"\nbig.data = \"BA\"\nbig.font = \"elems/tiny.fnt\"");
        s = shot(true);
        assertEquals(0, count(s, 90, 110, 40, 12, 0x000000));
        assertTrue(count(s, 90, 110, 40, 12, 0xff0000) > 0);
        assertEquals(4, count(s, 90, 82, 6, 1, 0x008000)); // B: 11110
        Emulator.app.removeFromRoot(w);
    }

    @Test
    public void animationsPolygonPlaceholderStyleClassAndTheViewOfTheSelectedWidget() throws Exception {
        WidgetPage w = add(23, "shapes.xml");
        BufferedImage s = shot(true);
        assertEquals(0x00c800, rgb(s, 3, 83)); // frame 1 of the strip
        assertEquals(0x0000ff, rgb(s, 60, 96)); // the triangle points up
        assertEquals(0xe0ffe0, rgb(s, 52, 105));
        assertEquals(0x800080, rgb(s, 85, 85));
        assertEquals(0x000000, rgb(s, 120, 100)); // the ad placeholder
        assertTrue(count(s, 110, 82, 50, 30, 0xff0000) > 50);
        assertTrue(count(s, 2, 130, 50, 12, 0xff0000) > 0); // shadow of the style "loud"
        assertEquals("styled", w.findChild("classy").getAttr("data"));
        java.util.Set<Integer> frames = new java.util.HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            frames.add(rgb(shot(false), 21, 83)); // the animator's timer repaints
        }
        assertTrue(frames.toString(), frames.size() > 1);

        run(w, "strip.numAnim = 3\narrow.angle = 90\nspin.timer = 0");
        s = shot(true);
        assertEquals(0xffff00, rgb(s, 3, 83));
        assertEquals(0xe0ffe0, rgb(s, 60, 96)); // now it points left
        assertEquals(0x0000ff, rgb(s, 52, 105));
        int frame = rgb(s, 21, 83);
        Thread.sleep(700);
        assertEquals(frame, rgb(shot(true), 21, 83));

        // FIRE on the widget shows its view centred, then closes it; mode full fills the screen
        Emulator.app.focusWidget(23);
        Emulator.key(-5);
        s = shot(true);
        assertEquals(0x202060, rgb(s, 30, 82));
        assertEquals(0xffffff, rgb(s, 27, 180));
        Emulator.key(-5);
        assertEquals(0xe0ffe0, rgb(shot(true), 30, 145));
        run(w, "details.mode = \"full\"");
        Emulator.key(-5);
        assertEquals(0x202060, rgb(shot(true), 1, 170));
        Emulator.key(-5);
        Emulator.app.removeFromRoot(w);
    }

    @Test
    public void timersRunTheirOnTimerOrThePagesOnTimerFiredWhileThePageIsVisible() throws Exception {
        WidgetPage w = add(24, "timer.xml");
        Thread.sleep(1200);
        assertTrue(Element.toInt(w.getAttr("own.data")) >= 4);
        assertTrue(Element.toInt(w.getAttr("page.data")) >= 2);
        run(w, "this.visible = \"false\"");
        Thread.sleep(100);
        Object own = w.getAttr("own.data");
        Thread.sleep(700);
        assertEquals(own, w.getAttr("own.data"));
        run(w, "this.visible = \"true\"");
        Thread.sleep(700);
        assertNotEquals(own, w.getAttr("own.data"));
        Emulator.app.removeFromRoot(w);
    }

    @Test
    public void prefsFormShowsEachFieldTypeAndSavesAndTheEditCommandEditsATextbox() throws Exception {
        Emulator.app.settings.put("#25.city", "Nice");
        WidgetPage w = add(25, "form.xml");
        Emulator.app.focusWidget(25);
        Emulator.midlet.commandAction(Emulator.midlet.item0, Emulator.app);
        Emulator.settle();
        Form f = (Form) Emulator.current();
        assertEquals("Settings", f.getTitle());
        assertEquals("Nice", ((TextField) f.get(0)).getString());
        assertEquals(TextField.PASSWORD, ((TextField) f.get(1)).getConstraints());
        assertEquals(TextField.PHONENUMBER, ((TextField) f.get(2)).getConstraints());
        ChoiceGroup unit = (ChoiceGroup) f.get(3);
        assertEquals("Fahrenheit", unit.getString(unit.getSelectedIndex()));
        ChoiceGroup size = (ChoiceGroup) f.get(4);
        assertEquals("m", size.getString(size.getSelectedIndex()));
        assertTrue(((ChoiceGroup) f.get(5)).isSelected(0) && ((ChoiceGroup) f.get(5)).isSelected(1));
        assertEquals(StringItem.BUTTON, ((StringItem) f.get(6)).getAppearanceMode());
        assertEquals(StringItem.HYPERLINK, ((StringItem) f.get(7)).getAppearanceMode());
        assertEquals("v1", ((StringItem) f.get(8)).getText());
        for (int i = 0; i < f.size(); i++) {
            assertNotEquals("secret", f.get(i).getLabel());
        }
        ((TextField) f.get(0)).setString("Lyon");
        Emulator.command(Emulator.midlet.saveCommand);
        assertEquals("Lyon", Emulator.app.settings.getString("#25.city", null));

        Emulator.midlet.commandAction(Emulator.app.selectCommand, Emulator.app);
        Emulator.key(-5);
        TextBox box = (TextBox) Emulator.current();
        assertEquals("hello", box.getString());
        box.setString("bye");
        Emulator.command(Emulator.midlet.saveCommand);
        assertEquals("bye", w.getAttr("note.value"));
        Emulator.app.setSelectMode(false);

        // a form of inputs that the widget's onSelected shows
        Emulator.key(-5);
        assertEquals("why", ((TextField) ((Form) Emulator.current()).get(0)).getString());
        Emulator.command(Emulator.midlet.cancelCommand);
        Emulator.app.removeFromRoot(w);
    }

    @Test
    public void unknownTagsAreSkippedAndPluginTagsMadeFromTheirClass() throws Exception {
        WidgetPage w = add(26, "plugin.xml");
        assertTrue(w.findChild("dot") instanceof com.brimelia.plugins.Dot);
        assertNull(w.findChild("gizmo"));
        BufferedImage s = shot(true);
        assertEquals(0x00a000, rgb(s, 3, 83));
        assertEquals(0xe0e0e0, rgb(s, 25, 85));
        assertEquals(0x0000ff, rgb(s, 41, 83));
        Emulator.app.removeFromRoot(w);
    }
}
