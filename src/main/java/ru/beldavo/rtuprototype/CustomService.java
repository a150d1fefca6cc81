/*
 * Runs as a sticky background service that starts the softphone login and keeps status-bar
 * notifications in step with connection, call and do-not-disturb state. onCreate takes the shared
 * SoftphoneManager, shows the first status notification, starts a background contact sync and
 * subscribes to softphone events. onStartCommand then loads the profile, logs in, refreshes
 * registration and DND status, and arms an hourly alarm whose broadcast asks again for the DND
 * status. Events reaching onNewEvent drive registration updates, connectivity handling and
 * call-duration notifications. onDestroy undoes the alarm, the feedback binder and the
 * subscription, records a stop flag in preferences and cancels every notification.
 */
package ru.beldavo.rtuprototype;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.atlassian.jconnect.droid.zip.LogArchiver;

import java.util.concurrent.ThreadPoolExecutor;

import org.linphone.core.LinphoneCall;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.ConnectionStatus;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.core.misc.RemoteFeedbackServiceBinderEx;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.wakeup.WakeUpService;

public class CustomService extends Service implements SoftphoneEventListener {
    /**
     * Keys are prefixed with the class's simple name, giving for example
     * "CustomService.silentStart"; within this class only EXTRA_SILENT_START is read, and true
     * there keeps an ACTION_MAIN start from opening the phone screen.
     */
    public static final String EXTRA_AUTH_NODE = CustomService.class.getSimpleName() + ".authNode";
    public static final String EXTRA_ACCOUNT_INFO = CustomService.class.getSimpleName() + ".accountInfo";
    public static final String EXTRA_SILENT_START = CustomService.class.getSimpleName() + ".silentStart";

    /**
     * The distinct notification ids let the status, call and DND notifications coexist, each
     * replaced or cancelled on its own; one status id serves online, connecting and offline alike.
     */
    private static final int OFFLINE_NOTIFICATION = 1002;
    private static final int CALL_NOTIFICATION = 1003;
    private static final int ALARM_MANAGER_REQUEST_CODE = 1004;
    private static final int DND_EVENTS_NOTIFICATION = 1005;
    /**
     * 900 * 1000 ms = 15 minutes, the least gap between two checks that may send queued feedback
     * reports.
     */
    private static final int PENDING_REPORT_SEND_INTERVAL = 900 * 1000;

    private NotificationManager mNM;
    /**
     * Gate for the Offline branch of the old-style path: an Offline status posts only while this
     * is true (or when forced), then clears it, so repeated Offline events don't re-post until a
     * Connecting or Connected status sets it again.
     */
    private boolean mNeedToShowOfflineNotify;
    private AlarmManager mAlarmManager;
    RemoteFeedbackServiceBinderEx mFeedbackServiceBinderEx;
    /**
     * Last status posted by the old-style path; each branch compares against it so an unchanged
     * status is not re-posted unless forceUpdate is true.
     */
    private ConnectionStatus.Status mCurrentStatusNotification = ConnectionStatus.Status.None;
    private SoftphoneManager mSoftphoneManager;
    /**
     * Null until registerAlarmBroadcast runs, which onStartCommand uses as the sign that the
     * receiver is not yet registered.
     */
    BroadcastReceiver mReceiver;
    PendingIntent mPendingIntent;
    boolean flag = false;
    /**
     * Starts at 0, so the first check after creation passes the interval test whenever the network
     * is up.
     */
    private long mLastPendingReportsSent;

    /**
     * Does nothing until mSoftphoneManager is set; otherwise it picks the status path by GCM
     * availability and then shows or cancels the call notification according to whether a call is
     * in progress.
     */
    private void showRegularNotification(boolean forceUpdate) {
        if (mSoftphoneManager != null) {
        	if (mSoftphoneManager.isGcmAvailable()) {
        		showRegularNotificationGcm(forceUpdate);
        	}
        	else {
        		showRegularNotificationOld(forceUpdate);
        	}

        	showCallNotification(mSoftphoneManager.isInCall());
        }
    }

