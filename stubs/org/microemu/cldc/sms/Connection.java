/*
 * Stand-in for the phone's SMS radio. MicroEmulator's Connector opens "sms://" URLs through this
 * class; instead of sending, send() appends the destination address and the text, tab-separated,
 * as one line to the outbox file named by the system property "sms.outbox"
 * (default target/sms-outbox.txt).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		Text message = new Text();
		message.address = address;
		return message;
	}

	public void send(Message message) throws IOException {
		Text text = (Text) message;
		Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "target/sms-outbox.txt"), true), "UTF-8");
		try {
			out.write(text.address + "\t" + text.payload + "\n");
		} finally {
			out.close();
		}
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String address;
		String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
