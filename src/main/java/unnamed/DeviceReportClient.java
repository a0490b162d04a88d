/*
 * Gathers a device capability report on a background thread and posts it to a report server. run
 * first calls fetchJobs, which downloads and descrambles a job list and an eight-character
 * hardware id, kept between runs in a record store through loadHid and saveHid. run then adds
 * built-in measurements, fixed capability probes and one result per downloaded job to the shared
 * reportItems vector. upload turns that vector into a scrambled payload with buildPayload and
 * posts it in 1024-byte chunks. Progress and outcome are published through public static fields
 * (status, uploading, totalBytes, bytesSent, connected, result, error) that other code can poll
 * while the thread runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Collects the device capabilities and uploads them as a report (MIDP2).
 *
 */
public class DeviceReportClient implements Runnable {

    /**
     * Low 8 bits of the clock at class initialization, so 0 to 255; it is both the XOR key for the
     * upload payload and the low byte of clientVersion, so the key appears in the MBZ item and the
     * mbz-mbz-version header.
     */
    public static final int salt = (int)System.currentTimeMillis()&0xFF;
    /**
     * Example: salt 0x2A gives 0x0104032A; the constant's low byte is zero, so the OR leaves the
     * salt intact.
     */
    public static final int clientVersion = 0x01_04_0300 | salt; // salt in the lower byte

    /**
     * Progress text for a display, set at each stage by run, fetchJobs and upload.
     */
    public static String status = null;
    /**
     * Holds the upload's response body, or upload's error message when it failed, because upload
     * returns that message in place of a body.
     */
    public static String result = null;
    /**
     * Null while the report is being built; run sets it to "OK" after a clean upload, keeps the
     * message upload stored on failure, or sets "KO:" plus any exception that escaped upload.
     */
    public static String error = null;

    /**
     * Set during both the job download in fetchJobs and the payload upload; totalBytes and
     * bytesSent then describe that transfer, so bytesSent counts received bytes during the
     * download.
     */
    public static boolean uploading = false;
    public static int totalBytes = 0;
    public static int bytesSent = 0;
    /**
     * Volatile so a polling thread sees the change; set true once a connection has been opened by
     * fetchJobs or upload and never reset here.
     */
    public static volatile boolean connected = false;

    /**
     * Static, so every instance appends to the same vector; buildPayload inserts its header items
     * into it and they stay there afterward.
     */
    private static Vector reportItems = new Vector<>();
    private static Canvas canvas = null;
    private static MIDlet midlet = null;
    private static boolean fullScreen = false;

    private static String company = null;
    private static String appName = null;
    private static String appVersion = null;
    /**
     * url starts as the job address but upload overwrites it with the upload address; fetchJobs
     * builds its own address from baseUrl.
     */
    private String baseUrl = "http://reports.example";
    private String url = baseUrl + "/jobs.php";
    private String uid = null;
    private String hid = null;
    /**
     * Job type codes: the first character of each downloaded job selects the branch in run, and a
     * job starting with any other character adds no item.
     */
    private static final int POPEX = 'c'; // 1st class exists test
    private static final int POPR = 'j'; // 1st JSR package exists test
    private static final int POP = 'p'; // 1st prop test
    /**
     * Size of each write in upload and of the read buffer for response bodies.
     */
    private static final int BUFFER_CHUNK = 1024;

    /**
     * Stores the app identity (company, appName and appVersion in static fields shared by all
     * instances) and seeds the report with App.company, App.name and App.version; the ""+value
     * concatenation turns a null argument into the text "null". hid is not set here; fetchJobs
     * loads it or takes it from the server.
     */
    public DeviceReportClient(String company, String appName, String appVersion, String uid, MIDlet midlet, Canvas canvas, boolean fullScreen) {
        this.company = company;
        this.appName = appName;
        this.appVersion = appVersion;
        this.reportItems.addElement(new ReportItem("App.company", ""+company));
        this.reportItems.addElement(new ReportItem("App.name", ""+appName));
        this.reportItems.addElement(new ReportItem("App.version", ""+appVersion));
        this.canvas = canvas;
        this.midlet = midlet;
        this.fullScreen = fullScreen;
        this.uid = uid;
    }

