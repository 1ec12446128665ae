/* Stand-in for JSR-120's Message, which MicroEmulator 2.0.4 does not have (see org.microemu.cldc.sms.Connection). */
package javax.wireless.messaging;

/**
 * Has no getAddress or getTimestamp, unlike JSR-120.
 */
public interface Message {
    void setAddress(String address);
}
