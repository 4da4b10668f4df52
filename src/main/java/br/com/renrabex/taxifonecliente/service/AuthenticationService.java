/*
 * Manages the session state kept in preferences and in the Facebook SDK. Logout rewrites the
 * stored "account" LoginRequest, signs out of Facebook when needed and clears the in-session login
 * flag. The other methods answer questions about that same stored account or about the Facebook
 * token.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class AuthenticationService {

	public void authenticate(String email, String password) {

	}

	/**
	 * Keeps the stored account but strips credentials from it. Because the password is nulled,
	 * thereAreUserAndPasswordSaved returns false after logout.
	 */
	public void logout(Context context) {
		LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
		account.setPassword(null);

		// Facebook-linked accounts also lose companyid and re. Accounts without a Facebook user id
		// keep them.
		if (!StringUtils.isNullOrEmpty(account.getFacebookUserId())) {
			account.setCompanyid(null);
			account.setRe(null);
		}

		PreferencesUtils.setObject("account", account);
		logoutFromFacebook(context);
		TaxifoneClientApplication.setLoginDoneInCurrentSession(false);
	}

	public void logoutFromFacebook(Context context) {
		// The SDK logout runs only when a Facebook app id is configured and a current access token
		// exists.
		if (!StringUtils.isNullOrEmpty(context.getResources().getString(R.string.facebook_app_id)) && isLoggedWithFacebook()) {
			LoginManager.getInstance().logOut();
		}
	}

	public boolean isLoggedWithFacebook() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public boolean thereAreUserAndPasswordSaved() {
		LoginRequest existingLogin = PreferencesUtils.getObject("account", LoginRequest.class);
		return existingLogin != null && !StringUtils.isNullOrEmpty(existingLogin.getPassword());
	}

	public boolean isFacebookEnabled(ConfigResponse config) {
		return config.showParticular() && config.showFacebook() && TaxifoneClientApplication.isFacebookEnabled();
	}

}
