/*
 * Represents the server's authorization acknowledgement by keeping the received buffer; it has no
 * body, so only the three header bytes count.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;

public class AuthAck extends Message {

	private AuthAck() {
		super(MESSAGE_AUTH_ACK);
	}

	public AuthAck(ByteBuffer buffer) {
		this();
		
		mBuffer = buffer;
	}
	
	@Override
	short getBodyLength() {
		return 0;
	}
	
	public static Message parse(ByteBuffer buffer) {
		return new AuthAck(buffer);
	}
	
}
