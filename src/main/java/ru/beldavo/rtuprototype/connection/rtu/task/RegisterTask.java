/*
 * Logs a user in against an RTU server and picks a terminal for the device, reporting the outcome
 * through the response intent. processTask builds a new RtuProfile from the request, loads its
 * terminals and account info, and then takes one of two routes. If the server returns no terminal
 * list, it completes at once; otherwise it runs tryToSelectTerminal. The task is also the
 * RtuEventsListener handed to the profile, so registrationCompleted and singleTerminalReused write
 * extras into the same response, while the other callbacks do nothing. RTU exceptions become error
 * responses, and the profile extra is still set afterwards.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuTask;
import ru.beldavo.rtuprototype.core.RtuRegistrationManager;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class RegisterTask extends RtuTask  implements RtuRegistrationManager.RtuEventsListener {

	public RegisterTask(Context context, Intent request) {
		super(context, request);
	}

	@Override
	protected void processTask() throws Exception {
		Intent request = getRequest();
		Intent response = getResponse();
		response.setAction(RtuApiRequests.RESPONSE_REGISTER);

		RtuLog.i("RegisterTask: login: update registration");

		String login = request.getStringExtra(RtuApiRequests.PARAM_REGISTER_LOGIN);
		String password = request.getStringExtra(RtuApiRequests.PARAM_REGISTER_PASSWORD);
		String serverAddress = request.getStringExtra(RtuApiRequests.PARAM_REGISTER_SERVER_ADDRESS);
		String domain = request.getStringExtra(RtuApiRequests.PARAM_REGISTER_DOMAIN);
		String uniqueDeviceId = request.getStringExtra(RtuApiRequests.PARAM_REGISTER_UNIQUE_DEVICE_ID);
		String terminalId = request.getStringExtra(RtuApiRequests.PARAM_REGISTER_TERMINAL_ID);
		// When the extra is missing, a forced reload is assumed.
		boolean forceUpdate = request.getBooleanExtra(RtuApiRequests.PARAM_REGISTER_FORCE_UPDATE, true);
		AuthNode authNode = new AuthNode(true);
		// A missing domain extra is stored on the node as an empty string rather than null.
		authNode.setDomain(domain == null ? "" : domain);
		authNode.setName(UUID.randomUUID().toString());
		authNode.addServer(serverAddress);

		RtuProfile profile = new RtuProfile(login, password, authNode);
		profile.setContext(getContext());
		profile.setSelectedTerminalId(terminalId);
		try {
			RtuLog.i("RegisterTask: login: load terminals and account info");
			profile.loadTerminalsListAndAccountInfo(getContext(), forceUpdate);

			// A null text array is taken to mean the server has no multi-terminal support, so
			// registration finishes with the profile as loaded.
			if (profile.getTerminalsAsTextArray() == null) {
				RtuLog.d("RegisterTask: login: RTU Server not support multiterminals, use old behavior");
				registrationCompleted(profile);
			} else {
				
				RtuVersionInfo rtuVersionInfo = profile.getAccountInfo().systemInfo.rtuVersion;
				// Advanced terminals are loaded only when the server's reported RTU version
				// supports them, and this happens before any terminal is chosen.
				if (rtuVersionInfo.isSupportAdvancedTerminals()) { 
					profile.loadAdvancedTerminals();
				}
				
				tryToSelectTerminal(profile, uniqueDeviceId);
			}
		} catch (RtuConnectionException e) {
			// An expired password gets only a short log line, but like every other code it is
			// still passed back as the error code string.
			if (e.errorCode == Constants.RTU_ERROR_CODE_PASSWORD_EXPIRED) {
				RtuLog.e("RegisterTask: need to change password");
			} else {
				RtuLog.e("RegisterTask: response: " + e.response, e);
				RtuLog.e("RegisterTask: registration error for " + profile.userName + "@" + profile.authNode.getName());
				RtuLog.e("RegisterTask: network error (" + e.errorCode + ") " + e.error, e);
			}
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, String.valueOf(e.errorCode), e.getMessage());
		} catch (RtuParserErrorException e) {
			RtuLog.e("RtuParserErrorException");
			RtuLog.e("RegisterTask: response: " + e.response);
			RtuLog.e("RegisterTask: reason: " + e.reason, e);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
		} catch (RtuNetworkErrorException e) {
			RtuLog.e("RegisterTask: network exception", e);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
		} catch (RtuCommandErrorException e) {
			RtuLog.e("RegisterTask: command error exception");
			RtuLog.e("RegisterTask: response: " + e.response);
			RtuLog.e("RegisterTask: reason: " + e.reason);
			RtuLog.e("RegisterTask: ", e);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
		}
		// This is written even after an error, and it overwrites any earlier copy that
		// registrationCompleted put with the same profile object.
		response.putExtra(RtuApiRequests.RESULT_REGISTER_PROFILE, profile);
		RtuLog.i("RegisterTask: login: finished normally");
	}

	/**
	 * Tries the selection strategies in order and stops at the first that returns true: the saved
	 * terminal, then a terminal matched to the device id, then reusing the account's single
	 * terminal, then creating one. If all of them fail, an account with exactly one terminal gets
	 * the replace-single-terminal action. Any other count clears the selection and asks the user
	 * to pick. For example, with two terminals and no match the action is NEED_TO_SELECT_TERMINAL.
	 */
	private void tryToSelectTerminal(RtuProfile profile, String uniqueDeviceId) throws RtuConnectionException,
			RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException {
		RtuLog.d("dbg", "tryToSelectTerminal:");
		if (profile.checkSavedSelectedTerminal()) {
			registrationCompleted(profile);
		} else if (profile.checkTerminalByDeviceId(uniqueDeviceId)) {
			registrationCompleted(profile);
		} else if (profile.tryToReuseSingleTerminal(uniqueDeviceId, this)) {
			registrationCompleted(profile);
		} else if (profile.tryToCreateTerminalAutomatically(uniqueDeviceId)) {
			registrationCompleted(profile);
		} else {
			if (profile.getAccountInfo().hasTerminals() && profile.getAccountInfo().getTerminals().size() == 1) {
				RtuLog.d("dbg", "requestToReplaceSingleTerminal(): ");
				this.getResponse().putExtra(RtuApiRequests.RESULT_REGISTER_TERMINAL_ACTION, Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL);
			} else {
				RtuLog.i("RegisterTask: need to select terminal");
				profile.clearSelectedTerminal();
				this.getResponse().putExtra(RtuApiRequests.RESULT_REGISTER_TERMINAL_ACTION, Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL);
			}
		}
	}

	/**
	 * Left empty: only completion and single-terminal reuse are reported back through the
	 * response.
	 */
	@Override
	public void registrationProgress(RtuProfile profile) {

	}

	@Override
	public void registrationCompleted(RtuProfile profile) {
		this.getResponse().putExtra(RtuApiRequests.RESULT_REGISTER_PROFILE, profile);
	}

	@Override
	public void registrationFailed(RtuProfile profile, int errorCode, String error) {

	}

	@Override
	public void needToChangePassword(RtuProfile profile) {

	}

	@Override
	public void needToSelectTerminal(RtuProfile profile) {

	}

	@Override
	public void singleTerminalReused(RtuProfile profile, String oldname) {
		this.getResponse().putExtra(RtuApiRequests.RESULT_REGISTER_TERMINAL_ACTION, Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED);
		this.getResponse().putExtra(RtuApiRequests.RESULT_REGISTER_OLD_TERMINAL_NAME, oldname);
	}

	@Override
	public void requestToReplaceSingleTerminal(RtuProfile profile) {

	}

}
