/*
 * Runs one polling pass of the instant-messaging core: it reconnects when needed, then drains
 * every pending core event and routes each one to the message database, the history loader, or
 * registered listeners. Events arrive as a linked chain of handles; poll() fetches the first, and
 * nextEvent() moves to the next one and frees the handle just processed. Connection state lives in
 * CorePoller's static flags (isOnline, isConnecting, isDisconnecting, isLogout), which this task
 * both reads and changes. The handler maps and the history request map come from the creator, so
 * changes made here are seen by it.
 */
package com.obvovio.rtu.im.poll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.obvovio.rtu.im.Core;
import com.obvovio.rtu.im.EventType;
import com.obvovio.rtu.im.EventsHandle;
import com.obvovio.rtu.im.HistoryLoader;
import com.obvovio.rtu.im.db.IMProviderHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;

public class PollingTask implements Runnable {

    private static final String TAG = PollingTask.class.getName();

    private Context mContext;

    private Core mCore;

    /**
     * Only the keys are used as listeners; the map is locked while it is iterated so the key set
     * does not change mid-loop.
     */
    private final Map<StatusHandler, Object> mHandlers;

    private final Map<TransactionHandler, Object> mTransactionHandlers;

    /**
     * History requests keyed by contact name; HISTORY_REQUESTED events match entries by jobId, and
     * ONLINE stores the all-dialog request under ALL_CONTACTS_NAME.
     */
    private final HashMap<String,CorePoller.HistoryRequest> mHistoryReuests;

    private static final String ALL_CONTACTS_NAME = "(null)";

    /**
     * 364 × 86,400,000 ms = 31,449,600,000 ms; this is the look-back used when no last-online time
     * has been stored yet.
     */
    private static final long INIT_HISTORY_PERIOD = 364L * 24L * 60L * 60L * 1000L; // 52 weeks

    /**
     * 600,000 ms of padding added on both sides of the ONLINE history window.
     */
    private static final long SERVER_TIME_TRES = 10 * 60 * 1000; // 10 min

    public PollingTask(Context context, Core core, Map<StatusHandler, Object> stHandlers,
                       Map<TransactionHandler, Object> transactionHandlers,
                       HashMap<String,CorePoller.HistoryRequest> historyReuests) {
        mContext = context;
        mCore = core;
        mHandlers = stHandlers;
        mHistoryReuests = historyReuests;
        mTransactionHandlers = transactionHandlers;
    }