    /**
     * Looks only at network connectivity, not the softphone's connection status: connected with
     * the ongoing setting off cancels the status notification; connected with it on shows
     * "online"; disconnected shows "offline", ongoing only if the setting is on. forceUpdate is
     * only logged here.
     */
    private void showRegularNotificationGcm(boolean forceUpdate) {
    	boolean isOngoingStatusEnabled = mSoftphoneManager.getSettings().getOngoingStatusEnabled();
        RtuLog.d("dbg", "showRegularNotificationGcm(): forceUpdate: " + forceUpdate + ", isOngoing: " + isOngoingStatusEnabled);

        String notify, title;
        int imageId;
        boolean isNetworkConnected = Utils.isNetworkConnected(this);
        if (isNetworkConnected) {
			notify = getString(R.string.online);
			title = getString(R.string.app_name);
			imageId = R.drawable.ic_statusbar_online;
        }
        else {
			notify = getString(R.string.offline);
			title = getString(R.string.app_name);
			imageId = R.drawable.ic_statusbar_offline;
        }

        LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
        RtuLog.d("dbg", "showRegularNotificationGcm(): status: " + mSoftphoneManager.getConnectionStatus().getStatus());
        Intent intent = Utils.getCallActivityIntentForState(this, state, false);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The else branch covers both the ongoing-online case and every offline case, so an
        // offline notification is posted even when the ongoing setting is off.
        if (!isOngoingStatusEnabled && isNetworkConnected) {
        	mNM.cancel(OFFLINE_NOTIFICATION);
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setShowWhen(false);
            builder.setSmallIcon(imageId);
            builder.setContentTitle(title);
            builder.setContentText(notify);
            builder.setContentIntent(contentIntent);
            // With the setting off the notification is not ongoing, so the user can swipe the
            // offline notice away.
            builder.setOngoing(isOngoingStatusEnabled);

            mNM.notify(OFFLINE_NOTIFICATION, builder.getNotification());
        }
    }

