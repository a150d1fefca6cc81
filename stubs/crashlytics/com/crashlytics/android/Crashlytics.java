package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (the SDK is not available here): once an enabled instance is installed
 * with Fabric.with, keys and log lines go to the Android log under the tag "Crashlytics".
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile Crashlytics sInstalled;

    private final boolean mDisabled;

    private Crashlytics(boolean disabled) {
        mDisabled = disabled;
    }

    @Override
    protected void onInstalled(Context context) {
        sInstalled = this;
    }

    private static boolean isEnabled() {
        Crashlytics installed = sInstalled;
        return installed != null && !installed.mDisabled;
    }

    public static void setString(String key, String value) {
        if (isEnabled()) {
            Log.i(TAG, key + " = " + value);
        }
    }

    public static void log(String message) {
        if (isEnabled()) {
            Log.i(TAG, message);
        }
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mDisabled);
        }
    }
}
