/*
 * Routes event intents between remote clients, reached through Messengers, and ServiceDelegates in
 * the same process. Subscribers are grouped by the set of actions in their IntentFilter: two maps
 * key a sorted, hashable copy of those actions to the list of Messengers or delegates that asked
 * for them. Raising an event stamps it with a fresh id. It then sends the event to every matching
 * remote subscriber except the sender, pruning dead ones, and calls onNewEvent on every matching
 * local delegate. Each map is guarded by synchronizing on the map itself.
 */
package ru.beldavo.rtuprototype.core.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Dispatches event intents to subscribed remote messengers and local delegates
 * whose filters match the intent action.
 */
public class EventDelegate extends ServiceDelegate {

    /**
     * Source of the per-event sequence number; incrementAndGet yields 1, 2, 3 and so on without a
     * lock, even when events are raised from several threads.
     */
    private final AtomicInteger mId = new AtomicInteger(0);

    /*
     * key - matcher of the subscription filter actions
     * value - list of messengers subscribed with that filter
     */
    private HashMap<IntentFilterMatcher, List<Messenger>> mSubscribers = new HashMap<IntentFilterMatcher, List<Messenger>>();
    /**
     * Keyed the same way as mSubscribers, but holds delegates in this process that receive events
     * through a direct onNewEvent call.
     */
    private HashMap<IntentFilterMatcher, List<ServiceDelegate>> mLocalSubscribers = new HashMap<IntentFilterMatcher, List<ServiceDelegate>>();

    /**
     * Has no actions, so its matcher accepts any intent that has an action. It is shared, but only
     * its action list is read into a matcher; the filter object is never stored.
     */
    private static final IntentFilter ACEPT_FILTER = new IntentFilter();

    public EventDelegate(DelegationManager delegationManager) {
    }

    @Override
    public boolean interceptMessage(Message msg) {
        RtuLog.d("ServiceMessaging: EventDelegate: received message: " + msg.toString());
        boolean processed = false;
        switch (msg.what) {
            case 1:
                // If the filter is missing, this yields null and the subscription falls back to
                // the accept-all filter.
                subscribe(msg, (IntentFilter) msg.getData().getParcelable("PARAM_SUBSCRIBE_FILTER"));
                processed = true;
                break;
            case 2:
                unsubscribe(msg);
                processed = true;
                break;
            case 0:
                raiseNewEvent(msg);
                processed = true;
                break;
        }

        return processed;
    }


    /**
     * Subscribes msg.replyTo with the empty default filter, which accepts every event.
     */
    public void subscribe(Message message) {
        addMessenger(message.replyTo, ACEPT_FILTER);
    }

    /**
     * Subscribes msg.replyTo to events that match the given filter.
     */
    public void subscribe(Message message, IntentFilter filter) {
        subscribe(message.replyTo, filter);
    }

    public void unsubscribe(Message message) {
        // Removes the client from every filter it subscribed with, not just one.
        removeMessenger(message.replyTo);
    }

    /**
     * Raises an event received from a remote client.
     *
     * @param msg Contains PARAM_EVENT_INTENT in data; msg.replyTo is the sender, which does not receive the event back
     */
    public void raiseNewEvent(Message msg) {
        Intent evt = msg.getData().getParcelable("PARAM_EVENT_INTENT");
        // msg.arg1 is copied as arg1 into every message sent to subscribers; a missing intent
        // makes the call do nothing.
        raiseNewEvent(evt, msg.replyTo, msg.arg1);
    }

    void subscribeLocal(ServiceDelegate delegate, IntentFilter filter) {
        addDelegate(delegate, filter);
    }

    void unsubscribeLocal(ServiceDelegate delegate) {
        removeDelegate(delegate);
    }

    void subscribe(Messenger client, IntentFilter filter) {
        // A null filter means subscribing to every event.
        if (null == filter) {
            filter = ACEPT_FILTER;
        }
        // Only the actions of this copy are read into the matcher key; the filter itself is not
        // kept.
        addMessenger(client, new IntentFilter(filter));
    }

    void unsubscribe(Messenger client) {
        removeMessenger(client);
    }

    void raiseNewEvent(String action, int code) {
        Intent evt = new Intent(action);

        evt.putExtra("extras_event_type", code);

        // There is no source, so no subscriber is skipped, and -1 is used as the message argument.
        raiseNewEvent(evt, null, -1);
    }

    void raiseNewEvent(int code, Messenger src, int id) {
        // This is the action LinphoneDelegate subscribes to, so events raised with a code here
        // reach it as well as any matching remote client.
        String action = "ru.beldavo.rtuclient.softphone_event_action";
        Intent evt = new Intent(action);

        evt.putExtra("extras_event_type", code);

        raiseNewEvent(evt, src, id);
    }

