/*
 * View of one polled event; setNextEvent moves to the following event in the batch, and the
 * getters read fields of the current one.
 */
package com.obvovio.rtu.im;

import java.util.Date;

public interface EventsHandle {
	EventsHandle setNextEvent();
	void deallocate();
	
	long getEventId();
	EventType getEventType();
	Contact getRemoteId();
	Contact getConferenceId();
	Date getEventTime();
	long getTransactionId();
	
	boolean isNew();
	String getMessageText();
	long getJobId();
	boolean isSuccess();
	int getEventStatus();
	boolean getStatus();
	Date getLastSeen();
	long getEventIdMarkedAsRead();
	long getDeletedEventId();
}
