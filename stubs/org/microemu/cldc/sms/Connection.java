// Stand-in of the phone's SMS sender for the emulator, which has none: MicroEmulator opens
// "sms://<number>[:port]" through the class org.microemu.cldc.sms.Connection. The connection it
// gives is a javax.wireless.messaging.MessageConnection whose send appends the message to the
// outbox file that the system property sms.outbox.file names: one line per message,
// "<address>\t<text>" in UTF-8, with newlines, tabs and backslashes of the text written as \n,
// \t and \\ (the address is what follows "sms://").
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Sender(name.substring(name.indexOf("://") + 3));
    }

    static final class Sender implements MessageConnection {
        private final String address;
        private boolean closed;

        Sender(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            // Binary messages are rejected here too, though JSR-120 supports them.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            return new Text();
        }

        public void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            String file = System.getProperty("sms.outbox.file");
            if (file == null) {
                throw new IOException("no outbox (sms.outbox.file)");
            }
            String text = ((Text) msg).text;
            String line = address + "\t" + (text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t")) + "\n";
            synchronized (Connection.class) {
                OutputStream out = new FileOutputStream(file, true);
                try {
                    out.write(line.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
        }

        public void close() {
            closed = true;
        }
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
