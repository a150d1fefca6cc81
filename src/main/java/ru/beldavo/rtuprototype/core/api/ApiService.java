/*
 * Runs API requests, sent as service-start intents, on a thread pool and reports each outcome as
 * an event. onStartCommand asks the vendor config's task factory for a Task, registers itself as
 * the task's listener, gives the task the shared ServiceData and queues it on a CustomExecutor.
 * When the task finishes, the listener callbacks switch its response intent to the common response
 * action, carry over the original action and the request cookie, and raise it through the event
 * manager. STORAGE is static, so values that tasks leave in it outlive any one service instance.
 */
package ru.beldavo.rtuprototype.core.api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class ApiService extends Service implements Task.TaskListener {

    private static final int KEEPALIVE_TIMEOUT_MS = 1000;

    public static final String ACTION_RESPONSE =
        ApiService.class.getCanonicalName().concat(".RESPONSE");
    public static final String EXTRA_REQUEST_COOKIE =
        ApiService.class.getCanonicalName().concat(".REQUEST_COOKIE");
    public static final String EXTRA_RESPONSE_ACTION =
        ApiService.class.getCanonicalName().concat(".RESPONSE_ACTION");
    public static final String EXTRA_RETRY_COUNTDOWN =
        ApiService.class.getCanonicalName().concat(".RETRY_COUNTDOWN");

    private static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    private final static ServiceData STORAGE = new ServiceData();

    private SoftphoneManager mSoftphoneManager;

    private VendorConfig mVendorConfig;

    private final CustomExecutor mExecutor = new CustomExecutor();
    private final BlockingQueue<Intent> mSuspendedCalls = new ArrayBlockingQueue<Intent>(10);

    @Override
    public void onCreate() {
        super.onCreate();

        mSoftphoneManager = SoftphoneManager.get(this);
        mVendorConfig = VendorConfig.getInstance(this);

        // With core-thread timeout on, idle workers exit after the executor's keep-alive, so the
        // pool can drop to zero threads between requests.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            // Any exception while creating or queueing the task is only logged and no response is
            // raised, so a listener waiting on this cookie hears nothing.
            final Task task = mVendorConfig.getApiTaskFactory().createApiTask(intent);
            task.setTaskListener(this);
            task.beforeTaskStart(STORAGE);
            mExecutor.execute(task);
            diag();
        } catch (Exception e) {
            RtuLog.e("Can't create api call for intent " + intent.toString(), e);
        }

        // Not sticky: if the process is killed, the system does not recreate the service just to
        // resume this work.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        diag();

        // After shutdown, tasks already queued still run, but no new ones are accepted.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Task completion listener
    @Override
    public void onTaskSucceed(Task task) {
        task.afterTaskFinish(STORAGE);

        Intent request = task.getRequest();
        Intent response = task.getResponse();

        // The response's own action is saved under EXTRA_RESPONSE_ACTION before it is replaced.
        // Every result then travels under ACTION_RESPONSE, and receivers tell results apart by
        // this extra and the copied cookie.
        response.putExtra(EXTRA_RESPONSE_ACTION, response.getAction());
        response.putExtra(EXTRA_REQUEST_COOKIE, request.getStringExtra(EXTRA_REQUEST_COOKIE));
        response.setAction(ACTION_RESPONSE);
        mSoftphoneManager.getEventManager().raiseNewEvent(response);

        diag();
    }

    // Task completion listener
    @Override
    public void onTaskFailed(Task task, Exception e) {
        // The exception is not added to the response; receivers see only whatever error the task
        // wrote into its response.
        task.afterTaskFinish(STORAGE);

        Intent response = task.getResponse();

        response.putExtra(EXTRA_RESPONSE_ACTION, response.getAction());
        response.putExtra(EXTRA_REQUEST_COOKIE, task.getRequest().getStringExtra(EXTRA_REQUEST_COOKIE));
        response.setAction(ACTION_RESPONSE);
        mSoftphoneManager.getEventManager().raiseNewEvent(response);

        diag();
    }

    private void diag() {
        String diag = String.format("AuthService pool: core=%d curr=%d max=%d of %d",
                                    mExecutor.getCorePoolSize(),
                                    mExecutor.getPoolSize(),
                                    mExecutor.getLargestPoolSize(),
                                    mExecutor.getMaximumPoolSize());
        RtuLog.d(diag);

        diag = String.format("AuthService tasks: curr=%d scheduled=%d completed=%d suspended=%d",
                             mExecutor.getActiveCount(),
                             mExecutor.getTaskCount(),
                             mExecutor.getCompletedTaskCount(),
                             mSuspendedCalls.size());

        RtuLog.d(diag);
    }

    /**
     * Binds the intent to this service before starting it. A null context is logged and yields
     * false; true only means the start was issued.
     */
    public static boolean start(final Context ctx, final Intent intent) {
        if (ctx == null) {
            RtuLog.e("Can't start AuthService with <null> context");
            return false;
        } else {
            intent.setClass(ctx, ApiService.class);
            ctx.startService(intent);
            return true;
        }
    }

    public static class ServiceData {
        private final HashMap<String, Object> mItems;

        public ServiceData() {
            mItems = new HashMap<String, Object>();
        }

        public Object getObject(final String key) {
            return mItems.get(key);
        }

        /**
         * Returns null both for a missing key and for a stored value that is not a String.
         */
        public String getString(final String key) {
            Object o = getObject(key);
            return o instanceof String ? (String) o : null;
        }

        public String getString(final String key, final String defValue) {
            String s = getString(key);
            return s != null ? s : defValue;
        }

        public void putString(final String key, final String value) {
            mItems.put(key, value);
        }

        public void remove(final String key) {
            mItems.remove(key);
        }
    }

}
