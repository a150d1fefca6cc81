package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obvovio.rtu.im.poll.CorePoller;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

import ru.beldavo.rtuprototype.MissedCallsNotificationService;
import ru.beldavo.rtuprototype.SoftphoneApplication;
import ru.beldavo.rtuprototype.auth.vendor.ApplicationConfig;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.client.EventManager;
import ru.beldavo.rtuprototype.core.client.RtuManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.core.gcm.CloudMessage;
import ru.beldavo.rtuprototype.core.service.RtuDelegate;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;
import ru.beldavo.rtuprototype.model.AuthConfig;
import ru.beldavo.rtuprototype.model.RtuProfile;

/**
 * The one manager of the process, made by SoftphoneApplication. It builds and hands out the
 * sub-managers, owns the Linphone connection and hears the core, hands out the account's profile
 * and copies of the service's profile data, and turns what the RTU side, the network and the GSM
 * line report into events.
 */
public class SoftphoneManager implements LinphoneCoreListener, SoftphoneEventListener {

    /**
     * True while CustomService runs; it sets and clears the flag.
     */
    public boolean isServiceStarted;

    private final Context mContext;
    private final Handler mHandler;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final SoftphoneSettings mSettings;

    private EventManager mEventManager;
    private RtuManager mRtuManager;
    private CallManager mCallManager;
    private ApiManager mApiManager;
    private AccountManager mAccountManager;
    private CallForwardingManager mCallForwardingManager;
    private ReportManager mReportManager;
    private ConnectionStatus mConnectionStatus;
    private AppNotificationManager mAppNotificationManager;
    private LinphoneConnection mLinphoneConnection;
    private AuthConfig mAuthConfig;

    private RtuProfile mProfile;
    /**
     * The service's RTU part, in this process: the profile it registers with is the account's
     * profile, which getProfile() and getProfileData() hand out once the service has started.
     */
    private RtuDelegate mRtuDelegate;
    /** The old terminal's name of a takeover at the login (1081), kept for CustomService (1072). */
    private String mReusedTerminalName;

    private PhoneStateListener mPhoneStateListener;
    private int mGsmCallState = TelephonyManager.CALL_STATE_IDLE;

