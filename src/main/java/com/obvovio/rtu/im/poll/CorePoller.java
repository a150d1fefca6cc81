/*
 * Runs most instant-messaging work for the app on one background thread around a single Core
 * instance. A PollingTask fires once a second, and queued commands share the same single-threaded
 * scheduled executor, so they run one at a time and never overlap with a poll. These commands
 * cover status, send, delete, mark-read, history and login lookup. Most schedule methods first
 * call isReady, which refuses work while isDisconnecting is set and otherwise starts polling on
 * demand. Sends and deletes give the transaction id returned by the Core to every registered
 * TransactionHandler, together with a where-clause fragment for the affected local rows.
 * Number-to-login results sit in static caches that outlive any one instance, as do the static
 * connection flags.
 */
package com.obvovio.rtu.im.poll;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.obvovio.rtu.im.Contact;
import com.obvovio.rtu.im.Core;
import com.obvovio.rtu.im.CoreFactory;
import com.obvovio.rtu.im.HistoryLoader;
import com.obvovio.rtu.im.db.IMProviderHelper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.HistoryRequestListener;
import ru.beldavo.rtuprototype.core.misc.IMLoginListener;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class CorePoller {

    /**
     * sendMessage counts bytes over at most this many leading characters of the body, not over the
     * whole text.
     */
    public static final int MESSAGE_PREVIEW_SIZE = 1024;

    public static final String SP_NAME = "im_preferences";

    /**
     * Interval at which we are loading missing messages
     */
    public static final long LOAD_INTERVAL = 7 * 24 * 60 * 60 * 1000; // 1 week


    /**
     * SharedPreferences key in SP_NAME; getLastOnlineTime reads it as 0 when absent, and logout
     * removes it.
     */
    public static final String LAST_ONLINE = "last_online";

    public static final long PROTO_VERSION = 1l;

    /**
     * Delays in seconds for the polling schedule: the first poll fires at once, then one starts
     * each second.
     */
    private static final long INITIAL_DELAY = 0;
    private static final long DELAY = 1;
    private static final long RESEND_DELAY = 30; 

    /**
     * Built over the same mCore, so history loads go through the connection the poller drives.
     */
    private final HistoryLoader mHistoryLoader;

    private Core mCore;

    /**
     * Single thread, so polls and submitted commands run strictly one after another and a slow
     * task delays all later ones.
     */
    private ScheduledExecutorService mService;

    private Context mContext;

    private static final String TAG = CorePoller.class.getName();

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile CorePoller mInstance;

    //Map status handlers
    private static Map<StatusHandler, Object> mHandlers = Collections.synchronizedMap(new WeakHashMap<StatusHandler, Object>());
    // Map transaction handlers
    private static final Map<TransactionHandler, Object> mTransactionHandlers = Collections.synchronizedMap(new WeakHashMap<TransactionHandler, Object>());

    // Map phone numbers to corresponding IM logins
    private static volatile Map<String, String> mIMLogins = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Holds numbers, as normalized by Utils.parseImNumber, whose profile lookup gave an empty
     * login; getIMLogin with a listener answers these with "" without a new lookup.
     */
    private static volatile Set<String> mGSMLogins = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Strips every character except ASCII letters, digits and @ < > : . -, e.g. "+7 (999) 12-3"
     * becomes "799912-3".
     */
    private static final String REGEX_PATTERN = "[^A-Za-z0-9@<>:.-]"; // pattern to exclude unwanted symbols from IM logins

    /**
     * Keyed by Contact.getNativeContactId(); the same map object is handed to PollingTask, so both
     * threads see its entries.
     */
    public HashMap<String, HistoryRequest> historyRequests;

    public static boolean isAlreadyPolling = false; // polling thread is run
    public static boolean isOnline = false; // online connection established
    public static boolean isDisconnecting = false; // logout request pending
    public static boolean isConnecting = false; // connect request pending
    /**
     * Set true only by the task logout queues; startPolling then refuses to schedule, and nothing
     * in this class sets it back to false.
     */
    public static boolean isLogout = false; // after logout started reset polling activity


    /**
     * Should be created only once
     */
    private CorePoller(Context context) {
        mContext = context;
        mCore = CoreFactory.createCore();
        mService = Executors.newSingleThreadScheduledExecutor();
        historyRequests = new HashMap<String, HistoryRequest>();
        mHistoryLoader = new HistoryLoader(mCore, mContext);
    }

    private static final Object lock = new Object();

    /**
     * Return singleton instance
     */
    static public CorePoller getInstance(Context context) {
        // Reads the volatile field once into a local so the fast path costs a single volatile
        // read. The context argument is used only by the call that builds the instance; later
        // calls ignore it.
        CorePoller result = mInstance;
        if (result == null) {
            synchronized (lock) {
                result = mInstance;
                if (result == null) {
                    // After shutdown or restart has cleared mInstance, the next call builds a
                    // fresh poller with a new executor, Core and HistoryLoader.
                    mInstance = result = new CorePoller(context);
                }
            }
        }
        return result;
    }

    /**
     * Stop polling and free resources
     */
    public void shutdown() {
        // shutdownNow cancels polling and drops queued tasks. Any later submit on this instance
        // throws RejectedExecutionException. The static flags, all but isAlreadyPolling, outlive
        // the instance.
        synchronized (this) {
            mService.shutdownNow();
            isAlreadyPolling = false;
            // References obtained earlier still point to this stopped instance, whose executor
            // rejects new tasks.
            mInstance = null;
        }
    }

    /**
     * Using for restore state of polling
     */
    public static void setAlreadyPolling(boolean isAlreadyPolling) {
        // Only sets the flag. Setting it true without a scheduled task makes startPolling and
        // isReady skip starting a poll.
        CorePoller.isAlreadyPolling = isAlreadyPolling;
    }

    /**
     * Start polling thread.
     */
    public void startPolling() {
        synchronized (this) {
            // Polling starts only when the softphone reports IM available, no logout has run, and
            // no poll is already scheduled on this process-wide flag.
            if (SoftphoneManager.get(mContext).isInstantMessagingAvailable() && !isLogout && !isAlreadyPolling) {
                mCore.setDebug(2, new CoreLogger());
                // The task gets the handler maps and historyRequests by reference, so later
                // addHandler or removeHandler calls affect what it notifies. If a run throws,
                // ScheduledExecutorService suppresses every later run.
                mService.scheduleAtFixedRate(
                        new PollingTask(mContext, mCore, mHandlers, mTransactionHandlers, historyRequests),
                        INITIAL_DELAY, DELAY, TimeUnit.SECONDS);
                isAlreadyPolling = true;
            }
        }
    }

    /**
     * Queue a core disconnect if polling is running.
     */
    public void stopPolling() {
        synchronized (this) {
            if (isAlreadyPolling) {
                // Queued behind pending tasks, so earlier sends or deletes still reach the Core
                // before the disconnect. isAlreadyPolling stays true, so the fixed-rate poll keeps
                // being scheduled afterwards.
                mService.submit(new Runnable() {
                    @Override
                    public void run() {
                        isOnline = false;
                        mCore.disconnect();
                    }
                });
            }
        }
    }

    /**
     * Status handler should be handling all status changes.
     */
    public void addHandler(StatusHandler handler) {
        // The value is a placeholder. Keys are weak, so a handler referenced only by this map is
        // dropped once collected, and adding the same handler twice keeps one entry.
        mHandlers.put(handler, new Object());
    }

    /**
     * Remove handler.
     */
    public void removeHandler(StatusHandler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Transaction handler should handle all transaction results.
     */
    public void addTransactionHandler(TransactionHandler handler) {
        mTransactionHandlers.put(handler, new Object());
    }

    /**
     * Remove transaction handler
     */
    public void removeTransactionHandler(TransactionHandler handler) {
        mTransactionHandlers.remove(handler);
    }

    // Starts polling when needed; false while disconnecting
    private boolean isReady() {
        // Returns true even when startPolling declined to start, for example with IM unavailable
        // or after logout, so callers still queue their task.
        boolean result = true;
        if (isDisconnecting) {
            result = false;
        } else if (!isAlreadyPolling) {
            startPolling();
        }
        return result;
    }

    /**
     * Add status request to the threadpool queue.
     *
     * @param contact remote contact Id
     */
    public void scheduleStatus(final String contact) {
        if (isReady()) {
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    // On a cache miss getIMLogin queues its own lookup and returns null, so this
                    // status request is skipped; a later call, once that lookup has run, finds the
                    // cached login.
                    String login = getIMLogin(contact);
                    if (login != null && !login.isEmpty()) {
                        mCore.requestStatus(new Contact(login));
                    }
                }
            });
        }
    }

    /**
     * Add delete history command to the queue
     *
     * @param contact remote conversation id. Can be user Id or phone number
     */
    public void scheduleDeleteHistory(final String contact) {
        if (isReady()) {
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    // The type is User only when the argument equals a cached login value (see
                    // isIMLogin); a phone number gives SMS.
                    final long id = mCore.deleteContactHistory(new Contact(contact, isIMLogin(contact) ? Contact.Type.User : Contact.Type.SMS));
                    // Iterating a synchronizedMap's key set requires holding the map's own lock,
                    // which also keeps handlers from being added or removed mid-loop.
                    synchronized (mTransactionHandlers) {
                        for (TransactionHandler handler : mTransactionHandlers.keySet()) {
                            if (handler != null) {
                                TransactionHandler.Transaction t = new TransactionHandler.Transaction();
                                t.type = 1;
                                // Type 1 marks a delete, and params selects the matching local
                                // rows, e.g. contact "abc" gives: remote_id = "abc" AND deleted =
                                // 1;
                                t.params = "remote_id = \"" + contact + "\" AND deleted = 1; ";
                                t.contact = contact;
                                handler.addTransaction(id, t);
                            }
                        }
                    }
                }
            });
        }
        
    }

    /**
     * Add delete event transaction to the queue
     * @param eventId Event id
     */
    public void scheduleDeleteHistory(final long eventId) {
        if (isReady()) {
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    final long id = mCore.deleteEvent(eventId);
                    synchronized (mTransactionHandlers) {
                        for (TransactionHandler handler : mTransactionHandlers.keySet()) {
                            if (handler != null) {
                                TransactionHandler.Transaction t = new TransactionHandler.Transaction();
                                t.type = 1;
                                // For eventId 42 the fragment is: event_id = 42 AND deleted = 1;
                                t.params = "event_id = " + eventId + " AND deleted = 1; ";
                                t.eventId = eventId;
                                handler.addTransaction(id, t);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Find all events that are marked as deleted and sent delete messages for them to the server
     */
    public void scheduleDeleteHistory() {
        // The query runs on the calling thread; each matching row is then queued as its own delete
        // task through the single-event overload, which queues nothing while disconnecting.
        Cursor cursor = IMProviderHelper.queryMessages(mContext, new String[]{"event_id"},
                "deleted=1 AND transaction_id=0", null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int eventIndex = cursor.getColumnIndex("event_id");
                do {
                    long eventId = cursor.getLong(eventIndex);
                    scheduleDeleteHistory(eventId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void markUnsent() {
        ContentValues cv = new ContentValues();
        // Affects rows that are not deleted and have both transaction_id and event_id at 0; after
        // this they no longer match transaction_id=0 filters such as the one in
        // scheduleDeleteHistory().
        cv.put("transaction_id", -1);
        IMProviderHelper.updateMessages(mContext, cv,
                "deleted=0 AND transaction_id=0 AND event_id =0 ", null);

    }

    /**
     * Add send message task to the queue
     *
     * @param id       Entry id - position of entry in the database
     * @param remoteId -
     * @param body     -
     */
    public void scheduleSendMessage(final long id, final String remoteId, final String body) {
        if (isReady()) {
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                    	Contact contact;
                    	long transactionId;
                        // Unless remoteId matches a cached login value, the login is resolved
                        // here on the executor thread and cached under the stripped remoteId.
                        // Otherwise the type depends on isIMLogin, which only matches remoteId
                        // against cached login values.
                        if (!isIMLogin(remoteId)) {
                        	RtuProfile profile = SoftphoneManager.get(mContext).getProfile();
                            String normalizedPhoneNumber = Utils.parseImNumber(remoteId);
                            // Both the profile lookup and the stripping happen on the executor
                            // thread, so the caller never blocks on the profile.
                            String login = profile.getIMLoginForNumber(normalizedPhoneNumber).replaceAll(REGEX_PATTERN, "");
                            if (!login.isEmpty()) {
                                // Only a non-empty login is cached, under the stripped remoteId,
                                // so a plain-number remoteId stays a cache miss if stripping
                                // changed it.
                                mIMLogins.put(remoteId.replaceAll(REGEX_PATTERN, ""), login);
                            }
                            contact = new Contact(remoteId, ((!login.isEmpty())) ? Contact.Type.User : Contact.Type.SMS);
                        } else {
                            // In this branch isIMLogin already matched, so the type is User unless
                            // the cache changed between the two checks.
                            contact = new Contact(remoteId, isIMLogin(remoteId) ? Contact.Type.User : Contact.Type.SMS);
                        }
                    	transactionId = sendMessage(contact, body);
                        Log.e(TAG, "Sent from scheduleSendMessage. Status: " + (isOnline ? "Online" : "Offline") + " Transaction id: " + transactionId);
                    	synchronized (mTransactionHandlers) {
                            for (TransactionHandler handler : mTransactionHandlers.keySet()) {
                                if (handler != null) {
                                    TransactionHandler.Transaction t = new TransactionHandler.Transaction();
                                    // Type 2 marks a send, and params names the local row by its
                                    // _id, e.g. id 7 gives: _id = 7 ;
                                    t.type = 2;
                                    t.params = "_id = " + id + " ; ";
                                    handler.addTransaction(transactionId, t);
                                }
                            }
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
            });
        }
    }

    public long sendMessage(Contact contact, String body) {
        // Bodies longer than the preview size are cut before encoding with the default charset,
        // e.g. a 3000-character ASCII body counts 1024 bytes while a 10-character one counts 10.
        int bytesSize = body.length() > MESSAGE_PREVIEW_SIZE ? body.substring(0, MESSAGE_PREVIEW_SIZE).getBytes().length : body.getBytes().length;

        return mCore.sendMessage(contact, body, bytesSize);
    }

    /**
     * Send marks for read messages.
     */
    public void markAsRead() {
        if (isReady()) {
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread and picks rows with is_new=2.
                    Cursor cursor = IMProviderHelper.queryMessages(mContext, new String[]{
                    		"event_id", 
                    		"remote_id"}, 
                    		"is_new=2", null, null);
                    if (cursor != null) {
                        try {
                        	if (cursor.moveToFirst()) {
                        		do {
                                    long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
                                    String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
                                    mCore.markAsRead(eventId, new Contact(remoteId));
                                    ContentValues values = new ContentValues();
                                    values.put("is_new", 0);
                                    // Each row is cleared right after its own mark is sent; if
                                    // markAsRead throws, the finally block still closes the cursor
                                    // and the remaining rows keep is_new=2 for a later call.
                                    IMProviderHelper.updateMessages(mContext, values, "event_id=?", new String[]{String.valueOf(eventId)});
                        		} while(cursor.moveToNext());
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * fromTime is the upper end of the next history window. listener is replaced on every request,
     * and jobId is not set by this class.
     */
    public static class HistoryRequest {
        public long fromTime;
        public long jobId;
        public HistoryRequestListener listener;
    }
    
    public void scheduleRequestHistoryNext(Contact contact) {
    	// Same as the two-argument form with no listener.
    	scheduleRequestHistoryNext(contact, null);
    }

    public void scheduleRequestHistoryNext(final Contact contact, HistoryRequestListener listener) {
    	if (isReady()) {
            // Looked up on the calling thread; an existing request is reused, keeping its
            // fromTime.
            HistoryRequest request = historyRequests.get(contact.getNativeContactId());
            if (request == null) {
                request = new HistoryRequest();
                request.fromTime = System.currentTimeMillis();
                Cursor cursor = null;
                try {
                    cursor = IMProviderHelper.queryMessages(mContext, new String[] { "event_time" }, "remote_id=?", new String[] { contact.getNativeContactId() }, null );
                    if (cursor!=null && cursor.getCount()>0) {
                    	cursor.moveToFirst();
                        // For a new request, fromTime becomes the event_time of the first row the
                        // provider returns for this remote id, since no sort order is given; it
                        // stays at the current time when no rows exist.
                        request.fromTime = cursor.getLong( cursor.getColumnIndex("event_time") );
                    }
                } finally {
                    if (cursor!=null)
                        cursor.close();
                }
            }
            final HistoryRequest finalRequest = request;
            Log.wtf("HISTORY", "History request accepted");
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    // Assigned on the executor thread just before loading, so a reused request
                    // carries only the newest listener.
                    finalRequest.listener = listener;
                    // Each load covers the week before fromTime, e.g. fromTime 1,000,000,000,000
                    // ms loads 999,395,200,000 to 1,000,000,000,000.
                    mHistoryLoader.loadHistoryByContact(finalRequest, contact, new Date(finalRequest.fromTime - LOAD_INTERVAL), new Date(finalRequest.fromTime), new HistoryLoader.Listener() {
						@Override
						public void onLoadHistoryCalled(HistoryRequest request) {
							// The request is stored only when the loader calls back, and only then
							// can later calls reuse it instead of querying the database again.
							historyRequests.put(contact.getNativeContactId(), finalRequest);
						}
					});
                }
            });

    	}
    }


    /**
     * @return time stored as last online, or 0 if none
     */
    public static long getLastOnlineTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        return prefs.getLong(LAST_ONLINE, 0);
    }

    protected static void setLastOnlineTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_ONLINE, System.currentTimeMillis());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    protected static void setLastOnlineTime(Context context, Long lastTime) {
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null lastTime throws NullPointerException when unboxed for putLong.
        editor.putLong(LAST_ONLINE, lastTime);
        editor.commit();
    }

    /**
     * Clears local messages and last online time, then disconnects the core
     */
    public void logout() {
        // The first delete runs on the calling thread. The queued task deletes again after the
        // disconnect, so rows written in between are removed too.
        IMProviderHelper.deleteAllMessages(mContext);
        SharedPreferences prefs = mContext.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LAST_ONLINE);
        editor.commit();
        synchronized (this) {
            // When no poll is running, only local data and the stored time are cleared; no
            // disconnect is queued and isLogout stays unchanged.
            if (isAlreadyPolling) {
                mService.submit(new Runnable() {
                    @Override
                    public void run() {
                        isOnline = false;
                        // From here on startPolling refuses to schedule a new poll.
                        isLogout = true;
                        mCore.disconnect();
                        int count = IMProviderHelper.deleteAllMessages(mContext);
                        // A negative count from deleteAllMessages is logged as a failure; zero or
                        // more are logged as the number deleted.
                        if (count < 0) {
                            RtuLog.e(TAG, "Error while deleting messages after Core.disconnect()");
                        } else {
                            RtuLog.d(TAG, "Deleted " + count + " message(s) after Core.disconnect()");
                        }
                    }
                });
            }
        }

    }

    public String getIMLogin(final String number) {
        // The cache key is the number exactly as passed. A miss returns null now and, unless
        // disconnecting, queues a lookup whose result only a later call sees.
        String login = mIMLogins.get(number);
        if ((login == null) && (isReady())) {
            mService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        RtuProfile profile = SoftphoneManager.get(mContext).getProfile();
                        String login = profile.getIMLoginForNumber(number).replaceAll(REGEX_PATTERN, "");
                        if (!login.isEmpty()) {
                            // Empty logins are not cached and this overload does not check
                            // mGSMLogins, so such numbers are looked up again on every call.
                            mIMLogins.put(number, login);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return login;
    }

    /**
     * Same steps as shutdown: this instance stops for good and the next getInstance creates a new
     * one.
     */
    public void restart() {
        synchronized (this) {
            mService.shutdownNow();
            isAlreadyPolling = false;
            mInstance = null;
        }
    }

    public HistoryLoader getHistoryLoader() {
        return mHistoryLoader;
    }


    public void refreshHistoryLite(final Contact remoteInfo) {
        // Submitted without isReady, so it is queued even while disconnecting. After shutdown or
        // restart the submit throws RejectedExecutionException.
        mService.submit(new Runnable() {
            @Override
            public void run() {
                mHistoryLoader.refreshHistoryLite(remoteInfo);
            }
        });
    }

    public void getIMLogin(final String number, final IMLoginListener listener) {
        // With a null listener or a null or empty number nothing happens, and the listener is
        // never called.
        if ((listener != null) && (number != null) && !number.isEmpty()) {
            String login = mIMLogins.get(number);
            if (login == null) {
                // A number already known to have no IM login is answered with "" right away,
                // without a new profile lookup.
                if (isGSMLogin(Utils.parseImNumber(number))) {
                    login = "";
                }
            }

            if (login == null) {
                if (isReady()) {
                    mService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RtuProfile profile = SoftphoneManager.get(mContext).getProfile();
                                String login = profile.getIMLoginForNumber(number).replaceAll(REGEX_PATTERN, "");
                                // The callback runs on the executor thread and comes before the
                                // caches are updated; an empty string means no IM login.
                                listener.onIMLogin(number, login);
                                if (!login.isEmpty()) {
                                    mIMLogins.put(number, login);
                                } else {
                                    mGSMLogins.add(Utils.parseImNumber(number));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Cached or known-empty results are delivered synchronously on the calling thread;
                // while disconnecting on a miss, the listener is never called.
                listener.onIMLogin(number, login);
            }
        }
    }

    public boolean isIMLogin(String number) {
        // Matches cache values, not keys, so only a login counts, e.g. with {"79991234567" ->
        // "user1"} "user1" gives true and "79991234567" gives false.
        return mIMLogins.containsValue(number);
    }

    public boolean isGSMLogin(String number) {
        // Expects the number already normalized by Utils.parseImNumber, as getIMLogin stores it.
        return mGSMLogins.contains(number);
    }

    /**
     * Core logging wrapper.
     */
    private class CoreLogger implements Core.Log {

        /**
         * Shadows the outer TAG, so Core output is logged under its own tag.
         */
        private static final String TAG = "IMLibrary";

        @Override
        public void message(int level, String message) {
            // Newlines are removed so each Core message becomes one log line.
            message = message.replace("\n", "");
            // Empty messages and those containing "unexpected call for event" are dropped.
            if (!message.isEmpty() && !message.contains("unexpected call for event")) {
                message = message.replaceAll("([0-9]{1,2}+\\.[0-9]+\\.[0-9]+ [0-9]+:[0-9]+:[0-9]+ [A-Z]{3})", "$1");
                // Levels 0 and 1 map to debug, 2 to info, 3 to warn and 4 to error; any other
                // level is not logged.
                switch (level) {
                    case 0:
                        RtuLog.d(TAG, message);
                        break;
                    case 1:
                        RtuLog.d(TAG, message);
                        break;
                    case 2:
                        RtuLog.i(TAG, message);
                        break;
                    case 3:
                        RtuLog.w(TAG, message);
                        break;
                    case 4:
                        RtuLog.e(TAG, message);
                        break;
                }
            }
        }
    }

}
