/*
 * Represents the server's authorization rejection by keeping the received buffer; it has no body,
 * so only the three header bytes are serialized.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;

public class AuthReject extends Message {

	private AuthReject() {
		super(MESSAGE_AUTH_REJECT);
	}

	public AuthReject(ByteBuffer buffer) {
		this();
		
		mBuffer = buffer;
	}
	
	@Override
	short getBodyLength() {
		return 0;
	}
	
	public static Message parse(ByteBuffer buffer) {
		return new AuthReject(buffer);
	}
	
}
