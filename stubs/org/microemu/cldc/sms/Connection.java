/*
 * Stand-in for the phone's SMS service (JSR-120), which MicroEmulator 2.0.4 does not have. MicroEmulator's
 * Connector opens "sms://<number>" through this class by its name. A sent text message is not sent
 * anywhere: it is appended to the UTF-8 file named by the system property "sms.outbox" (default
 * sms-outbox.txt in the user's home folder) as one line "<address>\t<text>", with line breaks in the
 * text written as "\n", so that a try or a test can read it.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://") || name.length() == "sms://".length()) {
            throw new IOException("Bad SMS address: " + name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public synchronized void send(Message message) throws IOException {
        Text text = (Text) message;
        // A message without address or text gives IOException here, where JSR-120 throws
        // IllegalArgumentException.
        if (text.address == null || text.payload == null) {
            throw new IOException("Message without address or text");
        }
        String file = System.getProperty("sms.outbox",
                new File(System.getProperty("user.home"), "sms-outbox.txt").getPath());
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            out.write(text.address + "\t" + text.payload.replace("\\", "\\\\").replace("\n", "\\n") + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
