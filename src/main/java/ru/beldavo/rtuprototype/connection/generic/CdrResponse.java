/*
 * Typed view of a call-cost (CDR) reply that combines the request intent, which holds the queried
 * number, with the response intent, which holds the parsed area and call cost.
 */
package ru.beldavo.rtuprototype.connection.generic;

import android.content.Intent;

import ru.beldavo.rtuprototype.core.api.ApiResponse;

public class CdrResponse extends ApiResponse {
    public CdrResponse(Intent requestIntent, Intent responseIntent) {
        super(requestIntent, responseIntent);
    }

    /**
     * Read from the request rather than the response because the number is an input the caller
     * supplied, not a server result.
     */
    public String getNumber() {
        return getRequestIntent().getStringExtra(GenericApiRequests.PARAM_CDR_NUMBER);
    }

    public String getArea() {
        return getResponseIntent().getStringExtra(GenericApiRequests.RESULT_CDR_AREA);
    }

    public String getCallCost() {
        return getResponseIntent().getStringExtra(GenericApiRequests.RESULT_CDR_CALL_COST);
    }
}
