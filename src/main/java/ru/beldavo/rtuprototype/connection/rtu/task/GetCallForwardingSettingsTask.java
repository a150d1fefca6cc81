/*
 * Fetches the call forwarding settings of the current profile from the RTU server. processTask
 * reads the RTU version from the account's system info in SoftphoneManager's profile data and
 * passes it to the profile's getCallForwardingSettings; the task adds nothing to the response on
 * success. Failures are logged and mapped to error responses: network and host connection failures
 * on the transport layer, parser, connection and command errors on the API layer.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpHostConnectException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class GetCallForwardingSettingsTask extends ApiTask {

    public GetCallForwardingSettingsTask(Context context, Intent request) {
        super(context, request);
    }

    /**
     * Same as the two-argument form, but with a maximum execution time handed to ApiTask.
     */
    public GetCallForwardingSettingsTask(Context context, Intent request, long maxExecutionTime,
                                         TimeUnit maxExecutionTimeUnit) {
        super(context, request, maxExecutionTime, maxExecutionTimeUnit);
    }

    @Override
    protected void processTask() throws Exception {

        try {
            SoftphoneManager mSoftphoneManager = SoftphoneManager.get(getContext());
            // The version lookup sits inside the try, yet any exception from this chain of getters
            // that is not one of the caught types leaves processTask, which declares throws
            // Exception.
            RtuVersionInfo rtuVersion = mSoftphoneManager.getProfileData().getAccountInfo().getSystemInfo().getRtuVersion();
            mSoftphoneManager.getProfile().getCallForwardingSettings(rtuVersion);
        } catch (RtuNetworkErrorException e) {
            RtuLog.e("GetCallForwardings: network error", e);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
        } catch (RtuParserErrorException e) {
            RtuLog.e("GetCallForwardings: parser error", e);
            RtuLog.e("response: " + e.response);
            RtuLog.e("reason: " + e.reason);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (RtuConnectionException e) {
            RtuLog.e("GetCallForwardings: connection exception: ", e);
            RtuLog.e("response: " + e.response);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (RtuCommandErrorException e) {
            RtuLog.e("GetCallForwardings: command error: ", e);
            RtuLog.e("reason: " + e.reason);
            RtuLog.e("response: " + e.response);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (HttpHostConnectException e) {
            RtuLog.e("GetCallForwardings: host connection exception: ", e);
            RtuLog.e("response: " + e.getMessage());
            setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
        }
    }
}
