/*
 * Delivers contact status updates to the thread of this Handler's looper. notifyOfStatus packs the
 * contact, online flag and last-seen time into a private message object and posts it;
 * handleMessage unpacks it and calls onContactStatus, so subclasses receive updates on the
 * handler's thread rather than the caller's.
 */
package com.obvovio.rtu.im.poll;

import android.os.Handler;
import android.os.Message;

import com.obvovio.rtu.im.Contact;

import java.util.Date;

public abstract class StatusHandler extends Handler {


    protected void notifyOfStatus(Contact remoteId, boolean isOnline, Date lastSeen) {
        Status statusMessage = new Status();
        statusMessage.contact = remoteId;
        statusMessage.isOnline = isOnline;
        statusMessage.lastSeen = lastSeen;
        Message m = new Message();
        m.obj = statusMessage;
        sendMessage(m);
    }

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		Status statusMessage = (Status) msg.obj;
		onContactStatus(statusMessage.contact, statusMessage.isOnline, statusMessage.lastSeen);
	}
	
	public abstract void onContactStatus(Contact contact, boolean isOnline, Date lastSeen);

    private class Status {
        Contact contact;
        boolean isOnline;
        Date lastSeen;
    }
}
