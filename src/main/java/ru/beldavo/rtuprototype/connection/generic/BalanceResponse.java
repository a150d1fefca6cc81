/*
 * Typed view of a balance reply that reads the balance string the XML parser stored in the
 * response intent.
 */
package ru.beldavo.rtuprototype.connection.generic;

import android.content.Intent;

import ru.beldavo.rtuprototype.core.api.ApiResponse;

public class BalanceResponse extends ApiResponse {
    public BalanceResponse(Intent requestIntent, Intent responseIntent) {
        super(requestIntent, responseIntent);
    }

    public String getBalance() {
        return getResponseIntent().getStringExtra(GenericApiRequests.RESULT_BALANCE_BALANCE);
    }
}
