/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection,
 * what Connector.open("sms://...") returns on a phone. MicroEmulator 2.0.4 and the Maven
 * registries do not serve this phone API, so only the members the game uses are declared
 * here; org.microemu.cldc.sms.Connection implements them.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    /** Message type of newMessage for text messages. */
    String TEXT_MESSAGE = "text";

    /** Creates a message of the given type addressed to this connection's address. */
    Message newMessage(String type);

    /** Sends the message. */
    void send(Message message) throws IOException;
}
