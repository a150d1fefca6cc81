/*
 * Queues feedback reports and pending-report sends for RemoteFeedbackService, starts and binds the
 * service when it isn't connected, and drains the queue once it is. Both public request methods
 * enqueue first, then either call init and return true, leaving the connection callback to drain,
 * or drain at once and return false. createFeedback takes requests in order, puts back one the
 * service couldn't take and stops, then always calls destroy, so a binding lasts for one drain and
 * the next request binds again. feedbackQueue and serviceLock guard the queue and the service
 * reference and are taken one after the other, never nested, so they can't deadlock against each
 * other.
 */
package ru.beldavo.rtuprototype.core.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackService;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;

public class RemoteFeedbackServiceBinderEx {
    private final Context context;
    private volatile RemoteFeedbackService service;
    private final Object serviceLock = new Object();
    private final List<FeedbackParams> feedbackQueue = new ArrayList<FeedbackParams>();

    /**
     * Queue entry meaning "send pending reports", recognised by identity, so a real request with
     * the same fields is never taken for it.
     */
    private static final FeedbackParams SEND_PENDING_MARKER = new FeedbackParams("", null, false);


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (serviceLock) {
                RemoteFeedbackServiceBinderEx.this.service = ((RemoteFeedbackService.Binding) service).getService();
            }
            // Drains whatever was queued while the binding was in progress.
            createFeedback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (serviceLock) {
                RemoteFeedbackServiceBinderEx.this.service = null;
            }
        }
    };

    public RemoteFeedbackServiceBinderEx(Context context) {
        this.context = context;
    }

    public boolean createFeedbackAsync(final String feedback, final Iterable<FeedbackAttachment> attachments, final boolean showAlerts) {
        synchronized (feedbackQueue) {
            feedbackQueue.add(new FeedbackParams(feedback, attachments, showAlerts));
        }
        synchronized (serviceLock) {
            // Not bound yet: the request waits in the queue until onServiceConnected drains it.
            if (service == null) {
                init();
                return true;
            }
        }
        createFeedback();
        return false;
    }

    public boolean sendPendingReportsAsync() {
        synchronized (feedbackQueue) {
            feedbackQueue.add(SEND_PENDING_MARKER);
        }
        synchronized (serviceLock) {
            if (service == null) {
                init();
                return true;
            }
        }
        createFeedback();
        return false;
    }

    private void createFeedback() {
        while (true) {
            FeedbackParams params = null;
            synchronized (feedbackQueue) {
                if (!feedbackQueue.isEmpty()) {
                    // Taken from the head, so requests go out in the order queued.
                    params = feedbackQueue.remove(0);
                }
            }
            if (params == null) break;

            boolean serviceIsReady = false;
            synchronized (serviceLock) {
                if (service != null) {
                    serviceIsReady = true;
                    try {
                        if (params == SEND_PENDING_MARKER) {
                            service.sendPendingReports();
                        } else {
                            service.createFeedback(params.feedback, params.attachments, params.showAlerts);
                        }
                    } catch (Exception e) {
                        serviceIsReady = false;
                        RtuLog.e("Service exception while creating a feedback", e);
                    }
                }
            }
            // A failed request goes back at the tail and draining stops; it stays queued until a
            // later drain.
            if (!serviceIsReady) {
                synchronized (feedbackQueue) {
                    feedbackQueue.add(params);
                }
                break;
            }
        }
        // Runs even when requests remain, so the service is unbound after every drain.
        destroy();
    }

    public void init() {
        context.startService(new Intent(context, RemoteFeedbackService.class));
        context.bindService(new Intent(context, RemoteFeedbackService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the reference under the lock before unbinding, and unbinds only if a service was set;
     * exceptions from unbindService are logged, not thrown.
     */
    public void destroy() {
        try {
            boolean needUnbind;
            synchronized (serviceLock) {
                needUnbind = service != null;
                service = null;
            }
            if (needUnbind) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            RtuLog.e("Can't unbind RemoteFeedbackService", e);
        }
    }

    private static class FeedbackParams {
        String feedback;
        Iterable<FeedbackAttachment> attachments;
        boolean showAlerts;

        public FeedbackParams(String feedback, Iterable<FeedbackAttachment> attachments, boolean showAlerts) {
            this.feedback = feedback;
            this.attachments = attachments;
            this.showAlerts = showAlerts;
        }
    }
}
