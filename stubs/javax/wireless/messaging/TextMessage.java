/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage.
 * MicroEmulator 2.0.4 and the Maven registries do not serve this phone API, so only the
 * members the game uses are declared here; org.microemu.cldc.sms.Connection implements them.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    /** Sets the text to send. */
    void setPayloadText(String text);

    /** Returns the text to send. */
    String getPayloadText();
}
