/* Stand-in for JSR-120's MessageConnection (see org.microemu.cldc.sms.Connection). */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Declares only text sending, unlike JSR-120, which also receives messages.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
