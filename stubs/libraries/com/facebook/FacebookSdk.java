// Stand-in for the Facebook SDK (a sign-in service, not served here; no network): remembers that the SDK was started and with which context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    /** Read by the stand-in's login button: a login needs the SDK started first. */
    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
