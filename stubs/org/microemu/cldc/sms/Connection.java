/*
 * Stand-in for the phone's SMS service. MicroEmulator 2.0.4 has no "sms" protocol: its
 * ConnectorImpl loads org.microemu.cldc.<protocol>.Connection for Connector.open and calls
 * ClosedConnection.open(name), so this class serves "sms://<number>". Like a phone's, open
 * refuses an address that is not "sms://" + an optional "+" + digits (+ an optional ":port")
 * with an IllegalArgumentException. It does not reach a network: send() delivers the message
 * by writing its address and text to the emulator's output (System.out), one line:
 * "SMS stand-in: to <address>: <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    private boolean open;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
            throw new IllegalArgumentException("not an sms:// address: " + name);
        }
        address = name;
        open = true;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (!open) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof Text) || message.getAddress() == null) {
            throw new IllegalArgumentException("no text message with an address");
        }
        System.out.println("SMS stand-in: to " + message.getAddress() + ": " + ((Text) message).getPayloadText());
        System.out.flush();
    }

    public void close() throws IOException {
        open = false;
    }

    private static final class Text implements TextMessage {

        private String address;

        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
