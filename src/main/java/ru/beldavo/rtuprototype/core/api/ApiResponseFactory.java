/*
 * Turns a request and response intent into an ApiResponse; ChainedApiResponseFactory treats null
 * as "try the next factory".
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Intent;

public interface ApiResponseFactory {
    ApiResponse createApiResponse (final Intent request, final Intent response);
}
