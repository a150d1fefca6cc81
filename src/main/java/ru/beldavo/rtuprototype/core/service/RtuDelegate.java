/*
 * Handles the RTU-related requests that arrive as Android Messages at the service and answers each
 * on the sender's replyTo Messenger with the same what and arg1, so the client can match a reply
 * to its request. interceptMessage routes each request code to a handler; most handlers build a
 * request with ApiRequestBuilder, send it through the SoftphoneManager's API manager, and reply
 * from an anonymous ApiResponseListener. All handlers share the cached mProfile, which is loaded
 * from storage at construction and replaced by login, password change and registration.
 * mRegistrationInProgress serialises server registrations, and retryRegistrationUpdate re-runs
 * updateRegistration every second until it can proceed.
 */
package ru.beldavo.rtuprototype.core.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Map;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

import static ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests.*;

/**
 * Delegate that implements service functionality, connected to RTU part.
 */
public class RtuDelegate extends ServiceDelegate {
	/**
	 * Declared for logging, but the methods shown log through RtuLog with literal prefixes
	 * instead.
	 */
	private static final String TAG = RtuDelegate.class.getSimpleName();

	// registration state
	private boolean mIsRegistered;
	/**
	 * True from the moment a REGISTER request is sent in login or updateRegistration until one of
	 * that request's three callbacks runs. While true, a new login is answered with a network
	 * error and a full registration update returns at once.
	 */
	private boolean mRegistrationInProgress;

	// message handlers
	private final Handler mHandler = new Handler();

	// operational data and environment
	@Deprecated
	private Context mContext;
	@Deprecated
	private SoftphoneManager mSoftphoneManager;
	/**
	 * Source of the Context, the event dispatcher (events()) and the linphone starter used
	 * throughout.
	 */
	private DelegationManager mDelegationManager;
	/**
	 * Null when no account is stored or after logout; handlers that need credentials or a server
	 * check it first and reply with an error or empty value.
	 */
	@Nullable
	private RtuProfile mProfile;

	// constructor
	public RtuDelegate(DelegationManager dm) {
		// The context must be set before SoftphoneManager.get uses it on the next lines.
		mContext = dm.getContext();
		mDelegationManager = dm;
		mSoftphoneManager = SoftphoneManager.get(mContext);
		// Hands this delegate to the SoftphoneManager before the profile is loaded.
		mSoftphoneManager.setRtuDelegate(this);

		// Fills mProfile from storage so that requests that come before any login already see the
		// saved account.
		loadProfile();
	}

	/**
	 * Nothing to release; the pending retry posted on mHandler is not cancelled here.
	 */
	@Override
	public void destoyDelegate() {}

	// message processing
	@Override
	public boolean interceptMessage(Message msg) {
		RtuLog.d("ServiceMessaging: RtuDelegate: received message: " + msg.toString());
		boolean processed = false;

		// Each known code runs its handler and marks the message as processed; the handlers send
		// their own replies, often later from an API callback.
		switch(msg.what) {
		case 30:
			getProfile(msg);
			processed = true;
			break;
		case 31:
			requestProfile(msg);
			processed = true;
			break;
		case 32:
			login(msg);
			processed = true;
			break;
		case 33:
			logout(msg);
			processed = true;
			break;
		case 34:
			updateRegistration(msg);
			processed = true;
			break;
		case 35:
			changePassword(msg);
			processed = true;
			break;
		case 36:
			updateAdvTerminals(msg);
			processed = true;
			break;
		case 37:
			useTerminal(msg);
			processed = true;
			break;
		case 40:
			syncContacts(msg);
			processed = true;
			break;
		case 50:
			getDnD(msg);
			processed = true;
			break;
		// Unknown codes leave processed false, so the message is reported as not handled by this
		// delegate.
		default:
			break;
		}

		return processed;
	}

	/**
	 * Answers at once from the cached profile without contacting the server; a null mProfile is
	 * still wrapped in RtuProfileData.
	 */
	public void getProfile(Message msg) {
		Message rMsg = Message.obtain();

		rMsg.what = msg.what;
		rMsg.arg1 = msg.arg1;
		// The reply is put in the message's data Bundle under the same key that requestProfile
		// uses.
		rMsg.getData().putParcelable("VALUE_GET_PROFILE", new RtuProfileData(mProfile));

		try {
			msg.replyTo.send(rMsg);
		}
		catch(Exception e) {
			RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
		}
	}

	/**
	 * Replies the same way as getProfile, with the current cached profile and no server request.
	 */
	public void requestProfile(Message msg) {
		Message rMsg = Message.obtain();

		rMsg.what = msg.what;
		rMsg.arg1 = msg.arg1;
		rMsg.getData().putParcelable("VALUE_GET_PROFILE", new RtuProfileData(mProfile));

		try {
			msg.replyTo.send(rMsg);
		}
		catch(Exception e) {
			RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
		}
	}

	/**
	 * Unpacks the credentials and auth node from the message Bundle; missing keys arrive as null.
	 */
	public void login(Message msg) {
		String userName = msg.getData().getString("PARAM_LOGIN_USERNAME");
		String password = msg.getData().getString("PARAM_LOGIN_PASSWORD");
		String domain = msg.getData().getString("PARAM_LOGIN_DOMAIN");
		AuthNode authNode = msg.getData().getParcelable("PARAM_LOGIN_AUTH_NODE");

		// arg1 travels as the cookie and replyTo as the target, because the reply is sent later
		// from the API callback.
		login(msg.arg1, msg.replyTo, userName, password, domain, authNode);
	}

