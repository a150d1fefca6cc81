package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (the Fabric SDK is not available here): installs the kits.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onInstalled(context);
        }
    }
}
