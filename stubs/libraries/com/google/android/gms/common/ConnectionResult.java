// Stand-in for Google Play services common (not served here): the result code of a Play services check or connection.
package com.google.android.gms.common;

public final class ConnectionResult {

    /** The services are present and usable. The stand-in always answers this. */
    public static final int SUCCESS = 0;

    private final int errorCode;

    ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
