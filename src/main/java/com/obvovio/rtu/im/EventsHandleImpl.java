/*
 * Wraps a native event pointer and reads each field through a native call keyed by that pointer.
 * Every method first checks the pointer, then converts native results: int flags to booleans, type
 * codes to EventType and Contact.Type, and raw longs to Date. setNextEvent yields a fresh wrapper,
 * so each handle keeps its own pointer.
 */
package com.obvovio.rtu.im;

import java.util.Date;

class EventsHandleImpl implements EventsHandle {
    /**
     * Set once in the constructor; no method here changes it.
     */
    private final long mNativePtr;

	public EventsHandleImpl(long ptr) {
		mNativePtr = ptr;
	}
    
	@Override
	public EventsHandle setNextEvent() {
		isValid();
		long ptr = nativeSetNextEvent(mNativePtr);
		// A zero pointer yields null, as poll does, so callers can loop until null.
		if (ptr == 0) return null;
		return new EventsHandleImpl(ptr);
	}

	@Override
	public void deallocate() {
		isValid();
		nativeDeallocate(mNativePtr);
	}

	@Override
	public long getEventId() {
		isValid();
		return nativeGetEventId(mNativePtr);
	}

	@Override
	public EventType getEventType() {
		isValid();
		int result = nativeGetEventType(mNativePtr);
		return EventType.fromInt(result);
	}

	@Override
	public Contact getRemoteId() {
		isValid();
		String remoteId = nativeGetRemoteId(mNativePtr);
		// Two native reads build the Contact; an unknown kind code makes Contact.Type.fromInt
		// throw.
		return new Contact(remoteId, Contact.Type.fromInt(nativeGetRemoteType(mNativePtr)));
	}

	@Override
	public Contact getConferenceId() {
		isValid();
		String confId = nativeGetConferenceId(mNativePtr);
		// The kind is fixed to Conference whatever the native side stores.
		return new Contact(confId, Contact.Type.Conference);
	}

	@Override
	public Date getEventTime() {
		isValid();
		// The native long goes straight to Date, which reads it as milliseconds since the epoch,
		// unlike the seconds CoreImpl sends for history ranges.
		return new Date(nativeGetEventTime(mNativePtr));
	}

	@Override
	public long getTransactionId() {
		isValid();
		return nativeGetTransactionId(mNativePtr);
	}

	@Override
	public boolean isNew() {
		isValid();
		// Any nonzero int counts as true, so 2 or -1 both give true.
		return nativeIsNew(mNativePtr) != 0;
	}

	@Override
	public String getMessageText() {
		isValid();
		return nativeGetMessageText(mNativePtr);
	}

	@Override
	public long getJobId() {
		isValid();
		return nativeGetJobId(mNativePtr);
	}

	@Override
	public boolean isSuccess() {
		isValid();
		return nativeIsSuccess(mNativePtr) != 0;
	}

	@Override
	public int getEventStatus() {
		isValid();
		return nativeGetEventStatus(mNativePtr);
	}

	@Override
	public boolean getStatus() {
		isValid();
		return nativeGetStatus(mNativePtr) != 0;
	}

	@Override
	public Date getLastSeen() {
		isValid();
		return new Date(nativeGetLastSeen(mNativePtr));
	}

	@Override
	public long getEventIdMarkedAsRead() {
		isValid();
		return nativeGetEventIdMarkedAsRead(mNativePtr);
	}

	@Override
	public long getDeletedEventId() {
		isValid();
		return nativeGetDeletedEventId(mNativePtr);
	}
	/**
	 * Throws only when the handle was built with pointer zero.
	 */
	private void isValid() {
		if (mNativePtr == 0)
			throw new RuntimeException("object already destroyed");
	}
	
	private native long nativeSetNextEvent(long ptr);
	private native void nativeDeallocate(long ptr);
	private native long nativeGetEventId(long ptr);
	private native int nativeGetEventType(long ptr);
	private native String nativeGetRemoteId(long ptr);
	private native int nativeGetRemoteType(long ptr);
	private native String nativeGetConferenceId(long ptr);
	private native long nativeGetEventTime(long ptr);
	private native long nativeGetTransactionId(long ptr);
	private native int nativeIsNew(long ptr);
	private native String nativeGetMessageText(long ptr);
	private native long nativeGetJobId(long ptr);
	private native int nativeIsSuccess(long ptr);
	private native int nativeGetEventStatus(long ptr);
	private native int nativeGetStatus(long ptr);
	private native long nativeGetLastSeen(long ptr);
	private native long nativeGetEventIdMarkedAsRead(long ptr);
	private native long nativeGetDeletedEventId(long ptr);
}
