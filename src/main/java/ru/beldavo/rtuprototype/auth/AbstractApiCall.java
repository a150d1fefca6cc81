/*
 * Base for API calls carried by an Intent. It keeps the request intent, an optional result intent,
 * and a mode flag that is set when the request action starts with "Api.agnostic.". The mode picks
 * which extra keys the error flag and HTTP code are read from and written to, so subclasses go
 * through setGenericError, setHttpErrorCode and clearError rather than the keys. Retry state lives
 * in the request's retry countdown extra.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;

public abstract class AbstractApiCall implements ApiCall {

	public static final String RESUME_ACTION = "AuthService.common.auth.RESUME_ACTION";
	public static final String REAUTH_ACTION = "AuthService.common.auth.REAUTH_ACTION";
	public static final String EXTRA_RETRY_COUNTDOWN = "AuthService.common.EXTRA.inout.retry_countdown";

	/**
	 * Raw error flag
	 */
	public static final String EXTRA_IS_ERROR = "AuthService.common.auth.EXTRA.out.is_error";

	/**
	 * HTTP error code
	 */
	public static final String EXTRA_ERROR_HTTP_CODE = "AuthService.common.auth.EXTRA.out.error_http_code";

	/**
	 * Suspended call id
	 */
	public static final String EXTRA_SUSPENDED_CALL_ID = "AuthService.common.EXTRA.out.suspended_call_id";

	/**
	 * Fixed at construction from the action prefix and never changed afterwards.
	 */
	private boolean mAgnosticMode;

	private final Intent mIntent;

	private Intent mResult = null;

	public AbstractApiCall(final Intent intent) {
		mIntent = intent;
		// getAction must be non-null here, or startsWith throws.
		if (intent.getAction().startsWith("Api.agnostic.")) {
			mAgnosticMode = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Task getTask() {
		// Base calls have no task; subclasses may override.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Intent getResult() {
		return mResult;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isError() {
		// Requires setResult to have been called with a non-null intent first, since mResult
		// starts as null.
		if (!mAgnosticMode) { return mResult.getBooleanExtra(EXTRA_IS_ERROR, false); }
		return mResult.getBooleanExtra("Api.agnostic.common.EXTRA.out.is_error", false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canRetry() {
		// A missing extra counts as 0, so a request without a countdown can't retry; Task.run
		// decrements this value before each attempt.
		final int retryCount = mIntent.getIntExtra(EXTRA_RETRY_COUNTDOWN, 0);
		return retryCount > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRetryCountdown() {
		final int retryCount = mIntent.getIntExtra(EXTRA_RETRY_COUNTDOWN, 0);
		// For example, a countdown of -1 reports 0.
		return Math.max(retryCount, 0);	// ensure we will not return negative retry count
	}

	public Intent getIntent() {
		return mIntent;
	}

	/**
	 * Stores the result intent
	 *
	 * @param resultIntnt
	 */
	protected void setResult(final Intent resultIntnt) {
		mResult = resultIntnt;
	}

	/**
	 * Removes both the flag and the HTTP code, but only under the keys of the current mode.
	 */
	protected void clearError(final Intent inIntent) {
		if (!mAgnosticMode) {
			inIntent.removeExtra(AbstractApiCall.EXTRA_IS_ERROR);
			inIntent.removeExtra(AbstractApiCall.EXTRA_ERROR_HTTP_CODE);
		} else {
			inIntent.removeExtra("Api.agnostic.common.EXTRA.out.is_error");
			inIntent.removeExtra("Api.agnostic.common.EXTRA.out.error_http_code");
		}
	}

	public final void setGenericError(final Intent inIntent, final boolean isError) {
		if (!mAgnosticMode) { inIntent.putExtra(AbstractApiCall.EXTRA_IS_ERROR, isError); }
		else { inIntent.putExtra("Api.agnostic.common.EXTRA.out.is_error", isError); }
	}

	public final void setHttpErrorCode(final Intent inIntent, final int errorHttpCode) {
		if (!mAgnosticMode) {
			inIntent.putExtra(AbstractApiCall.EXTRA_ERROR_HTTP_CODE, errorHttpCode);
		} else {
			inIntent.putExtra("Api.agnostic.common.EXTRA.out.error_http_code", errorHttpCode);
		}
	}

	@Override
	public final boolean isAgnosticMode() {
		return mAgnosticMode;
	}

	/**
	 * Decides the mode from the given intent's own action instead of a call instance, so it works
	 * on any request or result intent that has an action.
	 */
	public static boolean isError(final Intent inIntent) {
		boolean result = false;
		if (!inIntent.getAction().startsWith("Api.agnostic.")) {
			result = inIntent.getBooleanExtra(AbstractApiCall.EXTRA_IS_ERROR, false);
		} else {
			result = inIntent.getBooleanExtra("Api.agnostic.common.EXTRA.out.is_error", false);
		}
		return result;
	}

}