    public void run() {

        // Filled by fetchJobs with one string per job; it stays empty if the job fetch fails, and
        // then only the built-in tests run.
        Vector classAndPropertyTests = new Vector();
        // Runs before any measurement and blocks on the network, so the hid and the server's job
        // list are ready before the report is built.
        classAndPropertyTests = fetchJobs(classAndPropertyTests, this); // stage 0 fetch jobs
        status = "Analysing genome"; // analysing
        // Requests a collection before sampling memory so freeMemory includes reclaimable space,
        // to the extent the VM honours the request.
        System.gc();
        // run default tests
        reportItems.addElement(new ReportItem("Runtime.totalMemory", ""+Runtime.getRuntime().totalMemory()));
        reportItems.addElement(new ReportItem("Runtime.freeMemory", ""+Runtime.getRuntime().freeMemory()));

        int iterations = 0;
        // count loop iterations within 1s
        long t0 = System.currentTimeMillis();
        // Rough CPU speed figure: Runtime.CPUInt is the number of iterations, each with a clock
        // read, that fit before more than 1000 ms have elapsed; the 10^9 bound only ends the loop
        // if the clock never passes that mark.
        for (int i = 0; i < 1000000000; i++) {
            if (System.currentTimeMillis() - t0 > 1000) {
                break;
            } // max.1s
            iterations++;
        }
        reportItems.addElement(new ReportItem("Runtime.CPUInt", ""+iterations));

        // Get Screen Color Depth & Resolution
        Display display = Display.getDisplay( midlet );
        reportItems.addElement(new ReportItem("Screen.isColor", ""+display.isColor()));
        reportItems.addElement(new ReportItem("Screen.numColors", ""+display.numColors()));

        // Wrapped on its own so a failure here drops only the alpha-level item.
        try {
            reportItems.addElement(new ReportItem("Screen.numAlphaLevels", ""+display.numAlphaLevels()));
        } catch (Exception e) {
        }
        try {
            // The canvas is measured twice: in normal mode for Screen.Canvas.Width/Height, then in
            // full-screen mode for Screen.Width/Height; each mode switch is wrapped so an
            // unsupported mode leaves the size as it was.
            canvas.setFullScreenMode(false);
        } catch (Exception fsme) {
        } // full screen mode may be unsupported
        reportItems.addElement(new ReportItem("Screen.Canvas.Width", ""+canvas.getWidth()));
        reportItems.addElement(new ReportItem("Screen.Canvas.Height", ""+canvas.getHeight()));
        try {
            canvas.setFullScreenMode(true);
        } catch (Exception fsme) {
        } // full screen mode may be unsupported
        reportItems.addElement(new ReportItem("Screen.Width", ""+canvas.getWidth()));
        reportItems.addElement(new ReportItem("Screen.Height", ""+canvas.getHeight()));
        // Restores normal mode only when the caller did not ask for full screen; with fullScreen
        // true the canvas stays in full-screen mode from the second measurement.
        if(!fullScreen) {
            try {
                canvas.setFullScreenMode(false);
            } catch (Exception fsme) {
            } // full screen mode may be unsupported
        }
        // Fixed probes run before the server jobs, so their items come before the job results in
        // the report.
        addCapabilityReports();

        // for server side imported tests
        int njobs = classAndPropertyTests.size();
        for (int ii = 0; ii < njobs; ii++) {
            String spop = (String) classAndPropertyTests.elementAt(ii);
            // Job formats by code: 'c' plus a class name gives an item named after the class; 'j'
            // plus a JSR id, '-', and a class gives JSR.<id>; 'p' plus a property name gives
            // MEPROP.<name> with that property's value. Example:
            // "j184-javax.microedition.m3g.Graphics3D" yields item JSR.184 from the class lookup.
            int pop = spop.charAt(0); // first char is code
	    switch (pop) {
                case POPEX: {
                    String clsName = spop.substring(1);
                    String res = "FALSE";
                    try {
                        Class.forName(clsName);
                        res = "TRUE";
                    } catch (Exception exc) {
                        // The exception text follows FALSE so the report shows why the lookup
                        // failed.
                        res = "FALSE|" + exc;
                    }
                    ReportItem r = new ReportItem(clsName, res);
                    reportItems.addElement(r);
                }
	        break;
                case POPR: {
                    // The outer try covers a job with no dash: indexOf returns -1, substring
                    // throws, and the job is skipped with a console message instead of ending run.
                    try {
                        int dashPos = spop.indexOf("-");
                        String jsrName = spop.substring(1, dashPos); // from 1 to skip the char test code
                        String clsName = spop.substring(dashPos + 1);
                        String res = "FALSE";
                        try {
                            Class.forName(clsName);
                            res = "TRUE";
                        } catch (Exception exc) {
                            res = "FALSE|" + exc;
                        }
                        ReportItem r = new ReportItem("JSR." + jsrName, res);
                        reportItems.addElement(r);
                    } catch (Exception e) {
                        System.out.println("Exception JSR:"+e);
                    }
                }
	        break;
                case POP: {
	            String property = spop.substring(1);
                    // A property the device does not define gives null, which ReportItem.encode
                    // writes as the text "null".
                    String val = System.getProperty(property);
                    ReportItem r = new ReportItem("MEPROP." + property, val);
                    reportItems.addElement(r);
                }
	        break;
            }
        }

        try {
            // upload returns either the reply or its own error message; on failure it has already
            // set error, so this null check keeps that message and only a clean upload leaves
            // "OK".
            result = upload(reportItems, this);
            if (error == null) {
                error = "OK";
            }
        } catch (Exception e) {
            error = "KO:" + e;
        }
    }

