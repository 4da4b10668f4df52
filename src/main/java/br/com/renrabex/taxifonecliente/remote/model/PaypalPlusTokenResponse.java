/*
 * Reads a token element beside the inherited status, error and msg; the token stays null when the
 * element is absent.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class PaypalPlusTokenResponse extends GenericResponse {

	@Element(name="token", required=false)
	private String token;

	public PaypalPlusTokenResponse(){}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
