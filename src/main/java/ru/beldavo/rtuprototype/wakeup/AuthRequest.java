/*
 * Builds the authorization frame that goes out once the wakeup connection opens: the subscriber
 * number, the terminal id, the SIP login and the hex MD5 of the password, with each string
 * preceded by its two-byte length. The constructor does all of the encoding, so the public fields
 * only mirror what was written.
 */
package ru.beldavo.rtuprototype.wakeup;

import java.nio.ByteBuffer;

public class AuthRequest extends Message {
	
	public String number;
	public short terminalId;
	public String sipLogin;
	public String md5SipPassword;
	
	private short mBodySize;
	
	public AuthRequest(String number, short terminalId, String sipLogin, String md5SipPassword) {
		super(MESSAGE_AUTH_REQUEST);
		
		create(number, terminalId, sipLogin, md5SipPassword);
	}

	protected void create(String number, short terminalId, String sipLogin, String md5SipPassword) {
		super.create();
		
		this.number = number;
		this.terminalId = terminalId;
		this.sipLogin = sipLogin;
		this.md5SipPassword = md5SipPassword;
		
		// The body size counts every field after the header: 2 + number + 2 (terminal id) + 2 +
		// login + 2 + hash. For example, number "100", login "user" and a 32-character hex hash
		// give 2+3+2+2+4+2+32 = 47, so getBytes returns 50 bytes. Strings are encoded with the
		// platform default charset, and the whole frame must fit in the 1024-byte buffer.
		mBodySize = 0;
		mBodySize += SHORT_SIZE;
		mBodySize += number.getBytes().length;
		mBodySize += SHORT_SIZE;
		mBodySize += SHORT_SIZE;
		mBodySize += sipLogin.getBytes().length;
		mBodySize += SHORT_SIZE;
		mBodySize += md5SipPassword.getBytes().length;
		
		ByteBuffer buffer = getBuffer();
		
		buffer.putShort(mBodySize);

		buffer.putShort((short)number.getBytes().length);
		buffer.put(number.getBytes());
		
		buffer.putShort(terminalId);

		buffer.putShort((short)sipLogin.getBytes().length);
		buffer.put(sipLogin.getBytes());
		
		buffer.putShort((short)md5SipPassword.getBytes().length);
		buffer.put(md5SipPassword.getBytes());
		
		// Sets the limit to the written length and the position to 0, so readers of getBuffer()
		// see the frame from its first byte.
		buffer.flip();
	}

	@Override
	short getBodyLength() {
		return mBodySize;
	}

}
