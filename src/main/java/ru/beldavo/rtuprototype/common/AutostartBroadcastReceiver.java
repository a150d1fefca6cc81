/*
 * When its broadcast arrives, starts CustomService with the silent-start extra. It does this only
 * if a saved RtuProfile exists, the SoftphoneManager reports a logged-in state and the autostart
 * preference is on. Otherwise the broadcast is ignored.
 */
package ru.beldavo.rtuprototype.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import ru.beldavo.rtuprototype.CustomService;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class AutostartBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = AutostartBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        RtuProfile rtuProfile = RtuProfile.loadAccount(context);
        SoftphoneManager softphoneManager = SoftphoneManager.get(context);
        if (rtuProfile != null && softphoneManager.isLoggedIn()) {
            SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
            // A missing "autostart" key counts as enabled, so autostart stays on until the
            // preference is saved as false.
            boolean autoStart = pref.getBoolean("autostart", true);
            Log.d(TAG, "Autostart " + (autoStart ? "enabled" : "disabled"));

            if (autoStart) {
                try {
                    final Intent serviceIntent = new Intent(context, CustomService.class);
                    // Sets CustomService's own silent-start flag; the receiver does nothing else
                    // with it.
                    serviceIntent.putExtra(CustomService.EXTRA_SILENT_START, true);
                    context.startService(serviceIntent);
                    Log.d(TAG, "starting a service: " + serviceIntent.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Something went wrong", e);
                }
            }
        }
    }
}