	/**
	 * Sends no reply message; the caller gets no confirmation.
	 */
	public void logout(Message msg) {
		String cause = msg.getData().getString("PARAM_LOGOUT_CAUSE");

		// The stored profile is asked to log out with the given cause before the cache is cleared.
		if(mProfile != null) {
			mProfile.logout(mDelegationManager.getContext(), cause);
		}

		// Cleared even when there was no profile, so later requests such as changePassword or
		// getDnD fall into their null-profile branches.
		mProfile = null;
	}

	/**
	 * Missing extras default to a full (not SIP-only) update with force on; no reply is sent.
	 */
	public void updateRegistration(Message msg) {
		boolean sipOnly = msg.getData().getBoolean("PARAM_UPDATE_REGISTRATION_SIP_ONLY", false);
		boolean forceUpdate = msg.getData().getBoolean("PARAM_UPDATE_REGISTRATION_FORCE", true);

		updateRegistration(sipOnly, forceUpdate);
	}

	/**
	 * Sends the update-password request with the current credentials and, on success, switches the
	 * profile to the new password and re-registers; the reply carries an error code under
	 * VALUE_CHANGE_PASSWORD_ERROR_CODE.
	 */
	public void changePassword(Message msg) {
		final Message response = Message.obtain();

		response.what = msg.what;
		response.arg1 = msg.arg1;

		// Without a profile or auth node there are no credentials or server to use, so the reply
		// reports UNKNOWN_ERROR_CODE and no request is sent.
		if(mProfile == null || mProfile.authNode == null) {
			response.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Constants.UNKNOWN_ERROR_CODE);

			try {
				msg.replyTo.send(response);
			}
			catch(Exception e) {
				RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
			}

			return;
		}

		// Captured into finals now so the listener builds the new profile from the values used for
		// this request, even if mProfile changes meanwhile.
		final String userName = mProfile.userName;
		final String password = mProfile.password;
		final String domain = mProfile.authNode.getDomain();
		final AuthNode authNode = mProfile.authNode;

		final String newPassword = msg.getData().getString("PARAM_CHANGE_PASSWORD_NEW_PASSWORD");

		// The reply message and replyTo are kept in the listener so every outcome answers the
		// original sender exactly once.
		ApiResponse.ApiResponseListener listener = new ApiResponse.ApiResponseListener() {
			private Message mResponse = response;
			private Messenger mReplyTo = msg.replyTo;

			// implementation of ApiResponseListener
			@Override
			public void onApiRequestSucceed(ApiResponse apiResponse) {
				// A fresh profile replaces the old one with the new password and the account info
				// from the response, and is saved so a reload sees the new password.
				mProfile = new RtuProfile(userName, newPassword, authNode);
				mProfile.setAccountInfo((RtuAccountInfo)apiResponse.getResponseIntent().getParcelableExtra(RESULT_UPDATE_PASSWORD_ACCOUNT_INFO));
				mProfile.save(mDelegationManager.getContext());

				// Runs a full (not SIP-only), non-forced registration with the new credentials; it
				// returns at once if another registration is in progress.
				updateRegistration(false, false);

				mResponse.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Constants.SUCCESS_ERROR_CODE);
				sendResponse();
			}

