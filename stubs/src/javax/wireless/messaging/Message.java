/*
 * Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator 2.0.4 does not ship
 * and no registry serves: only what the app calls. Delivery is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
}
