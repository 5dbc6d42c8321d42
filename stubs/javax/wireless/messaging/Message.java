// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, which no registry
// serves: only the type the code uses.
package javax.wireless.messaging;

public interface Message {
}
