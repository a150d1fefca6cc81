/*
 * Bound Android service that routes messages from a Messenger to four delegates and gives those
 * delegates access to one another. onCreate builds the delegates and the dispatch list, and
 * onDestroy tears each delegate down before the service stops. Each incoming message is offered to
 * the delegates in a fixed order until one of them claims it.
 */
package ru.beldavo.rtuprototype.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class SoftphoneService extends Service implements DelegationManager {


    private Messenger mMessenger;

    /**
     * Created with the object, so it runs on the looper of the thread that builds the service. The
     * first interceptor that returns true stops dispatch, and a message no one claims is dropped
     * silently.
     */
    private Handler mIncomingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            for (MessageInterceptor delegate: mDelegates) {
                if(delegate.interceptMessage(msg)) {
                    break;
                }
            }
        }
    };

    private EventDelegate     mEventDelegate;
    private CallDelegate      mCallDelegate;
    private RtuDelegate       mRtuDelegate;
    private LinphoneDelegate  mLinphoneDelegate;

    private ArrayList<MessageInterceptor> mDelegates;


    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(mIncomingHandler);

        // Each delegate receives this service as its DelegationManager and can reach the other
        // delegates through it.
        mEventDelegate    = new EventDelegate(this);
        mCallDelegate     = new CallDelegate(this);
        mRtuDelegate      = new RtuDelegate(this);
        mLinphoneDelegate = new LinphoneDelegate(this);

        // Insertion order is dispatch order: the event delegate sees every message first.
        mDelegates = new ArrayList<>(5);
        mDelegates.add(mEventDelegate);
        mDelegates.add(mCallDelegate);
        mDelegates.add(mRtuDelegate);
        mDelegates.add(mLinphoneDelegate);
    }

    @Override
    public void onDestroy() {
        // Every delegate is torn down before super.onDestroy.
        mEventDelegate.destoyDelegate();
        mCallDelegate.destoyDelegate();
        mRtuDelegate.destoyDelegate();
        mLinphoneDelegate.destoyDelegate();
        super.onDestroy();
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client receives the binder of the same Messenger, so all messages arrive at
        // the one handler.
        return mMessenger.getBinder();
    }

    @Override
    public Context getContext() {
        // Delegates are given the application context rather than the Service instance.
        return getApplicationContext();
    }

    @Override
    public EventDelegate events() {
        return mEventDelegate;
    }

    @Override
    public CallDelegate calls() {
        return mCallDelegate;
    }

    @Override
    public RtuDelegate rtu() {
        return mRtuDelegate;
    }

    @Override
    public LinphoneDelegate linphone() {
        return mLinphoneDelegate;
    }


    /**
     * Returning true consumes the message and stops the remaining delegates from seeing it.
     */
    static interface MessageInterceptor {

        boolean interceptMessage(Message message);
    }
}