    public void start() {
        // Each call starts a new thread, and all such threads share the static report vector and
        // status fields.
        Thread t = new Thread(this);
        t.start();

    }

    // add basic, non server side importable tests
    private static void addCapabilityReports() {
        // Adds the fixed capability items: MIDP versions from microedition.profiles, and each
        // API's presence either by loading a representative class with Class.forName or by
        // checking that a system property is defined. Each probe records TRUE or FALSE; only the
        // HTTPS probe appends the exception text.
        ReportItem r = null;
        // Check MIDP 1.0 existence
        String val = null;
        // microedition.profiles lists profile names such as "MIDP-2.0", so each version test is a
        // substring search; a device listing only MIDP-2.0 reports JSR.037 FALSE and JSR.118 TRUE.
        String jvm = System.getProperty("microedition.profiles");
        val = (jvm.indexOf("MIDP-1.0") >= 0) ? "TRUE" : "FALSE";
        r = new ReportItem("JSR.037", val);
        reportItems.addElement(r);
        // Check MIDP 2.0 existence
        val = (jvm.indexOf("MIDP-2.0") >= 0) ? "TRUE" : "FALSE";
        r = new ReportItem("JSR.118", val);
        reportItems.addElement(r);
        // Check MIDP 3.0 existence
        val = (jvm.indexOf("MIDP-3.0") >= 0) ? "TRUE" : "FALSE";
        r = new ReportItem("JSR.271", val);
        reportItems.addElement(r);
        // Check existence of SocketConnection
        try {
            Class.forName("javax.microedition.io.SocketConnection");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("TCP", val);
        reportItems.addElement(r);
        // Check UDP by looking for UDPDatagramConnection
        try {
            Class.forName("javax.microedition.io.UDPDatagramConnection");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("UDP", val);
        reportItems.addElement(r);
        // Check HTTPS by looking for HTTPS Connector
        try {
            Class.forName("javax.microedition.io.HttpsConnection");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE|"+e;
        }
        r = new ReportItem("HTTPS", val);
        reportItems.addElement(r);
        //
        // CHECK JAVA SERVICES
        //
        // Check PIM, i.e. JSR75
        try {
            Class.forName("javax.microedition.pim.PIM");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.075", val);
        reportItems.addElement(r);
        // Check JSR120 existence
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.120", val);
        reportItems.addElement(r);
        // Check JSR205 existence
        //  **** no 'Class forName' test required
        String mmsc = System.getProperty("wireless.messaging.mms.mmsc");
        val = (mmsc!=null) ? "TRUE" : "FALSE";
        r = new ReportItem("JSR.205", val);
        reportItems.addElement(r);
        // Check JSR135 existence
        try {
            Class.forName("javax.microedition.media.Manager");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.135", val);
        reportItems.addElement(r);
        // Check JSR82 existence
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.082", val);
        reportItems.addElement(r);
        // Check JSR177 existence
        try {
            Class.forName("java.security.KeyFactory");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.177", val);
        reportItems.addElement(r);
        //
        // CHECK 3D JAVA APIs
        //
        // Check JSR184 existence
        try {
            Class.forName("javax.microedition.m3g.Graphics3D");
            val = "TRUE";
            r = new ReportItem("JSR.184", val);
            reportItems.addElement(r);
            // When the class loads, one JSR.184.<key> item is added per entry of the properties
            // table, using each value's toString.
            Hashtable prop = Graphics3D.getProperties();
            for (Enumeration e = prop.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                ReportItem item = new ReportItem("JSR.184." + name, prop.get(name).toString());
                reportItems.addElement(item);
            }
        } catch (Exception e) {
            val = "FALSE";
            r = new ReportItem("JSR.184", val);
            reportItems.addElement(r);
        }
        // Check Hicorp MascotCapsule existence
        try {
            Class.forName("com.mascotcapsule.micro3d.v3.Graphics3D");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("HiCorp_MascotCapsule_3_0", val);
        reportItems.addElement(r);
        //
        // End of 3D JAVA APIs
        //
        //
        // Check JSR 129 (Personal Profile)
        try {
            Class.forName("java.awt.Graphics2D");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.129", val);
        reportItems.addElement(r);
        // Check JSR 209 (Personal Basis Profile)
        try {
            Class.forName("java.awt.image.BufferedImage");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.209", val);
        reportItems.addElement(r);
        // Check JSR179 (Java Location API)
        val = (System.getProperty("microedition.location.version")!=null)?"TRUE":"FALSE";
        r = new ReportItem("JSR.179", val);
        reportItems.addElement(r);
        // Check JSR 185 existence
        val = (System.getProperty("microedition.jtwi.version")!=null)?"TRUE":"FALSE";
        r = new ReportItem("JSR.185", val);
        reportItems.addElement(r);
        // Check JSR 211 existence
        val = (System.getProperty("CHAPI-version")!=null)?"TRUE":"FALSE";
        r = new ReportItem("JSR.211", val);
        reportItems.addElement(r);
        // Check com.nokia.mid.ui.DeviceControl existence
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("Nokia.UI", val);
        reportItems.addElement(r);
        // Check JSR226 existence
        try {
            Class.forName("javax.microedition.m2g.SVGImage");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.226", val);
        reportItems.addElement(r);
        // Check JSR257 existence
        try {
            Class.forName("javax.microedition.contactless.ContactlessException");
            val = "TRUE";
        } catch (Exception e) {
            val = "FALSE";
        }
        r = new ReportItem("JSR.257", val);
        reportItems.addElement(r);

    }

    /**
     * Builds the upload body: inserts five header items at the front of the given vector, changing
     * it in place, joins every item's encode() line, then scrambles each byte.
     */
    private byte[] buildPayload(Vector ritems) {
        // add basic information (always transmitted)
        int nritems = ritems.size();
        ritems.insertElementAt(new ReportItem("MBZ", clientVersion + ""), 0);
        ritems.insertElementAt(new ReportItem("UID", uid), 1);
        ritems.insertElementAt(new ReportItem("HID",hid), 2);
        ritems.insertElementAt(new ReportItem("MBZ.MIDP", "MIDP2"), 3);
        // end of insertions
        ritems.insertElementAt(new ReportItem("NITEMS", nritems+""), 4);
        String udb = "";
        for (int ii = 0; ii < (nritems+5); ii++) { // 5 = header items inserted above
            ReportItem r = (ReportItem) ritems.elementAt(ii);
            udb += r.encode();
        }
        // getBytes uses the platform default encoding, so the byte count can exceed the character
        // count for non-ASCII values.
        byte[] byteData = udb.getBytes();
        int len = byteData.length;
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with salt and then stripped of its top bit, leaving 0 to 127.
            // Example: 'T' (0x54) with salt 0x2A gives 0x7E.
            byteData[i] ^= salt;
            byteData[i] &= 0x7F;
        }
        return byteData;
    }

    /**
     * Posts the scrambled report and returns the response body as text. Every failure sets error,
     * logs it and returns the same message, so the return value alone does not tell success from
     * failure; run relies on error for that.
     */
    private String upload(Vector ritems, DeviceReportClient r) {
        int bodyLength = 0;
        StringBuffer sb = new StringBuffer();
        // The payload is built before any network work, so the report vector gains its header
        // items even when the connection then fails.
        byte[] byteData = buildPayload(ritems);
        HttpConnection c = null;
        DataOutputStream os = null;
        InputStream is = null;
        int rc;

        status = "Uploading DNA"; // uploading dna
        // Overwrites the url field, so later reads of url see the upload address.
        url = baseUrl + "/hunterupload1.4.php";

        try {
            c = (HttpConnection) Connector.open(url);
            connected = true;
        } catch (Exception e) {
            error = "Upload, opening socket (r=" + r + ") " + url + ": " + e;
            System.err.println(error);
            e.printStackTrace();
            return error;
        }

        // Covers a connection that came back null without an exception.
        if (c == null) {
            error = "Upload, no socket available on " + url;
            System.err.println(error);
            return error;
        }

        try {
            // Request properties are set before openDataOutputStream because HttpConnection
            // accepts them only in its setup state; Content-Length is the scrambled payload size.
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("mbz-app-company", ""+this.company);
            c.setRequestProperty("mbz-app-name", ""+this.appName);
            c.setRequestProperty("mbz-app-version", ""+this.appVersion);
            c.setRequestProperty("mbz-app-uid", ""+this.uid);
            c.setRequestProperty("mbz-app-hid", ""+this.hid);
            c.setRequestProperty("mbz-mbz-version", ""+this.clientVersion);
            c.setRequestProperty("mbz-mbz-midp", "MIPD2");
            c.setRequestProperty("Content-Length", Integer.toString(byteData.length));
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("Accept", "application/octet-stream");
            os = c.openDataOutputStream();
        } catch (Exception e) {
            error = "Upload, open output stream : " + e;
            System.err.println(error);
            e.printStackTrace();
            return error;
        }

        try {
            uploading = true;
            totalBytes = byteData.length;
            int ii = 0;
            int avail4send = byteData.length;
            // 2500 bytes are written as 1024, 1024 and 452. bytesSent reads 1024, then 2048, then
            // 2500 after the final partial write.
            while (avail4send > 0) {
                // send in chunks of BUFFER_CHUNK bytes
                if (avail4send <= BUFFER_CHUNK) {
                    os.write(byteData, ii, avail4send);
                    bytesSent = ii + avail4send;
                    break;
                } else {
                    os.write(byteData, ii, BUFFER_CHUNK);
                }
                ii += BUFFER_CHUNK;
                avail4send -= BUFFER_CHUNK;
                bytesSent = ii;
            }
        } catch (Exception e) {
            error = "Cannot access to the Internet: Please Check your Phone Java or Internet settings, and choose or configure the access point related to your operator prior to retry.";
            System.err.println(error);
            e.printStackTrace();
            return error;
        } finally {
            // Cleared in finally so the progress display stops even when a write throws.
            uploading = false;
        }

        try {
            rc = c.getResponseCode();
            // A non-200 code is only logged; the body is still read and returned as the result.
            if (rc != HttpConnection.HTTP_OK) {
                System.err.println("===HTTP response code: " + rc + " "
                        + c.getResponseMessage());
            }
        } catch (Exception e) {
            error = "Upload, getresponse : " + e;
            System.err.println(error);
            e.printStackTrace();
            return error;
        }

        try {
            is = c.openInputStream();
            // getLength returns -1 when the server sends no length, which selects the read-to-end
            // branch; a known length is read in chunks until it is used up or the stream ends
            // early.
            bodyLength = (int) c.getLength();
            if (bodyLength > 0) { // length known
                byte[] tmpbody = new byte[BUFFER_CHUNK];
                int remaining = bodyLength;
                int n;
                // Each read asks for at most the bytes still expected, so the loop never reads
                // past the declared length.
                while (remaining > 0 && (n = is.read(tmpbody, 0, Math.min(BUFFER_CHUNK, remaining))) != -1) {
                    for (int ii = 0; ii < n; ii++) {
                        // Bytes are appended one by one as chars, without character decoding.
                        sb.append((char) tmpbody[ii]);
                    }
                    remaining -= n;
                }
            } else { // length unknown, read to the end
                int ch = -1;
                while ((ch = is.read()) != -1) {
                    sb.append((char) (byte) ch);
                }
            }
        } catch (Exception e) {
            error = "Upload, reading response body (" + bodyLength + "b): " + e;
            System.err.println(error);
            e.printStackTrace();
            return error;
        } finally {
            // Each close is tried separately so one failing close does not skip the others; this
            // finally also runs on the error return above.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }

        return sb.toString();
    }

    /**
     * Downloads the job list and hardware id, appends one job string per entry to v and returns
     * it. Each failure is logged and v is returned with only what it already held, so run goes on
     * with the built-in tests alone.
     */
    private Vector fetchJobs(Vector v, DeviceReportClient r) {
        HttpConnection c = null;
        InputStream is = null;
        int rc;
        String jobs = null;
        StringBuffer sb = new StringBuffer();

        status = "Waiting for the internet"; // connecting

        try {
            c = (HttpConnection) Connector.open(baseUrl + "/jobs.php");
            c.setRequestMethod(HttpConnection.GET);
            // write request headers.
            c.setRequestProperty("mbz-app-company", ""+this.company);
            c.setRequestProperty("mbz-app-name", ""+this.appName);
            c.setRequestProperty("mbz-app-version", ""+this.appVersion);
            c.setRequestProperty("mbz-app-uid", ""+this.uid);
            c.setRequestProperty("mbz-mbz-version", ""+this.clientVersion);
            c.setRequestProperty("mbz-mbz-midp", "MIPD2");
            c.setRequestProperty("Content-Length", "0"); // no request body
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("Accept", "application/octet-stream");
            connected = true;
            // wake up a thread waiting on this client
            synchronized (r) {
                try {
                    r.notify();
                } catch (Exception iex) {
                }
            }
        } catch (Exception e) {
            // A failure while opening or configuring is only logged; the response step below then
            // fails too and returns v.
            System.err.println("Exception in stage 0, open outputstream : " + e);
        }

        status = "Enumerating genes"; // reading result
        try {
            // A failure here closes the connection and returns v unchanged, since the finally
            // block below covers only the next try.
            rc = c.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                System.err.println("===HTTP response code: " + rc + " "
                        + c.getResponseMessage());
            }
        } catch (Exception e) {
            System.err.println("Exception in getresponse : " + e);
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
            }
            return v;
        }

        try {
            is = c.openInputStream();
            c.getType();
            int bodyLength = (int) c.getLength();
            // An unknown length is treated as an error, so the job list is dropped rather than
            // read to end of stream.
            if (bodyLength < 0) {
                throw new IOException("Unknown content length");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[BUFFER_CHUNK];
            // Download progress reuses the upload fields, so bytesSent counts received bytes here.
            uploading = true;
            totalBytes = bodyLength;
            int received = 0;
            while (received < bodyLength) {
                int recvNow = is.read(chunk, 0, Math.min(BUFFER_CHUNK, bodyLength - received));
                if (recvNow < 0) {
                    throw new IOException("Unexpected end of stream");
                }
                body.write(chunk, 0, recvNow);
                received += recvNow;
                bytesSent = received;
            }
            byte[] tmpbody = body.toByteArray();
            uploading = false;
            status = "Exploding genome into DNA";
            // descramble the body with a key taken from the first byte
            int key = tmpbody[0];
            // The first byte is sign-extended to an int, XORed and masked to 0 to 255. Example:
            // first byte 0x90 gives key 0xDD; XORing every byte with it turns that first byte into
            // 0x4D and leaves the id in bytes 1 to 8 and the job text from byte 9 on.
            key ^= 0x4D;
            key &= 0xFF;

            int len = tmpbody.length;
            for (int i = 0; i < len; i++) {
                tmpbody[i] ^= key;
            }
            // A stored id takes precedence over the server's; it is loaded only while hid is still
            // null.
            if (hid==null) {
                loadHid();
            }
            // The server's id (bytes 1 to 8) is adopted and saved only when no id is stored or the
            // stored value is "MMMMMMMM"; otherwise those bytes are ignored.
            if (hid==null || "MMMMMMMM".equals(hid)) {
                hid=new String(tmpbody,1,8);
                saveHid();
            }
            // Everything after the 9-byte prefix is the '|'-separated job list.
            jobs = new String(tmpbody,9,len-9);

        } catch (Exception e) {
            System.err.println("Exception in reading response body: " + e);
        } finally {
            uploading = false;
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }

        if (jobs != null) {
            int idx = 0;
            int nextIdx = 0;
            while (true) {
                // Each segment before a '|' becomes one job, and the text after the last separator
                // is the final job. Example: "cjavax.microedition.pim.PIM|pmicroedition.platform"
                // yields two jobs.
                nextIdx = jobs.indexOf("|", idx);
                if (nextIdx > 0) {
                    String job = jobs.substring(idx, nextIdx);
                    v.addElement(job);
                    idx = nextIdx + 1;
                } else {
                    String job = jobs.substring(idx);
                    v.addElement(job);
                    break;
                }
            }
        }
        // Set even when the download failed, so it does not by itself mean that jobs arrived.
        status = "DNA ready to be analyzed";
        return v;
    }

    /**
     * Reads the id from record 1 without creating the store; any failure, including a missing
     * store or a record shorter than 8 bytes, leaves hid unchanged.
     */
    private void loadHid() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("mobilezoo", false);
            byte[] hidBytes = rs.getRecord(1);
            hid = new String(hidBytes, 0,8);
        }
        catch(Exception e) {}
        finally {
            try { if (rs != null) rs.closeRecordStore(); } catch(Exception e) {}
        }
    }

    /**
     * Creates the store if needed, then overwrites record 1 when records exist or adds the id as
     * the first record, which receives id 1 in a new store, as loadHid expects. Failures are
     * ignored, so with nothing stored the server's id is adopted again on the next run.
     */
    private void saveHid() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("mobilezoo", true);
            byte[] hidBytes = hid.getBytes();
            if (rs.getNumRecords()>0)
                rs.setRecord(1, hidBytes, 0, hidBytes.length);
            else
                rs.addRecord(hidBytes, 0, hidBytes.length);
        }
        catch (Exception e) { }
        finally {
            try { if (rs != null) rs.closeRecordStore(); } catch(Exception e) {}
        }
    }
}
