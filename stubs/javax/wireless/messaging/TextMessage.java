// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage, which no
// registry serves: only the member the code calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
