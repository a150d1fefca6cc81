/*
 * Turns incoming instant-message broadcasts into a single status-bar notification while the user
 * is logged in and the app is in the background, and resets its state on a cancel broadcast. A
 * static map shared by every receiver instance collects the latest text per sender between
 * cancels. Each message is also stored through the message provider, then the notification is
 * rebuilt from the map under one fixed ID so it replaces the previous one. The tap target depends
 * on whether one or several senders are pending, and the delete intent sends the cancel broadcast
 * back here.
 */
package ru.beldavo.rtuprototype.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.db.IMProviderHelper;
import com.obvovio.rtu.im.poll.CorePoller;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import ru.beldavo.rtuprototype.ChatMessageActivity;
import ru.beldavo.rtuprototype.GenericSoftphoneApplication;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudImMessage;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;

public class ImNotificationReceiver extends BroadcastReceiver {

    /**
     * Fixed notification ID; reusing it on every notify replaces the earlier notification instead
     * of stacking new ones.
     */
    public static final int ID = 191115;
    /**
     * Maps a sender label to its latest message text; a second message from the same label
     * overwrites the first, so the size counts senders, not messages.
     */
    private static HashMap<String, String> messages = new HashMap<String, String>();
    private static String MESSAGE_DELIMETER = " : ";
    private static String USERS_DELIMETER = ", ";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Everything, including the cancel action, is ignored when the intent is null or
        // isLoggedIn returns false.
        if (intent != null && SoftphoneManager.get(context).isLoggedIn()) {


            // Both the delete intent and the history screen the tap opens send ACTION_IM_CANCEL, so
            // either way the summary starts empty next time.
            if (intent.getAction().equals("ACTION_IM_CANCEL")) {
                messages = new HashMap<String, String>();
            } else if (intent.getExtras() != null) {
                // When isForeground reports true the message is neither stored nor shown; the else
                // branch only adjusts the poller.
                if (!GenericSoftphoneApplication.isForeground()) {

                    CloudImMessage imMessage = intent.getParcelableExtra("extra_im_cloud_message");

                    String phone = imMessage.getFrom();

                    String displayName = AndroidContactOperations.findDisplayNameForContactByNumber(context, phone);

                    // Stored before the notification is built, and only when the message carries a
                    // nonzero event ID.
                    putMessageToDB(context, imMessage);

                    // Keyed by the contact name when one is found, otherwise by the raw number.
                    messages.put((TextUtils.isEmpty(displayName)) ? phone : displayName, imMessage.getMessage());

                    NotificationCompat.InboxStyle style = null;
                    String title;
                    String message;

                    // The map cannot be empty right after the put, so this branch means two or
                    // more senders.
                    if (messages.size() != 1) {

                        title = context.getString(R.string.total_messages, messages.size());

                        message = StringUtils.join(messages.keySet(), USERS_DELIMETER);

                        style = new NotificationCompat.InboxStyle().setBigContentTitle(title);

                        // Only the first five entries in HashMap iteration order become inbox
                        // lines, so which senders show does not follow arrival order. Example:
                        // with seven senders, five lines are added and the summary reports 7 - 5 =
                        // 2 more.
                        int counter = 0;
                        for (String user : messages.keySet()) {
                            style.addLine(user + MESSAGE_DELIMETER + messages.get(user));

                            if (++counter == 5) break;
                        }
                        if (messages.size() > 5) {
                            style.setSummaryText(context.getString(R.string.and_more, messages.size() - 5));
                        }
                        style.build();

                    } else {
                        // Single sender: a plain notification with the name or number and the
                        // newest text, with no inbox style.
                        title = TextUtils.isEmpty(displayName) ? phone : displayName;
                        message = imMessage.getMessage();
                    }

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_message_white_24dp)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);

                    if (style != null) mBuilder.setStyle(style);

                    String lookupKey = AndroidContactOperations.findLookupKeyForContactByNumber(context, phone);
                    Uri imageUri = AndroidContactOperations.findImageUriForContactByNumber(context, phone);

                    Intent imIntent = new Intent(context, ChatMessageActivity.class);
                    imIntent.putExtra("ru.beldavo.rtuprototype.Phone", phone);
                    imIntent.putExtra("ru.beldavo.rtuprototype.ContactURI", lookupKey);
                    imIntent.putExtra("ru.beldavo.rtuprototype.DisplayName", displayName);
                    imIntent.putExtra("ru.beldavo.rtuprototype.Thumbnail", imageUri == null ? null : imageUri.toString());

                    final Intent intentHistory = new Intent(context, PhoneActivity.class);
                    intentHistory.putExtra("action_open_history", true);

                    // Back stack is PhoneActivity's declared parents, then the history screen,
                    // then the chat only for a single sender, so Back from the chat lands on
                    // history.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                    stackBuilder.addParentStack(PhoneActivity.class);
                    stackBuilder.addNextIntent(intentHistory);
                    if (messages.size() == 1) stackBuilder.addNextIntent(imIntent);

                    PendingIntent resultPendingIntent;
                    // A zero event ID means putMessageToDB stored nothing, so the tap opens only
                    // the history screen without the built stack.
                    if (imMessage.getEventId() != 0) {
                        // Request code 0 with FLAG_CANCEL_CURRENT drops the previous pending
                        // intent, so the tap carries the extras of the latest build.
                        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    } else {
                        resultPendingIntent = PendingIntent.getActivity(context, 0, intentHistory, PendingIntent.FLAG_CANCEL_CURRENT);
                    }

                    mBuilder.setContentIntent(resultPendingIntent);

                    // Deleting the notification broadcasts ACTION_IM_CANCEL, which this receiver
                    // handles by clearing the sender map.
                    PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(context, 0, new Intent("ACTION_IM_CANCEL"), PendingIntent.FLAG_CANCEL_CURRENT);

                    mBuilder.setDeleteIntent(pendingCancelIntent);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    mNotificationManager.notify(ID, mBuilder.build());
                } else {
                    // Gets the poller for the application context, clears its isDisconnecting
                    // flag, then calls stopPolling on it.
                    CorePoller.getInstance(context.getApplicationContext());
                    CorePoller.isDisconnecting = false;
                    CorePoller.getInstance(context.getApplicationContext()).stopPolling();
                }
            }
        }
    }

    /**
     * Upserts the message by event ID: a row whose event_id matches is updated, otherwise a new
     * row is inserted; an event ID of 0 skips storage entirely.
     */
    private void putMessageToDB(Context context, CloudImMessage imMessage) {
        if (imMessage.getEventId() != 0) {

            ContentValues cv = new ContentValues();

            cv.put("event_id", imMessage.getEventId());
            cv.put("remote_id", imMessage.getRemoteId());

            // event_time is the local receive time, not a time carried by the message.
            Long messageTime = System.currentTimeMillis();
            cv.put("event_time", messageTime);

            cv.put("is_new", true);
            cv.put("message_text", imMessage.getMessage());
            cv.put("incoming", 1);
            cv.put("transaction_id", 0);


            Cursor c = null;
            try {
                // Fetches only the row _id of rows whose event_id matches.
                c = IMProviderHelper.queryMessages(context, new String[]{"_id"}, "event_id=?"
                        , new String[]{String.valueOf(cv.get("event_id"))}, null);

                // A null cursor and an empty cursor both lead to an insert.
                if (c == null || c.getCount() == 0 || !c.moveToFirst()) {
                    IMProviderHelper.insertMessage(context, cv);
                } else {
                    // Despite the variable name this holds the row _id, which is what
                    // updateMessage receives; only the first match is updated.
                    String eventId = c.getString(c.getColumnIndex("_id"));
                    IMProviderHelper.updateMessage(context, eventId, cv, null, null);
                }
            } finally {
                // The cursor is closed on every path, including when insert or update throws.
                if (c != null) {
                    c.close();
                }
            }

        }

    }
}
