package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Sends companyid, re, name and mobile (as TaxiAgendaRequest), plus the ride code and the reason.
 */
public class TaxiCancelRequest extends TaxiAgendaRequest {

	private String code;

	private String reason;

	public TaxiCancelRequest(){}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();

		params.put("code", code);
		params.put("reason", reason);

		return params;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
