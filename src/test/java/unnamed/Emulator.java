package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.function.Function;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.impl.DeviceImpl;

import com.brimelia.engine.MobidgetsMain;
import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/**
 * Starts the program as a user does: the server stand-ins, then MobidgetsMain in MicroEmulator
 * (headless) with the HTTP proxy pointing at them; drives it through the emulator's event queue.
 * One program per test JVM (surefire forks one per test class).
 */
public final class Emulator {
    public static StubServer server;
    public static MobidgetsMain midlet;
    public static App app;

    /** Starts the program with the widget server's folder of the tests, src/test/resources/widgets. */
    public static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        server = StubServer.start(0, new File("src/test/resources/widgets")).account("demo", "demo");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        // the emulated phone's system properties, read by the MIDlet with System.getProperty
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.locale", "en-US");
        File jad = File.createTempFile("mobidgets", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Mobidgets\nMIDlet-Vendor: Brimelia\nMIDlet-Version: 1.0.0\n");
        w.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "com.brimelia.engine.MobidgetsMain"});
        waitFor(new Condition() { public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() instanceof MobidgetsMain
                    && ((MobidgetsMain) MIDletBridge.getCurrentMIDlet()).mainCanvas != null; } }, 20000);
        midlet = (MobidgetsMain) MIDletBridge.getCurrentMIDlet();
        app = midlet.mainCanvas;
        // FIRE ends the splash's wait
        waitFor(new Condition() { public boolean holds() throws Exception {
            if (current() != app) {
                key(-5);
            }
            return current() == app; } }, 30000);
        // the desktop restarts once the widgets' scripts have started: what a test adds comes after
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof WidgetScriptStarter) {
                t.join(60000);
            }
        }
        settle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A key press and release through the event queue; waits until they are handled. */
    public static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** A command of the current screen, as the user picks it from the menu. */
    public static void command(Command c) throws Exception {
        display().commandAction(c, current());
        settle();
    }

    /** Lets the event queue and the loads in progress run out. */
    public static void settle() throws Exception {
        Thread.sleep(300);
        waitFor(new Condition() { public boolean holds() { return CachedResource.getPendingCount() == 0; } }, 15000);
        Thread.sleep(200);
    }

    /** Adds widgets to the desktop as a script's createWidget does, e.g. {@code <widget id="5" src="t/x.xml"/>}. */
    public static WidgetPage addWidgets(String widgets) throws Exception {
        WidgetPage w = (WidgetPage) app.root.parseXmlInto(null,
                new ByteArrayInputStream(("<widgets>" + widgets + "</widgets>").getBytes("UTF-8")), true);
        settle();
        return w;
    }

    /** Serves the body the function gives for each request's URI (null: 404) over HTTP on this machine; returns the base URL. */
    public static String serve(Function<URI, String> bodies) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String body = bodies.apply(x.getRequestURI());
            byte[] b = (body == null ? "not here" : body).getBytes("UTF-8");
            x.sendResponseHeaders(body == null ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The emulated screen as it is now. */
    public static BufferedImage screen() {
        display().repaint();
        return (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext()
                .getDisplayComponent()).getDisplayImage()).getImage();
    }

    private Emulator() {
    }
}
