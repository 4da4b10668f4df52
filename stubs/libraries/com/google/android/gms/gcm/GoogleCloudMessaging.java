// Stand-in for Google Play services GCM (not served here): holds the token scope constant used when registering for push messages.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    /** Scope of a token that lets the sender push GCM messages to this app. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
