/*
 * Runs one API request as a single-shot Runnable that fills its own response Intent and reports
 * the outcome to an optional listener. run goes through doProcessTask, which chains
 * beforeProcessTask, the subclass's processTask and afterProcesTask, and stops as soon as an error
 * layer extra appears in the response. The started and finished flags keep a task from running
 * twice until reset clears them, along with the response extras and the listener. Each instance
 * takes an id from a counter shared by all tasks.
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;

/**
 * Abstract class representing a task executed by {@link ApiService}.
 */
public abstract class Task implements Runnable {

    /** Default max execution time: 30 sec. */
    protected final static int DEFAULT_MAX_EXECUTION_TIME_MS = 30 * 1000;

    /**
     * Shared by all tasks; incrementAndGet makes the first id 1 and gives each instance a distinct
     * id across threads.
     */
    private final static AtomicInteger ID = new AtomicInteger(0);

    private final int mId;
    private Context mContext;
    private TaskListener mListener;
    private long mMaxExecutionTime; // max execution time, in ms

    private volatile boolean mIsStarted;
    private volatile boolean mIsFinished;

    protected final Intent mRequest;
    protected final Intent mResponse;

    protected Task(Context context, Intent request) {
        this(context, request, DEFAULT_MAX_EXECUTION_TIME_MS, TimeUnit.MILLISECONDS);
    }

    protected Task(Context context, Intent request, long maxExecutionTime, TimeUnit maxExecutionTimeUnit) {
        mId = ID.incrementAndGet();
        mRequest = request;
        mResponse = new Intent();
        setMaxExecutionTime(maxExecutionTime, maxExecutionTimeUnit);
        mIsStarted = false;
        mIsFinished = false;
        // Only the application context is kept; a null context is accepted and getContext then
        // returns null.
        if(context == null) {
            mContext = null;
        } else {
            mContext = context.getApplicationContext();
        }
    }

    protected void setMaxExecutionTime(long maxExecutionTime, TimeUnit maxExecutionTimeUnit) {
        if(maxExecutionTimeUnit == null) { maxExecutionTimeUnit = TimeUnit.MILLISECONDS; }
        // Stored in milliseconds, and a null unit means the value is already in milliseconds, e.g.
        // (30, SECONDS) becomes 30000.
        mMaxExecutionTime = TimeUnit.MILLISECONDS.convert(maxExecutionTime, maxExecutionTimeUnit);
    }

    public Context getContext() {
        return mContext;
    }

    public int getId() {
        return mId;
    }

    public Intent getRequest() {
        return mRequest;
    }

    public Intent getResponse() {
        return mResponse;
    }

    public long getMaxExecutionTime(TimeUnit timeUnit) {
        if(timeUnit == null) { timeUnit = TimeUnit.MILLISECONDS; }
        return timeUnit.convert(mMaxExecutionTime, TimeUnit.MILLISECONDS);
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void setTaskListener(TaskListener listener) { mListener = listener; }

    @Override
    public final void run() {
        // A second run with no reset in between is logged and ignored, leaving the response and
        // the listener as they are.
        if(mIsStarted) {
            RtuLog.e("Task with id " + mId + " is already started");
            return;
        }

        mIsStarted = true;

        // The countdown already in the response wins over the request's; with neither present it
        // starts at 1, so the response carries 0 after this decrement.
        int retryCountdown = mResponse.getIntExtra(ApiService.EXTRA_RETRY_COUNTDOWN,
                mRequest.getIntExtra(ApiService.EXTRA_RETRY_COUNTDOWN, 1));
        retryCountdown--;
        mResponse.putExtra(ApiService.EXTRA_RETRY_COUNTDOWN, retryCountdown);

        try {
            // Any Exception, including one thrown by onTaskSucceed, lands in the catch: the
            // response gets the unknown error layer with a null code, and onTaskFailed is called.
            doProcessTask();
            if(mListener != null) { mListener.onTaskSucceed(this); }
        } catch (Exception e) {
            RtuLog.e("Task failed", e);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_UNKNOWN, null, e.getMessage());
            if(mListener != null) { mListener.onTaskFailed(this, e); }
        } finally {
            // The listener is dropped after every run, so it hears at most one outcome and must be
            // set again after reset.
            mListener = null;
        }

        mIsFinished = true;
    }

    public final void reset() {
        // A running task is left untouched; a finished or never-started one has its response
        // extras replaced by an empty bundle, which also drops the error extras and the retry
        // countdown.
        if(mIsStarted && ! mIsFinished) {
            RtuLog.e("Can't reset task with id " + mId + ": it is already started but not finished");
        } else {
            if(mResponse.getExtras() != null) {
                mResponse.replaceExtras(new Bundle());
            }
            mIsStarted = false;
            mIsFinished = false;
            mListener = null;
        }
    }

    /* Callback methods */
    public void beforeTaskStart(ApiService.ServiceData procesData) { }
    public void afterTaskFinish(ApiService.ServiceData procesData) { }

    protected abstract void processTask() throws Exception;

    /**
     * Each stage runs only while isError is false, so an error set by beforeProcessTask skips
     * processTask, and one set by processTask skips afterProcesTask.
     */
    protected final void doProcessTask() throws Exception {
        beforeProcessTask();
        if(! isError()) {
            processTask();
            if(! isError()) {
                afterProcesTask();
            }
        }
    }

    /** Callback executed *before* {@link #processTask} method. */
    protected void beforeProcessTask() {
        // A positive PARAM_MAX_EXECUTION_TIME_MS in the request replaces the limit, e.g. 5000
        // replaces 30000; zero or negative keeps the current value. Overrides that skip super lose
        // this.
        long v = mRequest.getLongExtra(CommonApiRequests.PARAM_MAX_EXECUTION_TIME_MS, mMaxExecutionTime);
        if(v > 0) { mMaxExecutionTime = v; }
    }

    /**
     * Callback executed *after* {@link #processTask} method if
     * it completes without setting {@link CommonApiRequests#RESPONSE_ERROR_LAYER} parameter.
     * */
    protected void afterProcesTask() { }



    /* Utilities */
    /** Puts error parameters into response intent */
    protected final void setErrorResponse(int errorLayer, String errorCode, String errorMessage) {
        // Putting the layer alone is enough for isError to report true, even when the code and the
        // message are null.
        mResponse.putExtra(CommonApiRequests.RESPONSE_ERROR_LAYER, errorLayer);
        mResponse.putExtra(CommonApiRequests.RESPONSE_ERROR_CODE, errorCode);
        mResponse.putExtra(CommonApiRequests.RESPONSE_ERROR_MESSAGE, errorMessage);
    }

    /** Clears error parameters in response intent */
    protected final void clearErrorResponse() {
        mResponse.removeExtra(CommonApiRequests.RESPONSE_ERROR_LAYER);
        mResponse.removeExtra(CommonApiRequests.RESPONSE_ERROR_CODE);
        mResponse.removeExtra(CommonApiRequests.RESPONSE_ERROR_MESSAGE);
    }

    /** Checks {@link CommonApiRequests#RESPONSE_ERROR_LAYER} parameter for response intent */
    public final boolean isError() {
        // Tests presence only, so any layer value, including 0, counts as an error.
        return mResponse.hasExtra(CommonApiRequests.RESPONSE_ERROR_LAYER);
    }

    /* Inner classes / interfaces */
    public interface TaskListener {
        void onTaskSucceed(Task task);
        void onTaskFailed(Task task, Exception e);
    }
}
