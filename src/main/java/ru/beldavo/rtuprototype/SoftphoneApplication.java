/*
 * Sets up app-wide state once per process: the Api library is initialised before super.onCreate,
 * logging before the softphone manager, which is created, initialised and exposed here.
 */
package ru.beldavo.rtuprototype;

import android.app.Application;

import com.atlassian.jconnect.droid.Api;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class SoftphoneApplication	// application lifecycle
    extends Application {

    private SoftphoneManager mSoftphoneManager;

    @Override
    public void onCreate() {
        Api.init(this);
        super.onCreate();

        RtuLog.create(this);

        mSoftphoneManager = new SoftphoneManager(this);
        mSoftphoneManager.init();
    }

    public SoftphoneManager getSoftphoneManager() {
        return mSoftphoneManager;
    }

    /**
     * Tears down the shared manager; getSoftphoneManager still returns the same object afterwards.
     */
    public void destroySM() {
        mSoftphoneManager.destroy();
    }
}
