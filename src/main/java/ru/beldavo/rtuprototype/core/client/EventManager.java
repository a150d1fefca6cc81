/*
 * Publishes and receives softphone events through SoftphoneService and fans each one out to local
 * listeners. Each listener maps to one SoftphoneEventReceiver holding its filter, and that filter
 * is also sent to the service with code 1. Raised events get an id, are sent with code 0, and are
 * then dispatched locally at once. Events that come back with code 0 go through the same dispatch,
 * which posts each matching receiver to the main looper.
 */
package ru.beldavo.rtuprototype.core.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneEventReceiver;
import ru.beldavo.rtuprototype.core.service.SoftphoneService;

public class EventManager extends ServiceClient {
    /**
     * Per-instance counter behind the event ids; each id is prefixed by this manager's toString.
     */
    private final AtomicInteger mId = new AtomicInteger(0);
    private final Handler mHandler;

    private ConcurrentHashMap<SoftphoneEventListener, SoftphoneEventReceiver> mReceiverMap = new ConcurrentHashMap<SoftphoneEventListener, SoftphoneEventReceiver>();
    private final IntentFilter mFilter = new IntentFilter();

    public EventManager(Context context) {
        super(context);
        mFilter.addAction("ru.beldavo.rtuclient.softphone_event_action");
        mHandler = new Handler(mContext.getMainLooper());

        mIncomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                RtuLog.d("ServiceMessaging: EventManager: received message: " + msg.toString());
                Response response = removeWaitingResponse(msg.arg1);
                // Code 0 carries an event intent. It becomes the waiting Response's result if
                // there is one, and it is dispatched to local receivers whether or not anyone
                // waits.
                switch (msg.what) {
                    case 0:
                        Intent event = msg.getData().getParcelable("PARAM_EVENT_INTENT");
                        if(response != null) { response.mResponse = event; }
                        if(event != null) {
                            processReceivedEvent(event);
                        }
                        break;
                }
                if(response != null) { synchronized (response) { response.notify(); }}
            }
        });

        initServiceConnection(new Intent(context, SoftphoneService.class), Context.BIND_AUTO_CREATE);
    }

    public void subscribe(SoftphoneEventListener listener) {
        subscribe(listener, mFilter);
    }

    public void subscribe(SoftphoneEventListener listener, IntentFilter filter) {
        // A listener already in the map is ignored, even with a different filter; unsubscribe it
        // first to change its filter.
        if(!mReceiverMap.containsKey(listener)) {
            SoftphoneEventReceiver receiver = new SoftphoneEventReceiver(listener, filter);
            mReceiverMap.put(listener, receiver);

            Message message = Message.obtain();
            message.what = 1;
            message.getData().putParcelable("PARAM_SUBSCRIBE_FILTER", filter);
            int id = sendAsync(mOutgoingMessenger, message);
            removeWaitingResponse(id);
        }
    }

    public void unsubscribe(SoftphoneEventListener listener) {
        SoftphoneEventReceiver receiver = mReceiverMap.get(listener);
        if(receiver != null) {
            mReceiverMap.remove(listener);
        }
        // The service is told nothing while other listeners remain. Once the map is empty, even
        // after removing a listener that was never subscribed, unsubscribeAll sends code 2.
        if(mReceiverMap.isEmpty()) {
            unsubscribeAll();
        }
    }

    public void unsubscribeAll() {
        mReceiverMap.clear();
        Message message = Message.obtain();
        message.what = 2;
        int id = sendAsync(mOutgoingMessenger, message);
        removeWaitingResponse(id);
    }

    public void raiseNewEvent(int eventType, Intent dataIntent) {
        // The extras of dataIntent, or an empty bundle, gain the event type and go onto a fresh
        // intent with the default action, so listeners using the default filter receive it.
        Bundle b = dataIntent == null ? null : dataIntent.getExtras();

        if(b == null) {
            b = new Bundle();
        }

        Intent intent = new Intent();
        intent.setAction("ru.beldavo.rtuclient.softphone_event_action");

        b.putInt("extras_event_type", eventType);
        intent.putExtras(b);

        raiseNewEvent(intent);
    }

    public void raiseNewEvent(int eventType) {
        raiseNewEvent(eventType, null);
    }

    public void raiseNewEvent(Intent intent) {
        // Mutates the caller's intent; the id has the form "<manager>:#3" for this manager's third
        // event.
        intent.putExtra("extras_event_id", String.format("%s:#%d", this.toString(), mId.incrementAndGet()));

        Message message = Message.obtain();
        message.what = 0;
        message.getData().putParcelable("PARAM_EVENT_INTENT", intent);
        int id = sendAsync(mOutgoingMessenger, message);
        removeWaitingResponse(id);

        // immediately process the same event for subscribers in our process
        processReceivedEvent(intent);
    }

    private void processReceivedEvent(final Intent intent) {
        // Receivers are chosen by action alone, and onReceive always runs on the main looper
        // through mHandler, not on the caller's or the messenger's thread.
        for(Iterator<Map.Entry<SoftphoneEventListener, SoftphoneEventReceiver>> iterator = mReceiverMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<SoftphoneEventListener, SoftphoneEventReceiver> entry = iterator.next();
            final SoftphoneEventReceiver receiver = entry.getValue();
            if(receiver.matches(intent.getAction())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(mContext, intent);
                    }
                });
            }
        }
    }
}
