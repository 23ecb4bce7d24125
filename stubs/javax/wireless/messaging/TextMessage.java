// Stand-in for javax.wireless.messaging.TextMessage (JSR-120, Wireless Messaging API): a text
// message (SMS). Only the member the program calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
