/*
 * Assembles an API request as an Intent through chained put calls, then either returns the intent
 * or submits it. At build or request time each builder stamps onto the intent a cookie that is
 * unique within the process. ApiService copies that cookie onto the matching response, so the
 * reply can be tied back to this request.
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.core.ApiManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class ApiRequestBuilder {
    private Intent mRequestIntent;

    private final String mRequestId;

    /**
     * One counter is shared by all builders in the process, so ids rise 1, 2, 3 across every
     * request made.
     */
    private final static AtomicInteger REQUEST_ID_COUNTER = new AtomicInteger();

    public ApiRequestBuilder(final String requestAction) {
        // Example: the first builder gets "ApiRequestBuilder(#1)"; a subclass would put its own
        // simple name in front.
        mRequestId = String.format("%s(#%d)", getClass().getSimpleName(), REQUEST_ID_COUNTER.incrementAndGet());
        mRequestIntent = new Intent(requestAction);
    }

    public ApiRequestBuilder setResponseAction(final String responseAction) {
        mRequestIntent.putExtra(ApiService.EXTRA_RESPONSE_ACTION, responseAction);
        return this;
    }

    public ApiRequestBuilder put(final String name, final String value) {
        mRequestIntent.putExtra(name, value);
        return this;
    }

    public ApiRequestBuilder put(final String name, final boolean value) {
        mRequestIntent.putExtra(name, value);
        return this;
    }

    public ApiRequestBuilder put(final String name, final int value) {
        mRequestIntent.putExtra(name, value);
        return this;
    }

    public ApiRequestBuilder put(final String name, final long value) {
        mRequestIntent.putExtra(name, value);
        return this;
    }

    public ApiRequestBuilder put(final String name, final Parcelable value) {
        mRequestIntent.putExtra(name, value);
        return this;
    }

    /**
     * Reads the timeout from vendor config: an Integer is widened to long and a Long is used as
     * is. A missing key, any other type or a negative value falls back to 30000 ms, while 0 passes
     * through. Example: Integer 5000 gives 5000L, and "5000" as a String gives 30000L.
     */
    public ApiRequestBuilder setRequestTimeout(final VendorConfig config, final String configTimeoutKey) {
        Long timeout = null;

        Object value = config.getParameter(configTimeoutKey);
        if (null != value
            && (value instanceof Integer || value instanceof Long)) {
            timeout = value instanceof Long ? (Long) value : Long.valueOf(((Integer) value).longValue());
        }

        if (timeout == null || timeout < 0) timeout = 30000L;

        mRequestIntent.putExtra(CommonApiRequests.PARAM_MAX_EXECUTION_TIME_MS, timeout);

        return this;
    }

    public Intent build() {
        mRequestIntent.putExtra(ApiService.EXTRA_REQUEST_COOKIE, mRequestId);
        return mRequestIntent;
    }

    /**
     * Unlike build, this also binds the intent to ApiService and hands it, with the listener, to
     * the ApiManager.
     */
    public void request(final Context context, final ApiManager.ApiResponseListener listener) {
        mRequestIntent.putExtra(ApiService.EXTRA_REQUEST_COOKIE, mRequestId);
        mRequestIntent.setClass(context, ApiService.class);
        SoftphoneManager.get(context).getApiManager().request(mRequestIntent, listener);
    }
}
