// Stand-in for the Facebook SDK (a sign-in service, not served here): routes activity results to logins; the stand-in login opens no activity, so there is never one to route.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when the result belonged to a pending login; with the stand-in none is ever pending. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
