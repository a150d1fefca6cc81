/*
 * Creates a user terminal on the RTU server for the current profile and returns its description in
 * the response intent. processTask reads the device id and description from the request, may load
 * the stored cloud messaging registration id, and calls createUserTerminal on the profile's auth
 * node with the profile's user name and password. Each of the four RTU exception kinds is logged
 * and turned into an error response: network failures on the transport layer, the rest on the API
 * layer.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

public class CreateUserTerminalTask extends ApiTask {

    public CreateUserTerminalTask(Context context, Intent request) {
        super(context, request);
    }

    @Override
    protected void processTask() throws Exception {
        Intent request = getRequest();
        Intent response = getResponse();
        response.setAction(RtuApiRequests.RESPONSE_CREATE_USER_TERMINAL);
        final String deviceID = request.getStringExtra(RtuApiRequests.PARAM_CREATE_USER_TERMINAL_DEVICE_ID);
        final String deviceDesc = request.getStringExtra(RtuApiRequests.PARAM_CREATE_USER_TERMINAL_DEVICE_DESC);
        SoftphoneManager softphoneManager = SoftphoneManager.get(getContext());
        RtuProfile profile = softphoneManager.getProfile();
        RtuTerminalInfo info = null;
        try {
            // receiving calls stays enabled unless GCM is available but has no registration id
            boolean isGCMAvailable = true;
            String gcmKey = null;
            // The flag defaults to false when absent; then gcmKey stays null and isGCMAvailable
            // stays true. When the flag is set but no registration id is stored, TextUtils.isEmpty
            // sees null or "" and isGCMAvailable becomes false.
            if(request.getBooleanExtra(RtuApiRequests.PARAM_CREATE_USER_TERMINAL_IS_GCM_AVAILABLE, false)) {
                gcmKey = CloudMessagingService.loadRegistrationId(getContext());
                isGCMAvailable = !TextUtils.isEmpty(gcmKey);
            }
            // The terminal name joins description and id with '@', e.g. "Phone" and "a1b2" give
            // "Phone@a1b2"; a missing extra is concatenated as the text null.
            info = profile.authNode.createUserTerminal(profile.userName, profile.password, deviceDesc + "@" + deviceID , isGCMAvailable, gcmKey);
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
        // Runs after every handled error too, so a failed call still puts this extra, holding
        // null.
        response.putExtra(RtuApiRequests.RESULT_CREATE_USER_TERMINAL_TERMINAL_INFO, info);
    }
}
