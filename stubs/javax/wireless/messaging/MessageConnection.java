// Stand-in for javax.wireless.messaging.MessageConnection (JSR-120, Wireless Messaging API): the
// phone's SMS sender, opened with Connector.open("sms://<number>[:port]"). Only the members the
// program calls. The stand-in phone appends every message sent to its outbox file: the file that
// the system property sms.outbox.file names, one line per message, "<address>\t<text>" (UTF-8;
// newlines, tabs and backslashes in the text written as \n, \t and \\).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    /** A new message of the given type ("text"), addressed to the connection's address. */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
