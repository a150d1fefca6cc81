/*
 * Base class for talking to a bound Android service through Messengers. Each request gets a fresh
 * id in arg1 and a Response entry keyed by that id, so a later reply can be matched to it.
 * Messages sent while unbound wait in mQueue, and onServiceConnected flushes them with replyTo
 * set. sendAsync returns the id at once, while sendSync blocks until another thread fills the
 * Response in. Locking on mQueue keeps the bound flag, the queueing and the flushing in one order.
 */
package ru.beldavo.rtuprototype.core.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.common.RtuLog;

public abstract class ServiceClient {
    protected Messenger mIncomingMessenger;
    protected Messenger mOutgoingMessenger;
    protected boolean mIsBound;
    protected Context mContext;
    protected ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The outgoing messenger is set before the lock, and the bound flag inside it. A
            // concurrent send therefore either queues before the flush drains the queue or sends
            // directly after it, so no message is left behind. Flushed messages go to
            // mOutgoingMessenger whatever target they were first given.
            mOutgoingMessenger = new Messenger(service);
            synchronized (mQueue) {
            setBound(true);
            Message m = null;
            while (!mQueue.isEmpty()) {
                m = mQueue.poll();
                if(m != null) {
                    try {
                        m.replyTo = mIncomingMessenger;
                        RtuLog.d("ServiceMessaging: ServiceClient: send pending message: " + m.toString());
                        mOutgoingMessenger.send(m);
                    } catch (RemoteException e) {
                        RtuLog.e(getClass().getSimpleName(), "Can't send message", e);
                    }                    
                }
            }
            }
        }

        // After this, the send methods queue messages again until the next onServiceConnected.
        public void onServiceDisconnected(ComponentName className) {
            setBound(false);
            mOutgoingMessenger = null;
        };
    };
    
    /**
     * Requests still waiting for a reply, keyed by the id written into arg1; every access
     * synchronizes on the array itself.
     */
    private final SparseArray<Response> mResponses;
    /**
     * Bound to the main looper, so anything passed to postToUiThread runs on the UI thread
     * whatever thread calls it.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());    
    private Queue<Message> mQueue;
    /**
     * incrementAndGet is used, so the first request id is 1.
     */
    protected final AtomicInteger mId = new AtomicInteger(0);

    protected ServiceClient(Context context) {
        // The application context is kept so that the binding does not depend on the lifetime of
        // the caller's context.
        mContext = context.getApplicationContext();
        mResponses = new SparseArray<Response>(10);
        mQueue = new LinkedBlockingQueue<Message>();
    }
    
    protected void initServiceConnection(Intent intent, int flags) {
        bind(intent, flags);
    }
    
    protected void bind(Intent intent, int flags) {
        mContext.bindService(intent, mServiceConnection, flags);
    }
    
    protected void unbind() {
        mContext.unbindService(mServiceConnection);
    }
    
    protected boolean isBound() {
        return mIsBound;
    }
    
    protected void setBound(boolean isBound) {
        mIsBound = isBound;
    }
    
    protected int sendAsync(Messenger target, Message m) {
        return sendAsync(target, m, null);
    }
    
    /**
     * The Response is stored before sending, so a fast reply can already find it. For example, the
     * third request gets id 3, m.arg1 becomes 3, entry 3 is stored, and 3 is returned whether the
     * message was sent or queued.
     */
    protected int sendAsync(Messenger target, Message m, ResponseListener listener) {
        final Response response = new Response(mId.incrementAndGet());
        response.mResponseListener = listener;        
        m.arg1 = response.mId;
        insertWaitingResponse(response);

        try {
            synchronized (mQueue) {
            if(isBound()) {
                m.replyTo = mIncomingMessenger;
                RtuLog.d("ServiceMessaging: ServiceClient: send message: " + m.toString());
                target.send(m);
            } else {
                RtuLog.d("ServiceMessaging: ServiceClient: enqueue message: " + m.toString());
                mQueue.add(m);
            }
            }
        } catch (RemoteException e) {
            RtuLog.e(getClass().getSimpleName(), "Can't send message", e);
        }
        
        return response.mId;
    }
    
    /**
     * Registers and sends exactly as sendAsync does, but without a listener, then waits on the
     * Response itself. It returns whatever object the reply handler stored in mResponse.
     */
    protected Object sendSync(Messenger target, Message m) {
        Object out = null;
        final Response response = new Response(mId.incrementAndGet());
        m.arg1 = response.mId;
        insertWaitingResponse(response);

        try {
            synchronized (mQueue) {
            if(isBound()) {
                m.replyTo = mIncomingMessenger;
                RtuLog.d("ServiceMessaging: ServiceClient: send message: " + m.toString());
                target.send(m);
            } else {
                RtuLog.d("ServiceMessaging: ServiceClient: enqueue message: " + m.toString());
                mQueue.add(m);
            }
            }
        } catch (RemoteException e) {
            RtuLog.e(getClass().getSimpleName(), "Can't send message", e);
        }
        
        try {
            // Blocks the caller with no timeout until another thread sets mResponse and notifies
            // this Response. After an interrupt, mResponse may still be null when it is returned.
            synchronized (response) {
                while (response.mResponse == null) {
                    response.wait();
                }
            }
        } catch (IllegalMonitorStateException e) {
            RtuLog.e(getClass().getSimpleName(), "Can't wait()", e);
        } catch(InterruptedException e) {
            RtuLog.e(getClass().getSimpleName(), "Thread was interrupted", e);
        }
        
        out = response.mResponse;
        
        return out;
    }
    
    /**
     * The same id overwrites any entry already stored under it.
     */
    protected int insertWaitingResponse(Response response) {
        synchronized (mResponses) {
            mResponses.put(response.mId, response);
        }
        
        return response.mId;
    }
    
    /**
     * Returns null for an unknown id; removing an absent key leaves the array unchanged.
     */
    protected Response removeWaitingResponse(int id) {
        synchronized (mResponses) {
            Response response = mResponses.get(id);
            mResponses.remove(id);
            
            return response;
        }
    }
    
    protected boolean postToUiThread(Runnable runnable) {
        return mUiThreadHandler.post(runnable);
    }
    
    public static interface ResponseListener {
        
        void onResponseReceived(Object payload);
    }
    
    /**
     * Filled in by whoever handles incoming replies: mResponse for the value sendSync waits on,
     * and mResponseListener for async callers (null when none was given).
     */
    protected static class Response {
        public int mId;
        public Object mResponse; 
        public ResponseListener mResponseListener;
        
        protected Response(int id) {
            mId = id;
        }
    }
}
