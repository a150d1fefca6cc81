/*
 * Re-sends locally stored messages that the server has not accepted yet: rows whose transaction_id
 * and event_id are both 0. It sends nothing while offline, and writes the new transaction id back
 * to each row it sent, so that row no longer matches the query on later runs.
 */
package com.obvovio.rtu.im.poll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obvovio.rtu.im.Contact;
import com.obvovio.rtu.im.Core;
import com.obvovio.rtu.im.db.IMProviderHelper;

public class ResendTask implements Runnable{

    private static final String TAG = ResendTask.class.getName();

    private static final long TIMEOUT = 20000;

    private final Core mCore;
    private final Context mContext;

    public ResendTask(Context c, Core core) {
        mContext = c;
        mCore = core;
    }

    @Override
    public void run() {

        Cursor c = IMProviderHelper.queryMessages(mContext,
                new String[]{"_id",
                        "remote_id",
                        "message_text"},
                "transaction_id=0 AND event_id=0",
                null,
                null);

        // Exits early when there are no rows or the session is offline, closing the cursor if one
        // was returned.
        if (c == null || c.getCount() == 0 || !CorePoller.isOnline) {
            if (c != null) c.close();
            return;
        }

        while (c.moveToNext()) {
            long messageId = c.getLong(c.getColumnIndex("_id"));
            String userUri = c.getString(c.getColumnIndex("remote_id"));
            String text = c.getString(c.getColumnIndex("message_text"));
            Contact remoteId = new Contact(userUri, Contact.Type.User);
            // Each row's remote_id is treated as a user contact. A returned transaction id of 0
            // leaves the row unchanged, so it is tried again on the next run.
            final long transactionId = CorePoller.getInstance(mContext).sendMessage(remoteId, text);
            Log.e(TAG, "Sent from resend task. Status: " + (CorePoller.isOnline ? "Online" : "Offline") + " Transaction id: " + transactionId);
            if (transactionId != 0L) {
                ContentValues cv = new ContentValues();
                cv.put("transaction_id", transactionId);
                IMProviderHelper.updateMessage(mContext, String.valueOf(messageId), cv, null, null);
            }
        }
        c.close();
    }
}
