// Stand-in for the JSR-120 (Wireless Messaging API) TextMessage of the phone: only the member
// Mobidgets calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
