// Stand-in for the Facebook SDK (a sign-in service, not served here): the outcome of a login (success, cancel or error).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
