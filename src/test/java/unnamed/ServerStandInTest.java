package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch proxy and widget server stand-ins serving the running program: srv/fetch.xml of the
 * test widget folder shows srv/green.png (8x8, pure green) and its script fetches srv/none.txt
 * (missing) and srv/hello.txt in one batch, writing code:body/ of each answer in its text "out".
 */
public class ServerStandInTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static WidgetPage show(int id) throws Exception {
        final WidgetPage w = Emulator.addWidgets("<widget id=\"" + id + "\" src=\"srv/fetch.xml\"/>");
        Emulator.waitFor(() -> w.findChild("out") != null && ((String) w.findChild("out").getAttr("data")).endsWith("server/"), 15000);
        return w;
    }

    static int greenPixels() {
        BufferedImage s = Emulator.screen();
        int n = 0;
        for (int x = 0; x < s.getWidth(); x++) {
            for (int y = 0; y < s.getHeight(); y++) {
                n += (s.getRGB(x, y) & 0xffffff) == 0x00ff00 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void servedWidgetAppearsWithItsImageAndItsScriptGetsTheBodies() throws Exception {
        WidgetPage w = show(81);
        assertTrue(Emulator.app.root.children.contains(w));
        // a capture may fall in a repaint: wait for the whole image
        Emulator.waitFor(() -> greenPixels() == 64, 3000);
        // the missing file answers 404 with no body, alone: the entry after it in the batch arrives
        assertEquals("404:/200:hello from the server/", w.findChild("out").getAttr("data"));
        Emulator.app.removeWidget(w);
    }

    @Test
    public void aProxyErrorStillFinishesEveryLoadOfItsBatch() throws Exception {
        WidgetPage w = show(85);
        String port = System.getProperty("http.proxyPort");
        // a proxy that answers 404 to every request
        System.setProperty("http.proxyPort", "" + URI.create(Emulator.serve(u -> null)).getPort());
        try {
            w.eventDispatcher.interpreter.execute("pic.src = \"blue.png\"");
            // the failed load reaches the image, and the page's spinner stops
            Emulator.waitFor(() -> w.loadingSpinner == 0, 10000);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        Emulator.app.removeWidget(w);
    }

    @Test
    public void anImageLetGoWhileItsReloadIsQueuedStillArrives() throws Exception {
        // srv/reload.xml: "old" and "pic" show green.png, pic reloading it; the page's script then
        // points old elsewhere, letting green.png go while pic's reload waits in the queue
        WidgetPage w = Emulator.addWidgets("<widget id=\"86\" src=\"srv/reload.xml\"/>");
        assertNotNull(((ImageElement) w.findChild("pic")).image);
        assertEquals(0, w.loadingSpinner);
        Emulator.app.removeWidget(w);
    }

    @Test
    public void anImageAskedForAgainWhileItsBatchDownloadsLeavesNoLoadQueued() throws Exception {
        // srv/pair.xml's script adds srv/shows.xml and then shows the missing gone.png, so both go
        // out in one batch; shows.xml arrives first and asks for gone.png while it downloads
        WidgetPage w = Emulator.addWidgets("<widget id=\"87\" src=\"srv/pair.xml\"/>");
        Emulator.waitFor(() -> Emulator.app.widgetAt(88) != null && Emulator.app.widgetAt(88).loadingSpinner == 0, 10000);
        assertEquals(0, w.loadingSpinner);
        Emulator.settle();
        Emulator.app.removeWidget(Emulator.app.widgetAt(88));
        Emulator.app.removeWidget(w);
    }

    @Test
    public void aSecondStartIsServedFromTheRecordStoreCache() throws Exception {
        Emulator.app.removeWidget(show(82));
        int asked = Emulator.server.served().size();
        // a new start rebuilds the cache's map from its record stores (CachedResource.startWorker)
        CachedResource.cacheMap = new Hashtable();
        CachedResource.initRms();
        WidgetPage w = show(83);
        assertNotNull(((ImageElement) w.findChild("pic")).image);
        // only what is never stored goes out again: the missing languages file and the script's fetches
        assertEquals(Arrays.asList("srv/languages.xml", "srv/none.txt", "srv/hello.txt"),
            Emulator.server.served().subList(asked, Emulator.server.served().size()));
        Emulator.app.removeWidget(w);
    }

    @Test
    public void aboutShowsTrafficCountersThatGrowWithTheLoads() throws Exception {
        int sent = CachedResource.bytesSent;
        int received = CachedResource.bytesReceived;
        Emulator.app.removeWidget(show(84));
        assertTrue(CachedResource.bytesSent > sent + "url0=widgets.vendor.example/mob/srv/fetch.xml".length());
        assertTrue(CachedResource.bytesReceived > received + "hello from the server".length());

        Emulator.command(Emulator.midlet.aboutItem);
        String about = ((Alert) Emulator.current()).getString();
        int r = CachedResource.bytesReceived * 10 >> 10;
        int s = CachedResource.bytesSent * 10 >> 10;
        assertTrue(about, about.indexOf(" : " + r / 10 + "," + r % 10 + "\n") > 0);
        assertTrue(about, about.indexOf(" : " + s / 10 + "," + s % 10 + "\n") > 0);
        assertTrue(about, about.indexOf(" : " + (r + s) / 10 + "," + (r + s) % 10 + "\n") > 0);
    }
}
