/* Stand-in for JSR-120's TextMessage (see org.microemu.cldc.sms.Connection). */
package javax.wireless.messaging;

/**
 * No getPayloadText, unlike JSR-120.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
