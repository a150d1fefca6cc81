/*
 * Synchronises the RTU server's contacts with the contacts stored on the device for one account.
 * processTask makes the account's contacts visible, reads the local RtuClientContact list and runs
 * the local update steps. It then takes one of two paths by server version. For the new contact
 * API it calls ApiManager asynchronously and waits on a latch until a result callback arrives; for
 * older servers it reads the group and contact lists synchronously. Both paths pair local and
 * server contacts by GUID and run one sync operation per pair. Failures are only logged, and no
 * error response is set.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.rtu.GetContacts2Response;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.core.ApiManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.api.ApiRequestBuilder;
import ru.beldavo.rtuprototype.core.api.ApiResponse;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.sync.MessagingContactUpdater;
import ru.beldavo.rtuprototype.sync.RtuClientContactOperation;
import ru.beldavo.rtuprototype.sync.RtuClientSyncOperation;

public class SyncContactsTask extends ApiTask {

	public SyncContactsTask (Context context, Intent request){
		super(context, request);
	}
	
	private final static String TAG = SyncContactsTask.class.getSimpleName();

	/**
	 * Favourite group GUID for the old path; processTask must set it before performOldSync reads
	 * it, while the new path computes its own.
	 */
	private String oldSyncFavoriteGroupGuid;

	@Override
	protected void processTask() throws Exception {
		Intent request = getRequest();
		Intent response = getResponse();
		response.setAction(RtuApiRequests.RESPONSE_SYNC_CONTACTS);
		
		Account account = request.getParcelableExtra(RtuApiRequests.PARAM_SYNC_CONTACTS_ACCOUNT);
		RtuProfile profile = request.getParcelableExtra(RtuApiRequests.PARAM_SYNC_CONTACTS_PROFILE);
		request.getLongExtra(RtuApiRequests.PARAM_SYNC_CONTACTS_TIMESTAMP, 0L);
		
		RtuSystemInfo systemInfo = profile.getSystemInfo();

		try {
			
			AndroidContactOperations
					.setAccountContactsVisibility(getContext(), account, true);

			RtuLog.i("contacts", "performSync: getting local contacts");
			android.util.Log.i("contacts", "performSync: getting local contacts");
			RtuLog.d("contacts", "performSync: getting system info");
			android.util.Log.d("contacts", "performSync: getting system info");
			android.util.Log.d("contacts", "performSync: AuthNode is " + profile.authNode);
			RtuLog.d("contacts", "{");
			// Both sync paths read this list, including the callback below, so it is built before
			// the branch.
			List<RtuClientContact> localContacts = AndroidContactOperations.getAllRtuClientContacts(getContext(), account);
			for (RtuClientContact contact : localContacts) {
				RtuLog.d("contacts", "localContact: " + contact);
			}
			RtuLog.d("contacts", "}");

			RtuLog.i("contacts", "performSync: modifyAllContactsWithRTUConnection");
			AndroidContactOperations.modifyAllContactsWithRTUConnection(getContext(), account);
			
			MessagingContactUpdater.update(getContext());
			RtuLog.d("contacts", "}");
			// The server's reported RTU version alone decides the path, and a failure on one path
			// does not fall back to the other.
			if (systemInfo.rtuVersion.isSupportNewContactApi()) {
				String serverName = profile.authNode.getDefaultServer();
				// One of the three process callbacks counts this down, which lets latch.await
				// below block processTask until the asynchronous request is handled. The on*
				// callbacks only log and do not release it.
				final CountDownLatch latch = new CountDownLatch(1);
				ApiManager mgr = SoftphoneManager.get(getContext()).getApiManager();
				// The request asks for contacts with timestamp 0 and names the profile's default
				// server as the RTU server address.
				Intent getContensRequest = new ApiRequestBuilder(RtuApiRequests.REQUEST_GET_CONTACTS2)
						.put(RtuApiRequests.PARAM_GET_CONTACTS2_TIMESTAMP, 0L)
						.put(RtuApiRequests.PARAM_COMMON_RTU_SERVER_ADDRESS,  serverName)
						.build();
				 
				// A final copy, so the anonymous processor can use the profile.
				final RtuProfile newApiProfile = profile;
		        ApiResponse.ApiResponseProcessor op = new ApiResponse.ApiResponseProcessor() {
		
					@Override
					public void onApiRequestSucceed(ApiResponse response) {
						RtuLog.d("Sync: " + "onApiRequestSucceed(): " + response);
					}

					@Override
					public void onApiRequestFailed(ApiResponse response) {
						RtuLog.e("Sync: " + "onApiRequestFailed(): " + response);
					}

					@Override
					public void onApiRequestUnsupported(ApiResponse response) {
						RtuLog.e("Sync: " + "onApiRequestUnsupported()");
					}

					@Override
					public void processApiRequestSucceed(ApiResponse response) {
						 // Every exception from the sync is caught here, so the finally block
						 // always releases the latch; these are logged and do not reach the catch
						 // blocks of processTask.
						 try {
								List<RtuContactInfo> serverContacts = ((GetContacts2Response) response).getContacts();
								performNewSync(SyncContactsTask.this.getContext(), newApiProfile, localContacts, serverContacts, systemInfo);
						} catch (Exception e){
							RtuLog.e("Sync: " + "error", e);
						}finally {
							latch.countDown();
						}
					}

					@Override
					public void processApiRequestFailed(ApiResponse response) {
						RtuLog.e("Sync: " + "processApiRequestFailed(): " + response);
						latch.countDown();
					}

					@Override
					public void processApiRequestUnsupported(ApiResponse response) {
						RtuLog.e("Sync: " + "processApiRequestUnsupported()");
						latch.countDown();
					}
		        };
		        
		        mgr.request(getContensRequest, op);
		        // Blocks until a process callback counts down; on success, performNewSync has
		        // already run by then.
		        latch.await();
			} else {
				RtuLog.i("contacts", "performSync: getting server groups");
				List<RtuGroupInfo> serverGroups = profile.loadGroupList();
				RtuLog.i("contacts", "performSync: getting server contacts");
				List<RtuContactInfo> serverContacts = profile.loadContactList(serverGroups);
				// Null when the system info names no favourite group; otherwise the GUID is looked
				// up among the groups just loaded.
				oldSyncFavoriteGroupGuid = systemInfo.getFavoriteGroupName() == null ? null
						: RtuGroupInfo.findGroupGuidByName(serverGroups, systemInfo.getFavoriteGroupName());
				performOldSync(getContext(), profile, localContacts, serverContacts, systemInfo);
			}

		} catch (RtuNetworkErrorException e) {
			RtuLog.e("Sync: network error", e);
		} catch (RtuParserErrorException e) {
			RtuLog.e("Sync: parser error", e);
			RtuLog.e("response: " + e.response);
			RtuLog.e("reason: " + e.reason);
		} catch (RtuConnectionException e) {
			RtuLog.e("Sync: connection exception: ", e);
			RtuLog.e("response: " + e.response);
		} catch (RtuCommandErrorException e) {
			RtuLog.e("Sync: command error: ", e);
			RtuLog.e("reason: " + e.reason);
			RtuLog.e("response: " + e.response);
		} catch (RemoteException e) {
			RtuLog.e("Sync: android exception: ", e);
		} catch (OperationApplicationException e) {
			RtuLog.e("Sync: operation exception: ", e);
		}
	}
	
	/**
	 * Builds one operation per local contact, paired with the server contact of the same GUID or
	 * with null. It then builds one operation per server contact left unmatched, with a null local
	 * side. Matched server entries are removed from the passed list, which is how the leftovers
	 * are found. For example, local A and B with server B and C give three operations: A with
	 * null, B with B, and null with C. The operations run in order, and each one's exception is
	 * logged so the rest still run.
	 */
	private void performNewSync(Context ctx, RtuProfile profile, List<RtuClientContact> localContacts,
				List<RtuContactInfo> serverContacts, RtuSystemInfo systemInfo) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException, RtuConnectionException {

			RtuLog.i("contacts", "performNewSync() in thread " + Thread.currentThread().toString());
			// the operations add contacts to the favourite group and remove them by its guid
			String favoriteGroupGuid = systemInfo.getFavoriteGroupName() == null ? null
					: RtuGroupInfo.findGroupGuidByName(profile.loadGroupList(), systemInfo.getFavoriteGroupName());
			List<RtuClientSyncOperation> rtuClientOperations;
			rtuClientOperations = new ArrayList<RtuClientSyncOperation>();

			RtuContactInfo serverContact;

			RtuLog.i("contacts", "performSync: building operations ");
			for (RtuClientContact localContact : localContacts) {

				serverContact = RtuContactInfo.findContactByGuid(serverContacts, localContact.guid);

				RtuClientContactOperation op = new RtuClientContactOperation(
						ctx, profile, localContact, serverContact,
						favoriteGroupGuid);
				rtuClientOperations.add(op);

				// Removing the match keeps it out of the leftover loop below, so that contact is
				// not synced twice.
				if (serverContact != null){				 
					serverContacts.remove(serverContact);
				}
			}
			if (serverContacts != null) {
				for (RtuContactInfo contact : serverContacts) {// что там не разобрали
					
					RtuClientContactOperation op = new RtuClientContactOperation(
							ctx, profile, null, contact,
							favoriteGroupGuid);
					rtuClientOperations.add(op);
				}
			}
			

			int ops_count = rtuClientOperations.size();

			RtuLog.i("contacts", "perform operations: " + ops_count);

			int k = 1;
			for (RtuClientSyncOperation operation : rtuClientOperations) {
				RtuLog.i("contacts", "perfrom " + k + " of " + ops_count);
				k++;
				try {
					operation.perform();
				} catch (Exception e){
					RtuLog.e("some expection with performing synchronization: ", e);
				}
			}
		}
	
	/**
	 * Uses the same pairing as performNewSync, but takes the favourite group from
	 * oldSyncFavoriteGroupGuid set by processTask. The first failing operation's exception stops
	 * the remaining ones and reaches processTask.
	 */
	private void performOldSync(Context ctx, RtuProfile profile, List<RtuClientContact> localContacts,
			List<RtuContactInfo> serverContacts, RtuSystemInfo systemInfo) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {

		List<RtuClientSyncOperation> rtuClientOperations;
		rtuClientOperations = new ArrayList<RtuClientSyncOperation>();

		RtuContactInfo serverContact;

		RtuLog.i("contacts", "performSync: building operations ");
		for (RtuClientContact localContact : localContacts) {

			serverContact = RtuContactInfo.findContactByGuid(serverContacts, localContact.guid);

			RtuClientContactOperation op = new RtuClientContactOperation(
					ctx, profile, localContact, serverContact,
					oldSyncFavoriteGroupGuid);
			rtuClientOperations.add(op);

			if (serverContact != null) {
				serverContacts.remove(serverContact);
			}
		}
		for (RtuContactInfo contact : serverContacts) {// что там не разобрали
			
			RtuClientContactOperation op = new RtuClientContactOperation(
					ctx, profile, null, contact,
					oldSyncFavoriteGroupGuid);
			rtuClientOperations.add(op);
		}

		int ops_count = rtuClientOperations.size();

		RtuLog.i("contacts", "perform operations: " + ops_count);

		int k = 1;
		for (RtuClientSyncOperation operation : rtuClientOperations) {
			RtuLog.i("contacts", "perform " + k + " of " + ops_count);
			k++;
			operation.perform();
		}
	}
}
