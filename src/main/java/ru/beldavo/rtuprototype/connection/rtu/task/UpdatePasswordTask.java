/*
 * Runs a password change against a server: it reads the login, current password, server address,
 * domain and new password from the request intent, then asks the server for account information
 * using the new password. On success the returned account info is put into the response intent.
 * The three known failure types become error responses: connection and parser failures on the API
 * layer, network failures on the transport layer.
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
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class UpdatePasswordTask extends RtuTask
{

	public UpdatePasswordTask(Context pContext, Intent pRequest)
	{
		super(pContext, pRequest);
	}

	@Override
	protected void processTask() throws Exception
	{
		Intent request = getRequest();
		Intent response = getResponse();
		
		// The action is set before the call, so it is in place whichever path below finishes the
		// task.
		response.setAction(RtuApiRequests.RESPONSE_UPDATE_PASSWORD);
		
		String login = request.getStringExtra(RtuApiRequests.PARAM_UPDATE_PASSWORD_LOGIN);
		String password = request.getStringExtra(RtuApiRequests.PARAM_UPDATE_PASSWORD_PASSWORD);
		String server = request.getStringExtra(RtuApiRequests.PARAM_UPDATE_PASSWORD_SERVER_ADDRESS);
		String domain = request.getStringExtra(RtuApiRequests.PARAM_UPDATE_PASSWORD_DOMAIN);
		String newPassword = request.getStringExtra(RtuApiRequests.PARAM_UPDATE_PASSWORD_NEW_PASSWORD);
		
		AuthNode authNode = new AuthNode(true);
		
		authNode.setDomain(domain == null ? "" : domain);
		authNode.setName(UUID.randomUUID().toString());
		authNode.addServer(server);
		
		try
		{
			RtuAccountInfo accountInfo = RtuClientConnection.getAccountInformationWithNewPassword(server, login, password, domain, newPassword, null);
			response.putExtra(RtuApiRequests.RESULT_UPDATE_PASSWORD_ACCOUNT_INFO, accountInfo);
		}
		catch(RtuConnectionException e)
		{
			RtuLog.i("UpdatePasswordTask: response: " + e.response);
			RtuLog.e("UpdatePasswordTask: connection error: ", e);
			// Only these two server error codes are passed on, as their decimal string, so a
			// caller can tell a weak password from a reused one. Any other code goes out with a
			// null error code and only the message.
			if( e.errorCode == Constants.RTU_ERROR_CODE_PASSWORD_TOO_EASY )
			{
				setErrorResponse(CommonApiRequests.ERROR_LAYER_API, String.valueOf(Constants.RTU_ERROR_CODE_PASSWORD_TOO_EASY), e.getMessage());
			}
			else if( e.errorCode == Constants.RTU_ERROR_CODE_PASSWORD_IS_USE )
			{
				setErrorResponse(CommonApiRequests.ERROR_LAYER_API, String.valueOf(Constants.RTU_ERROR_CODE_PASSWORD_IS_USE), e.getMessage());
			}
			else
			{
				setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
			}
		}
		catch(RtuParserErrorException e)
		{
			RtuLog.i("UpdatePasswordTask: response: " + e.response);
			// Parser failures carry no error code, only the message, and are reported on the same
			// API layer as connection errors.
			setErrorResponse(CommonApiRequests.ERROR_LAYER_API, null, e.getMessage());
		}
		catch(RtuNetworkErrorException e)
		{
			RtuLog.i("UpdatePasswordTask: network error: " + e.errorCode);
			// The numeric network error code is only logged and is not put into the error
			// response.
			setErrorResponse(CommonApiRequests.ERROR_LAYER_TRANSPORT, null, e.getMessage());
		}
		
		// This is reached after success and after each of the three caught failures. Any other
		// exception propagates out of processTask and skips this line.
		RtuLog.i("UpdatePasswordTask: request done " );
	}

}
