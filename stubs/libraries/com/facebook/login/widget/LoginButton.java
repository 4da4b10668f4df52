// Stand-in for the Facebook SDK (a sign-in service, not served here; no network): a login button; a click logs in the stand-in user named by system property facebook.standin.id (onSuccess), or cancels (onCancel) when none is set.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    /** System property with the id of the user a click logs in; unset or empty means the user cancels. */
    private static final String PROPERTY_ID = "facebook.standin.id";
    private static final String DEFAULT_TEXT = "Entrar com o Facebook";

    private final List<String> readPermissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;
    private Fragment fragment;

    public LoginButton(Context context) {
        super(context);
        setDefaultText();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultText();
    }

    private void setDefaultText() {
        if (getText() == null || getText().length() == 0) {
            setText(DEFAULT_TEXT);
        }
    }

    public void setReadPermissions(String... permissions) {
        readPermissions.clear();
        readPermissions.addAll(Arrays.asList(permissions));
    }

    /** The fragment the login is started from; the stand-in opens no login screen, so it is only kept. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
    }

    /** Runs the app's own click listener, if any, then the login. */
    @Override
    public boolean performClick() {
        super.performClick();
        logIn();
        return true;
    }

    /**
     * Without a registered callback nothing happens. Before FacebookSdk.sdkInitialize: onError.
     * With facebook.standin.id set: a new current AccessToken for that user, granted
     * "public_profile" and the read permissions, goes to onSuccess. Otherwise: onCancel.
     */
    private void logIn() {
        FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        if (!FacebookSdk.isInitialized()) {
            target.onError(new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first."));
            return;
        }
        String userId = System.getProperty(PROPERTY_ID, "").trim();
        if (userId.isEmpty()) {
            target.onCancel();
            return;
        }
        List<String> granted = new ArrayList<String>(readPermissions);
        granted.add("public_profile");
        AccessToken token = new AccessToken("standin-" + userId + "-" + System.currentTimeMillis(), userId, granted);
        AccessToken.setCurrentAccessToken(token);
        target.onSuccess(new LoginResult(token));
    }
}