    void raiseNewEvent(Intent evt, Messenger src, int arg) {
        if (null != evt) {
            // The id joins this delegate's toString() with the counter, so a toString() of X gives
            // "X:#7" for the seventh event; any id already in the intent is overwritten.
            evt.putExtra("extras_event_id", String.format("%s:#%d", toString(), mId.incrementAndGet()));
            boolean dispatched = false;
            // Dead messengers are collected here and removed after each entry's loop, because
            // removing from a list while a for-each loop iterates it throws
            // ConcurrentModificationException.
            List<Messenger> deadMessagers = new ArrayList<Messenger>(10);
            synchronized (mSubscribers) {
                for (Map.Entry<IntentFilterMatcher, List<Messenger>> entry : mSubscribers.entrySet()) {
                    IntentFilterMatcher thisMatcher = entry.getKey();
                    if (thisMatcher.matchIntent(evt)) {
                        List<Messenger> thisSubscribes = entry.getValue();
                        for (Messenger client : thisSubscribes) {
                            // The sender does not get its own event back; with a null src, equals
                            // is false for every client, so all matching clients receive it.
                            if (!client.equals(src)) {
                                dispatched = true;
                                // Each subscriber gets its own Message, all carrying the same
                                // Intent instance; what 0 is the code interceptMessage treats as
                                // raising an event.
                                Message m = Message.obtain();
                                m.what = 0;
                                m.arg1 = arg;
                                m.getData().putParcelable("PARAM_EVENT_INTENT", evt);
                                try {
                                    RtuLog.d("ServiceMessaging: EventDelegate: send message: " + m.toString());
                                    client.send(m);
                                } catch (DeadObjectException e) {
                                    Log.e(getClass().getSimpleName(), "Can't dispatch event, removing messenger", e);
                                    // DeadObjectException means the client's binder has died, so
                                    // the client is pruned; other RemoteExceptions are only logged
                                    // and the client stays subscribed.
                                    deadMessagers.add(client);
                                } catch (RemoteException e) {
                                    Log.e(getClass().getSimpleName(), "Can't dispatch event", e);
                                }
                            }
                        }
                        // Pruning can leave an empty list under this key; removeMessenger drops
                        // such keys the next time it runs.
                        if (!deadMessagers.isEmpty()) {
                            entry.getValue().removeAll(deadMessagers);
                            deadMessagers.clear();
                        }
                    }
                }
            }
            // Local delegates run synchronously on the raising thread, in map iteration order,
            // while mLocalSubscribers is locked; the remote lock has already been released by
            // then.
            synchronized (mLocalSubscribers) {
                for (Map.Entry<IntentFilterMatcher, List<ServiceDelegate>> entry : mLocalSubscribers.entrySet()) {
                    IntentFilterMatcher thisMatcher = entry.getKey();
                    if (thisMatcher.matchIntent(evt)) {
                        List<ServiceDelegate> thisLocalSubscribers = entry.getValue();
                        for (ServiceDelegate delegate : thisLocalSubscribers) {
                            dispatched = true;
                            delegate.onNewEvent(evt);
                        }
                    }
                }
            }
            // dispatched records attempted sends, so an event whose only remote send failed is
            // still counted as dispatched.
            if (!dispatched) {
                RtuLog.d("ServiceMessaging: EventDelegate: didn't find any destination for event " + evt.getAction());
            }
        }
    }


    private void addMessenger(Messenger messenger, IntentFilter filter) {
        if (null != messenger && null != filter) {
            synchronized (mSubscribers) {
                // Matchers built from filters with the same actions are equal, so such subscribers
                // share one list; for example, filters with actions {A, B} and {B, A} map to one
                // key.
                IntentFilterMatcher filterMatcher = new IntentFilterMatcher(filter);
                if (!mSubscribers.containsKey(filterMatcher)) {
                    mSubscribers.put(filterMatcher, new ArrayList<Messenger>(10));
                }
                List<Messenger> messengers = mSubscribers.get(filterMatcher);
                boolean bExist = false;
                // A second guard; after the containsKey and put above, the list is not null while
                // the lock is held.
                if (null == messengers) {
                    messengers = new ArrayList<Messenger>(10);
                    mSubscribers.put(filterMatcher, messengers);
                }
                for (Messenger c : messengers) {
                    // Messenger.equals compares the underlying binders, so subscribing the same
                    // client again under the same actions adds nothing; under different actions it
                    // is added to each list.
                    if (c.equals(messenger)) {
                        bExist = true;
                        break;
                    }
                }
                if (!bExist) {
                    messengers.add(messenger);
                }
            }
        }
    }

