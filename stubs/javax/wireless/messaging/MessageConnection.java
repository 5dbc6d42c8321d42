// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection, which no
// registry serves: only the members the code calls. Opening an sms:// connection fails on this host.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
