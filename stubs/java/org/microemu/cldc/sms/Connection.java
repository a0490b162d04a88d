// Stand-in for the phone's SMS service: the sms:// connection of the emulated phone
// (MicroEmulator opens scheme X through org.microemu.cldc.X.Connection). Every sent text message
// is printed as "SMS to <number>: <text>" and kept in Connection.sent, where a user and a test
// can read it.
package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Every message sent so far, in order: {number, text}. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    private String number;
    private boolean closed;

    public javax.microedition.io.Connection open(String url) {
        Connection c = new Connection();
        String s = url.startsWith("sms://") ? url.substring(6) : url.substring(url.indexOf(':') + 1);
        int port = s.indexOf(':');
        c.number = port >= 0 ? s.substring(0, port) : s;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws java.io.IOException {
        if (closed) {
            throw new java.io.IOException("connection closed");
        }
        if (number == null || number.length() == 0) {
            throw new IllegalArgumentException("no destination number");
        }
        String text = ((Text) msg).text;
        sent.add(new String[] {number, text});
        System.out.println("SMS to " + number + ": " + text);
    }

    public void close() {
        closed = true;
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