    private void removeMessenger(Messenger messenger) {
        if (null != messenger) {
            synchronized (mSubscribers) {
                // Keys are removed after the loop, since removing from the map while iterating its
                // entrySet would throw ConcurrentModificationException.
                ArrayList<IntentFilterMatcher> keysForRemove = new ArrayList<IntentFilterMatcher>(5);
                for (Map.Entry<IntentFilterMatcher, List<Messenger>> entry : mSubscribers.entrySet()) {
                    List<Messenger> messengers = entry.getValue();
                    if (messengers == null || messengers.isEmpty()) {
                        keysForRemove.add(entry.getKey());
                        continue;
                    }
                    // Removes one occurrence, and addMessenger keeps at most one occurrence per
                    // list.
                    messengers.remove(messenger);
                    if (messengers.isEmpty()) {
                        keysForRemove.add(entry.getKey());
                    }
                }
                for (IntentFilterMatcher removeKey : keysForRemove) {
                    mSubscribers.remove(removeKey);
                }
                keysForRemove.clear();
            }
        }
    }


    /**
     * Mirrors addMessenger for local delegates: one list per distinct action set, with no
     * duplicates in a list by equals.
     */
    private void addDelegate(ServiceDelegate delegate, IntentFilter filter) {
        if (null != delegate && null != filter) {
            synchronized (mLocalSubscribers) {
                IntentFilterMatcher filterMatcher = new IntentFilterMatcher(filter);
                if (!mLocalSubscribers.containsKey(filterMatcher)) {
                    mLocalSubscribers.put(filterMatcher, new ArrayList<ServiceDelegate>(10));
                }
                List<ServiceDelegate> delegates = mLocalSubscribers.get(filterMatcher);
                boolean bExist = false;
                if (null == delegates) {
                    delegates = new ArrayList<ServiceDelegate>(10);
                    mLocalSubscribers.put(filterMatcher, delegates);
                }
                for (ServiceDelegate d : delegates) {
                    if (d.equals(delegate)) {
                        bExist = true;
                        break;
                    }
                }
                if (!bExist) {
                    delegates.add(delegate);
                }
            }
        }
    }

    /**
     * Mirrors removeMessenger: drops the delegate from every list and removes the keys left empty.
     */
    private void removeDelegate(ServiceDelegate delegate) {
        if (null != delegate) {
            synchronized (mLocalSubscribers) {
                ArrayList<IntentFilterMatcher> keysForRemove = new ArrayList<IntentFilterMatcher>(5);
                for (Map.Entry<IntentFilterMatcher, List<ServiceDelegate>> entry : mLocalSubscribers.entrySet()) {
                    List<ServiceDelegate> delegates = entry.getValue();
                    if (delegates == null || delegates.isEmpty()) {
                        keysForRemove.add(entry.getKey());
                        continue;
                    }
                    delegates.remove(delegate);
                    if (delegates.isEmpty()) {
                        keysForRemove.add(entry.getKey());
                    }
                }
                for (IntentFilterMatcher removeKey : keysForRemove) {
                    mLocalSubscribers.remove(removeKey);
                }
                keysForRemove.clear();
            }
        }
    }

    @Override
    public void destoyDelegate() {
        // Only remote subscribers are cleared; local delegates stay registered until they call
        // unsubscribeLocal, as LinphoneDelegate does in its own destoyDelegate.
        synchronized (mSubscribers) {
            for (Map.Entry<IntentFilterMatcher, List<Messenger>> entry : mSubscribers.entrySet()) {
                List<Messenger> l = entry.getValue();
                l.clear();
            }
            mSubscribers.clear();
        }
    }

    /**
     * Used to get IntentFilter comparable parameters
     */
    private static class IntentFilterMatcher {
        private String[] mActions;
        private int mHashCode;

        public IntentFilterMatcher(IntentFilter filter) {
            mActions = new String[filter.countActions()];
            for (int i = 0; i < mActions.length; i++) {
                mActions[i] = filter.getAction(i);
            }
            // Sorting serves two purposes: binarySearch in matchIntent needs sorted input, and
            // equals compares the arrays position by position.
            Arrays.sort(mActions, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            // The hash is computed once; the array never changes after construction, so the hash
            // stays valid while the matcher is a map key.
            mHashCode = Arrays.hashCode(mActions);
        }

        /**
         * For example, with actions sorted to ["a", "b"], an intent with action "b" is found at
         * index 1 and matches, while "c" gives a negative index and does not. An intent with no
         * action matches nothing, even under the accept-all filter.
         */
        public boolean matchIntent(Intent intent) {
            // No actions, as in the default filter, accepts every event.
            return null != intent.getAction() && (mActions.length == 0 || Arrays.binarySearch(mActions, intent.getAction()) >= 0);
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            // Comparing hashes first rejects most unequal keys cheaply; the instanceof check still
            // runs before the cast.
            if (null != o && o.hashCode() == hashCode() && o instanceof IntentFilterMatcher) {
                IntentFilterMatcher matcher = (IntentFilterMatcher) o;
                if (matcher.mActions.length == mActions.length) {
                    isEqual = true;
                    for (int i = 0; i < mActions.length; i++) {
                        if (!matcher.mActions[i].equals(mActions[i])) {
                            isEqual = false;
                            break;
                        }
                    }
                }
            }
            return isEqual;
        }

    }
}
