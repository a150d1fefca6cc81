/*
 * IntentService that shows or cancels the missed-calls notification and syncs missed calls stored
 * on the server. An intent without the IS_LOCAL_MISSED_CALL extra does nothing. A true value
 * builds the notification from the call manager's local missed events. A false value fetches
 * server missed calls and hands them to the call manager, with this service as listener.
 * onServerMissedCallStored then queues a local-notification intent to this same service and
 * deletes the handled calls on the server by GUID.
 */
package ru.beldavo.rtuprototype;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.rtuconnection.OnServerMissedCallsActionListener;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;

public class MissedCallsNotificationService extends IntentService implements OnServerMissedCallsActionListener{
	
	/**
	 * Assigned at the start of every onHandleIntent; the other methods depend on it being set
	 * first.
	 */
	private SoftphoneManager mSoftphoneManager;
    private NotificationManager mNM;	
    /**
     * Used both as the notification id and as the content PendingIntent request code, so each
     * update replaces the single notification.
     */
    private final static int MISSED_EVENTS_NOTIFICATION = 1001;	 
    
	public MissedCallsNotificationService() {
		super("MissedCallsNotificationService");
	}
	
	public MissedCallsNotificationService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mSoftphoneManager = SoftphoneManager.get(this);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 // if local call, then show notification
		if(intent.hasExtra("IS_LOCAL_MISSED_CALL")){
			boolean isLocalMissedCall = intent.getBooleanExtra("IS_LOCAL_MISSED_CALL", false);
			if(isLocalMissedCall){
				showMissedNotification();
			}
			else{
				try {
					// With no usable profile, the server is skipped and the local count is shown
					// instead.
					if(mSoftphoneManager.getProfileData().isEmpty()){
						RtuLog.i("Missed Calls: profile, account or system info is null");
						// try to show local missed notification
						showMissedNotification();
					}else{
						ArrayList<RtuServerMissedCallInfo> missedCalls = mSoftphoneManager.getProfile().getServerMissedCalls();
						// The call manager handles the server list and reports back through
						// onServerMissedCallStored.
						mSoftphoneManager.getCallManager().onServerMissedCallsRecive(missedCalls, this);
					}
				} catch (RtuNetworkErrorException e) {
					RtuLog.e("Missed Calls: network error", e);
				} catch (RtuParserErrorException e) {
					RtuLog.e("Missed Calls: parser error", e);
					RtuLog.e("response: "+e.response);
					RtuLog.e("reason: "+e.reason);
				} catch (RtuConnectionException e) {
					RtuLog.e("Missed Calls: connection exception: ", e);
					RtuLog.e("response: "+e.response);
				} catch (RtuCommandErrorException e) {
					RtuLog.e("Missed Calls: command error: ", e);
					RtuLog.e("reason: "+e.reason);
					RtuLog.e("response: "+e.response);
				}
			}
		}
	}
	
    private void showMissedNotification() {
    	// A count of zero removes any notification already showing.
    	if(mSoftphoneManager.getCallManager().getMissedEventsCount() > 0){
	    	// For example, three missed events give the missed_event text followed by " (3)".
	    	String title = getString(R.string.missed_event)+" ("+mSoftphoneManager.getCallManager().getMissedEventsCount()+")";
	        String msgTitle = getString(R.string.app_name);
	        int notIcon = android.R.drawable.stat_notify_missed_call;
	        
	        //Intent opened when the user clicks the notification item.
			LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
			Intent notifIntent = Utils.getCallActivityIntentForState(this, state, true);
	
			// Needed because the activity is started from a service, not an activity context.
			notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
	        // request code.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, MISSED_EVENTS_NOTIFICATION,
	                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	               
	        //This Intent will fire when notification is cleared by the user.
	        PendingIntent pendingSwipeIntent = PendingIntent.getBroadcast(this, 0, new Intent("ru.beldavo.rtuclient.clear.missed.events"), 0);
	                 
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	        builder.setSmallIcon(notIcon);
	        builder.setContentTitle(msgTitle);
	        builder.setAutoCancel(true);
	        builder.setContentText(title);
	        builder.setContentIntent(contentIntent);
	        builder.setOngoing(false);
	        builder.setDeleteIntent(pendingSwipeIntent);
	        
	        Notification notification = builder.getNotification();
	        // The expanded view is attached only on Jelly Bean and later, through bigContentView.
	        if(Utils.hasJellyBean()){	           
		        List<LinphoneCallLog> missedEventsList = mSoftphoneManager.getCallManager().getMissedEventsList();
		        // The list is reversed in place, so the rows below take the entries in reverse of
		        // the call manager's order.
		        Collections.reverse(missedEventsList);
		        if(missedEventsList != null && missedEventsList.size() > 0){
			        final RemoteViews expandedContentView = new RemoteViews(getPackageName(), R.layout.expandable_missed_calls_notification_layout);
			        expandedContentView.removeAllViews(R.id.missedCallsNotificationListParent);
			        expandedContentView.setTextViewText(R.id.descriptionExpandableNotification, title);
			        // Shows at most five rows, or fewer when the list is shorter.
			        for(int j=0; j < 5; j++){
			        	if(j < missedEventsList.size()){
					        final RemoteViews missedCallItem = new RemoteViews(getPackageName(), R.layout.expandable_notification_item_layout);
					        String numberName = missedEventsList.get(j).getFrom().getClearUserName();
					        // A matching contact name replaces the raw number.
					        String displayName = AndroidContactOperations.findDisplayNameForContactByNumber(mSoftphoneManager.getContext(), numberName);
							if(displayName != null){
								numberName = displayName;
							}
							missedCallItem.setTextViewText(R.id.numberTextView1, numberName);
							String dateStr = null;
							Date startDate = new Date(missedEventsList.get(j).getTimestamp());
						 	Date currDate = new Date(System.currentTimeMillis());
						 	SimpleDateFormat myTime = null;
						 	// On the same calendar day only the time is shown, for example
						 	// "14:05"; otherwise the day and month name are added, for example "03
						 	// March 14:05".
						 	if(startDate.getYear() == currDate.getYear() && startDate.getMonth() == currDate.getMonth() && startDate.getDate() == currDate.getDate()){
						 		myTime = new SimpleDateFormat("HH:mm");
						 	}else{
						 		myTime = new SimpleDateFormat("dd MMMM HH:mm");
						 	}
						 	dateStr = myTime.format(startDate);
					        missedCallItem.setTextViewText(R.id.timeTextView1, dateStr);			        
					        expandedContentView.addView(R.id.missedCallsNotificationListParent, missedCallItem);
			        	}
			        }
			        notification.bigContentView = expandedContentView;	
		        }	     
	        }
	        mNM.notify(MISSED_EVENTS_NOTIFICATION, notification);
    	}else{
    		mNM.cancel(MISSED_EVENTS_NOTIFICATION);
    	}
    }

	/**
	 * Queues a local notification refresh and collects the GUIDs of the new calls. If there are
	 * any, it first notifies the refresh listener and then deletes those calls on the server;
	 * errors are only logged.
	 */
	@Override
	public void onServerMissedCallStored(ArrayList<RtuServerMissedCallInfo> newCalls, OnNeedToRefreshCallLogListListener refreshListener) {
		//local update
		Intent intentLocal = new Intent(MissedCallsNotificationService.this, MissedCallsNotificationService.class);
		intentLocal.putExtra("IS_LOCAL_MISSED_CALL", true);
		// Queued on this IntentService's own worker, so it runs after the current intent finishes.
		startService(intentLocal);
		//delete stored missed calls from server
		ArrayList<String> guids = new ArrayList<String>();
		for(RtuServerMissedCallInfo item : newCalls){
			guids.add(item.getGuid());
		}
		// An empty newCalls list triggers neither the refresh nor a server delete.
		if(guids.size() > 0){
			if(refreshListener != null){
				refreshListener.onNeedToRefreshCallLogList();
			}
			try {
				mSoftphoneManager.getProfile().deleteServerMissedCalls(guids);
			} catch (RtuNetworkErrorException e) {
				RtuLog.e("Missed Calls: network error", e);
			} catch (RtuParserErrorException e) {
				RtuLog.e("Missed Calls: parser error", e);
				RtuLog.e("response: "+e.response);
				RtuLog.e("reason: "+e.reason);
			} catch (RtuConnectionException e) {
				RtuLog.e("Missed Calls: connection exception: ", e);
				RtuLog.e("response: "+e.response);
			} catch (RtuCommandErrorException e) {
				RtuLog.e("Missed Calls: command error: ", e);
				RtuLog.e("reason: "+e.reason);
				RtuLog.e("response: "+e.response);
			}
		}	
	} 

}