    /**
     * Maps the softphone's ConnectionStatus to the status notification, posting only when the
     * status differs from mCurrentStatusNotification or forceUpdate is set. Example: two Offline
     * events in a row post once, because the first clears mNeedToShowOfflineNotify and the second
     * finds it false.
     */
    private void showRegularNotificationOld(boolean forceUpdate) {
    	boolean isOngoingStatusEnabled = mSoftphoneManager.getSettings().getOngoingStatusEnabled();
        RtuLog.d("dbg", "showRegularNotificationOld(): forceUpdate: " + forceUpdate + ", isOngoing: " + isOngoingStatusEnabled);

        ConnectionStatus.Status status = mSoftphoneManager.getConnectionStatus().getStatus();
        RtuLog.d("dbg", "showRegularNotificationOld(): status: " + status);

        LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
        Intent intent = Utils.getCallActivityIntentForState(this, state, false);

        // These defaults matter only where a branch posts; branches that neither show nor cancel
        // leave the current notification in place.
        String notify = getString(R.string.offline);
        String title = getString(R.string.app_name);
        int imageId = R.drawable.ic_statusbar_offline;
        boolean cancelNotification = false;
        boolean showNotification = false;

        switch (status) {
            // None removes the status notification but leaves mCurrentStatusNotification
            // unchanged.
            case None:
                cancelNotification = true;
                showNotification = false;
                break;
        	case Offline:
                if (mNeedToShowOfflineNotify || forceUpdate) {
                    mNeedToShowOfflineNotify = false;
                    if (mCurrentStatusNotification != ConnectionStatus.Status.Offline || forceUpdate) {
                        notify = getString(R.string.offline);
                        title = getString(R.string.app_name);
                        imageId = R.drawable.ic_statusbar_offline;
                        RtuLog.i("Show OFFLINE notification");
                        mCurrentStatusNotification = ConnectionStatus.Status.Offline;
                        cancelNotification = false;
                        showNotification = true;
                    }
                }
        		break;
            case RtuRegistrationError:
                if (mCurrentStatusNotification != ConnectionStatus.Status.RtuRegistrationError || forceUpdate) {
                    notify = getString(R.string.offline);
                    title = getString(R.string.app_name);
                    imageId = R.drawable.ic_statusbar_offline;
                    // Marks the activity intent so the opened screen knows registration must be
                    // refreshed; the SIP error branch sets the same extra.
                    intent.putExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", true);
                    RtuLog.i("Show RTU Registration Error notification");
                    mCurrentStatusNotification = ConnectionStatus.Status.RtuRegistrationError;
                    cancelNotification = false;
                    showNotification = true;
                }
                break ;
            case SipRegistrationError:
                if (mCurrentStatusNotification != ConnectionStatus.Status.SipRegistrationError || forceUpdate) {
                    notify = getString(R.string.offline);
                    title = getString(R.string.app_name);
                    imageId = R.drawable.ic_statusbar_offline;
                    intent.putExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", true);
                    RtuLog.i("Show SIP Registration Error notification");
                    mCurrentStatusNotification = ConnectionStatus.Status.SipRegistrationError;
                    cancelNotification = false;
                    showNotification = true;
                }
                break;
        	// Both connecting states share the "connecting" text and offline icon; since the
        	// comparison is against status itself, going from ConnectingSip to ConnectingRtu posts
        	// again.
        	case ConnectingSip:
        	case ConnectingRtu:
                mNeedToShowOfflineNotify = true;
                RtuLog.i("Close OFFLINE notification");
                if (mCurrentStatusNotification != status || forceUpdate) {
                    notify = getString(R.string.connecting);
                    title = getString(R.string.app_name);
                    imageId = R.drawable.ic_statusbar_offline;
                    RtuLog.i("Show ONLINE notification");
                    mCurrentStatusNotification = status;
                    cancelNotification = false;
                    showNotification = true;
                }
        		break ;
            case Connected:
                mNeedToShowOfflineNotify = true;
                RtuLog.i("Close OFFLINE notification");
                // With the ongoing setting off, Connected removes the notification and resets the
                // record to None, so turning the setting on later makes the next Connected post
                // again.
                if (isOngoingStatusEnabled) {
                    if (mCurrentStatusNotification != ConnectionStatus.Status.Connected || forceUpdate) {
                        notify = getString(R.string.online);
                        title = getString(R.string.app_name);
                        imageId = R.drawable.ic_statusbar_online;
                        RtuLog.i("Show ONLINE notification");
                        mCurrentStatusNotification = ConnectionStatus.Status.Connected;
                        cancelNotification = false;
                        showNotification = true;
                    }
                } else {
                    mCurrentStatusNotification = ConnectionStatus.Status.None;
                    cancelNotification = true;
                    showNotification = false;
                }
        		break ;
            default:
                // Logs the ordinal because status is an enum; no notification change follows.
                RtuLog.e(String.format("Unexpected ConnectionStatus.Status = %d in CustomService", status.ordinal()));
                break;
        }

        // The status notification has a request code of its own, so the call notifications'
        // content intents, equal to this one, neither replace nor take the registration-error flag.
        PendingIntent contentIntent = PendingIntent.getActivity(this, OFFLINE_NOTIFICATION, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling wins over showing; when both are false the existing notification stays as it
        // was.
        if (cancelNotification) {
        	mNM.cancel(OFFLINE_NOTIFICATION);
        }
        else if (showNotification) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setShowWhen(false);
            builder.setSmallIcon(imageId);
            builder.setContentTitle(title);
            builder.setContentText(notify);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(isOngoingStatusEnabled);

            mNM.notify(OFFLINE_NOTIFICATION, builder.getNotification());
        }
    }

    /**
     * The content intent opens the call screen matching the current call state; show true posts an
     * ongoing notification with the caller's display name under its own id, false removes it.
     */
    private void showCallNotification(boolean show) {
      LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
      Intent intent = Utils.getCallActivityIntentForState(this, state, false);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                  PendingIntent.FLAG_UPDATE_CURRENT);

