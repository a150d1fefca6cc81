package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's kit base class (the Fabric SDK is not available here).
 */
public abstract class Kit {

    /** Called by {@link Fabric#with} for each kit it installs. */
    protected abstract void onInstalled(Context context);
}
