/*
 * Wraps an API response whose token is read as a string extra from the response intent under the
 * GCM token result key.
 */
package ru.beldavo.rtuprototype.connection.generic;

import android.content.Intent;

import ru.beldavo.rtuprototype.core.api.ApiResponse;

public class ObtainGcmTokenResponse extends ApiResponse {
    public ObtainGcmTokenResponse(Intent requestIntent, Intent responseIntent) {
        super(requestIntent, responseIntent);
    }

    public String getToken() {
        // Yields null if the response intent carries no token extra.
        return getResponseIntent().getStringExtra(GenericApiRequests.RESULT_OBTAIN_GCM_TOKEN_TOKEN);
    }
}
