/*
 * Carries the XML reply of the online account check. Simple XML fills the fields; strict=false
 * lets unknown elements through, and since every element is optional, any field may be null.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * bean de resposta da checagem dos dados do usuario online
 */
@Root(strict=false)
public class CheckAuthResponse {
	
	@Element(name="password_status", required=false)
	private String passwordStatus;
	
	@Element(required=false)
	private String error;
	
	@Element(name="email", required=false)
	private String email;

	/**
	 * True only when password_status is exactly "1" and email is non-empty; status "1" with email
	 * "" gives false, as does status "0" with any email.
	 */
	public boolean isAuthDataOk(){
		return passwordStatus != null && passwordStatus.equals("1") && email!=null && email.length()!=0;
	}
	
	public String getPasswordStatus() {
		return passwordStatus;
	}

	public void setPasswordStatus(String passwordStatus) {
		this.passwordStatus = passwordStatus;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
