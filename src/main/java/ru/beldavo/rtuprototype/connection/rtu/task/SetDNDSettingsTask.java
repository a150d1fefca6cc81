/*
 * Turns Do Not Disturb on or off for the current softphone profile. It reads the wanted state,
 * fetches the existing DND settings and edits them by their GUID. The response always carries
 * whether the edit succeeded, because the finally block adds that flag on every exit, including
 * the error returns and any exception that propagates. The requested state is echoed back only
 * after a successful edit.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;

import org.apache.http.conn.HttpHostConnectException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class SetDNDSettingsTask extends ApiTask {

	public SetDNDSettingsTask(Context context, Intent request) {
		super(context, request);
	}

	@Override
	protected void processTask() throws Exception {
		Intent request = getRequest();
		Intent response = getResponse();
		response.setAction(RtuApiRequests.RESPONSE_SET_DND);
		
        SoftphoneManager softphoneManager = SoftphoneManager.get(getContext());
        
        // A missing extra means disable.
        boolean isEnabled = request.getBooleanExtra(RtuApiRequests.PARAM_SET_DND_IS_ENABLED, false);
        
        boolean isSuccesfullyEdited = false;
        try {
        	RtuCallForwardingInfo dndInfo = softphoneManager.getProfile().getDoNotDisturbSettings();
    		
    		// With no existing DND settings nothing is edited, the edited flag stays false, and no
    		// error response is set.
    		if (dndInfo != null) {
    			isSuccesfullyEdited = softphoneManager.getProfile().editDoNotDisturbSettings(isEnabled, dndInfo.getGuid());
    			if (isSuccesfullyEdited) {
    				response.putExtra(RtuApiRequests.RESULT_SET_DND_IS_ENABLED,  isEnabled);
    			}
    		}
    		
        } catch (RtuNetworkErrorException e) {
			RtuLog.e(String.format("EditDNDSetting: network error"), e);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
			// Each catch logs, sets an error response on the transport or API layer, and returns;
			// the finally block still runs afterwards.
			return;
		} catch (RtuParserErrorException e) {
			RtuLog.e(String.format("EditDNDSetting: parser error"), e);
			RtuLog.e("response: " + e.response);
			RtuLog.e("reason: " + e.reason);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
			return;
		} catch (RtuConnectionException e) {
			RtuLog.e(String.format("EditDNDSetting: connection exception: "), e);
			RtuLog.e("response: " + e.response);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
			return;
		} catch (RtuCommandErrorException e) {
			RtuLog.e(String.format("EditDNDSetting: command error: "), e);
			RtuLog.e("reason: " + e.reason);
			RtuLog.e("response: " + e.response);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
			return;
		} catch (HttpHostConnectException e) {
			RtuLog.e(String.format("EditDNDSetting: host connection exception: "), e);
			RtuLog.e("response: " + e.getMessage());
			setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
			return;
		} finally {
			// This is put after the catch returns too, so false together with an error response
			// marks a failed call.
			response.putExtra(RtuApiRequests.RESULT_SET_DND_IS_EDITED, isSuccesfullyEdited);
		}
	}

}
