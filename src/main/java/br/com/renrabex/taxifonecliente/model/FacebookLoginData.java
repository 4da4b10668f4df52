package br.com.renrabex.taxifonecliente.model;

/**
 * Facebook login data kept in the preferences (as JSON, through Preferences.user).
 */
public class FacebookLoginData {

	public FacebookLoginData() {
	}
}
