/*
 * Handles a request to load the advanced terminal list for a user. It reads the credentials and
 * the server address from the request intent, builds a new AuthNode that points only at that
 * server, and asks it for the user's terminals. Each of the four caught RTU exception kinds is
 * logged and turned into an error response: network failures go on the transport layer and the
 * rest on the API layer. The terminals extra is written after the catch blocks as well, so after a
 * failure it carries null.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class LoadAdvTerminalsTask extends ApiTask {

	public LoadAdvTerminalsTask(Context context, Intent request) {
		super(context, request);
	}

	@Override
	protected void processTask() throws Exception {
		Intent request = getRequest();
		Intent response = getResponse();
		response.setAction(RtuApiRequests.RESPONSE_LOAD_ADV_TERMINALS);

		String login = request.getStringExtra(RtuApiRequests.PARAM_LOAD_ADV_TERMINALS_LOGIN);
		String password = request.getStringExtra(RtuApiRequests.PARAM_LOAD_ADV_TERMINALS_PASSWORD);
		String domain = request.getStringExtra(RtuApiRequests.PARAM_LOAD_ADV_TERMINALS_DOMAIN);
		String serverAddress = request.getStringExtra(RtuApiRequests.PARAM_LOAD_ADV_TERMINALS_SERVER_ADDRESS);
		// A fresh node with a random UUID name is used, so this lookup needs no saved profile; the
		// same address serves as both the only server and the working server.
		AuthNode authNode = new AuthNode(true);
		authNode.setDomain(domain);
		authNode.addServer(serverAddress);
		authNode.setName(UUID.randomUUID().toString());
		authNode.setWorkingServer(serverAddress);

		RTUTerminals terminals = null;

		try {
			terminals = authNode.getUserTerminals(login, password);
		} catch (RtuNetworkErrorException e) {
			RtuLog.e(String.format("CreateUserTerminal: network error"), e);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
		} catch (RtuParserErrorException e) {
			RtuLog.e(String.format("CreateUserTerminal: parser error"), e);
			RtuLog.e("response: " + e.response);
			RtuLog.e("reason: " + e.reason);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
		} catch (RtuConnectionException e) {
			RtuLog.e(String.format("CreateUserTerminal: connection exception: "), e);
			RtuLog.e("response: " + e.response);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
		} catch (RtuCommandErrorException e) {
			RtuLog.e(String.format("CreateUserTerminal: command error: "), e);
			RtuLog.e("reason: " + e.reason);
			RtuLog.e("response: " + e.response);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
		}

		// This also runs after the error branches, so callers must check the error before reading
		// this extra.
		response.putExtra(RtuApiRequests.RESULT_LOAD_ADV_TERMINALS_TERMINALS, terminals);
	}

}
