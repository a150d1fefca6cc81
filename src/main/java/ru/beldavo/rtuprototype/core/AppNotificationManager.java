/*
 * Turns softphone events into status-bar notifications: a connection-status notification, a call
 * notification and a do-not-disturb notification, each under its own fixed id. start() subscribes
 * to the event manager and resets the tracked state, stop() unsubscribes, and onNewEvent ignores
 * events while inactive. Every handled event first refreshes the status and call notifications,
 * then handles the DND extras carried by the intent. The status notification follows a
 * network-based path when GCM is available and a connection-status path otherwise. The
 * connection-status path remembers the last status it posted in mCurrentStatusNotification, so
 * repeated events do not re-post the same notification unless forced.
 */
package ru.beldavo.rtuprototype.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import org.linphone.core.LinphoneCall.State;

import ru.beldavo.rtuprototype.R;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.ConnectionStatus.Status;

public class AppNotificationManager implements SoftphoneEventListener {
	private Context mContext;
	private SoftphoneManager mSoftphoneManager;
	/**
	 * Fixed notification ids; posting again under the same id replaces the shown notification, and
	 * cancel removes it.
	 */
	private static final int OFFLINE_NOTIFICATION = 1002;
	private static final int CALL_NOTIFICATION = 1003;
	private static final int DND_EVENTS_NOTIFICATION = 1005;

	/**
	 * Last status the connection-status path posted; None means nothing is posted or it was
	 * cancelled. Used to suppress re-posting the same state.
	 */
	private ConnectionStatus.Status mCurrentStatusNotification;

	private NotificationManager mNM;
	private boolean mIsActive;
	/**
	 * Gates the Offline notification: set on start and on Connecting or Connected, cleared once
	 * Offline is shown, so a drop to Offline is announced once until the connection progresses
	 * again.
	 */
	private boolean mNeedToShowOfflineNotify;

