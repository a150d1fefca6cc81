/*
 * Represents a wakeup frame from the server by keeping the received buffer; with no body, only its
 * three header bytes are serialized.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;

public class WakeUp extends Message {

	private WakeUp() {
		super(MESSAGE_WAKEUP);
	}

	public WakeUp(ByteBuffer buffer) {
		this();
		
		mBuffer = buffer;
	}
	
	@Override
	short getBodyLength() {
		return 0;
	}
	
	public static Message parse(ByteBuffer buffer) {
		return new WakeUp(buffer);
	}	
	
}
