package ru.beldavo.rtuprototype;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.linphone.core.LinphoneCore;

import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Drives the Linphone core: calls LinphoneCore.iterate() again and again on the main thread, often
 * while a call or a registration is under way (fast) and seldom otherwise. It stops by itself once
 * the core is gone.
 */
public class LcIterator {
    private static final long FAST_INTERVAL = 20;
    private static final long SLOW_INTERVAL = 1000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mInterval;

    private final Runnable mIterate = new Runnable() {
        @Override
        public void run() {
            LinphoneCore lc = SoftphoneManager.get(mContext).getLC();
            if (lc != null) {
                lc.iterate();
                mHandler.postDelayed(this, mInterval);
            }
        }
    };

    public LcIterator(Context context) {
        mContext = context;
    }

    public void startHandler(boolean fast) {
        mInterval = fast ? FAST_INTERVAL : SLOW_INTERVAL;
        mHandler.removeCallbacks(mIterate);
        mHandler.post(mIterate);
    }

    public void stopHandler() {
        mHandler.removeCallbacks(mIterate);
    }
}