    if (show) {
      String notify = mSoftphoneManager.getCallManager().getCurrentCallDisplayName();
      String title = getString(R.string.app_name);
      int imageId = android.R.drawable.ic_menu_call;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
      builder.setSmallIcon(imageId);
      builder.setContentTitle(title);
      builder.setContentText(notify);
      builder.setContentIntent(contentIntent);
      builder.setOngoing(true);
      Notification notification = builder.getNotification();

      mNM.notify(CALL_NOTIFICATION, notification);
    } else {
      mNM.cancel(CALL_NOTIFICATION);
    }
    }

    /**
     * Refreshes the status and call notifications first, then handles the DND extra if present.
     * True shows the DND notice; false with CHANGE_NOTIFICATION_TYPE_EXTRA swaps its display mode;
     * false alone removes it. The always-show setting decides between a foreground notification
     * and a plain dismissable one.
     */
    private void showNotification(Intent data, boolean forceUpdate) {
        showRegularNotification(forceUpdate);

        if (mSoftphoneManager != null && data != null && data != null) {
            if (data.hasExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA")) {
                boolean isVisible = data.getBooleanExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", false);

                if (isVisible) {
                    int requestCode = 0;
                    int flags = 0;

                    // The preferences screen is opened with ACTION_MAIN and the DND extra so it
                    // can reflect the enabled state.
                    Intent intent = VendorConfig.getInstance(this).getApplicationConfig()
						.getPreferenceActivityIntent(requestCode);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", true);
					PendingIntent contentIntent = PendingIntent.getActivity(
						this, requestCode, intent, flags);

					// Sent as a broadcast when the user dismisses the plain DND notification,
					// through the delete intent set below.
					String action = "ru.beldavo.rtuclient.clear.dnd.notification";
                    Intent iDNDClose = new Intent(action);
                    PendingIntent pIDNDClose = PendingIntent.getBroadcast(
                    	this, requestCode, iDNDClose, flags);

                    String title = getString(R.string.do_not_disturb);
                    String notify = getString(R.string.do_not_disturb_status);
                    int icon = R.drawable.ic_dnd_notification;

                    Notification notification = null;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    builder.setSmallIcon(icon);
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    builder.setLargeIcon(bm);
                    builder.setContentTitle(title);
                    builder.setContentText(notify);
                    builder.setContentIntent(contentIntent);
                    // A zero time keeps the notification's timestamp fixed across re-posts.
                    builder.setWhen(0);

                    if (mSoftphoneManager.getSettings().getAlawaysShowState()) {
                        builder.setAutoCancel(false);
                        builder.setOngoing(true);
                        notification = builder.getNotification();

                        // In always-show mode the notice is tied to the service as its foreground
                        // notification, so stopForeground(true) is the way it is removed.
                        startForeground(DND_EVENTS_NOTIFICATION, notification);
                    } else if (!mSoftphoneManager.getSettings().getIsDNDNotificationClosedManually()) {
                        builder.setDeleteIntent(pIDNDClose);
                        builder.setAutoCancel(true);
                        builder.setOngoing(false);
                        notification = builder.getNotification();
                        mNM.notify(DND_EVENTS_NOTIFICATION, notification);
                    }

                } else if (data.hasExtra("CHANGE_NOTIFICATION_TYPE_EXTRA")) {
                    // Removes the notice in the way opposite to the current setting (cancel when
                    // always-show is on, stopForeground when off), then raises a DND update marked
                    // as enabled so the notice is posted again in the current mode.
                    if (mSoftphoneManager.getSettings().getAlawaysShowState()) {
                        mNM.cancel(DND_EVENTS_NOTIFICATION);
                    } else {
                        stopForeground(true);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", true);
                    mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);

                } else {
                    // Clearing the flag lets the next DND-on event post the dismissable notice
                    // again.
                    mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);

                    if (mSoftphoneManager.getSettings().getAlawaysShowState()) {
                        stopForeground(true);
                    } else {
                        mNM.cancel(DND_EVENTS_NOTIFICATION);
                    }
                }
            }
        }
    }

    /**
     * Replaces the call notification, under the same id, with text formatted from the caller's
     * display name and the duration string. The PendingIntent is requested with flags 0, so an
     * existing matching one is reused with its earlier extras.
     */
    public void updateCallNotification(int duration) {
        String notify = String.format(getString(R.string.format_notification_call_with_duration),
			mSoftphoneManager.getCallManager().getCurrentCallDisplayName(),
			Utils.durationToString(duration));

        String title = getString(R.string.app_name);
        int imageId = android.R.drawable.ic_menu_call;

        Notification notification = null;

        LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
        Intent intent = Utils.getCallActivityIntentForState(this, state, false);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(imageId);
        builder.setContentTitle(title);
        builder.setContentText(notify);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        // A zero time stops the timestamp from changing on each per-second style update.
        builder.setWhen(0);
        notification = builder.getNotification();

        mNM.notify(CALL_NOTIFICATION, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RtuLog.i("CustomService: create Service");

        // Must be set before showRegularNotification below, which posts through it.
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // True so the first Offline status after start gets shown.
        mNeedToShowOfflineNotify = true;

        // The manager has to exist before showRegularNotification, which does nothing while it is
        // null.
        mSoftphoneManager = SoftphoneManager.get(this);
        showRegularNotification(true);
        
        // Runs the contact import off the main thread; the service goes on without waiting for it.
        SyncAccounts sync = new SyncAccounts();
        sync.execute();
        
        // Created before subscribing, because every event goes through sendPendingReportsIfNeeded,
        // which uses this binder.
        mFeedbackServiceBinderEx = new RemoteFeedbackServiceBinderEx(this);
        mSoftphoneManager.getEventManager().subscribe(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, so each step below must tolerate being repeated.
        RtuLog.i("CustomService: start service");

        mSoftphoneManager.loadProfile();

        RtuLog.d("CustomService: login: starting LinphoneConnection");
        mSoftphoneManager.isServiceStarted = true;

        // A sticky restart delivers a null intent, so only an explicit ACTION_MAIN start without
        // the silent flag opens the phone screen; startLinphone is called only on that path.
        if (intent != null && intent.getAction() != null &&
        	intent.getAction().equals(Intent.ACTION_MAIN) &&
        	!intent.getBooleanExtra(EXTRA_SILENT_START, false)) {
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity.
            Intent phoneActivityIntent = VendorConfig.getInstance(this).getApplicationConfig()
				.getPhoneActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK);

            RtuLog.d("startActivity(): CustomService: " + phoneActivityIntent);
            mSoftphoneManager.startLinphone();
            getApplication().startActivity(phoneActivityIntent);
            RtuLog.d("CustomService: login: phone activity started");
        }

        RtuLog.i("EVENT_LISTENERS", "register CustomService");

        // AcousticEchoCanceler exists only from API 16, so the version check comes before
        // isAvailable; the result is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
            AcousticEchoCanceler.isAvailable()) {
            RtuLog.i("Info:","AcousticEchoCanceler is available");
        } else {
            RtuLog.i("Info:","AcousticEchoCanceler is *NOT* available");
        }

        // запускаем выполнение LinphoneConnection
        mSoftphoneManager.login();

        // запускаем обновление регистрации
        boolean forceUpdateRegInfo = true;
        mSoftphoneManager.updateRegistration(false, forceUpdateRegInfo);

        // запускаем обновление DND статуса
        mSoftphoneManager.updateDNDStatus();

        // регистрация на Alarm Manager
        if (mReceiver == null) {
            // The null check keeps repeated start requests from registering a second receiver,
            // while the alarm below is re-armed every time.
            registerAlarmBroadcast();
        }

        // запускаем периодическую проверку состояния DND статуса
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, mPendingIntent);

        startService(new Intent(this, WakeUpService.class));

        startService(new Intent(this, CloudMessagingService.class));

        // Also counts as a check, so it moves the report timestamp forward.
        sendPendingReportsIfNeeded();

        // Sticky: the system recreates the service after killing it and calls onStartCommand again
        // with a null intent.
        return START_STICKY;
    }

    /**
     * Infers an unclean stop from the saved startStopFlag: -1 when absent, 0 written here on
     * start, 1 written by onDestroy. Finding 0 while online means the last run ended without
     * onDestroy, so logs are zipped and sent as feedback when crash notifications equal 1.
     */
    @SuppressWarnings("unused")
    private void checkCrash() {
        SharedPreferences pref = getSharedPreferences("rtuclient_service", MODE_PRIVATE);

        int startStopFlag = pref.getInt("startStopFlag", -1);

        if (Utils.isNetworkConnected(this)) {
            if (startStopFlag == 0) {
                Utils.logNetworkState(this);

                if (mSoftphoneManager.getSettings().getCrashNotifications() == 1) {

                    String logs = LogArchiver.zipLogs(getPackageName());
                    mFeedbackServiceBinderEx.createFeedbackAsync("Possible crash",
						LogArchiver.createAttachments(logs), false);
                }
            }
        }

        // The flag is reset to 0 whatever was found, so the next read reports a crash unless
        // onDestroy writes 1 first.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("startStopFlag", 0);
        editor.commit();
    }

    /**
     * Sends queued reports only when online and at least 15 minutes have passed since the previous
     * check.
     */
    private void sendPendingReportsIfNeeded() {
        long currentTs = System.currentTimeMillis();
        if (Utils.isNetworkConnected(this) &&
            currentTs - mLastPendingReportsSent >= PENDING_REPORT_SEND_INTERVAL) {
            RtuLog.i("CustomService: sending pending reports, if any");
            mFeedbackServiceBinderEx.sendPendingReportsAsync();
        }
        // The timestamp moves on every call, sent or not; with calls at 0, 10 and 20 minutes only
        // the first sends, as each later call is within 15 minutes of the one before.
        mLastPendingReportsSent = currentTs;
    }

    @Override
    public void onDestroy() {
        RtuLog.i("CustomService: destroy service");

        // Depends on onStartCommand having run, since that is where the alarm manager, receiver
        // and PendingIntent are set.
        unregisterAlarmBroadcast();
        mFeedbackServiceBinderEx.destroy();
        mFeedbackServiceBinderEx = null;

        mSoftphoneManager.cancelGetDNDStatusTask();

        // save flag
        SharedPreferences pref = getSharedPreferences("rtuclient_service", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // 1 marks a clean stop for checkCrash; commit writes it synchronously before the service
        // goes away.
        editor.putInt("startStopFlag", 1);
        editor.commit();

        RtuLog.i("EVENT_LISTENERS", "unregister CustomService");
        mSoftphoneManager.getEventManager().unsubscribe(this);

        // Raised after unsubscribing, so this service does not receive its own finish event.
        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_FINISH_ALL);
        mSoftphoneManager.isServiceStarted = false;
        // Removes the status, call and plain DND notifications that this service posted.
        mNM.cancelAll();

        stopService(new Intent(this, WakeUpService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public void onNewEvent(int event, Intent data) {
        sendPendingReportsIfNeeded();

        if (mSoftphoneManager.getLinphoneConnection() != null &&
            mSoftphoneManager.getLinphoneConnection().isLinphoneStarted()) {

            if (event == Constants.EVENT_UPDATE_REGISTRATION) {
            	RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_UPDATE_REGISTRATION");
            	// A missing "sipOnly" extra means a full registration update.
            	boolean result = data.getBooleanExtra("sipOnly", false);
            	mSoftphoneManager.updateRegistration(result);
            }

            else if (event == Constants.EVENT_SINGLE_TERMINAL_REUSED) {
            	String oldName = data.getStringExtra("extra_old_terminal_name");
            	// The previous terminal name comes from the event's extra and is shown in a toast.
            	showReusedTerminalNotification(oldName);
            }

			else if (event == Constants.EVENT_CONNECTIVITY_CHANGED) {
	        	RtuLog.i("RECEIVE_EVENT", "CustomService <- EVENT_CONNECTIVITY_CHANGED");
            	mSoftphoneManager.connectivityChanged();
            }

            else if (event == Constants.UPDATE_EVENT_CALL) {
                RtuLog.d("RECEIVE_EVENT", "CustomService <- UPDATE_EVENT_CALL");

                // Only events carrying a duration update the notification; other call updates are
                // ignored here.
                if (data.hasExtra("UPDATE_CALL_DURATION_EXTRA")) {
                    int duration = data.getIntExtra("UPDATE_CALL_DURATION_EXTRA", 0);
                    updateCallNotification(duration);
                }
            }
        }
    }

	/**
	 * The format string takes the app name first and the old terminal name second.
	 */
	private void showReusedTerminalNotification(String oldName) {
		int msgResId = R.string.single_terminal_reused;
		String appName = getString(R.string.app_name);
		String msg = String.format(getString(msgResId), appName, oldName);
		Utils.showToast(this, msg);
	}

    /**
     * The receiver is registered at run time for the same action string the PendingIntent
     * broadcasts, so each alarm fire calls updateDNDStatus on the main thread.
     */
    private void registerAlarmBroadcast() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSoftphoneManager.updateDNDStatus();
            }
        };

        registerReceiver(mReceiver, new IntentFilter("DO_NOT_DISTURB_ALARM_FILTER"));
        // The fixed request code makes each start get the same PendingIntent, which is what lets
        // setRepeating replace rather than stack alarms.
        mPendingIntent = PendingIntent.getBroadcast(this, ALARM_MANAGER_REQUEST_CODE,
            new Intent("DO_NOT_DISTURB_ALARM_FILTER"), 0);
        mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The alarm is cancelled first so no broadcast arrives after the receiver is gone;
     * registerReceiver on the service goes through its base context, so unregistering there
     * matches.
     */
    private void unregisterAlarmBroadcast() {
        mAlarmManager.cancel(mPendingIntent);
        getBaseContext().unregisterReceiver(mReceiver);
    }

    /**
     * Imports each device contact that has a phone number, one raw contact at a time, on a
     * background thread, and reports completion on the main thread.
     */
    private class SyncAccounts extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... noParams) {
			RtuLog.i("AsyncTask", "started " + toString());

	    	// THREAD_POOL_EXECUTOR is declared as a plain Executor, so the cast is guarded; the
	    	// log shows active/pool workers and total/completed tasks before and after the sync.
	    	if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
	    		ThreadPoolExecutor tpex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				int wa = tpex.getActiveCount();
				int ws = tpex.getPoolSize();
				long ta = tpex.getTaskCount();
				long ts = tpex.getCompletedTaskCount();
				RtuLog.i("AsyncTask", "workers: " + wa + "/" + ws + ", tasks: " + ta + "/" + ts);
	    	}

			ContentResolver cr = getContentResolver();
	        // Only the contact id is fetched, and only for contacts with at least one phone
	        // number.
	        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
	                new String[]{ ContactsContract.Contacts._ID },
	                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
	                null, 
	                null);

	        if (cursor != null) {
		        try {
			        // moveToFirst with do-while skips an empty cursor and otherwise visits every
			        // row once.
			        if (cursor.moveToFirst()) {
			        	String id;
			        	do {
			        		id = cursor.getString(0);
			        		// One query per contact lists its raw contacts; the id is bound as a
			        		// selection argument.
			        		Cursor rawCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
			        				new String[]{ ContactsContract.RawContacts._ID },
			        				ContactsContract.RawContacts.CONTACT_ID + " = ?",
			        				new String[]{ id },
			        				null);
			        		if (rawCursor != null) {
			        			try {
			        				// Starting before the first row, moveToNext visits every raw
			        				// contact, and each raw id is loaded into the app's own
			        				// contact data.
			        				while (rawCursor.moveToNext()) {
			        					AndroidContactOperations.loadClientContactByRawId(CustomService.this, rawCursor.getString(0));
			        				}
			        			}
			        			finally {
			        				// Each inner cursor is closed even when loading a contact
			        				// throws, and the outer cursor likewise below.
			        				rawCursor.close();
			        			}
			        		}
			        	}
			        	while (cursor.moveToNext());
			        }
		        }
		        finally {
			        cursor.close();
		        }
	        }

			RtuLog.i("AsyncTask", "finished " + toString());

	    	if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
	    		ThreadPoolExecutor tpex = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				int wa = tpex.getActiveCount();
				int ws = tpex.getPoolSize();
				long ta = tpex.getTaskCount();
				long ts = tpex.getCompletedTaskCount();
				RtuLog.i("AsyncTask", "workers: " + wa + "/" + ws + ", tasks: " + ta + "/" + ts);
	    	}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once doInBackground has returned.
			onAccountsSynchronized();
		}
    }

    /**
     * Main-thread step reached after every completed contact sync.
     */
    private void onAccountsSynchronized() {
    }
}
