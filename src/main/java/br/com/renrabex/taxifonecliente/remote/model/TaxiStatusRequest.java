/*
 * Builds the parameters of a taxi status request: company id, re, name and mobile from the
 * constructor, plus a message for the driver set through setMsgDriver. All of them are added to
 * AndroidRequest's own parameters, and both forms send the same five keys.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class TaxiStatusRequest extends AndroidRequest {
	
	private String companyId;
	
	private String re;
	
	private String name;
	
	private String mobile;
	
	/**
	 * No constructor sets this; it goes out as msg_driver, null unless setMsgDriver was called.
	 */
	private String msgDriver;
	
	public TaxiStatusRequest(){}
	
	public TaxiStatusRequest(String companyId, String re, String name, String mobile) {
		this();
		this.companyId = companyId;
		this.re = re;
		this.name = name;
		this.mobile = mobile;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getRe() {
		return re;
	}

	public void setRe(String re) {
		this.re = re;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams rp = super.getRequestParams();
		
		rp.put("companyid", getCompanyId());
		rp.put("re", getRe());
		rp.put("name", getName());
		rp.put("mobile", getMobile());
		rp.put("msg_driver", getMsgDriver());
		
		return rp;
	}
	
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> rp = super.getParams();
		
		rp.put("companyid", getCompanyId());
		rp.put("re", getRe());
		rp.put("name", getName());
		rp.put("mobile", getMobile());
		rp.put("msg_driver", getMsgDriver());
		
		return rp;
	}

	public String getMsgDriver() {
		return msgDriver;
	}

	public void setMsgDriver(String msgDriver) {
		this.msgDriver = msgDriver;
	}
	
	
}
