package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Sends companyid, re and mobile, plus fcbkid (the key LoginRequest uses for the same id).
 */
public class CheckAuthRequest extends ConfigRequest {

	private String facebookUserId;

	public CheckAuthRequest(String companyId, String re, String mobile, String facebookUserId) {
		setCompanyId(companyId);
		setRe(re);
		setMobile(mobile);
		this.facebookUserId = facebookUserId;
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();

		params.put("fcbkid", facebookUserId);

		return params;
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}
}
