/*
 * Builds the outgoing wakeup acknowledgement: the MESSAGE_WAKEUP_ACK id and a zero body length,
 * three bytes in all.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;

public class WakeUpAck extends Message {

	@Override
	short getBodyLength() {
		return 0;
	}
	
	public WakeUpAck() {
		super(MESSAGE_WAKEUP_ACK);
		
		create();
	}
	
	@Override
	protected void create() {
		super.create();
		
		ByteBuffer buffer = getBuffer();
		buffer.putShort((short)0);

		buffer.flip();
	}
}
