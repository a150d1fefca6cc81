/*
 * Unregisters the stored profile from push messaging on the RTU server in a background service,
 * calling the profile's unregisterGcmOnRtu. While the network is down or that call fails, the
 * service re-sends the same intent to itself a minute later. The retry budget travels inside the
 * intent's counter extra, so each re-delivery carries the remaining count.
 */
package ru.beldavo.rtuprototype;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class RtuGcmLogoutService
	extends IntentService
{
	/**
	 * Posts to the main looper rather than the worker thread, whose looper stops once the service
	 * has handled its queue.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static final String PROFILE = "rtu_profile";
	public static final String COUNTER = "counter";

	public RtuGcmLogoutService() {
		this(RtuGcmLogoutService.class.getSimpleName());
	}

	public RtuGcmLogoutService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        // Waiting for the network re-sends the intent unchanged, so these waits don't use up the
        // counter.
        if (!Utils.isNetworkConnected(this)) {
            // no connection: try again in a minute
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService(intent);
				}
            }, 60000);
        }
        else {
            RtuProfile profile = intent.getParcelableExtra(PROFILE);
            int counter = intent.getIntExtra(COUNTER, 60);

            // The post-decrement tests the old value: a counter of 1 still makes one attempt and
            // stores 0, so the next delivery skips. The default of 60 gives at most 60 attempts a
            // minute apart. A null profile or a successful call ends the retries.
            if (profile != null && counter-- > 0) {
                if (!profile.unregisterGcmOnRtu()) {
                    // logout failed: retry in a minute with one attempt less
                    intent.putExtra(COUNTER, counter);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startService(intent);
                        }
                    }, 60000);
                }
            }
        }
	}
}
