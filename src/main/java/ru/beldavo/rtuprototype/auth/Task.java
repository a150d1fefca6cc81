/*
 * Runs one wrapped ApiCall as a Runnable: run spends one unit of the request's retry countdown,
 * calls processTask, and reports success or failure to a one-shot listener. Each task gets a
 * process-wide unique id and a maximum execution time stored in milliseconds. Only one run happens
 * per start; reset clears the started and finished flags so the task can run again, but not while
 * it is mid-run. WrappedApiCall forwards to the original call, so results set through the task
 * reach it.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * A single runnable unit of work for a wrapped ApiCall.
 */
public abstract class Task implements Runnable {

	public interface TaskListener {

		void onTaskFailed(ApiCall call, Task task);

		void onTaskSucceed(ApiCall call, Task task);
	}

	/**
	 * Forwards task, result, error, intent, clearError and applyVendorAccount to the wrapped call,
	 * and setResult stores the intent on both. The base sees the same intent object, so its mode
	 * matches the wrapped call's.
	 */
	protected static class WrappedApiCall<T extends AbstractApiCall> extends AbstractApiCall {
		private final T mWrapped;

		public WrappedApiCall(T apiCall) {
			super(apiCall.getIntent());
			mWrapped = apiCall;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Task getTask() {
			return mWrapped.getTask();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Intent getResult() {
			return mWrapped.getResult();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isError() {
			return mWrapped.isError();
		}

		/**
		 * @return the intent of the wrapped ApiCall
		 */
		@Override
		public Intent getIntent() {
			return mWrapped.getIntent();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setResult(final Intent resultIntnt) {
			super.setResult(resultIntnt);
			mWrapped.setResult(resultIntnt);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void clearError(final Intent inIntent) {
			mWrapped.clearError(inIntent);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void applyVendorAccount(final VendorAccount vendorAccount) {
			mWrapped.applyVendorAccount(vendorAccount);
		}

		/**
		 * @return original, unwrapped ApiCall
		 */
		public T getApiCall() {
			return mWrapped;
		}
	}

	/**
	 * 30 seconds when no time is given.
	 */
	private static final int DEFAULT_MAX_EXECUTION_TIME_MS = 30_000;

	/**
	 * The first task gets id 1; incrementAndGet keeps ids unique across threads.
	 */
	private static final AtomicInteger ID = new AtomicInteger(0);
	private final int mId = ID.incrementAndGet();

	protected final WrappedApiCall<? extends AbstractApiCall> mApiCall;
	private final long mMaxExecutionTime;
	private volatile boolean mIsStarted;
	private volatile boolean mIsFinished;

	private TaskListener mListener;

	protected Task(
			final WrappedApiCall apiCall)
	{
		this(apiCall, DEFAULT_MAX_EXECUTION_TIME_MS, TimeUnit.MILLISECONDS);
	}

	protected Task(
			final WrappedApiCall apiCall,
			final long maxExecutionTime,
			final TimeUnit maxExecutionTimeUnit)
	{
		mApiCall = apiCall;
		// A null unit means milliseconds, e.g. (5, SECONDS) stores 5000 while (5, null) stores 5.
		final TimeUnit timeUnit = maxExecutionTimeUnit == null
				? TimeUnit.MILLISECONDS
				: maxExecutionTimeUnit;
		this.mMaxExecutionTime = TimeUnit.MILLISECONDS.convert(maxExecutionTime, timeUnit);

		mIsStarted = false;
		mIsFinished = false;
	}

	public int getId() {
		return mId;
	}

	public long getMaxExecutionTime(final TimeUnit unit) {
		final TimeUnit timeUnit = unit == null ? TimeUnit.MILLISECONDS : unit;
		// Converting to a coarser unit truncates, e.g. 30000 ms as MINUTES gives 0.
		return timeUnit.convert(mMaxExecutionTime, TimeUnit.MILLISECONDS);
	}

	public boolean isStarted() {
		return mIsStarted;
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	public boolean isAgnosticMode() {
		return mApiCall.isAgnosticMode();
	}

	public void setTaskListener(final TaskListener listener) {
		mListener = listener;
	}

	@Override
	public final void run() {
		// A second run without reset only logs; processTask is not called again.
		if (mIsStarted) {
			RtuLog.e("Task with id " + mId + " is already started");
		} else {
			mIsStarted = true;

			final Intent request = getApiCall().getIntent();
			// A missing countdown defaults to 1 and becomes 0 after this attempt, so canRetry is
			// then false; a countdown of 3 is stored as 2.
			int numTry = request.getIntExtra(AbstractApiCall.EXTRA_RETRY_COUNTDOWN, 1);
			numTry--;
			request.putExtra(AbstractApiCall.EXTRA_RETRY_COUNTDOWN, numTry);

			try {
				// An exception from processTask, or from onTaskSucceed itself, leads to
				// onTaskFailed.
				processTask();
				if (mListener != null) {
					mListener.onTaskSucceed(mApiCall, this);
				}
			} catch (final Exception e) {
				RtuLog.e("Task failed", e);
				if (mListener != null) {
					mListener.onTaskFailed(mApiCall, this);
				}
			} finally {
				// The listener is dropped after each run, so it must be set again before the next
				// one.
				mListener = null;
			}
			// Set only after the callbacks return, so isFinished is still false inside them.
			mIsFinished = true;
		}
	}

	public final void reset() {
		// A task that has started but not finished, including one still inside run, cannot be
		// reset.
		if (mIsStarted && !mIsFinished) {
			RtuLog.e("Can't reset task with id " + mId + ": it is already started but not finished");
		} else {
			mIsStarted = false;
			mIsFinished = false;
			mListener = null;
		}
	}

	protected final WrappedApiCall<? extends AbstractApiCall> getApiCall() {
		return mApiCall;
	}

	protected abstract void processTask() throws Exception;
}
