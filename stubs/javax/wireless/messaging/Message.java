/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message.
 * MicroEmulator 2.0.4 and the Maven registries do not serve this phone API, so only the
 * members the game uses are declared here; org.microemu.cldc.sms.Connection implements them.
 */
package javax.wireless.messaging;

public interface Message {

    /** Sets the destination, e.g. "sms://+123456789". */
    void setAddress(String address);

    /** Returns the destination. */
    String getAddress();
}
