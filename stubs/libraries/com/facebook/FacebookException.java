// Stand-in for the Facebook SDK (a sign-in service, not served here): the error a login or Graph call reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
