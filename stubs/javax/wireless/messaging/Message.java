// Stand-in for javax.wireless.messaging.Message (JSR-120, Wireless Messaging API): a message
// made by a MessageConnection. Only what the program uses: it is the type newMessage returns.
package javax.wireless.messaging;

public interface Message {
}
