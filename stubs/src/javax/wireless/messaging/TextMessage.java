/*
 * Stand-in for the JSR-120 Wireless Messaging API (see Message): a text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
