/*
 * Drives a periodic connection check. startAlarm has AlarmManager broadcast a private action every
 * ten minutes, waking the device if needed. The receiver registered for that action then raises
 * EVENT_CHECK_TCP_CONNECTION through the softphone event manager while it holds a partial wake
 * lock. Because the constructor registers the receiver, the owner must call unregister exactly
 * once when done; WakeUpService calls cancelAlarm first.
 */
package ru.beldavo.rtuprototype.wakeup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class WakeUpIterator extends BroadcastReceiver {

	private final static String ACTION = "ru.beldavo.rtuclient.wakeup.iterate";

	/**
	 * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
	 */
	private final static long INTERVAL = 10 * 60 * 1000;

    private final Context mContext;

    private final SoftphoneManager mSoftphoneManager;

    public WakeUpIterator(Context context) {
        mContext = context;
        mSoftphoneManager = SoftphoneManager.get(mContext);
        mContext.registerReceiver(this, new IntentFilter(ACTION));
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(ACTION)) {

			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// Keeps the CPU running while the event is raised; the lock is released as soon as
			// raiseNewEvent returns.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			wl.acquire();

			RtuLog.i("RAISE_EVENT", "WakeUpIterator -> EVENT_CHECK_TCP_CONNECTION");
			mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_CHECK_TCP_CONNECTION);
			
			wl.release();
		}
	}

	public void startAlarm() {
	    AlarmManager am = (AlarmManager) mContext
	            .getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(ACTION);
	    PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
	    // The first broadcast fires at once, then one every INTERVAL.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, pi);
	}

	public void cancelAlarm() {
		Intent intent = new Intent(ACTION);
		// Uses the same action and request code 0 as startAlarm, so AlarmManager matches and
		// cancels that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
    public void unregister() {
        mContext.unregisterReceiver(this);
    }
}
