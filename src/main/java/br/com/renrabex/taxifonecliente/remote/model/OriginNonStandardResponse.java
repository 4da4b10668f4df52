package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The originNonStandard answer carries config elements (status, error, desconto, desconto_msg,
 * desconto_valor, fixed_price, ride_cost_descr_particular, ride_cost_descr_company) that override
 * the stored config for one call, read by the same fields, plus a message for the user.
 */
@Root(strict=false)
public class OriginNonStandardResponse extends ConfigResponse {

	@Element(name="msg", required=false)
	private String msg;

	public OriginNonStandardResponse(){}

	public boolean isStatusSuccess() {
		return GenericResponse.STATUS_SUCCESS.equals(getStatus());
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
