/*
 * Stand-in for the phone's SMS service: MicroEmulator opens "sms://<number>" through this class.
 * Each message sent is printed and, when the system property "sms.outbox" names a file,
 * appended to it as a line "<number>|<text>".
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring(name.indexOf("://") + 3);
        int port = address.indexOf(':');
        number = port < 0 ? address : address.substring(0, port);
        if (number.length() == 0) {
            throw new IOException("No number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        // Only TEXT_MESSAGE is accepted in this stub, and any other type throws
        // IllegalArgumentException. JSR-120 also accepts BINARY_MESSAGE as a valid type.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Unsupported message type " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        String line = number + "|" + ((Text) message).text;
        System.out.println("SMS sent: " + line);
        String outbox = System.getProperty("sms.outbox");
        if (outbox != null) {
            Writer out = new FileWriter(outbox, true);
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
