/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which no
 * registry serves. Only the members that GameCanvas.sendSms calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
