/*
 * Adds email and password to the inherited parameter map. Both start null and getParams puts them
 * even when unset, so the two keys are always present, possibly with null values.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Sends companyid, re and mobile, plus email and password.
 */
public class SetPasswordRequest extends ConfigRequest {

	private String email;

	private String password;

	public SetPasswordRequest(){}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();

		params.put("email", email);
		params.put("password", password);

		return params;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
