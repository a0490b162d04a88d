// Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection of the phone, which no
// registry serves: only the members Mobidgets calls. Implemented by org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
