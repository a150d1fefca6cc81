/*
 * Fully deletes one terminal of the current profile, identified by the id and kind extras of the
 * request. processTask sets the response action, fetches the profile from SoftphoneManager and
 * delegates to its fullDeleteTerminal. The response gets no result extra, so success shows only as
 * the absence of an error. Network failures become transport-layer errors, and parser, connection
 * and command failures become API-layer errors, each carrying the exception message.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class FullDeleteTerminalTask extends ApiTask {

    public FullDeleteTerminalTask(Context context, Intent request) {
        super(context, request);
    }

    @Override
    protected void processTask() throws Exception {
        Intent request = getRequest();
        Intent response = getResponse();
        response.setAction(RtuApiRequests.RESPONSE_FULL_DELETE_TERMINAL);

        // Both extras are passed on unchecked; a missing one arrives as null at
        // fullDeleteTerminal.
        final String terminalId = request.getStringExtra(RtuApiRequests.PARAM_FULL_DELETE_TERMINAL_TERMINAL_ID);
        final String terminalKind = request.getStringExtra(RtuApiRequests.PARAM_FULL_DELETE_TERMINAL_TERMINAL_KIND);
        SoftphoneManager softphoneManager = SoftphoneManager.get(getContext());
        RtuProfile profile = softphoneManager.getProfile();
        // Only the four RTU exception types are caught; any other exception leaves processTask,
        // which declares throws Exception.
        try {
            profile.fullDeleteTerminal(terminalId, terminalKind);
        } catch (RtuNetworkErrorException e) {
            RtuLog.e("CreateUserTerminal: network error", e);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
        } catch (RtuParserErrorException e) {
            RtuLog.e("CreateUserTerminal: parser error", e);
            RtuLog.e("response: " + e.response);
            RtuLog.e("reason: " + e.reason);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (RtuConnectionException e) {
            RtuLog.e("CreateUserTerminal: connection exception: ", e);
            RtuLog.e("response: " + e.response);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (RtuCommandErrorException e) {
            RtuLog.e("CreateUserTerminal: command error: ", e);
            RtuLog.e("reason: " + e.reason);
            RtuLog.e("response: " + e.response);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        }
    }
}
