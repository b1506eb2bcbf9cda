// Stand-in for the Google Play services SDK, used under Robolectric.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The stand-in has no screen that could resolve an error.
     */
    public PendingIntent getResolution() {
        return null;
    }
}
