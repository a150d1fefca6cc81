/*
 * Keeps a GCM registration id current. On each start command and each network-change event, if the
 * network is up and Play Services are available, it reads the stored id. An empty or
 * version-mismatched id triggers background registration, which raises EVENT_NEW_GMC_REGISTRATION
 * with the new id and then stores it with the app version in private preferences.
 * loadRegistrationId reads the stored id without needing a running service.
 */
package ru.beldavo.rtuprototype.core.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class CloudMessagingService extends Service implements SoftphoneEventListener {
    
    public final static String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";    

    private static final String TAG = "CloudMessagingService";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    private GoogleCloudMessaging googleCloudMessaging;
    private Context context;
    private String registrationId;
    private SoftphoneManager mSoftphoneManager;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribing here is paired with unsubscribing in onDestroy, so the event manager holds
        // no reference after the service ends.
        mSoftphoneManager = SoftphoneManager.get(this);
        // start listening for softphone events
        mSoftphoneManager.getEventManager().subscribe(this);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSoftphoneManager.getEventManager().unsubscribe(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RtuLog.d(TAG, "Service received command " + intent);
        updateRegistration();
        // START_STICKY lets the system restart the service after it is killed; onStartCommand then
        // runs again and re-checks the registration.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onNewEvent(int event, Intent extras) {
        switch (event) {
        case Constants.EVENT_NETWORK_CHANGED:
            RtuLog.d(TAG, "Service received message " + extras + ", bundle: " + extras.getExtras());
            updateRegistration();
            break;
        }
    }

    private void updateRegistration() {
        if (Utils.isNetworkConnected(this)) {
            // Stored in a field because the background task uses it for getInstance and
            // storeRegistrationId.
            context = getApplicationContext();
            // Check device for Play Services APK.
            if (checkPlayServices()) {
                googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
                registrationId = getRegistrationId(context);
                // The empty string stands for "no valid stored registration", covering both the
                // missing and the stale case.
                if (registrationId.isEmpty()) {
                    registerInBackground();
                } else {
                    RtuLog.d(TAG, "saved registrationID: " + registrationId);
                }
            } else {
                RtuLog.i(TAG, "No valid Google Play Services APK found.");
            }
        }
    }

    private boolean checkPlayServices() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        RtuLog.d(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            RtuLog.d(TAG, "Registration not found.");
            return "";
        }
        // A registration ID saved under another app version is not reused.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            RtuLog.d(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        String senderId = getSenderId();
        // An empty sender_id resource skips registration entirely.
        if (!senderId.isEmpty()) {
            new AsyncTask<Void, Void, String>() {
                
                // Set on the worker thread in doInBackground and read in onPostExecute on the main
                // thread, which runs after it.
                private boolean mIsFailed;

                @Override
                protected String doInBackground(Void... params) {
                    mIsFailed = false;
                    String msg = "";
                    try {
                        if (googleCloudMessaging == null) {
                            googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
                        }
                        // The blocking network call runs on the AsyncTask's background thread.
                        registrationId = googleCloudMessaging.register(getSenderId());
                        msg = "Device registered, registration ID=" + registrationId;

                        // The event is raised before the id is persisted; an IOException from
                        // register skips both, so the next update tries again.
                        sendRegistrationIdToBackend();

                        // Persist the regID - no need to register again.
                        storeRegistrationId(context, registrationId);
                    } catch (IOException ex) {
                        mIsFailed = true;
                        msg = "Error :" + ex.getMessage();
                        RtuLog.e("Error while registering on GCM", ex);
                    }
                    return msg;
                }

                @Override
                public void onPostExecute(String msg) {
                    if(!mIsFailed) {
                        RtuLog.i(TAG, msg);
                    } else {
                        RtuLog.e(TAG, msg);
                        // onPostExecute runs on the main thread, so showing a toast here is
                        // allowed.
                        Utils.showToast(CloudMessagingService.this, "Error while registering on GCM");
                    }
                }
            }.execute();
        }
    }

    private String getSenderId() {
        return getString(R.string.sender_id);
    }

    /**
     * Returns the package versionCode; a lookup failure for the app's own package is rethrown as
     * an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // The preferences file is named after this class, so loadRegistrationId and the instance
        // methods share one store.
        return context.getSharedPreferences(CloudMessagingService.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
        RtuLog.d(TAG, "new registrationID: " + registrationId);
        RtuLog.i("RAISE_EVENT", "CloudMessagingService -> EVENT_NEW_GMC_REGISTRATION");
        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_NEW_GMC_REGISTRATION,
                new Intent().putExtra("extra_registration_id", registrationId));
    }

    /**
     * Returns "" when nothing is stored; unlike getRegistrationId it does not check the saved app
     * version.
     */
    public static String loadRegistrationId(Context context) {
        String id = getGcmPreferences(context).getString(CloudMessagingService.PROPERTY_REG_ID, "");
        RtuLog.d(TAG, "obtained registrationID: " + id);
        return id;
    }
}
