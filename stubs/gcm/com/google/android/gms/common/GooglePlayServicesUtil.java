package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (not available here).
 *
 * Setting: by default Play services count as missing (SERVICE_MISSING), like a device without
 * them, so the app keeps its wake-up socket. The system property "stub.gcm.available" set to
 * "true" (-Dstub.gcm.available=true, or System.setProperty in a test) turns push on: the check
 * then answers SUCCESS and GoogleCloudMessaging.register hands out tokens.
 */
public class GooglePlayServicesUtil {

    private static final String AVAILABLE_PROPERTY = "stub.gcm.available";

    public static int isGooglePlayServicesAvailable(Context context) {
        return Boolean.getBoolean(AVAILABLE_PROPERTY) ? ConnectionResult.SUCCESS
                : ConnectionResult.SERVICE_MISSING;
    }
}
