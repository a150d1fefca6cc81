/*
 * Reads the do-not-disturb state from the RTU server through a call forwarding settings request
 * and stores it in the softphone settings. processTask posts the authorized request as UTF-8 XML
 * and parses the body with RtuCallForwardingInfo.parseGetDoNotDisturbSettings. When that yields a
 * result, it saves the enabled state and puts it in the response. A finally block records whether
 * this succeeded, both in the settings and as an availability extra, and failures are mapped to
 * error responses by kind.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuTask;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuRequestBuilder;

public class GetDNDSettingsTask extends RtuTask {

    public GetDNDSettingsTask(Context context, Intent request) {
        super(context, request);
    }

    /**
     * Same as the two-argument form, with a maximum execution time handed to the superclass.
     */
    public GetDNDSettingsTask(Context context, Intent request, long maxExecutionTime,
                              TimeUnit maxExecutionTimeUnit) {
        super(context, request, maxExecutionTime, maxExecutionTimeUnit);
    }

    @Override
    protected void processTask() throws Exception {

        Intent response = getResponse();
        response.setAction(RtuApiRequests.RESPONSE_GET_DND);

        final String serverAddress = getRtuServerAddr();
        final String rtuApiUrl = RtuClientConnection.getRtuApiUrl(serverAddress);
        final String domain = getVendorAccount().getRtuDomain();
        final RtuRequestBuilder requestBuilder = RtuRequestBuilder.makeRequest();
        // A null domain is sent as an empty string.
        final String requestBody = requestBuilder
            .authorize(getVendorAccount().getRtuLogin(), getVendorAccount().getRtuPassword(), domain == null ? "" : domain)
            .getCallForwardingSettings()
            .end()
            .build();
        final SoftphoneManager softphoneManager = SoftphoneManager.get(getContext());
        // Stays false on every path except a 200 reply whose body parses to non-null settings.
        boolean isSuccessfullyEdited = false;
        try {
            HttpPost request = new HttpPost(URI.create(rtuApiUrl));
            StringEntity entity = new StringEntity(requestBody, "UTF-8");
            entity.setContentType("xml");
            request.setEntity(entity);
            HttpResponse httpResponse = executeHttpRequest(request);
            int httpStatus = httpResponse.getStatusLine().getStatusCode();
            // On a non-200 status the code is reported, e.g. "503", the body is not read and the
            // flag stays false.
            if(httpStatus != 200) {
                setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION, String.valueOf(httpStatus), null);
            } else {
                // Null until getContent returns, so the finally closes only a stream that was
                // actually opened.
                InputStream inStream = null;

                RtuCallForwardingInfo dndInfo = null;
                try {
                    inStream = httpResponse.getEntity().getContent();
                    dndInfo = RtuCallForwardingInfo.parseGetDoNotDisturbSettings(inStream);
                } finally {
                    if(inStream != null) {
                        try { inStream.close(); } catch(IOException e) { RtuLog.e("can't close stream", e); }
                    }
                }

                // A null parse result adds no enabled extra and leaves the flag false, without an
                // error response.
                if(dndInfo != null) {
                    boolean isDNDEnabled = dndInfo.isEnabled();
                    softphoneManager.getSettings().setDoNotDisturbOption(isDNDEnabled);
                    response.putExtra(RtuApiRequests.RESULT_GET_DND_IS_ENABLED, isDNDEnabled);

                    isSuccessfullyEdited = true;
                }
            }
        } catch (RtuParserErrorException e) {
            RtuLog.e("GetDNDSetting: parser error", e);
            RtuLog.e("response: " + e.response);
            RtuLog.e("reason: " + e.reason);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (RtuConnectionException e) {
            RtuLog.e("GetDNDSetting: connection exception: ", e);
            RtuLog.e("response: " + e.response);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (RtuCommandErrorException e) {
            RtuLog.e("GetDNDSetting: command error: ", e);
            RtuLog.e("reason: " + e.reason);
            RtuLog.e("response: " + e.response);
            setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
        } catch (HttpHostConnectException e) {
            RtuLog.e("GetDNDSetting: host connection exception: ", e);
            RtuLog.e("response: " + e.getMessage());
            setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
        } finally {
            // update dnd option from last getting value
            softphoneManager.getSettings().setIsDNDEnabled(isSuccessfullyEdited);
            // Runs even when an uncaught exception leaves the method, so after any failure both
            // the setting and the availability extra are false; setIsDNDEnabled receives this
            // success flag, not the parsed enabled state.
            response.putExtra(RtuApiRequests.RESULT_GET_DND_IS_AVAILABLE, isSuccessfullyEdited);
        }
    }
}
