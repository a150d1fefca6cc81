/*
 * Runs history downloads from Core one at a time. Each load request becomes an event in a FIFO
 * queue, and only the head has a request out. A new event is sent at once when the queue is empty;
 * otherwise it waits, or merges into an equal waiting event. Core notifications (requested, begin,
 * downloaded) must carry the head's job id to move it forward, and a download or a failed request
 * removes the head and sends the next. tick() resends a stalled head after a timeout, while
 * refreshHistoryLite queues per-contact reloads for contacts seen in messages during a dialog-wide
 * load.
 */
package com.obvovio.rtu.im;

import android.content.Context;

import com.obvovio.rtu.im.poll.CorePoller;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import ru.beldavo.rtuprototype.common.RtuLog;

public class HistoryLoader {

    /**
     * Milliseconds (80 s) after the head was last performed before check() resends it if it has
     * not reached the downloaded state.
     */
    private static final long EVENT_DOWNLOADED_TIMEOUT = 80000L;
    /**
     * Milliseconds (20 s) the head may stay in STATE_NONE, with no requested notification, before
     * check() resends it.
     */
    private static final long EVENT_REQUESTED_TIMEOUT = 20000L;
    private static final String TAG = "HistoryLoaderTrace";

    /**
     * Pending loads in arrival order; the head is the one whose request is currently out with
     * Core.
     */
    private final Queue<HistoryEvent> mQueue = new ArrayDeque<HistoryEvent>();

    /**
     * Per-contact reloads keyed by native contact id, at most one per contact, since a second
     * sighting widens the existing entry instead of adding one.
     */
    private final Map<String, ContactUpdateEvent> mContactEvents =
            new HashMap<String, ContactUpdateEvent>();

    private final Core mCore;

    private final Context mContext;

    /**
     * Called each time a request is actually sent to Core, including resends from check(), not
     * when an event is only queued.
     */
    public interface Listener {
        void onLoadHistoryCalled(CorePoller.HistoryRequest request);
    }

    public HistoryLoader(Core core, Context context) {
        mCore = core;
        mContext = context;
    }

    public void loadHistoryByDialog(CorePoller.HistoryRequest request, Date startDate, Date endDate, Listener listener) {
        doEvent(new HistoryEvent(request, startDate, endDate, listener));
    }

    public void loadHistoryByContact(CorePoller.HistoryRequest request, Contact contact, Date startDate, Date endDate, Listener listener) {
        doEvent(new HistoryEvent(request, contact, startDate, endDate, listener));
    }

