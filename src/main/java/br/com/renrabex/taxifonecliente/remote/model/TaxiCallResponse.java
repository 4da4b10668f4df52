/*
 * Adds the ride code and obs to the inherited status fields, plus a check for status "9".
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of call: status ("1" success, "9" authentication error), error, the ride code and obs.
 */
@Root(strict=false)
public class TaxiCallResponse extends GenericResponse {

	/**
	 * A different value from GenericResponse's success value "1".
	 */
	public static final String STATUS_AUTHENTICATION_ERROR = "9";

	@Element(name="code", required=false)
	private String code;

	@Element(name="obs", required=false)
	private String obs;

	public TaxiCallResponse(){}

	/**
	 * Reads the inherited status through getStatus; a null status or "1" gives false.
	 */
	public boolean isStatusAuthenticationError() {
		return STATUS_AUTHENTICATION_ERROR.equals(getStatus());
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}
}
