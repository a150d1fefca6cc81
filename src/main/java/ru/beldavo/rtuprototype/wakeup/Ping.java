/*
 * Ping frame used in both directions: parse keeps a received buffer, while the no-argument
 * constructor builds a three-byte reply made of the id and a zero body length.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;

public class Ping extends Message {

	public Ping() {
		super(MESSAGE_PING);

		create();
	}

	public Ping(ByteBuffer buffer) {
		this();
		
		mBuffer = buffer;
	}

	@Override
	short getBodyLength() {
		return 0;
	}

	@Override
	public void create() {
		super.create();
		
		ByteBuffer buffer = getBuffer();
		buffer.putShort((short)0);

		buffer.flip();
	}
	
	public static Message parse(ByteBuffer buffer) {
		return new Ping(buffer);
	}	
	
}
