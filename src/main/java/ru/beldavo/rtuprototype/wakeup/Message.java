/*
 * Frames follow a fixed layout: a one-byte message id, a big-endian two-byte body length, then the
 * body. Outgoing subclasses call create() to write the id and then append the length and body.
 * Incoming frames go through parse, which reads the id and hands the wrapped buffer to the
 * matching subclass.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Message {

	public static final byte MESSAGE_PING = 42;
	
	public static final byte MESSAGE_WAKEUP = 7;
	public static final byte MESSAGE_WAKEUP_ACK = 8;

	public static final byte MESSAGE_UNKNOWN = -1;
	public static final byte MESSAGE_AUTH_REQUEST = 1;
	public static final byte MESSAGE_AUTH_ACK = 2;
	public static final byte MESSAGE_AUTH_REJECT = 3;
	
	protected static final short SHORT_SIZE = 2;

	/**
	 * One id byte plus the two-byte body length written after it.
	 */
	private final static short HEADER_LENGTH = 3;

	
	private byte messageId;

	protected ByteBuffer mBuffer;
	
	/**
	 * Copies from index 0 of the backing array, ignoring position and limit. For a received frame
	 * that is the raw data from its id byte on, which must hold at least 3 + body length bytes.
	 * For example, a Ping gives 3 bytes and an AuthRequest with a 47-byte body gives 50.
	 */
	public byte[] getBytes() {
		byte[] array = mBuffer.array();
		byte[] res = new byte[getBodyLength() + HEADER_LENGTH];
		System.arraycopy(array, 0, res, 0, getBodyLength() + HEADER_LENGTH);
		return res;
	}

	abstract short getBodyLength();

	public int getMessageid() {
		return messageId;
	}

	public Message(byte messageId) {
		this.messageId = messageId;
		mBuffer = ByteBuffer.allocate(1024);
		mBuffer.order(ByteOrder.BIG_ENDIAN);
	}

	public ByteBuffer getBuffer() {
		return mBuffer;
	}

	protected void create() {
		ByteBuffer buffer = mBuffer;
		buffer.put(messageId);
	}

	/**
	 * Returns null for any id not listed, including MESSAGE_WAKEUP_ACK and MESSAGE_AUTH_REQUEST.
	 * An empty array makes buffer.get() throw BufferUnderflowException.
	 */
	public static Message parse(byte[] bytes) {
		Message result = null;
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		byte id = buffer.get();
		switch (id) {
		case MESSAGE_AUTH_ACK:
			result = AuthAck.parse(buffer);
			break;
		case MESSAGE_AUTH_REJECT:
			result = AuthReject.parse(buffer);
			break;
		case MESSAGE_WAKEUP:
			result = WakeUp.parse(buffer);
			break;
		case MESSAGE_PING:
			result = Ping.parse(buffer);
			break;
		}
		return result;
	}

	/**
	 * Unknown ids fall back to the bare number, so 9 gives "(9)".
	 */
	public String getMessageName() {
		String s = "";
		switch (messageId) {
		case MESSAGE_PING:
			s = "Ping (" + Byte.toString(MESSAGE_PING) + ")";
			break;
		case MESSAGE_WAKEUP:
			s = "WakeUp (" + Byte.toString(MESSAGE_WAKEUP) + ")";
			break;
		case MESSAGE_WAKEUP_ACK:
			s = "WakeUpAck (" + Byte.toString(MESSAGE_WAKEUP_ACK) + ")";
			break;
		case MESSAGE_AUTH_REQUEST:
			s = "AuthRequest (" + Byte.toString(MESSAGE_AUTH_REQUEST) + ")";
			break;
		case MESSAGE_AUTH_ACK:
			s = "AuthAck (" + Byte.toString(MESSAGE_AUTH_ACK) + ")";
			break;
		case MESSAGE_AUTH_REJECT:
			s = "AuthReject (" + Byte.toString(MESSAGE_AUTH_REJECT) + ")";
			break;
		default:
			s = "(" + Byte.toString(messageId) + ")";
		}

		return s;
	}

}