	public AppNotificationManager(Context context) {
		// Keeps the application context rather than the passed one, so this manager never retains
		// an activity context.
		this.mContext = context.getApplicationContext();
		this.mSoftphoneManager = SoftphoneManager.get(this.mContext);
		this.mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void start() {
		// A second start neither subscribes twice nor resets the tracked state.
		if (this.mIsActive) {
			return;
		}

		// Reset so that the first Offline status after start is always shown.
		mNeedToShowOfflineNotify = true;
		mCurrentStatusNotification = ConnectionStatus.Status.None;

		mSoftphoneManager.getEventManager().subscribe(this);
		this.mIsActive = true;
	}

	public void stop() {
		if (mIsActive) {
			this.mIsActive = false;
			// Only unsubscribes when active, so stop before start, or stop twice, does nothing.
			mSoftphoneManager.getEventManager().unsubscribe(this);
		}
	}

	@Override
	public void onNewEvent(int eventType, Intent data) {
		if (!this.mIsActive) {
			return;
		}

		// Other event types are ignored; the forced variant bypasses the duplicate-state checks in
		// the status path.
		switch (eventType) {
		case Constants.EVENT_UPDATE_STATUS:
			showNotification(data, false);
			break;
		case Constants.EVENT_UPDATE_DND_STATUS:
			showNotification(data, false);
			break;
		case Constants.EVENT_FORCE_UPDATE_STATUS:
			showNotification(data, true);
			break;
		}
	}

	private void showNotification(Intent data, boolean forceUpdate) {
		// The status and call notifications are refreshed even when data is null; only the DND
		// handling below needs the intent.
		showRegularNotification(forceUpdate);

		if (mSoftphoneManager == null || data == null) {
			return;
		}

		// Three cases follow: DND on posts the notification, DND off with the change-type extra
		// re-posts it, and plain DND off clears it.
		if (data != null && data.hasExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA") == true) {
			boolean isEnabled = data.getBooleanExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", false);
			if (isEnabled) {
				// Tapping the notification opens the preference activity, marked with the DND
				// extra.
				Intent notificationIntent = VendorConfig.getInstance(mContext).getApplicationConfig().getPreferenceActivityIntent(0);
				notificationIntent.setAction("android.intent.action.MAIN");
				notificationIntent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", true);

				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

				// Broadcast sent when the user dismisses the notification; it is attached only to
				// the dismissible variant below.
				Intent clearNotifyIntent = new Intent("ru.beldavo.rtuclient.clear.dnd.notification");
				PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, 0, clearNotifyIntent, 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

				builder.setSmallIcon(R.drawable.ic_dnd_notification);
				Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
				builder.setLargeIcon(icon);
				builder.setContentTitle(mContext.getString(R.string.do_not_disturb));
				builder.setContentText(mContext.getString(R.string.do_not_disturb_status));
				builder.setContentIntent(contentIntent);
				builder.setWhen(0L);

				// With always-show enabled the notification is ongoing and cannot be swiped away,
				// and it is posted even if the user closed an earlier one.
				if (mSoftphoneManager.getSettings().getAlawaysShowState() == true) {
					builder.setAutoCancel(false);
					builder.setOngoing(true);

					Notification notification = builder.getNotification();
					mNM.notify(DND_EVENTS_NOTIFICATION, notification);
				} else {
					// Once the user has closed the dismissible notification, later DND events do
					// not bring it back while DND stays on.
					if (!mSoftphoneManager.getSettings().getIsDNDNotificationClosedManually()) {
						builder.setDeleteIntent(deleteIntent);
						builder.setAutoCancel(true);
						builder.setOngoing(false);

						Notification notification = builder.getNotification();
						mNM.notify(DND_EVENTS_NOTIFICATION, notification);
					}
				}
			} else if (data.hasExtra("CHANGE_NOTIFICATION_TYPE_EXTRA") == true) {
				mNM.cancel(DND_EVENTS_NOTIFICATION);

				Intent intent = new Intent();
				intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", true);
				mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);
			} else {
				// DND turned off: clearing the manual-close flag lets the next enable show the
				// notification again.
				mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);
				mNM.cancel(DND_EVENTS_NOTIFICATION);
			}
		}
	}

	private void showRegularNotification(boolean forceUpdate) {
		if (mSoftphoneManager != null) {
			if (mSoftphoneManager.isGcmAvailable()) {
				showRegularNotificationGcm(forceUpdate);
			} else {
				showRegularNotificationOld(forceUpdate);
			}
			// The call notification is refreshed on every handled event, shown while a call is
			// active and cancelled otherwise.
			showCallNotification(mSoftphoneManager.isInCall());
		}
	}

	private void showRegularNotificationGcm(boolean forceUpdate) {
		boolean showPersistentNotification = mSoftphoneManager.getSettings().getOngoingStatusEnabled();

		RtuLog.d("dbg", "showRegularNotificationGcm(): forceUpdate: " + forceUpdate + ", isOngoing: " + showPersistentNotification);

		String statusText = null;
		String appNameText = null;
		int iconId = 0;

		// This path chooses online or offline from network connectivity alone; the connection
		// status is only logged.
		boolean isConnected = Utils.isNetworkConnected(mContext);

		if (isConnected) {
			statusText = mContext.getString(R.string.online);
			appNameText = mContext.getString(R.string.app_name);
			iconId = R.drawable.ic_statusbar_online;
		} else {
			statusText = mContext.getString(R.string.offline);
			appNameText = mContext.getString(R.string.app_name);
			iconId = R.drawable.ic_statusbar_offline;
		}
		State state = mSoftphoneManager.getCallManager().getCurrentCallState();
		RtuLog.d("dbg", "showRegularNotificationGcm(): status: " + mSoftphoneManager.getConnectionStatus().getStatus());
		Intent appIntent = Utils.getCallActivityIntentForState(mContext, state, false);
		// Most content intents here use request code 0. FLAG_UPDATE_CURRENT makes a matching
		// existing PendingIntent take the new extras instead of keeping stale ones.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Example: persistent off and network up cancels the notification; persistent off and
		// network down posts a dismissible Offline one; persistent on always posts an ongoing one.
		if (!showPersistentNotification && isConnected) {
			mNM.cancel(OFFLINE_NOTIFICATION);
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
			builder.setShowWhen(false);
			builder.setSmallIcon(iconId);
			builder.setContentTitle(appNameText);
			builder.setContentText(statusText);
			builder.setContentIntent(contentIntent);
			builder.setOngoing(showPersistentNotification);
			mNM.notify(OFFLINE_NOTIFICATION, builder.getNotification());
		}
	}

	private void showRegularNotificationOld(boolean forceUpdate) {
		boolean showPersistentNotification = mSoftphoneManager.getSettings().getOngoingStatusEnabled();

		RtuLog.d("dbg", "showRegularNotificationOld(): forceUpdate: " + forceUpdate + ", isOngoing: " + showPersistentNotification);

		String statusText = null;
		String appNameText = null;
		int iconId = 0;

		// If neither flag is set by the switch, the current notification is left as it is.
		boolean showNotification = false;
		boolean cancelNotification = false;

		Status status = mSoftphoneManager.getConnectionStatus().getStatus();

		RtuLog.d("dbg", "showRegularNotificationOld(): status: " + status);

		State state = mSoftphoneManager.getCallManager().getCurrentCallState();
		Intent appIntent = Utils.getCallActivityIntentForState(mContext, state, false);

		statusText = mContext.getString(R.string.offline);
		appNameText = mContext.getString(R.string.app_name);
		iconId = R.drawable.ic_statusbar_offline;

		// Each case returns early when the same status is already posted, unless forceUpdate is
		// set.
		switch (status) {
		case SipRegistrationError:
			if (mCurrentStatusNotification == Status.SipRegistrationError && !forceUpdate) {
				break;
			}

			statusText = mContext.getString(R.string.offline);
			appNameText = mContext.getString(R.string.app_name);
			iconId = R.drawable.ic_statusbar_offline;

			// Marks the activity intent so the opened screen knows registration needs to be
			// redone.
			appIntent.putExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", true);
			RtuLog.i("Show SIP Registration Error notification");

			mCurrentStatusNotification = Status.SipRegistrationError;
			showNotification = true;
			break;

		case RtuRegistrationError:
			if (mCurrentStatusNotification == Status.RtuRegistrationError && !forceUpdate) {
				break;
			}

			statusText = mContext.getString(R.string.offline);
			appNameText = mContext.getString(R.string.app_name);
			iconId = R.drawable.ic_statusbar_offline;

			appIntent.putExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", true);
			RtuLog.i("Show RTU Registration Error notification");

			mCurrentStatusNotification = Status.RtuRegistrationError;
			showNotification = true;
			break;

		case ConnectingRtu:
		case ConnectingSip:
			// Connecting re-arms the Offline notification before the duplicate check, so even a
			// suppressed repeat re-arms it.
			mNeedToShowOfflineNotify = true;
			RtuLog.i("Close OFFLINE notification");
			if (mCurrentStatusNotification == status && !forceUpdate) {
				break;
			}

			statusText = mContext.getString(R.string.connecting);
			appNameText = mContext.getString(R.string.app_name);
			iconId = R.drawable.ic_statusbar_offline;

			RtuLog.i("Show ONLINE notification");
			mCurrentStatusNotification = status;
			showNotification = true;
			break;

		case Offline:
			// Example: after Offline is shown the flag is false, so further Offline events are
			// skipped until a Connecting or Connected status sets it again or an update is forced.
			if (!mNeedToShowOfflineNotify && !forceUpdate) {
				break;
			}
			mNeedToShowOfflineNotify = false;
			if (mCurrentStatusNotification == Status.Offline && !forceUpdate) {
				break;
			}

			statusText = mContext.getString(R.string.offline);
			appNameText = mContext.getString(R.string.app_name);
			iconId = R.drawable.ic_statusbar_offline;

			RtuLog.i("Show OFFLINE notification");
			mCurrentStatusNotification = Status.Offline;
			showNotification = true;
			break;

		case Connected:
			mNeedToShowOfflineNotify = true;
			RtuLog.i("Close OFFLINE notification");
			// Connected is shown only when the persistent option is on; otherwise the notification
			// is cancelled and the tracked status reset to None, so a later Connected with the
			// option on is posted.
			if (showPersistentNotification) {
				if (mCurrentStatusNotification == Status.Connected && !forceUpdate) {
					break;
				}

				statusText = mContext.getString(R.string.online);
				appNameText = mContext.getString(R.string.app_name);
				iconId = R.drawable.ic_statusbar_online;

				RtuLog.i("Show ONLINE notification");
				mCurrentStatusNotification = Status.Connected;
				showNotification = true;
			} else {
				mCurrentStatusNotification = Status.None;
				cancelNotification = true;
			}
			break;

		// None cancels the notification without resetting mCurrentStatusNotification.
		case None:
			cancelNotification = true;
			break;

		// CustomAuth and CustomAuthError reach this branch: they are logged and nothing is posted
		// or cancelled.
		default:
			RtuLog.e(String.format("Unexpected ConnectionStatus.Status = %d in CustomService", status.ordinal()));
			break;
		}

		// The notification id as request code keeps this PendingIntent apart from the
		// request-code-0 ones for the same activity, so FLAG_UPDATE_CURRENT here does not
		// overwrite their extras with the registration flag.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, OFFLINE_NOTIFICATION, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (cancelNotification) {
			mNM.cancel(OFFLINE_NOTIFICATION);
		} else {
			if (showNotification) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
				builder.setShowWhen(false);
				builder.setSmallIcon(iconId);
				builder.setContentTitle(appNameText);
				builder.setContentText(statusText);
				builder.setContentIntent(contentIntent);
				builder.setOngoing(showPersistentNotification);

				mNM.notify(OFFLINE_NOTIFICATION, builder.getNotification());
			}
		}
	}

	/**
	 * Shows an ongoing notification whose text is the current call's display name, or cancels it
	 * when show is false.
	 */
	private void showCallNotification(boolean show) {
		State state = mSoftphoneManager.getCallManager().getCurrentCallState();
		Intent appIntent = Utils.getCallActivityIntentForState(mContext, state, false);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (show) {
			String statusText = mSoftphoneManager.getCallManager().getCurrentCallDisplayName();
			String appNameText = mContext.getString(R.string.app_name);
			int iconId = android.R.drawable.ic_menu_call;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
			builder.setSmallIcon(iconId);
			builder.setContentTitle(appNameText);
			builder.setContentText(statusText);
			builder.setContentIntent(contentIntent);
			builder.setOngoing(true);
			Notification notification = builder.getNotification();
			mNM.notify(CALL_NOTIFICATION, notification);
		} else {
			mNM.cancel(CALL_NOTIFICATION);
		}
	}
}
