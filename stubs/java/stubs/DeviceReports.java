// Stand-in for the device report server http://reports.example (part of StubServer), as
// DeviceReportClient talks to it:
//   GET /jobs.php -> the job list, scrambled as fetchJobs reads it: byte 0 is the key (key ^ 0x4D,
//       key chosen at random), then every byte XORed with the key: 8 bytes of a new hardware id,
//       then the jobs "c<class>|j<jsr>-<class>|p<property>" separated by '|'.
//   POST /hunterupload1.4.php -> decodes the report with the low byte of the mbz-mbz-version header
//       ((b ^ salt) & 0x7F), lines "name|1.0|value" separated by CRLF; the first must be
//       "MBZ|1.0|<version>" and the count NITEMS + 5. A good report is printed line by line, kept
//       (StubServer.reports()) and answered 200 "OK <lines>"; any other 400.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

class DeviceReports {
    /** The jobs handed out when none are given on the command line (run.sh's): a class the phone has, one it lacks, a property. */
    static final String DEFAULT_JOBS = "cjavax.microedition.lcdui.Canvas|cjavax.bluetooth.LocalDevice|pmicroedition.platform";

    volatile String jobs = DEFAULT_JOBS;
    final List<List<String>> received = Collections.synchronizedList(new ArrayList<List<String>>());
    private final Random random = new Random();
    private int hids;

    synchronized StubServer.Reply jobs() {
        String hid = String.format("H%07d", ++hids);
        byte[] plain = (" " + hid + jobs).getBytes(StandardCharsets.ISO_8859_1);
        int key = random.nextInt(256);
        byte[] body = new byte[plain.length];
        body[0] = (byte) (key ^ 0x4D);
        for (int i = 1; i < plain.length; i++) {
            body[i] = (byte) (plain[i] ^ key);
        }
        return new StubServer.Reply(200, body, "application/octet-stream");
    }

    StubServer.Reply upload(Map<String, String> headers, byte[] body) {
        String version = headers.get("mbz-mbz-version");
        if (version == null) {
            return new StubServer.Reply(400, "no mbz-mbz-version");
        }
        version = version.trim();
        int salt;
        try {
            salt = Integer.parseInt(version) & 0xFF;
        } catch (NumberFormatException e) {
            return new StubServer.Reply(400, "bad mbz-mbz-version");
        }
        byte[] plain = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            plain[i] = (byte) ((body[i] ^ salt) & 0x7F);
        }
        String text = new String(plain, StandardCharsets.ISO_8859_1);
        List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\r\n")));
        if (lines.size() < 5 || !lines.get(0).equals("MBZ|1.0|" + version)
            || !lines.get(4).equals("NITEMS|1.0|" + (lines.size() - 5))) {
            return new StubServer.Reply(400, "bad report");
        }
        received.add(Collections.unmodifiableList(lines));
        for (String line : lines) {
            StubServer.log("  report " + line);
        }
        return new StubServer.Reply(200, "OK " + lines.size());
    }
}