    /**
     * Performing before queuing matters: with an empty queue the event is sent at once and then
     * becomes the head, so later notifications match its job id. With a non-empty queue it only
     * waits or merges.
     */
    private void doEvent(HistoryEvent event) {
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: EVENT PERFORM (doEvent)");
            event.perform();
        }
        addToQueue(event);
    }

    /**
     * Ignored with an empty queue because there is no head whose dates could be recorded for the
     * contact.
     */
    public void handleMessage(EventsHandle eventsHandle) {
        RtuLog.i(TAG, "HistoryLoader: MESSAGE: " +
                eventsHandle.getRemoteId());
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        bodyHandleMessage(eventsHandle);
    }

    public void handleMessageSent(EventsHandle eventsHandle) {
        RtuLog.i(TAG, "HistoryLoader: MESSAGE_SENT: " +
                eventsHandle.getJobId());
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        bodyHandleMessage(eventsHandle);
    }

    public void clear() {
    }

    /**
     * The head finished: it is polled and the next event, if any, is sent straight away.
     * Notifications carrying another job id are ignored, so a late reply to an earlier send of a
     * resent head cannot move the queue.
     */
    public void handleHistoryDownloaded(EventsHandle eventsHandle) {
        RtuLog.i(TAG, "HistoryLoader: HISTORY_DOWNLOADED: " +
                eventsHandle.getJobId() + ", " + eventsHandle.getTransactionId());
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        if (peekQueue().getJobId() != eventsHandle.getJobId()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: incorrect JobId " + eventsHandle.getJobId() +
                    ", event.getJobId() " + peekQueue().getJobId() + ", ignore this");
            return;
        }
        pollQueue().downloadedState();
        if (!isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: EVENT PERFORM (handleHistoryDownloaded)");
            peekQueue().perform();
        }
    }

    /**
     * On success the head only moves to STATE_REQUESTED and stays until downloaded; on failure it
     * is dropped without retry and the next event is sent.
     */
    public void handleHistoryRequested(EventsHandle eventsHandle) {
        RtuLog.i(TAG, "HistoryLoader: HISTORY_REQUESTED: " +
                eventsHandle.getJobId() + ", " + eventsHandle.getTransactionId());
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "WARNING: event received, but queue is empty");
            return;
        }
        if (peekQueue().getJobId() != eventsHandle.getJobId()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: incorrect JobId " + eventsHandle.getJobId() +
                    ", event.getJobId() " + peekQueue().getJobId() + ", ignore this");
            return;
        }
        // Leaving STATE_NONE stops the 20 s resend in check(), but the 80 s resend still applies.
        peekQueue().requestedState();
        if (!eventsHandle.isSuccess()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: job failed " + eventsHandle.getJobId());
            pollQueue();
            if (!isQueueEmpty()) {
                RtuLog.i(TAG, "HistoryLoader: EVENT PERFORM (handleHistoryRequested)");
                peekQueue().perform();
            }
        }
    }

    /**
     * Moves the head to STATE_BEGIN; like REQUESTED, this only stops the 20 s resend.
     */
    public void handleHistoryBegin(EventsHandle eventsHandle) {
        RtuLog.i(TAG, "HistoryLoader: HISTORY_BEGIN: " +
                eventsHandle.getJobId() + ", " + eventsHandle.getTransactionId());
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: event received, but queue is empty");
            return;
        }
        if (peekQueue().getJobId() != eventsHandle.getJobId()) {
            RtuLog.i(TAG, "HistoryLoader: WARNING: incorrect JobId " + eventsHandle.getJobId() +
                    ", event.getJobId() " + peekQueue().getJobId() + ", ignore this");
            return;
        }
        peekQueue().beginState();
    }

    /**
     * Only dialog-wide heads record contacts; a message seen during a per-contact load changes
     * nothing. Example: a dialog load for 10:00–12:00 sees a message from contact A, so A gets a
     * reload for 10:00–12:00; a later dialog load for 09:00–11:00 that sees A widens it to
     * 09:00–12:00.
     */
    private void bodyHandleMessage(EventsHandle eventsHandle) {
        HistoryEvent event = peekQueue();
        if ((event != null) && (event.isByDialog())) {
            ContactUpdateEvent contactUpdateEvent = getContactEvent(eventsHandle.getRemoteId());
            if (contactUpdateEvent == null) {
                addContactEvent(eventsHandle.getRemoteId(),
                        new ContactUpdateEvent(eventsHandle.getRemoteId(), event));
            } else {
                contactUpdateEvent.update(event);
            }
        }
    }

    /*
    FIFO-queue
     */
    private boolean isQueueEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * Equality ignores dates: all dialog events are equal, and contact events are equal per
     * contact. A match is merged in place, keeping its queue position. For example, 10:00–11:00
     * merged with 10:30–12:00 gives 10:00–12:00. The head is already sent, so it is never merged
     * into; an equal event is queued behind it instead.
     */
    private void addToQueue(HistoryEvent event) {
        boolean found = false;
        for (HistoryEvent event_ : mQueue) {
            // Skipping the head keeps a request already sent from having its range, request or
            // listener changed under it.
            if (event_ != peekQueue() && event_.equals(event)) {
                event_.update(event);
                found = true;
                break;
            }
        }
        if (!found) {
            int sizeBefore = mQueue.size();
            mQueue.add(event);
            RtuLog.i(TAG, "HistoryLoader: QUEUE: ADD ONE, SIZE " + sizeBefore +
                    " -> " + mQueue.size());
        }
    }

    /**
     * Returns null on an empty queue, so callers check emptiness first.
     */
    private HistoryEvent pollQueue() {
        int sizeBefore = mQueue.size();
        HistoryEvent event = mQueue.poll();
        RtuLog.i(TAG, "HistoryLoader: QUEUE: POLL ONE, SIZE " + sizeBefore +
                " -> " + mQueue.size());
        if (isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: QUEUE: EMPTY");
        }
        return event;
    }

    private HistoryEvent peekQueue() {
        return mQueue.peek();
    }

    private void clearQueue() {
        int sizeBefore = mQueue.size();
        mQueue.clear();
        RtuLog.i(TAG, "HistoryLoader: QUEUE: CLEAR ALL, SIZE " + sizeBefore +
                " -> " + mQueue.size());
    }

    /*
    HashMap for contacts that needs to be updated later
     */
    private void removeContactEvent(Contact contact) {
        int sizeBefore = mContactEvents.size();
        mContactEvents.remove(contact.getNativeContactId());
        RtuLog.i(TAG, "HistoryLoader: CONTACTS: REMOVE ONE (" + contact.getNativeContactId() + ") " + sizeBefore +
                " -> " + mContactEvents.size());
    }

    private void addContactEvent(Contact contact, ContactUpdateEvent event) {
        int sizeBefore = mContactEvents.size();
        mContactEvents.put(contact.getNativeContactId(), event);
        RtuLog.i(TAG, "HistoryLoader: CONTACTS: ADD ONE (" + contact.getNativeContactId() + ") " + sizeBefore +
                " -> " + mContactEvents.size());
    }

    private ContactUpdateEvent getContactEvent(Contact contact) {
        return mContactEvents.get(contact.getNativeContactId());
    }

    /**
     * True when no contact reloads are pending.
     */
    private boolean hasContactsToUpdate() {
        return mContactEvents.isEmpty();
    }

    /**
     * HashMap.values() is a live view, so it reflects later adds and removals.
     */
    public Collection<ContactUpdateEvent> getContactsToUpdate() {
        return mContactEvents.values();
    }

    /**
     * Must be called periodically; it is the only caller of check(), so without it a stalled head
     * is never resent.
     */
    public void tick() {
        if (!isQueueEmpty()) {
            RtuLog.i(TAG, "HistoryLoader: " + "tick() QUEUE size = " + mQueue.size() +
                    ", current jobId = " + mQueue.peek().getJobId());
            peekQueue().check();
        }
    }

    /**
     * Proceeds only when at least one contact reload is pending. The contact's stored event goes
     * through doEvent, so it is sent at once or queued, possibly merging with an equal per-contact
     * event, and is then dropped from the map.
     */
    public void refreshHistoryLite(Contact contact) {
        if (!hasContactsToUpdate()) {
            ContactUpdateEvent event = getContactEvent(contact);
            if (event != null) {
                doEvent(event);
                removeContactEvent(contact);
            }
        }
    }

    /**
     * One history load, either dialog-wide when it has no contact or for a single contact, moved
     * from STATE_NONE through REQUESTED and BEGIN to DOWNLOADED by the handle notifications.
     */
    private class HistoryEvent {

        private static final int STATE_NONE = 1000;
        private static final int STATE_REQUESTED = 1001;
        private static final int STATE_BEGIN = 1002;
        private static final int STATE_DOWNLOADED = 1003;

        private CorePoller.HistoryRequest mRequest;
        private final Contact mContact;
        private Date mStartDate;
        private Date mEndDate;
        private long mJobId;
        private Listener mListener;

        private long mStartRequestTime;
        private int mCurrentState;

        public HistoryEvent(CorePoller.HistoryRequest request, Contact contact, Date startDate, Date endDate, Listener listener) {
            mRequest = request;
            mContact = contact;
            mStartDate = startDate;
            mEndDate = endDate;
            mListener = listener;
            mCurrentState = STATE_NONE;
        }

        public HistoryEvent(CorePoller.HistoryRequest request, Date startDate, Date endDate, Listener listener) {
            this(request, null, startDate, endDate, listener);
        }

        /*
        Perform history request
         */
        public void perform() {
            // Reset on every send, so a resend restarts both timeouts.
            mStartRequestTime = System.currentTimeMillis();
            if (isByDialog()) {
                performHistoryByDialogRequest();
            } else {
                performHistoryByContactRequest();
            }
        }

        private boolean isByDialog() {
            return mContact == null;
        }

        private void performHistoryByDialogRequest() {
            // The returned job id is what the handle notifications are matched against, and each
            // resend replaces it with a new one.
            mJobId = mCore.loadHistory(mStartDate, mEndDate);
            if (mRequest != null) {
                // Writes the job id into the caller's request object so the caller can match it
                // later.
                mRequest.jobId = mJobId;
            }
            RtuLog.i(TAG, "HistoryLoader: " + "History requested for all contacts  from " +
                    mStartDate.getTime()/1000 + " to " + mEndDate.getTime()/1000);
            if (mListener != null) {
                mListener.onLoadHistoryCalled(mRequest);
            }
        }

        private void performHistoryByContactRequest() {
            mJobId = mCore.loadHistory(mContact, mStartDate, mEndDate);
            if (mRequest != null) {
                mRequest.jobId = mJobId;
            }
            RtuLog.i(TAG, "HistoryLoader: " + "History requested for contact " + mContact.getNativeContactId() + " from " +
                    mStartDate.getTime()/1000 + " to " + mEndDate.getTime()/1000);
            if (mListener != null) {
                mListener.onLoadHistoryCalled(mRequest);
            }
        }

        public long getJobId() {
            return mJobId;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public Contact getContact() {
            return mContact;
        }

        /**
         * Example: sent at 0 s and still STATE_NONE at 21 s, the event is resent. Once REQUESTED
         * or BEGIN, it is resent only after 80 s without a download.
         */
        public void check() {
            if ((mCurrentState == STATE_NONE) && (System.currentTimeMillis() - mStartRequestTime > EVENT_REQUESTED_TIMEOUT)) {
                RtuLog.i(TAG, "HistoryLoader:" + " Warning: restart event " + getJobId() + " " +
                        "EVENT_REQUESTED_TIMEOUT");
                perform();
            }
            if ((mCurrentState != STATE_DOWNLOADED)
                    && (System.currentTimeMillis() - mStartRequestTime > EVENT_DOWNLOADED_TIMEOUT)) {
                RtuLog.i(TAG, "HistoryLoader:" + " Warning: restart event " + getJobId() + " " +
                        "EVENT_DOWNLOADED_TIMEOUT");
                perform();
            }
        }

        public void downloadedState() {
            mCurrentState = STATE_DOWNLOADED;
        }

        public void requestedState() {
            mCurrentState = STATE_REQUESTED;
        }

        public void beginState() {
            mCurrentState = STATE_BEGIN;
        }

        /**
         * Keeps the earliest start and the latest end, and takes the newer event's request and
         * listener, so the older listener is not told when the merged load is sent.
         */
        public void update(HistoryEvent event) {
            Date eventStartDate = event.getStartDate();
            Date eventEndDate = event.getEndDate();
            if (mStartDate.getTime() > eventStartDate.getTime()) {
                mStartDate = eventStartDate;
            }
            if (mEndDate.getTime() < eventEndDate.getTime()) {
                mEndDate = eventEndDate;
            }
            mRequest = event.mRequest;
            mListener = event.mListener;
        }

        /**
         * Request and listener are ignored as well as dates, and a dialog-wide event never equals
         * a per-contact one. Contact events compare their Contact objects with equals.
         */
        @Override
        public boolean equals(Object o) {
            if ((o == null) || !(o instanceof HistoryEvent)) {
                return false;
            }
            HistoryEvent event_ = (HistoryEvent) o;
            if (event_.isByDialog() || isByDialog() )  {
                if (event_.isByDialog() != isByDialog())
                    return false;
            } else {
                if (!event_.getContact().equals(getContact())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Per-contact reload that copies a dialog event's dates but has no request or listener, so
     * performing it sets no job id on a request and notifies no one.
     */
    private class ContactUpdateEvent extends HistoryEvent {

        public ContactUpdateEvent(Contact contact, HistoryEvent event) {
            super(null, contact, event.getStartDate(), event.getEndDate(), null);
        }

    }

}
