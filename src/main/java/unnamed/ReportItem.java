/*
 * Holds one name/value pair of the device report and encodes it as a "name|1.0|value" line ending
 * in CRLF.
 */
package unnamed;

public class ReportItem {

    public String name;
    public String value;

    public ReportItem(String n, String v) {
        name = n;
        value = v;
    }

    public final String encode() {
        return name + "|" + "1.0" + "|" + value+"\r\n";
    }

    public String toString() {
        return "ReportItem:" + name + "|" + value;
    }
}