    public SoftphoneManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mSettings = new SoftphoneSettings(context);
    }

    public static SoftphoneManager get(Context context) {
        return ((SoftphoneApplication) context.getApplicationContext()).getSoftphoneManager();
    }

    /**
     * Runs once get() already returns this manager, because several sub-managers ask for it while
     * they are built.
     */
    public void init() {
        mEventManager = new EventManager(mContext);
        mRtuManager = new RtuManager(mContext);
        mConnectionStatus = new ConnectionStatus(mContext);
        mApiManager = new ApiManager(this);
        mAccountManager = new AccountManager(mContext);
        mCallManager = new CallManager(mContext);
        mCallForwardingManager = new CallForwardingManager(mContext);

        mReportManager = new ReportManager(mContext);
        mReportManager.init();
        if (mSettings.getEnableDiagnostic()) {
            mReportManager.startDiagnostic();
        }

        loadProfile();

        // RtuDelegate raises its events under an action of their own, which no other filter takes.
        // That action alone: the service sends an event once for each matching filter, so adding
        // the softphone action would bring its own softphone events twice.
        mEventManager.subscribe(this, new IntentFilter(Constants.ACTION_RTU_EVENT));
        refreshProfileData();

        mAppNotificationManager = new AppNotificationManager(mContext);
        mAppNotificationManager.start();

        mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mContext.registerReceiver(mDndNotificationClearedReceiver,
                new IntentFilter("ru.beldavo.rtuclient.clear.dnd.notification"));

        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                onGsmCallStateChanged(state);
            }
        };
        getTelephonyManager().listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void destroy() {
        getTelephonyManager().listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mContext.unregisterReceiver(mConnectivityReceiver);
        mContext.unregisterReceiver(mDndNotificationClearedReceiver);
        mAppNotificationManager.stop();
        mEventManager.unsubscribe(this);
        mHandler.removeCallbacksAndMessages(null);
        if (getLC() != null) {
            mLinphoneConnection.destroy();
        }
    }

    // --- parts

    public Context getContext() {
        return mContext;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public SoftphoneSettings getSettings() {
        return mSettings;
    }

    public EventManager getEventManager() {
        return mEventManager;
    }

    public RtuManager getRtuManager() {
        return mRtuManager;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    public ApiManager getApiManager() {
        return mApiManager;
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    public CallForwardingManager getCallForwardingManager() {
        return mCallForwardingManager;
    }

    public ReportManager getReportManager() {
        return mReportManager;
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public AuthConfig getAuthConfig() {
        if (mAuthConfig == null) {
            mAuthConfig = AuthConfig.loadConfig(mContext);
        }
        return mAuthConfig;
    }

    /**
     * Null until startLinphone().
     */
    public LinphoneConnection getLinphoneConnection() {
        return mLinphoneConnection;
    }

    public LinphoneCore getLC() {
        return mLinphoneConnection == null ? null : mLinphoneConnection.getLC();
    }

    public String getVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device's Android id; where there is none, an id made once and kept with the account
     * settings.
     */
    public String getUniqueDeviceId() {
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences pref = getSipProfilesPreferences();
            id = pref.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                pref.edit().putString("device_id", id).commit();
            }
        }
        return id;
    }

    // --- profile and login

    /**
     * The profile the service works with (after a registration, the one the server filled in), so
     * that what a screen changes on it (the terminal picked, a rename) is the service's too; the
     * saved account until the service has started. Null when there is no account.
     */
    public RtuProfile getProfile() {
        return mRtuDelegate != null ? mRtuDelegate.getProfile() : mProfile;
    }

    public void setRtuDelegate(RtuDelegate rtuDelegate) {
        mRtuDelegate = rtuDelegate;
    }

    public void loadProfile() {
        mProfile = RtuProfile.loadAccount(mContext);
    }

    public void saveProfile() {
        if (getProfile() != null) {
            getProfile().save(mContext);
        }
    }

    /**
     * Never null: a copy of the service's profile as it is now; empty before the service has
     * started.
     */
    public RtuProfileData getProfileData() {
        return mRtuDelegate != null ? new RtuProfileData(mRtuDelegate.getProfile()) : new RtuProfileData();
    }

    /**
     * Raises 1074 once the service has answered: then it is up (getProfileData() reads its
     * profile) and has handled the messages sent before.
     */
    private void refreshProfileData() {
        mRtuManager.requestProfile(new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response) {
                mEventManager.raiseNewEvent(Constants.EVENT_RTU_PROFILE_DATA_UPDATED);
            }
        });
    }

    public boolean isLoggedIn() {
        return getSipProfilesPreferences().getBoolean(Constants.RTU_IS_LOGGED, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        getSipProfilesPreferences().edit().putBoolean(Constants.RTU_IS_LOGGED, loggedIn).commit();
    }

    private SharedPreferences getSipProfilesPreferences() {
        return mContext.getSharedPreferences(Constants.SIP_PROFILES_STORAGE, Context.MODE_PRIVATE);
    }

    /**
     * Starts the Linphone core, which the registration then uses. CustomService calls it once it
     * listens: a takeover notice kept from the login (1081) goes to it then.
     */
    public void login() {
        startLinphone();
        raiseReusedTerminal();
    }

    /** Hands a kept takeover notice (1081) to CustomService (1072). */
    private void raiseReusedTerminal() {
        if (mReusedTerminalName != null) {
            mEventManager.raiseNewEvent(Constants.EVENT_SINGLE_TERMINAL_REUSED, new Intent().putExtra(Constants.EXTRA_OLD_TERMINAL_NAME, mReusedTerminalName));
            mReusedTerminalName = null;
        }
    }

    public void logout() {
        logout(null);
    }

    /**
     * Leaves the account: the IM core and the SIP registration too, then VendorAccount's full
     * logout, which shows the account screen. The message is kept for that screen.
     */
    public void logout(String message) {
        setLoggedIn(false);
        mRtuManager.setRegistered(false);
        cancelRefreshMissedCallsTask();
        CorePoller.getInstance(mContext).logout();
        if (getLC() != null) {
            mLinphoneConnection.disableRegister();
        }
        VendorConfig.getInstance(mContext).getAccount().logout(mContext, message);
        refreshProfileData();
    }

    // --- Linphone

    /**
     * Does nothing while a core is running.
     */
    public void startLinphone() {
        if (getLC() != null) {
            return;
        }
        mLinphoneConnection = new LinphoneConnection();
        mLinphoneConnection.init(this, this);
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        mCallManager.newCallState(lc, call, state);
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, boolean ok, String message) {
        RtuLog.i("SoftphoneManager: SIP registration " + (ok ? "ok" : "failed: " + message));
        if (ok) {
            // A working SIP registration ends any earlier error state.
            mConnectionStatus.escalateStatus(ConnectionStatus.Status.Connected, true);
            mEventManager.raiseNewEvent(Constants.EVENT_REGISTRATION_OK);
        } else {
            mConnectionStatus.escalateStatus(ConnectionStatus.Status.SipRegistrationError);
            mEventManager.raiseNewEvent(Constants.EVENT_REGISTRATION_ERROR);
        }
    }

    @Override
    public void newCallLog(LinphoneCore lc, LinphoneCallLog log) {
        mCallManager.onNewCall(log);
    }

    // --- registration

    public void updateRegistration(boolean sipOnly) {
        updateRegistration(sipOnly, true);
    }

    public void updateRegistration(boolean sipOnly, boolean force) {
        mRtuManager.updateRegistration(sipOnly, force);
    }

    /**
     * A push or a wake-up means a call waits: the core, which may stand still while push is used,
     * is polled again and the SIP registration renewed.
     */
    public void wakeUp() {
        if (getLC() != null) {
            mLinphoneConnection.startIterator();
        }
        updateRegistration(true);
    }

    public void updateRegistrationWithCloudMessage(CloudMessage message) {
        RtuLog.d("SoftphoneManager: cloud message " + message);
        wakeUp();
    }

    public void updateDNDStatus() {
        mCallForwardingManager.updateDNDStatus();
    }

    public void cancelGetDNDStatusTask() {
        mCallForwardingManager.cancelGetDNDStatusTask();
    }

    /**
     * Called when the network, or the Wi-Fi only setting, changes.
     */
    public void connectivityChanged() {
        boolean connected = isConnected();
        if (getLC() != null) {
            getLC().setNetworkReachable(connected);
        }
        if (!connected) {
            mConnectionStatus.escalateStatus(ConnectionStatus.Status.Offline);
        } else if (isServiceStarted) {
            updateRegistration(true);
        }
    }

    /**
     * Whether a network the settings allow is up.
     */
    public boolean isConnected() {
        return Utils.isNetworkConnected(mContext);
    }

    /**
     * Events of RtuDelegate (action com.obvovio.rtuclient.rtu_event_action).
     */
    @Override
    public void onNewEvent(int eventType, Intent data) {
        RtuLog.i("RECEIVE_EVENT", "SoftphoneManager <- RTU event " + eventType);
        ApplicationConfig config = VendorConfig.getInstance(mContext).getApplicationConfig();
        switch (eventType) {
            case Constants.EVENT_RTU_PROFILE_UPDATED:
                refreshProfileData();
                break;
            case Constants.EVENT_RTU_REGISTRATION_PROGRESS:
                mConnectionStatus.escalateStatus(ConnectionStatus.Status.ConnectingRtu);
                break;
            case Constants.EVENT_RTU_REGISTRATION_SUCCESS:
                refreshProfileData();
                mRtuManager.setRegistered(true);
                mConnectionStatus.escalateStatus(ConnectionStatus.Status.ConnectingSip);
                if (mSettings.getDoNotDisturbOption()) {
                    scheduleRefreshMissedCallsTask();
                }
                scheduleRefreshVoicemailTask();
                break;
            case Constants.EVENT_RTU_REGISTRATION_SUCCESS_OFFLINE:
                mConnectionStatus.escalateStatus(ConnectionStatus.Status.Offline);
                break;
            case Constants.EVENT_RTU_REGISTRATION_FAILURE:
                mConnectionStatus.escalateStatus(ConnectionStatus.Status.RtuRegistrationError);
                break;
            case Constants.EVENT_RTU_REGISTRATION_NEED_TO_CHANGE_PASSWORD:
                mConnectionStatus.escalateStatus(ConnectionStatus.Status.RtuRegistrationError);
                mContext.startActivity(config.getChangePasswordActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.EVENT_RTU_REGISTRATION_NEED_TO_SELECT_TERMINAL:
                mEventManager.raiseNewEvent(Constants.EVENT_RTU_PROFILE_DATA_UPDATED);
                if (data.getBooleanExtra(Constants.EXTRA_SUPPORTS_ADV_TERMINALS, false)) {
                    mContext.startActivity(config.getAdvancedTerminalsActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    mContext.startActivity(config.getTerminalSelectorActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case Constants.EVENT_RTU_REGISTRATION_SINGLE_TERMINAL_REUSED:
                // CustomService, which shows it, starts only after the login's reply: login() hands it on
                mReusedTerminalName = data.getStringExtra(Constants.EXTRA_OLD_TERMINAL_NAME);
                if (isServiceStarted) {
                    raiseReusedTerminal();
                }
                break;
            case Constants.EVENT_RTU_REGISTRATION_REQUEST_TO_REPLACE_SINGLE_TERMINAL:
                refreshProfileData();
                mContext.startActivity(config.getReuseSingleTerminalActivityIntent(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
        }
    }

    // --- state

    public boolean isInCall() {
        return mCallManager.isInCall();
    }

    /**
     * One call at a time, on a running core.
     */
    public boolean canCall() {
        return getLC() != null && !isInCall();
    }

    public boolean isGcmAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS
                && getProfileData().getAccountInfo().isGcmAvailable();
    }

    public boolean isInstantMessagingAvailable() {
        return isLoggedIn() && getProfileData().getAccountInfo().isInstantMessagingAvailable()
                && !getProfileData().getAccountInfo().getSystemInfo().getImServer().isEmpty();
    }

    /**
     * The selected terminal allows video.
     */
    public boolean hasVideoSupport() {
        return getProfileData().hasVideoSupportInTerminal();
    }

    /**
     * Video is allowed, switched on, and the core shares a video codec with the terminal.
     */
    public boolean videoAvailable() {
        return hasVideoSupport() && mSettings.getEnableVideo() && mLinphoneConnection != null
                && getProfileData().matchVideoCodecs(mLinphoneConnection.getVideoCodecs());
    }

    public boolean isSupportFavoriteContacts() {
        return getProfileData().getAccountInfo().getSystemInfo().getRtuVersion().isSupportFavoriteContacts();
    }

    // --- missed calls and voicemail

    public void clearMissedCalls() {
        mCallManager.clearMissedCalls();
    }

    public void markCallsAsSeen(String number) {
        mCallManager.markCallsAsSeen(number);
    }

    /**
     * While do-not-disturb is on, calls are missed on the server: fetch them now and every hour.
     */
    private final Runnable mRefreshMissedCallsTask = new Runnable() {
        @Override
        public void run() {
            mContext.startService(new Intent(mContext, MissedCallsNotificationService.class)
                    .putExtra(Constants.IS_LOCAL_MISSED_CALL, false));
            mHandler.postDelayed(this, Constants.DND_UPDATE_IN_MILLS);
        }
    };

    public void scheduleRefreshMissedCallsTask() {
        mHandler.removeCallbacks(mRefreshMissedCallsTask);
        mHandler.post(mRefreshMissedCallsTask);
    }

    public void cancelRefreshMissedCallsTask() {
        mHandler.removeCallbacks(mRefreshMissedCallsTask);
    }

    private final Runnable mRefreshVoicemailTask = new Runnable() {
        @Override
        public void run() {
            VoicemailService.requestVoicemailMessages(mContext);
            mHandler.postDelayed(this, Constants.VOICEMAIL_UPDATE_IN_MINUTES * 60 * 1000);
        }
    };

    /**
     * Fetches the voicemail now and every hour, where the account has a voicemail box.
     */
    private void scheduleRefreshVoicemailTask() {
        mHandler.removeCallbacks(mRefreshVoicemailTask);
        if (getProfileData().getAccountInfo().isVoicemailBoxAccessAvailable()) {
            mHandler.post(mRefreshVoicemailTask);
        }
    }

    public void cancelRefreshVoicemailTask() {
        mHandler.removeCallbacks(mRefreshVoicemailTask);
    }

    // --- network, GSM line and notifications

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                return;
            }
            RtuLog.i("RAISE_EVENT", "SoftphoneManager -> EVENT_NETWORK_CHANGED");
            mEventManager.raiseNewEvent(Constants.EVENT_NETWORK_CHANGED);
            connectivityChanged();
        }
    };

    /**
     * The user swiped the do-not-disturb notification away; it stays away until DND changes.
     */
    private final BroadcastReceiver mDndNotificationClearedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSettings.setIsDNDNotificationClosedManually(true);
        }
    };

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 1013 when the GSM line rings, 1023 when it is idle again.
     */
    private void onGsmCallStateChanged(int state) {
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            mEventManager.raiseNewEvent(Constants.EVENT_GSM_CALL_STATE_RINGING);
        } else if (state == TelephonyManager.CALL_STATE_IDLE && mGsmCallState != TelephonyManager.CALL_STATE_IDLE) {
            mEventManager.raiseNewEvent(Constants.EVENT_GSM_CALL_STATE_IDLE);
        }
        mGsmCallState = state;
    }
}
