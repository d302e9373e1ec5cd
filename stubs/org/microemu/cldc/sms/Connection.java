/*
 * Stand-in for the phone's SMS transport: the "sms:" connection of MicroEmulator's WMA
 * (microemu-jsr-120), whose own one opens nothing. MicroEmulator's Connector finds a protocol's
 * connection as org.microemu.cldc.<protocol>.Connection, so this class takes its place when it
 * comes first on the class path. Sending appends a line "address<TAB>text" to the file named by
 * the system property sms.outbox; without it a send fails. It sends text messages only and
 * receives none.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	/** The system property that names the file the sent messages are appended to. */
	public static final String OUTBOX = "sms.outbox";

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name.substring("sms://".length());
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.setAddress(to);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("this phone receives no messages");
	}

	public void send(Message message) throws IOException {
		String outbox = System.getProperty(OUTBOX);
		if (outbox == null) {
			throw new IOException("no network: the system property " + OUTBOX + " names no file");
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
		try {
			out.write(message.getAddress() + "\t" + ((TextMessage) message).getPayloadText() + "\n");
		} finally {
			out.close();
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("this phone receives no messages");
	}

	public void close() {
	}

	private static final class Text implements TextMessage {

		private String address;

		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
