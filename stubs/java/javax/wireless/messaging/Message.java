// Stand-in for the JSR-120 (Wireless Messaging API) Message of the phone: Mobidgets calls none of
// its members, only casts it to TextMessage.
package javax.wireless.messaging;

public interface Message {
}
