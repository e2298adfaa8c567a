/*
 * Stand-in for the premium-SMS billing service behind GameCanvas.sendSms. MicroEmulator's
 * Connector opens "sms://" URLs through a class of this name. The billing service cannot be had
 * here, so this stand-in always answers unpaid: send refuses with a SecurityException, as JSR-120
 * does when sending is not permitted. Nothing may make it answer paid.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message message) {
        throw new SecurityException("unpaid: the billing service is not available");
    }

    public void close() {
    }
}
