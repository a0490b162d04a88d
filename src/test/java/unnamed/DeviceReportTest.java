package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device report the running program sends at its start to the stand-in, with the stand-in's
 * default jobs: class javax.microedition.lcdui.Canvas, class javax.bluetooth.LocalDevice,
 * property microedition.platform.
 */
public class DeviceReportTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.server.reports().size() > 0, 30000);
    }

    static boolean has(List<String> report, String start) {
        for (String line : report) {
            if (line.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void reportOfTheEmulatedPhoneAnswersItsJobs() {
        List<String> r = Emulator.server.reports().get(0);
        assertTrue(r.toString(), r.contains("javax.microedition.lcdui.Canvas|1.0|TRUE"));
        assertTrue(r.toString(), has(r, "javax.bluetooth.LocalDevice|1.0|FALSE"));
        assertTrue(r.toString(), r.contains("MEPROP.microedition.platform|1.0|" + System.getProperty("microedition.platform")));
        // its own tests: the profiles property of the emulated phone, the stand-in messaging API
        assertTrue(r.toString(), r.contains("JSR.118|1.0|TRUE"));
        assertTrue(r.toString(), r.contains("JSR.120|1.0|TRUE"));
        assertTrue(r.toString(), r.contains("App.name|1.0|Mobidgets"));
        assertTrue(r.get(2), r.get(2).startsWith("HID|1.0|H"));
    }

    @Test
    public void aSecondRunKeepsTheStoredHardwareId() throws Exception {
        String hid = Emulator.server.reports().get(0).get(2);
        Emulator.server.jobs("j172-javax.microedition.lcdui.Canvas|j900");
        // jobs.php offers a new id each time; the one in the "mobilezoo" store is kept
        new DeviceReportClient("Brimelia", "Mobidgets", "1.0.0", "-1", Emulator.midlet, Emulator.app, true).run();
        List<String> r = Emulator.server.reports().get(1);
        assertEquals(hid, r.get(2));
        assertTrue(r.toString(), r.contains("JSR.172|1.0|TRUE"));
        // a j job without its class is skipped
        assertTrue(r.toString(), !has(r, "JSR.900"));
    }
}
