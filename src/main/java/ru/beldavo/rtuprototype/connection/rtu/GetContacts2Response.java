/*
 * Wraps the request and response Intents of a GetContacts2 call and exposes the contact list
 * carried in the response Intent.
 */
package ru.beldavo.rtuprototype.connection.rtu;

import android.content.Intent;

import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;

public class GetContacts2Response extends ApiResponse {

    public GetContacts2Response(Intent requestIntent, Intent responseIntent) {
        super(requestIntent, responseIntent);
    }

    public List<RtuContactInfo> getContacts() {
        RtuLog.d(String.valueOf(getRequestIntent()));
        // Returns whatever list the response holds under the contacts result key, or null when
        // that extra is absent.
        return getResponseIntent().getParcelableArrayListExtra(RtuApiRequests.RESULT_GET_CONTACTS2_CONTACTS);
    }

}
