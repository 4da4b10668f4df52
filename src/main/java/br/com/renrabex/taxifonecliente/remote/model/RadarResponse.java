package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * carlist holds the taxis as JSON objects separated by commas, without the enclosing brackets;
 * eta is the boarding time in minutes, as text.
 */
@Root(strict=false)
public class RadarResponse extends GenericResponse {

	@Element(name="carlist", required=false)
	private String carlist;

	@Element(name="eta", required=false)
	private String eta;

	public RadarResponse(){}

	public String getCarlist() {
		return carlist;
	}

	public void setCarlist(String carlist) {
		this.carlist = carlist;
	}

	public String getEta() {
		return eta;
	}

	public void setEta(String eta) {
		this.eta = eta;
	}
}