    /**
     * Ticks the history loader first, then tries to log in, then processes the whole event chain.
     * Any exception ends the pass and is only logged, so events after the failing one wait for the
     * next run.
     */
    @Override
    public void run() {
        EventsHandle handle;
        try {
            final HistoryLoader historyLoader = CorePoller.getInstance(mContext).getHistoryLoader();
            historyLoader.tick();

            RtuProfileData profile = SoftphoneManager.get(mContext).getProfileData();
            // Login needs a non-empty profile, an active registration and a numeric terminal id; a
            // terminal such as "12" passes isNumeric, while null or "abc" only logs an error.
            if (!profile.isEmpty() && SoftphoneManager.get(mContext).getRtuManager().isRegistered()) {
                if (!StringUtils.isNumeric(profile.getSelectedTerminal())) {
                    RtuLog.e(TAG, "Terminal isn't selected");
                } else {
                    // Skips login while a session is up or a connect or disconnect is in progress;
                    // login() sets isConnecting, so later passes do not log in again until ONLINE
                    // or OFFLINE clears it.
                    if (!CorePoller.isOnline && !CorePoller.isDisconnecting && !CorePoller.isConnecting) { //but logged in
                        final int terminal = Integer.valueOf(profile.getSelectedTerminal());
                        RtuLog.d(TAG, "Selected terminal is " + terminal);
                        login(
                                profile.getAccountInfo().getPServedUser(),
                                terminal,
                                profile.getAuthPassword(),
                                1,
                                profile.getAccountInfo().getSystemInfo().getImServer(),
                                profile.getAccountInfo().getSystemInfo().getImPort()
                        );
                    }
                }
            } else {
                RtuLog.e(TAG, "Not logged in ");
            }

            // The loop ends when poll() or nextEvent() returns null, so a single run handles every
            // event that is queued.
            handle = poll();
            while (handle != null) {
                String contactName = null;
                CorePoller.HistoryRequest currentRequest = null;

                EventType type = handle.getEventType();
                // Event types that map to no enum constant come back as NULL and fall through with
                // no action.
                switch (EventTypeEnum.getEnumFromType(type)) {
                    case HISTORY_BEGIN:

                        historyLoader.handleHistoryBegin(handle);

                        long transactionId = handle.getTransactionId();
                        long jobId = handle.getJobId();
                        String uri = handle.getRemoteId().getNativeContactId();

                        break;

                    case MARKED_AS_READ:
                        ContentValues cv = new ContentValues();
                        cv.put("is_new", 0);

                        IMProviderHelper.updateMessages(mContext, cv,
                                "event_id=?",
                                new String[]{String.valueOf(handle.getEventIdMarkedAsRead())});
                        break;

                    case HISTORY_REQUESTED:

                        historyLoader.handleHistoryRequested(handle);

                        // If several requests share the jobId, the last one found in iteration
                        // order wins.
                        long hrJobId = handle.getJobId();
                        for(String contact:mHistoryReuests.keySet()){
                            if( mHistoryReuests.get(contact).jobId == hrJobId){
                                contactName = contact;
                                currentRequest = mHistoryReuests.get(contact);
                            }
                        }

                        // The request is marked idle (jobId 0). On success, fromTime moves back
                        // 604,800,000 ms (one week), so the next request reaches further into the
                        // past. The listener fires once and is then cleared.
                        if( currentRequest!=null && contactName!=null ){
                            currentRequest.jobId = 0L;
                            if( handle.isSuccess() )
                                currentRequest.fromTime -= 7L * 24L * 60L * 60L * 1000L; // 1 week

                            if( currentRequest.listener != null ) {
                                currentRequest.listener.onHistoryRequested();
                                currentRequest.listener = null;
                            }
                            mHistoryReuests.put(contactName,currentRequest);
                        }

                        break;
                    case MESSAGE:
                        // Messages with empty text are not stored or traced. Only events that are
                        // not new are passed to the history loader; putMessage runs for both
                        // kinds.
                        if (!TextUtils.isEmpty(handle.getMessageText())) {
                            traceIncomingMessage(handle);

                            boolean isNew = handle.isNew();
                            if (!isNew) historyLoader.handleMessage(handle);

                            putMessage(handle);
                        }

                        break;
                    case MESSAGE_SENT:
                        if (!TextUtils.isEmpty(handle.getMessageText())) {
                            traceOutgoingMessage(handle);

                            boolean isNew = handle.isNew();
                            if (!isNew) historyLoader.handleMessageSent(handle);
                            synchronized (mTransactionHandlers) {
                                for (TransactionHandler l : mTransactionHandlers.keySet()) {
                                    if (l != null) {
                                        // A transaction id of 0 means no handler registered this
                                        // send, so a SEND transaction is built and keyed by the
                                        // event id, then completed at once. If the event id is
                                        // also 0, addTransaction reports failure right away, and
                                        // notifyOfTransaction then finds nothing to do.
                                        if (handle.getTransactionId() == 0L) {
                                            TransactionHandler.Transaction transaction = new TransactionHandler.Transaction();
                                            transaction.type = TransactionHandler.SEND;
                                            transaction.params = "event_id = " + handle.getEventId() + " ; ";
                                            transaction.message = handle.getMessageText();
                                            transaction.remoteId = handle.getRemoteId().getNativeContactId();

                                            l.addTransaction(handle.getEventId(), transaction);
                                            l.notifyOfTransaction(handle, handle.getEventId(), handle.isSuccess());
                                        } else {
                                            l.notifyOfTransaction(handle, handle.getTransactionId(), handle.isSuccess());
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    case DELETED_EVENT:
                        deleteMessage(handle);
                        break;
                    case CONTACT_STATUS:
                        synchronized (mHandlers) {
                            for (StatusHandler l : mHandlers.keySet()) {
                                if (l != null) {
                                    l.notifyOfStatus(handle.getRemoteId(), handle.getStatus(), handle.getLastSeen());
                                }
                            }
                        }

                        break;

                    case OFFLINE:

                        // Any OFFLINE event clears the connected flags and stops polling. A
                        // pending logout wipes all stored messages and restarts the poller;
                        // otherwise a pending disconnect shuts the poller down.
                        CorePoller.isConnecting = false;
                        CorePoller.isOnline = false;
                        CorePoller.setAlreadyPolling(false);
                        if (CorePoller.isLogout) {
                            try {
                                final int deletedCount = IMProviderHelper.deleteAllMessages(mContext);
                                if (deletedCount < 0) {
                                    RtuLog.e(TAG, "Error while deleting messages after receiving EventTypeEnum.OFFLINE");
                                } else {
                                    RtuLog.d(TAG, "Deleted " + deletedCount + " message(s) after receiving EventTypeEnum.OFFLINE");
                                }
                            } catch (Exception e) {
                                RtuLog.e(TAG, "Can't delete messages", e);
                            }

                            // isLogout is cleared before restart(), so the next OFFLINE does not
                            // wipe messages again.
                            CorePoller.isLogout = false;
                            CorePoller.getInstance(mContext).restart();
                        } else if (CorePoller.isDisconnecting) {
                            CorePoller.isDisconnecting = false;
                            CorePoller.getInstance(mContext).shutdown();
                        }

                        break;

                    case TRANSACTION_COMPLETED:
                        synchronized (mTransactionHandlers) {
                            for (TransactionHandler l : mTransactionHandlers.keySet()) {
                                if (l != null) {
                                    l.notifyOfTransaction(handle, handle.getTransactionId(), handle.isSuccess());
                                }
                            }
                        }

                        break;
                    case HISTORY_DOWNLOADED:

                        historyLoader.handleHistoryDownloaded(handle);

                        break;
                    case CONF_ADDED:
                        break;
                    case CONF_MEMBER:
                        break;
                    case CONF_REMOVED:
                        break;
                    case FILE_CHUNK:
                        break;
                    case FILE_TRANSFER_FINISHED:
                        break;
                    case LOCATION:
                        break;
                    case LOCATION_SENT:
                        break;
                    case NEW_FILE:
                        break;
                    case NEXT_CHUNK:
                        break;
                    case NULL:
                        break;
                    case ONLINE:
                        CorePoller.isConnecting = false;
                        CorePoller.isOnline = true;

                        // History resumes from the stored last-online time. If that is 0, it
                        // starts 364 days back; for example, now = 40,000,000,000 gives a start of
                        // 8,550,400,000.
                        long historyStartTime = CorePoller.getLastOnlineTime(mContext);
                        if (historyStartTime == 0) {
                            historyStartTime = System.currentTimeMillis() - INIT_HISTORY_PERIOD;
                        }

                        final CorePoller.HistoryRequest historyRequest = new CorePoller.HistoryRequest();
                        historyRequest.fromTime = historyStartTime;

                        // The requested window is [start − 10 min, now + 10 min]. The request is
                        // put into the shared map only when the loader reports that it issued the
                        // load.
                        historyLoader.loadHistoryByDialog(historyRequest, new Date(historyStartTime - SERVER_TIME_TRES),
                                new Date(System.currentTimeMillis() + SERVER_TIME_TRES), new HistoryLoader.Listener() {
                                    @Override
                                    public void onLoadHistoryCalled(CorePoller.HistoryRequest request) {
                                        mHistoryReuests.put(PollingTask.ALL_CONTACTS_NAME, historyRequest);
                                    }
                                });

                        break;
                    case TYPING:
                        break;

                    default:
                        break;
                }

                EventsHandle tmp = nextEvent(handle);
                handle = tmp;
            }
        } catch (Exception e) {
            RtuLog.e("PollingTask exception: ", e);
            Log.e("IMCore", "FATAL: ", e);
            e.printStackTrace();
        }

    }

    /**
     * Takes the following handle from olderHandle before deallocating it, because the old handle
     * must not be used after deallocate().
     */
    private EventsHandle nextEvent(EventsHandle olderHandle) {
        final EventsHandle handle = olderHandle.setNextEvent();
        olderHandle.setNextEvent();
        olderHandle.deallocate();
        traceHandle(handle);
        return handle;
    }

    /**
     * Returns the head of the core's event chain, or null when nothing is queued.
     */
    private EventsHandle poll() {
        final EventsHandle handle = mCore.poll();
        traceHandle(handle);
        return handle;

    }

    private void traceHandle(final EventsHandle handle) {
        if (handle != null)
            RtuLog.d("IMEvent: " + "{" + " " + handle.getEventType() + ", " + handle.getEventId() + ", "
                    + handle.getEventTime().getTime() + " }");
    }

    /**
     * Logs only an MD5 hash of the first word, not the message text. The timestamp is getTime()
     * divided by 1000.
     */
    private void traceOutgoingMessage(final EventsHandle handle) {
        if (handle != null) {
            String intend = "    ";
            RtuLog.i("OutgoingMessage: {");
            RtuLog.i(intend + "eventId: " + handle.getEventId());
            RtuLog.i(intend + "timestamp: " + handle.getEventTime().getTime() / 1000);
            RtuLog.i(intend + "from: " + handle.getRemoteId());
            RtuLog.i(intend + "first word hash: " + Utils.md5hash(Utils.firstWord(handle.getMessageText())));
            RtuLog.i("}");
        }
    }

    private void traceIncomingMessage(final EventsHandle handle) {
        if (handle != null) {
            String intend = "    ";
            RtuLog.i("IncommingMessage: {");
            RtuLog.i(intend + "eventId: " + handle.getEventId());
            RtuLog.i(intend + "timestamp: " + handle.getEventTime().getTime() / 1000);
            RtuLog.i(intend + "from: " + handle.getRemoteId());
            RtuLog.i(intend + "first word hash: " + Utils.md5hash(Utils.firstWord(handle.getMessageText())));
            RtuLog.i("}");
        }
    }

    /**
     * Does nothing when the user name, password or auth domain is null. isConnecting is set only
     * after mCore.login returns, so a call that throws leaves the flag unchanged.
     */
    private void login(String userName, int imServerId, String password, long isSecurity, String authdomain, int port) {

        RtuLog.d("PollingTask:login("+ userName + ", " +
                imServerId + ", " + (password != null ? "***" : null) + ", " +
                isSecurity + ", " + authdomain + ", " + port);

        if (userName == null || password == null || authdomain == null){
            RtuLog.e("PollingTask:login: incorrect auth data");
            return;
        }

        mCore.login(userName, imServerId, password, isSecurity, authdomain, port);
        CorePoller.isConnecting = true;
    }

    /**
     * Saves an incoming message, keyed by event_id, with event_time stored as getTime() × 1000.
     * Rows are marked incoming with transaction_id 0.
     */
    private void putMessage(EventsHandle handle) {
        ContentValues cv = new ContentValues();
        cv.put("event_id", handle.getEventId());
        cv.put("remote_id", handle.getRemoteId().getNativeContactId());
        Long messageTime = handle.getEventTime().getTime() * 1000;
        cv.put("event_time", messageTime);

        // Raises the stored last-online time to the newest message seen, so the next ONLINE
        // history load starts from there.
        if (messageTime > CorePoller.getLastOnlineTime(mContext))
            CorePoller.setLastOnlineTime(mContext, messageTime);

        // For events that are not new, is_new is false only when the event status is 2; events
        // flagged new are always stored with is_new true.
        if (!handle.isNew()) {
            boolean isNew = handle.getEventStatus() == 2;
            cv.put("is_new", !isNew);
        } else {
            cv.put("is_new", true);
        }

        cv.put("message_text", handle.getMessageText());
        cv.put("incoming", 1);
        cv.put("transaction_id", 0);
        RtuLog.i("PollingTask.putMessage: from " + handle.getRemoteId() + " with id " + handle.getEventId());
        Cursor c = null;
        try {
            c = IMProviderHelper.queryMessages(mContext, new String[]{"_id"}, "event_id=?",
                    new String[]{String.valueOf(cv.get("event_id"))},
                    null);
            // Upsert: inserts when no row has this event_id, otherwise updates the first matching
            // row by its _id; the cursor is closed in every path.
            if (c == null || c.getCount() == 0 || !c.moveToFirst()) {
                IMProviderHelper.insertMessage(mContext, cv);
            } else {
                final String messageId = c.getString(c.getColumnIndex("_id"));
                IMProviderHelper.updateMessage(mContext, messageId, cv, null, null);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Deletions are ignored while a disconnect is in progress.
     */
    private void deleteMessage(EventsHandle handle) {
        if (!CorePoller.isDisconnecting) {
            IMProviderHelper.deleteMessages(mContext, "event_id=?",
                    new String[]{String.valueOf(handle.getDeletedEventId())});
        }
    }

    /**
     * The order of the constants matters: each constant's ordinal is the integer passed to
     * EventType.fromInt, so reordering or inserting constants changes which events map to which
     * case.
     */
    public enum EventTypeEnum {
        NULL,
        MESSAGE,
        NEW_FILE,
        FILE_TRANSFER_FINISHED,
        FILE_CHUNK,
        NEXT_CHUNK,
        HISTORY_DOWNLOADED,
        CONF_ADDED,
        CONF_REMOVED,
        CONF_MEMBER,
        ONLINE,
        OFFLINE,
        TYPING,
        CONTACT_STATUS,
        LOCATION,
        MESSAGE_SENT,
        TRANSACTION_COMPLETED,
        LOCATION_SENT,
        DELETED_EVENT,
        HISTORY_REQUESTED,
        MARKED_AS_READ,
        HISTORY_BEGIN;

        /**
         * Linear search over all constants; returns the first whose ordinal converts to the given
         * type, and NULL if none does (including a null type that no constant maps to).
         */
        public static EventTypeEnum getEnumFromType(EventType type) {
            for (EventTypeEnum value : values()) {
                if (type == EventType.fromInt(value.ordinal()))
                    return value;
            }
            return NULL;
        }
    }
}
