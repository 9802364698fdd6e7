package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS sender. MicroEmulator looks up "org.microemu.cldc.sms.Connection"
 * for Connector.open("sms://..."); this one sends nothing: each text message sent is recorded
 * as a log line and, when the system property "sms.log" names a file, as the line
 * "number:text" appended to that file.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String messageAddress) {
		return new TextMessage() {
			private String to = messageAddress;
			private String text;

			public String getAddress() {
				return to;
			}

			public void setAddress(String to) {
				this.to = to;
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
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress();
		if (to == null)
			throw new IllegalArgumentException("no address");
		String number = to.startsWith("sms://") ? to.substring("sms://".length()) : to;
		String line = number + ":" + ((TextMessage) message).getPayloadText();
		System.out.println("SMS sent to " + line);
		String file = System.getProperty("sms.log");
		if (file != null) {
			FileWriter out = new FileWriter(file, true);
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
