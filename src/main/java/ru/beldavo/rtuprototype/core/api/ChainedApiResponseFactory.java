/*
 * Asks its factories in order, skipping null entries, and returns the first non-null ApiResponse.
 * If none answers, or the list is empty, the result is null.
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Intent;

public class ChainedApiResponseFactory implements ApiResponseFactory {

    private ApiResponseFactory[] mFactories;

    public ChainedApiResponseFactory(final ApiResponseFactory factory) {
        mFactories = new ApiResponseFactory[] { factory };
    }
    
    /**
     * The passed array is copied, so later changes to the caller's array do not affect the chain.
     */
    public ChainedApiResponseFactory(final ApiResponseFactory...factories) {
        mFactories = new ApiResponseFactory[factories.length];
        System.arraycopy(factories, 0, mFactories, 0, mFactories.length);
    }

    @Override
    public ApiResponse createApiResponse(Intent request, Intent response) {
        ApiResponse resp = null;
        for (ApiResponseFactory f : mFactories) {
            if (null != f) {
                resp = f.createApiResponse(request, response);
                if (null != resp) return resp;
            }
        }
        return resp;
    }
}