			@Override
			public void onApiRequestFailed(ApiResponse apiResponse) {
				RtuLog.e("RtuDelegate: changePassword(): error at layer=" + apiResponse.getErrorLayer() + " code=" + apiResponse.getErrorCode()
						+ " msg=" + apiResponse.getErrorMessage());

				// An API-layer error code is forwarded to the client when it is numeric; for
				// example "17" becomes 17, while a non-numeric code falls back to
				// UNKNOWN_ERROR_CODE.
				if(apiResponse.getErrorLayer() == CommonApiRequests.ERROR_LAYER_API) {
					try {
						mResponse.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Integer.valueOf(apiResponse.getErrorCode()));
					}
					catch (NumberFormatException e) {
						mResponse.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Constants.UNKNOWN_ERROR_CODE);
					}
				}
				else if(apiResponse.getErrorLayer() == CommonApiRequests.ERROR_LAYER_PHYSICAL || apiResponse.getErrorLayer() == CommonApiRequests.ERROR_LAYER_TRANSPORT) {
					// Physical and transport layer failures are both reported as a network error.
					mResponse.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Constants.NETWORK_ERROR_CODE);
				}
				else {
					mResponse.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Constants.UNKNOWN_ERROR_CODE);
				}

				sendResponse();
			}

			@Override
			public void onApiRequestUnsupported(ApiResponse apiResponse) {
				RtuLog.e("RtuDelegate: changePassword(): error at layer=" + apiResponse.getErrorLayer() + " code=" + apiResponse.getErrorCode()
						+ " msg=" + apiResponse.getErrorMessage());

				mResponse.getData().putInt("VALUE_CHANGE_PASSWORD_ERROR_CODE", Constants.UNKNOWN_ERROR_CODE);
				sendResponse();
			}

			// helpers
			private void sendResponse() {
				try {
					mReplyTo.send(mResponse);
				}
				catch(Exception e) {
					RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
				}
			}
		};

		// Uses the working server when it is set and falls back to the default server when it is
		// null or empty.
		String serverAddress = (TextUtils.isEmpty(mProfile.authNode.getWorkingServer())) ? mProfile.authNode.getDefaultServer() : mProfile.authNode.getWorkingServer();

		ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_UPDATE_PASSWORD);
		builder.put(PARAM_UPDATE_PASSWORD_LOGIN, userName);
		builder.put(PARAM_UPDATE_PASSWORD_PASSWORD, password);
		builder.put(PARAM_UPDATE_PASSWORD_DOMAIN, domain);
		builder.put(PARAM_UPDATE_PASSWORD_SERVER_ADDRESS, serverAddress);
		builder.put(PARAM_UPDATE_PASSWORD_NEW_PASSWORD, newPassword);

		// The reply is sent only from the listener once this request completes.
		mSoftphoneManager.getApiManager().request(builder.build(), listener);
	}

	/**
	 * Loads the account's advanced terminals and replies with the RTUTerminals under
	 * VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS, or with null on any error. If the server returns
	 * no terminals while slots are still available, the listener first creates a terminal for this
	 * device and then loads the list again.
	 */
	public void updateAdvTerminals(Message msg) {
		final Message response = Message.obtain();

		response.what = msg.what;
		response.arg1 = msg.arg1;

		// ApiResponseLister object
		ApiResponse.ApiResponseListener listener = new ApiResponse.ApiResponseListener() {
			// The same listener instance serves the load, create and reload requests, so one reply
			// message is filled and sent at the end of the chain.
			private Message mResponse = response;
			private Messenger mReplyTo = msg.replyTo;

			// implementation of ApiResponseListener
			@Override
			public void onApiRequestSucceed(ApiResponse apiResponse) {
				// The response action tells which step of the chain completed, because this
				// listener is passed to more than one request.
				if(RESPONSE_LOAD_ADV_TERMINALS.equals(apiResponse.getResponseIntent().getAction())) {
					RTUTerminals terminals = apiResponse.getResponseIntent().getParcelableExtra(RESULT_LOAD_ADV_TERMINALS_TERMINALS);

					// A load that returns no terminals object is answered with a null result.
					if(terminals == null) {
						sendError();
					}
					else if((terminals.terminals != null && !terminals.terminals.isEmpty()) || terminals.availableCount <= 0) {
						// Stored when the list is non-empty or no slots are left; for example 0
						// terminals with availableCount 0 is stored as is, while 0 terminals with
						// availableCount 2 goes to the create branch.
						mProfile.getAccountInfo().loadTerminals(terminals.terminals);
						mProfile.getAccountInfo().availableTerminals = terminals.availableCount;

						// Tells listeners the profile changed before the reply is sent.
						Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_PROFILE_UPDATED);
						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						mResponse.getData().putParcelable("VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS", terminals);
						sendResponse();
					}
					else {
						// Registers this device as a new terminal, named by the profile and
						// flagged with its GCM availability.
						ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_CREATE_USER_TERMINAL);
						builder.put(PARAM_CREATE_USER_TERMINAL_DEVICE_ID, mSoftphoneManager.getUniqueDeviceId());
						builder.put(PARAM_CREATE_USER_TERMINAL_DEVICE_DESC, mProfile.generateTerminalName());
						builder.put(PARAM_CREATE_USER_TERMINAL_IS_GCM_AVAILABLE, mProfile.getAccountInfo().isGcmAvailable());

						// Passing this keeps the same listener, so the create response lands in
						// the branch below.
						mSoftphoneManager.getApiManager().request(builder.build(), this);
					}
				}
				else if(RESPONSE_CREATE_USER_TERMINAL.equals(apiResponse.getResponseIntent().getAction())) {
					// Read into a local so the null check and its use refer to the same object
					// even if mProfile is replaced meanwhile.
					RtuProfile profile = mProfile;

					if(profile == null) {
						sendError();
					}
					else {
						// Same working-or-default server choice as the first load request.
						String serverAddress = (TextUtils.isEmpty(mProfile.authNode.getWorkingServer())) ? mProfile.authNode.getDefaultServer() : mProfile.authNode.getWorkingServer();

						ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_LOAD_ADV_TERMINALS);
						builder.put(PARAM_LOAD_ADV_TERMINALS_LOGIN, mProfile.userName);
						builder.put(PARAM_LOAD_ADV_TERMINALS_PASSWORD, mProfile.password);
						builder.put(PARAM_LOAD_ADV_TERMINALS_DOMAIN, mProfile.authNode.getDomain());
						builder.put(PARAM_LOAD_ADV_TERMINALS_SERVER_ADDRESS, serverAddress);

						// A SIP-only update after the new terminal exists; it is allowed even
						// while a full registration is in progress.
						updateRegistration(true,false);

						// Reloads the list; the new terminal is then normally present, so the
						// first branch stores it and replies.
						mSoftphoneManager.getApiManager().request(builder.build(), this);
					}
				}
			}

			@Override
			public void onApiRequestFailed(ApiResponse apiResponse) {
				RtuLog.e("RtuDelegate: updateAdvTerminals(): error at layer=" + apiResponse.getErrorLayer() + " code=" + apiResponse.getErrorCode()
						+ " msg=" + apiResponse.getErrorMessage());

				sendError();
			}

			@Override
			public void onApiRequestUnsupported(ApiResponse apiResponse) {
				RtuLog.e("RtuDelegate: updateAdvTerminals(): error at layer=" + apiResponse.getErrorLayer() + " code=" + apiResponse.getErrorCode()
						+ " msg=" + apiResponse.getErrorMessage());

				sendError();
			}

			// helpers
			private void sendError() {
				// Both failure callbacks and a missing terminals object use this, so the client
				// always gets a reply, with a null value.
				mResponse.getData().putParcelable("VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS", null);
				sendResponse();
			}

			private void sendResponse() {
				try {
					mReplyTo.send(mResponse);
				}
				catch(Exception e) {
					RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
				}
			}
		};

		// send request
		if(mProfile == null || mProfile.authNode == null) {
			// Without a profile or auth node nothing can be requested, so the client gets a null
			// value at once.
			response.getData().putParcelable("VALUE_UPDATE_ADVANCED_TERMINALS_TERMINALS", null);

			try {
				msg.replyTo.send(response);
			}
			catch(Exception e) {
				RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
			}

			return;
		}

		// Same working-or-default server choice as in changePassword.
		String serverAddress = (TextUtils.isEmpty(mProfile.authNode.getWorkingServer())) ? mProfile.authNode.getDefaultServer() : mProfile.authNode.getWorkingServer();

		ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_LOAD_ADV_TERMINALS);
		builder.put(PARAM_LOAD_ADV_TERMINALS_LOGIN, mProfile.userName);
		builder.put(PARAM_LOAD_ADV_TERMINALS_PASSWORD, mProfile.password);
		builder.put(PARAM_LOAD_ADV_TERMINALS_DOMAIN, mProfile.authNode.getDomain());
		builder.put(PARAM_LOAD_ADV_TERMINALS_SERVER_ADDRESS, serverAddress);

		mSoftphoneManager.getApiManager().request(builder.build(), listener);
	}

	/**
	 * Deletes the chosen terminal on the server, then creates a new one for this device, stores
	 * it, registers SIP with the updated profile and replies with the new terminal under
	 * VALUE_USE_TERMINAL_TERMINAL (null on any failure).
	 */
	public void useTerminal(final Message msg) {
		final Message response = Message.obtain();

		response.what = msg.what;
		response.arg1 = msg.arg1;

		// With no profile or account info there is no terminal list to work on, so the reply holds
		// null.
		if(mProfile == null || mProfile.getAccountInfo() == null) {
			response.getData().putParcelable("VALUE_USE_TERMINAL_TERMINAL", null);

			try {
				msg.replyTo.send(response);
			}
			catch(Exception e) {
				RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
			}

			return;
		}

		// visual indication for terminal name changing
		final boolean changeTerminal = mProfile.getAccountInfo().getTerminals().size() == 1 &&
				mProfile.getAccountInfo().availableTerminals == 0 &&
				mProfile.getAccountInfo().firstTerminal() != null;

		// changeTerminal, computed above, is true only when the account has exactly one terminal,
		// no available slots and a first terminal. Both it and the old terminal's name are
		// captured before the request, because the delete and create steps change the list.
		final String oldTerminalName = (mProfile.getAccountInfo().firstTerminal() != null) ? mProfile.getAccountInfo().firstTerminal().desc : null;
		// May be null if the client sent no id; it is then looked up and sent as is.
		final String terminalId = msg.getData().getString("PARAM_USE_TERMINAL_TERMINAL_ID");

		// ApiResponseListener obect
		ApiResponse.ApiResponseListener listener = new ApiResponse.ApiResponseListener() {
			private Message mResponse = response;
			private Messenger mReplyTo = msg.replyTo;

			@Override
			public void onApiRequestSucceed(ApiResponse apiResponse) {
				// selected terminal is deleted from server, now we create a new one
				if(RESPONSE_FULL_DELETE_TERMINAL.equals(apiResponse.getResponseIntent().getAction())) {
					// The profile may have been cleared by a logout while the delete was in
					// flight.
					if(mProfile == null) {
						sendError();
						return;
					}

					ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_CREATE_USER_TERMINAL);
					builder.put(PARAM_CREATE_USER_TERMINAL_DEVICE_ID, mSoftphoneManager.getUniqueDeviceId());
					builder.put(PARAM_CREATE_USER_TERMINAL_DEVICE_DESC, mProfile.generateTerminalName());
					builder.put(PARAM_CREATE_USER_TERMINAL_IS_GCM_AVAILABLE, mProfile.getAccountInfo().isGcmAvailable());

					// The id is taken from the request intent that was sent, so the local list
					// drops the same terminal that the server deleted.
					mProfile.getAccountInfo().removeTerminalFromList(apiResponse.getRequestIntent().getStringExtra(PARAM_FULL_DELETE_TERMINAL_TERMINAL_ID));

					// Reuses this listener, so the create response is handled by the branch below.
					mSoftphoneManager.getApiManager().request(builder.build(), this);
				}
				// new terminal is created, store it and register with it
				else if (RESPONSE_CREATE_USER_TERMINAL.equals(apiResponse.getResponseIntent().getAction())) {
					// Local copy so the null check and the following calls see the same profile.
					RtuProfile profile = mProfile;

					if(profile == null) {
						sendError();
					}
					else {
						try {
							RtuTerminalInfo terminalInfo = apiResponse.getResponseIntent().getParcelableExtra(RESULT_CREATE_USER_TERMINAL_TERMINAL_INFO);

							// The new terminal is added to the list and its data is loaded into
							// the profile; saving afterwards persists both.
							profile.getAccountInfo().addTerminalToList(terminalInfo);
							profile.loadAccountInfoFromTerminal(terminalInfo);
							profile.save(mDelegationManager.getContext());

							// The reply goes out before the events and SIP registration, so the
							// client gets its answer even if a later step throws; such a throw is
							// caught below and also sends the null reply.
							mResponse.getData().putParcelable("VALUE_USE_TERMINAL_TERMINAL", new RtuTerminalData(terminalInfo));
							sendResponse();

							Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
							intent.putExtra("extras_event_type", Constants.EVENT_RTU_PROFILE_UPDATED);
							mDelegationManager.events().raiseNewEvent(intent, null, -1);

							// Only when the account had a single terminal and no free slots is the
							// reuse event raised, with the old name or an empty string.
							if(changeTerminal) {
								intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
								intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED);
								intent.putExtra("extra_old_terminal_name", (oldTerminalName == null) ? "" : oldTerminalName);
								mDelegationManager.events().raiseNewEvent(intent, null, -1);
							}

							intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
							intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS);
							mDelegationManager.events().raiseNewEvent(intent, null, -1);

							// Linphone is started before the SIP registration with the updated
							// profile.
							mDelegationManager.linphone().startLinphone();
							mSoftphoneManager.getLinphoneConnection().register(mProfile);
						}
						catch(Exception e) {
							// Any exception in this branch is logged and turned into a null reply.
							RtuLog.e("RtuDelegate: useTerminal(): ", e);
							sendError();
						}
					}
				}
			}

			@Override
			public void onApiRequestFailed(ApiResponse apiResponse) {
				RtuLog.e("RtuDelegate: useTerminal(): error at layer=" + apiResponse.getErrorLayer() + " code=" + apiResponse.getErrorCode()
						+ " msg=" + apiResponse.getErrorMessage());
				sendError();
			}

			@Override
			public void onApiRequestUnsupported(ApiResponse apiResponse) {
				RtuLog.e("RtuDelegate: useTermina(): error at layer=" + apiResponse.getErrorLayer() + " code=" + apiResponse.getErrorCode()
						+ " msg=" + apiResponse.getErrorMessage());
				sendError();
			}

			// helpers
			private void sendError() {
				mResponse.getData().putParcelable("VALUE_USE_TERMINAL_TERMINAL", null);
				sendResponse();
			}

			private void sendResponse() {
				try {
					mReplyTo.send(mResponse);
				}
				catch(Exception e) {
					RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
				}
			}
		};

		// send request
		String terminalKind = "";

		// An id not in the account's terminal map leaves the kind as an empty string, which is
		// still sent with the delete request.
		if(mProfile != null && mProfile.getAccountInfo() != null) {
			Map<String,RtuTerminalInfo> terminals = mProfile.getAccountInfo().getTerminals();

			if(terminals != null) {
				RtuTerminalInfo terminalInfo = terminals.get(terminalId);

				if(terminalInfo != null) {
					terminalKind = terminalInfo.kind;
				}
			}
		}

		// The whole flow starts with the delete; the create happens only after it succeeds.
		ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_FULL_DELETE_TERMINAL);
		builder.put(PARAM_FULL_DELETE_TERMINAL_TERMINAL_ID, terminalId);
		builder.put(PARAM_FULL_DELETE_TERMINAL_TERMINAL_KIND, terminalKind);

		mSoftphoneManager.getApiManager().request(builder.build(), listener);
	}

	// sync contacts in suitable way
	public void syncContacts(Message msg) {
		// Runs a contact sync request for the given Account with the current profile and replies
		// with an empty message (only what and arg1) when it ends, whatever the result.
		Context context = mDelegationManager.getContext();
		Account account = msg.getData().getParcelable("PARAM_SYNC_CONTACTS_ACCOUNT");

		// create response object
		Message response = Message.obtain();

		response.what = msg.what;
		response.arg1 = msg.arg1;

		// verify network and send empty response if no network
		NetworkInfo networkInfo = Utils.getCurrentNetworkInfo(context);
		// Without a connection no request is made and the empty reply is sent at once.
		boolean isNetWorkConnected = Utils.isNetworkConnected(networkInfo);

		if (!isNetWorkConnected) {
			String errMsg = "We don't have network. Skip synchronization.";

			RtuLog.i("contacts", errMsg);
			Log.i("contacts", errMsg);

			try {
				msg.replyTo.send(response);
			}
			catch (Exception e) {
				RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
			}

			return;
		}

		// The timestamp 0L is passed as is; mProfile may be null here because this path does not
		// check it.
		ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_SYNC_CONTACTS)
		.put(PARAM_SYNC_CONTACTS_ACCOUNT, account)
		.put(PARAM_SYNC_CONTACTS_PROFILE, mProfile)
		.put(PARAM_SYNC_CONTACTS_TIMESTAMP, 0L);

		// All three outcomes only log and send the same empty reply, so the client learns only
		// that the sync ended.
		mSoftphoneManager.getApiManager().request(builder.build(), new ApiResponse.ApiResponseListener() {
			private Message mResponse = response;
			private Messenger mReplyTo = msg.replyTo;

			@Override
			public void onApiRequestSucceed(ApiResponse response) {
				RtuLog.i("contacts", "performSync (ok): " + response);
				sendResponse();
			}

			@Override
			public void onApiRequestFailed(ApiResponse response) {
				RtuLog.i("contacts", "performSync (failed): " + response);
				sendResponse();
			}

			@Override
			public void onApiRequestUnsupported(ApiResponse response) {
				RtuLog.i("contacts", "performSync (unsupported): " + response);
				sendResponse();
			}

			// helpers
			private void sendResponse() {
				try {
					mReplyTo.send(mResponse);
				}
				catch(Exception e) {
					RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
				}
			}
		});
	}

	/**
	 * Replies with two booleans, VALUE_GET_DND_DND_AVAILABLE and VALUE_GET_DND_DND_ENABLED, read
	 * from the get-DND response.
	 */
	public void getDnD(final Message msg) {
		final Message response = Message.obtain();

		response.what = msg.what;
		response.arg1 = msg.arg1;

		// Needs a profile with a non-empty working server; otherwise both flags are false and no
		// request is made.
		if(mProfile == null || mProfile.authNode == null || TextUtils.isEmpty(mProfile.authNode.getWorkingServer())) {
			response.getData().putBoolean("VALUE_GET_DND_DND_AVAILABLE", false);
			response.getData().putBoolean("VALUE_GET_DND_DND_ENABLED", false);

			try {
				msg.replyTo.send(response);
			}
			catch(Exception e) {
				RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
			}

			return;
		}

		// Success, failure and unsupported are all answered the same way, reading the flags with
		// false as default.
		ApiResponse.ApiResponseListener apiListener = new ApiResponse.ApiResponseListener() {
			private Message mResponse = response;
			private Messenger mReplyTo = msg.replyTo;

			// implementation of ApiResponseListener
			@Override
			public void onApiRequestSucceed(ApiResponse response) {
				sendResponse(response);
			}

			@Override
			public void onApiRequestFailed(ApiResponse response) {
				sendResponse(response);
			}

			@Override
			public void onApiRequestUnsupported(ApiResponse response) {
				sendResponse(response);
			}

			// helpers
			private void sendResponse(ApiResponse response) {
				// The flags come from the response under RESULT_GET_DND keys, with false passed as
				// default for each.
				boolean isAvailable = response.getBooleanResponse(RESULT_GET_DND_IS_AVAILABLE, false);
				boolean isEnabled = response.getBooleanResponse(RESULT_GET_DND_IS_ENABLED, false);

				mResponse.getData().putBoolean("VALUE_GET_DND_DND_AVAILABLE", isAvailable);
				mResponse.getData().putBoolean("VALUE_GET_DND_DND_ENABLED", isEnabled);

				try {
					mReplyTo.send(mResponse);
				}
				catch(Exception e) {
					RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
				}
			}
		};

		// properly build server address
		String serverAddress = (TextUtils.isEmpty(mProfile.authNode.getWorkingServer())) ? mProfile.authNode.getDefaultServer() : mProfile.authNode.getWorkingServer();

		// The timeout comes from VendorConfig under PARAM_GET_DND_TIMEOUT, and only the server
		// address is sent. Because the guard above rejected an empty working server, the address
		// chosen here is the working server.
		ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_GET_DND)
		.setRequestTimeout(VendorConfig.getInstance(mContext), VendorConfig.PARAM_GET_DND_TIMEOUT)
		.put(PARAM_COMMON_RTU_SERVER_ADDRESS, serverAddress);

		mSoftphoneManager.getApiManager().request(builder.build(), apiListener);
	}

	// get profile
	public RtuProfile loadProfile() {
		// Replaces the cache with whatever is stored, which may be null.
		mProfile = RtuProfile.loadAccount(mDelegationManager.getContext());
		return mProfile;
	}

	/**
	 * Returns the cached profile without reloading it from storage.
	 */
	public RtuProfile getProfile() {
		return mProfile;
	}	

	/**
	 * Logs in with passed credentials.
	 * 
	 * @param mID cookie of the request message, returned in the response
	 * @param replyTo Messager to send result message to
	 * @param userName user name
	 * @param pwd password
	 * @param domain domain
	 * @param authNode node providing the server to register at
	 */
	private void login(final int mID, final Messenger replyTo, final String userName, final String pwd, final String domain, final AuthNode authNode) {
		// Registers with the server using the given credentials and default server, replaces
		// mProfile with the returned profile, registers SIP and answers with
		// VALUE_LOGIN_ERROR_CODE. authNode must be non-null because its default server is read.
		RtuLog.d("RtuDelegate: login(): mRegistrationInProgress = " + mRegistrationInProgress);

		Utils.logNetworkState(mContext);
		final NetworkInfo networkInfo = Utils.getNetWorkInfo(mContext);

		// With no connection the client gets NETWORK_ERROR_CODE and no request is sent.
		if(!Utils.isNetworkConnected(networkInfo)) {
			sendLoginResponse(replyTo, mID, Constants.NETWORK_ERROR_CODE);
		}
		else if(mRegistrationInProgress) {
			// A registration already running also yields NETWORK_ERROR_CODE instead of a second
			// request.
			sendLoginResponse(replyTo, mID, Constants.NETWORK_ERROR_CODE);
		}
		else {
			// Set before the request so a concurrent login or full update is turned away until a
			// callback resets it.
			mRegistrationInProgress = true;

			ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_REGISTER);
			builder.put(PARAM_REGISTER_LOGIN, userName);
			builder.put(PARAM_REGISTER_PASSWORD, pwd);
			// Login always uses the default server, not the working server.
			builder.put(PARAM_REGISTER_SERVER_ADDRESS, authNode.getDefaultServer());
			builder.put(PARAM_REGISTER_DOMAIN, domain);
			builder.put(PARAM_REGISTER_UNIQUE_DEVICE_ID, mSoftphoneManager.getUniqueDeviceId());
			// Login always forces the update, unlike updateRegistration, which takes it from the
			// caller.
			builder.put(PARAM_REGISTER_FORCE_UPDATE, true);

			mSoftphoneManager.getApiManager().request(builder.build(), new ApiResponse.ApiResponseListener() {
				// implement ApiResponseListener
				@Override
				public void onApiRequestSucceed(ApiResponse response) {
					mDelegationManager.linphone().startLinphone();

					// The cached profile is replaced by the one from the response, even if that is
					// null.
					mProfile = response.getResponseIntent().getParcelableExtra(RESULT_REGISTER_PROFILE);

					if(mProfile != null) {
						RtuLog.getCrashlyticsInstance();
						Crashlytics.setString("jmcRtuLogin", mProfile.userName);
					}

					// SIP registration happens before the terminal action is checked, whichever
					// case follows.
					mSoftphoneManager.getLinphoneConnection().register(mProfile);

					// When the response holds no terminal action, -1 is used and falls through to
					// the default success case.
					int terminalAction = response.getResponseIntent().getIntExtra(RESULT_REGISTER_TERMINAL_ACTION, -1);

					switch(terminalAction) {
					case Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL:
						// Asking the client to pick a terminal only makes sense when the account
						// has terminals and availableTerminals is not negative; otherwise the
						// client is told the client is unavailable.
						if(mProfile.getAccountInfo().hasTerminals() && mProfile.getAccountInfo().availableTerminals >= 0) {
							sendLoginResponse(replyTo, mID, Constants.NEED_TO_SELECT_TERMINAL_ERROR_CODE);
							break;
						}

						sendLoginResponse(replyTo, mID, Constants.CLIENT_UNAVAILABLE_ERROR_CODE);
						break;
					case Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED:
						// The client is answered with success before the reuse and success events
						// are raised.
						sendLoginResponse(replyTo, mID, Constants.SUCCESS_ERROR_CODE);

						String oldTerminalName = response.getResponseIntent().getStringExtra(RESULT_REGISTER_OLD_TERMINAL_NAME);
						Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");

						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED);
						intent.putExtra("extra_old_terminal_name", (oldTerminalName == null) ? "" : oldTerminalName);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						break;
					case Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL:
						// Login counts as successful; the event then asks for the replacement
						// decision.
						sendLoginResponse(replyTo, mID, Constants.SUCCESS_ERROR_CODE);

						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);
						break;
					default:
						// Any other or missing action is plain success.
						sendLoginResponse(replyTo, mID, Constants.SUCCESS_ERROR_CODE);

						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);
						break;
					}

					// Reset after every branch so a later login or update can run.
					mRegistrationInProgress = false;
				}

				@Override
				public void onApiRequestFailed(ApiResponse response) {
					String errorCode = response.getErrorCode();

					// API-layer codes are parsed and passed to the client as is; a code that does
					// not parse is logged and UNKNOWN_ERROR_CODE is sent.
					if(response.getErrorLayer() == CommonApiRequests.ERROR_LAYER_API && errorCode != null) {
						int errCode= Constants.UNKNOWN_ERROR_CODE;

						try {
							errCode = Integer.parseInt(errorCode);

							// On an expired password a profile is built from the entered
							// credentials, so a later changePassword request finds the user,
							// password and auth node it needs.
							if(errCode == Constants.RTU_ERROR_CODE_PASSWORD_EXPIRED) {
								mProfile = new RtuProfile(userName, pwd, authNode);
							}
						}
						catch(Exception e) {
							RtuLog.e("", e);
						}

						// Sent after the parse attempt, with the parsed code or the unknown
						// default.
						sendLoginResponse(replyTo, mID, errCode);
					}
					else if(response.getErrorLayer() == CommonApiRequests.ERROR_LAYER_TRANSPORT) {
						// Transport errors become a network error; physical and other layers fall
						// to unknown.
						sendLoginResponse(replyTo, mID, Constants.NETWORK_ERROR_CODE);
					}
					else {
						sendLoginResponse(replyTo, mID, Constants.UNKNOWN_ERROR_CODE);
					}

					mRegistrationInProgress = false;
				}

				@Override
				public void onApiRequestUnsupported(ApiResponse response) {
					sendLoginResponse(replyTo, mID, Constants.UNKNOWN_ERROR_CODE);
					mRegistrationInProgress = false;
				}
			});
		}
	}

	/**
	 * Builds the login reply; only the error code is carried, with SUCCESS_ERROR_CODE for success.
	 */
	private void sendLoginResponse(Messenger replyTo, int mID, int errCode) {
		Message message = Message.obtain();

		// Fixed to the login request code so the reply matches the code that dispatched it,
		// whichever path sends it.
		message.what = 32;
		message.arg1 = mID;

		message.getData().putInt("VALUE_LOGIN_ERROR_CODE", errCode);

		try {
			replyTo.send(message);
		}
		catch(Exception e) {
			RtuLog.e("ServiceMessaging: RtuDelegate: Can't send response", e);
		}
	}

	/**
	 * Update RTU registration according to current mProfile field.
	 */
	private void updateRegistration(final boolean sipOnly, final boolean forceUpdate) {
		RtuLog.d("RtuDelegate: updateRegistration(): mRegistrationInProgress = " + mRegistrationInProgress + ", sipOnly = " + sipOnly
				+ ", forceUpdate = " + forceUpdate);

		// With no profile the update is retried every second, and each retry checks again, so it
		// keeps running until a profile exists.
		if (mProfile == null) {
			RtuLog.d("RtuDelegate: updateRegistration(): Can't update registration. Profile is null.");
			retryRegistrationUpdate(sipOnly, forceUpdate);
			return;
		}

		// A full update yields to a registration already in progress and is dropped without retry;
		// SIP-only updates go ahead anyway.
		if (mRegistrationInProgress && !sipOnly) {
			return;
		}

		Utils.logNetworkState(mContext);

		// Offline, a retry is scheduled, an offline success event is raised and linphone is
		// started, so the app can work offline while it waits for the network.
		if (!Utils.isNetworkConnected(mContext)) {
			retryRegistrationUpdate(sipOnly, forceUpdate);

			Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
			intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS_OFFLINE);
			mDelegationManager.events().raiseNewEvent(intent, null, -1);

			mDelegationManager.linphone().startLinphone();
			return;
		} else {
			// Linphone is started and a progress event is raised before any server request, for
			// both SIP-only and full updates.
			mDelegationManager.linphone().startLinphone();

			Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
			intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_PROGRESS);
			mDelegationManager.events().raiseNewEvent(intent, null, -1);

			// A SIP-only update with an existing registration skips the server: it marks the
			// delegate registered, raises success and registers SIP with the cached profile.
			// Without a registration it falls through to a full server update.
			if (sipOnly && mProfile.hasRegistration()) {
				RtuLog.d("RtuRegistrationManager: login: update only SIP registration");

				RtuLog.d("RTU registration completed ");
				mIsRegistered = true;

				intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
				intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS);
				mDelegationManager.events().raiseNewEvent(intent, null, -1);

				mSoftphoneManager.getLinphoneConnection().register(mProfile);

				return;
			}

			// Set only for the server request below and reset by each of its callbacks.
			mRegistrationInProgress = true;

			ApiRequestBuilder builder = new ApiRequestBuilder(REQUEST_REGISTER);
			builder.put(PARAM_REGISTER_LOGIN, mProfile.userName);
			builder.put(PARAM_REGISTER_PASSWORD, mProfile.password);
			// Like login, registration uses the default server; the selected terminal and
			// forceUpdate are added here.
			builder.put(PARAM_REGISTER_SERVER_ADDRESS, mProfile.authNode.getDefaultServer());
			builder.put(PARAM_REGISTER_DOMAIN, mProfile.authNode.getDomain());
			builder.put(PARAM_REGISTER_UNIQUE_DEVICE_ID, mSoftphoneManager.getUniqueDeviceId());
			// Sends the terminal chosen earlier, so the server can register that terminal instead
			// of asking again.
			builder.put(PARAM_REGISTER_TERMINAL_ID, mProfile.getSelectedTerminal());
			builder.put(PARAM_REGISTER_FORCE_UPDATE, forceUpdate);

			mSoftphoneManager.getApiManager().request(builder.build(), new ApiResponse.ApiResponseListener() {
				// implementation of ApiResponseListener
				@Override
				public void onApiRequestSucceed(ApiResponse apiResponse) {
					RtuProfile profile = apiResponse.getResponseIntent().getParcelableExtra(RESULT_REGISTER_PROFILE);

					// The response profile replaces the cache only when there is no usable local
					// profile or the auth name differs; for the same account the local profile,
					// with its terminal data, is kept.
					if (mProfile == null || mProfile.getAccountInfo() == null || !mProfile.getAuthName().equals(profile.getAuthName())) {
						mProfile = profile;
					}

					if(mProfile != null) {
						RtuLog.getCrashlyticsInstance();
						Crashlytics.setString("jmcRtuLogin", mProfile.userName);
					}

					mSoftphoneManager.getLinphoneConnection().register(mProfile);

					// Missing action gives -1, which takes the default success branch.
					int terminalAction = apiResponse.getResponseIntent().getIntExtra(RESULT_REGISTER_TERMINAL_ACTION, -1);

					switch(terminalAction) {
					case Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL:
						Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");

						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL);
						// The event carries whether the server supports advanced terminals and a
						// snapshot of the profile so the client can offer a terminal choice.
						intent.putExtra("extra_supports_adv_terminals", mProfile.getAccountInfo().systemInfo.rtuVersion.isSupportAdvancedTerminals());
						intent.putExtra("extra_profile_data", new RtuProfileData(mProfile));

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						break;
					case Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED:
						String oldTerminalName = apiResponse.getResponseIntent().getStringExtra(RESULT_REGISTER_OLD_TERMINAL_NAME);

						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED);
						intent.putExtra("extra_old_terminal_name", (oldTerminalName == null) ? "" : oldTerminalName);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						break;
					case Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL:
						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						break;
					default:
						intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_SUCCESS);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);

						break;
					}

					mRegistrationInProgress = false;
				}

				@Override
				public void onApiRequestFailed(ApiResponse apiResponse) {
					String errorCode = apiResponse.getErrorCode();

					// The password-expired code is matched as a string against the constant, and
					// only at the API layer.
					if(apiResponse.getErrorLayer() == CommonApiRequests.ERROR_LAYER_API
					&& errorCode != null && errorCode.equals(String.valueOf(Constants.RTU_ERROR_CODE_PASSWORD_EXPIRED))) {
						Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_NEED_TO_CHANGE_PASSWORD);

						mDelegationManager.events().raiseNewEvent(intent, null, -1);
					}
					else if(apiResponse.getErrorLayer() == CommonApiRequests.ERROR_LAYER_TRANSPORT) {
						// Transport failures retry after one second, and keep retrying while they
						// persist.
						retryRegistrationUpdate(sipOnly, forceUpdate);
					}
					else {
						// Any other failure raises a failure event with the server's error
						// message.
						Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
						intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_FAILURE);
						intent.putExtra("extra_error_message", apiResponse.getErrorMessage());

						mDelegationManager.events().raiseNewEvent(intent, null, -1);
					}

					// Reset after every failure branch; a retry scheduled above runs later and
					// finds the flag cleared.
					mRegistrationInProgress = false;
				}

				@Override
				public void onApiRequestUnsupported(ApiResponse apiResponse) {
					Intent intent = new Intent("com.obvovio.rtuclient.rtu_event_action");
					intent.putExtra("extras_event_type", Constants.EVENT_RTU_REGISTRATION_FAILURE);

					mDelegationManager.events().raiseNewEvent(intent, null, -1);

					// Reset so later registration attempts are not blocked.
					mRegistrationInProgress = false;
				}
			});

			RtuLog.i("UPDATE REGISTRATION - network connected - update");
		}
	}

	/**
	 * Retries registration after some timeout.
	 *
	 * @param sipOnly update only SIP registration
	 * @param forceUpdate force registration update
	 */
	private void retryRegistrationUpdate(final boolean sipOnly, final boolean forceUpdate) {
		// Posts to mHandler, so the retry runs on the looper of the thread that built this
		// delegate, one second later.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RtuLog.d("RtuRegistrationManager: login: trying to update registration");
				// Re-runs the whole check, which may schedule another retry, so retries continue
				// until the update proceeds or is dropped.
				updateRegistration(sipOnly, forceUpdate);
			}
		}, 1000);
	}
}
