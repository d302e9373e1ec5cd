package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text to an address as an SMS. Posts 0 on start, 1 before sending, then 2 when the
 * message was sent or 3 (with the failure) when it was not.
 */
final class ShareSender extends Worker {

	private final String address;

	private final String text;

	/**
	 * The flag argument (boolean resource 1796) is not used; its meaning is not visible in the code.
	 */
	ShareSender(TaskListener listener, String address, String text, boolean altMode) {
		super(listener);
		this.address = address;
		this.text = text;
	}

	/**
	 * Close failures are ignored because 2 or 3 has already been posted by then, and one of them
	 * is the result.
	 */
	protected final void doWork() {
		MessageConnection connection = null;
		try {
			post(0, null);
			connection = (MessageConnection) Connector.open("sms://" + address);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			post(1, null);
			connection.send(message);
			post(2, null);
		} catch (Throwable t) {
			post(3, t);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
				}
			}
		}
	}
}
