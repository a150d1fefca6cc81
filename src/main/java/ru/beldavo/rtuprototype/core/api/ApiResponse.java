/*
 * Wraps a request intent together with the response intent raised for it, and reads the error
 * fields off the response. Subclasses can add typed getters; CommonResponse adds none. The nested
 * listener interface has one callback per outcome (failed, succeeded, unsupported). The processor
 * variant adds a process method for each of these outcomes.
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Intent;

import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;

public abstract class ApiResponse {
    
    private Intent mRequestIntent;
    private Intent mResponseIntent;

    public ApiResponse (final Intent request, final Intent response) {
        mRequestIntent = request;
        mResponseIntent = response;
    }

    public Intent getRequestIntent() {
        return mRequestIntent;
    }

    public Intent getResponseIntent() {
        return mResponseIntent;
    }

    /**
     * A response with no error-layer extra reads as ERROR_LAYER_NONE, so it counts as a success.
     */
    public boolean isError() {
        return getErrorLayer() != CommonApiRequests.ERROR_LAYER_NONE;
    }

    public final int getErrorLayer() {
        return mResponseIntent.getIntExtra(CommonApiRequests.RESPONSE_ERROR_LAYER, CommonApiRequests.ERROR_LAYER_NONE);
    }

    public final String getErrorCode() {
        return mResponseIntent.getStringExtra(CommonApiRequests.RESPONSE_ERROR_CODE);
    }

    public final String getErrorMessage() {
        return mResponseIntent.getStringExtra(CommonApiRequests.RESPONSE_ERROR_MESSAGE);
    }

    public boolean getBooleanResponse(final String key, final boolean defaultValue) {
        return getResponseIntent().getBooleanExtra(key, defaultValue);
    }

    /**
     * Example output: "ApiResponse[someAction, status=Ok]" on success. On error, layer, code and
     * msg are appended, and a missing code or message prints as null.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ApiResponse[");
        b.append(mResponseIntent.getAction());
        b.append(", ");

        if (!isError()) {
            b.append("status=");
            b.append("Ok");
        } else {
            b.append("status=");
            b.append("Error, ");
            b.append("layer=");
            b.append(getErrorLayer());
            b.append(", ");
            b.append("code=");
            b.append(getErrorCode());
            b.append(", ");
            b.append("msg=");
            b.append(getErrorMessage());
        }
        b.append("]");
        return b.toString();
    }

    public static final class CommonResponse extends ApiResponse {
        public CommonResponse(final Intent request, final Intent response) {
            super(request, response);
        }
    }

    public interface ApiResponseListener {
        void onApiRequestFailed(final ApiResponse response);
        void onApiRequestSucceed(final ApiResponse response);
        void onApiRequestUnsupported(final ApiResponse response);
    }

    public interface ApiResponseProcessor extends ApiResponseListener {
        void processApiRequestFailed(final ApiResponse response);
        void processApiRequestSucceed(final ApiResponse response);
        void processApiRequestUnsupported(final ApiResponse response);
    }
}
