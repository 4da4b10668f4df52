/*
 * Gives typed static getters and setters over the shared PreferencesUtils key-value store, one
 * pair per stored value: the app config, a force-update flag and a notification counter at the top
 * level, plus nested groups for user login data and PayPal data. Each getter reads the same key
 * its setter writes, and the classes hold no state of their own. The literal keys "config" and
 * "account" are also read and written directly through PreferencesUtils by AgendaDetailFragment,
 * so renaming one here means changing it there too.
 */
package br.com.renrabex.taxifonecliente.util;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.model.FacebookLoginData;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;

public class Preferences {
	/**
	 * Public, unlike the other top-level keys, so code outside this class can use the same key
	 * string.
	 */
	public static final String LAST_COMPLETE_CONFIG_UPDATE_TIME = "LAST_COMPLETE_CONFIG_UPDATE_TIME";
	private static final String NOTIFICATION_ID = "NOTIFICATION_ID_PREFS_KEY";
	private static final String FORCE_CONFIG_UPDATE = "configTracker.forceConfigUpdate";
	
	
	
	
	/**
	 * Same "config" key that AgendaDetailFragment reads and rewrites after a successful cancel, so
	 * both places see one shared ConfigResponse.
	 */
	public static ConfigResponse getConfigResponse() {
		return PreferencesUtils.getObject("config", ConfigResponse.class);
	}

	/**
	 * Setters here use plain setObject, while the user and paypal setters go through the
	 * RemovingIfNull variants.
	 */
	public static void setConfigResponse(ConfigResponse config) {
		PreferencesUtils.setObject("config", config);
	}

	public static boolean getForceConfigUpdate() {
		return PreferencesUtils.getBoolean(FORCE_CONFIG_UPDATE);
	}

	public static void setForceConfigUpdate(boolean isForceConfigUpdate) {
		PreferencesUtils.setBoolean(FORCE_CONFIG_UPDATE, isForceConfigUpdate);
	}

	/**
	 * Read, increment, write back, then return the new value: a stored 4 yields 5 and leaves 5
	 * stored, so consecutive calls give consecutive ids. Past Integer.MAX_VALUE, Java int
	 * arithmetic wraps the counter to a negative value.
	 */
	public static int nextNotificationId() {
		int notificationId = PreferencesUtils.getInt(NOTIFICATION_ID);
		notificationId++;
		PreferencesUtils.setInt(NOTIFICATION_ID, notificationId);
		return notificationId;
	}
	
	/**
	 * Login-related values; LOGIN_RESPONSE, FACEBOOK_LOGIN_DATA and LOGIN_DONE_ONCE are public
	 * keys, while the login request uses the literal "account".
	 */
	public static class user {
		public static final String LOGIN_RESPONSE = "USER_LOGIN_RESPONSE";
		public static final String FACEBOOK_LOGIN_DATA = "FACEBOOK_LOGIN_DATA";
		public static final String LOGIN_DONE_ONCE = "LOGIN_DONE_ONCE";

		public static LoginResponse getLoginResponse() {
			return PreferencesUtils.getObject(LOGIN_RESPONSE, LoginResponse.class);
		}
		
		public static void setLoginResponse(LoginResponse response) {
			PreferencesUtils.setObjectRemovingIfNull(LOGIN_RESPONSE, response);
		}
		
		/**
		 * "account" is the key AgendaDetailFragment reads directly to fill its cancel request.
		 */
		public static LoginRequest getLoginRequest() {
			return PreferencesUtils.getObject("account", LoginRequest.class);
		}
		
		public static void setLoginRequest(LoginRequest request) {
			PreferencesUtils.setObjectRemovingIfNull("account", request);
		}
		
		public static FacebookLoginData getFacebookLoginData() {
			return PreferencesUtils.getObject(FACEBOOK_LOGIN_DATA, FacebookLoginData.class);
		}
		
		public static void setFacebookLoginData(FacebookLoginData data) {
			PreferencesUtils.setObjectRemovingIfNull(FACEBOOK_LOGIN_DATA, data);
		}
		
		public static boolean getLoginDoneOnce() {
			return PreferencesUtils.getBoolean(LOGIN_DONE_ONCE);
		}

		public static void setLoginDoneOnce(boolean val) {
			PreferencesUtils.setBoolean(LOGIN_DONE_ONCE, val);
		}
	}
	
	
	/**
	 * PayPal values: two plain strings and one serialized PaypalPlusUserData object, each under
	 * its own public key.
	 */
	public static class paypal {
		public static final String PAYPAL_BILLING_AGREEMENT_ID = "PAYPAL_BILLING_AGREEMENT_ID";
		public static final String PAYPAL_USER_CPF = "PAYPAL_USER_CPF";
		public static final String PAYPAL_PLUS_USER_DATA = "PAYPAL_PLUS_USER_DATA";
		

		public static String getPaypalBillingAgreementId() {
			return PreferencesUtils.getString(PAYPAL_BILLING_AGREEMENT_ID);
		}

		public static void setPaypalBillingAgreementId(String value) {
			PreferencesUtils.setStringRemovingIfNull(PAYPAL_BILLING_AGREEMENT_ID, value);
		}

		public static String getPaypalUserCpf() {
			return PreferencesUtils.getString(PAYPAL_USER_CPF);
		}

		public static void setPaypalUserCpf(String value) {
			PreferencesUtils.setStringRemovingIfNull(PAYPAL_USER_CPF, value);
		}
		

		public static PaypalPlusUserData getPaypalPlusUserData() {
			return PreferencesUtils.getObject(PAYPAL_PLUS_USER_DATA, PaypalPlusUserData.class);
		}
		
		public static void setPaypalPlusUserData(PaypalPlusUserData value) {
			PreferencesUtils.setObjectRemovingIfNull(PAYPAL_PLUS_USER_DATA, value);
		}
		
	}
}
