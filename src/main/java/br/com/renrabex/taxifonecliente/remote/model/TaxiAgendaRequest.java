/*
 * Builds the parameters of an agenda request from a company id, re, name and mobile, added on top
 * of AndroidRequest's own. Both parameter forms send the same four keys, so a change to one has to
 * be mirrored in the other.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class TaxiAgendaRequest extends AndroidRequest {
	
	private String companyId;
	
	private String re;
	
	private String name;
	
	private String mobile;
	
	
	public TaxiAgendaRequest(){}
	
	/**
	 * mobile stays null until setMobile is called, and both forms still add the mobile key.
	 */
	public TaxiAgendaRequest(String companyId, String re, String name){
		this();
		this.companyId = companyId;
		this.re = re;
		this.name = name;
	}
	
	/**
	 * Unlike the three-argument form it does not call this(), which changes nothing because the
	 * no-argument constructor is empty.
	 */
	public TaxiAgendaRequest(String companyId, String re, String name,String mobile) {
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

	@Override
	public RequestParams getRequestParams() {
		RequestParams rp = super.getRequestParams();
		
		rp.put("companyid", getCompanyId());
		rp.put("re", getRe());
		rp.put("name", getName());
		rp.put("mobile", getMobile());
		
		return rp;
	}
	
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> rp = super.getParams();
		
		rp.put("companyid", getCompanyId());
		rp.put("re", getRe());
		rp.put("name", getName());
		rp.put("mobile", getMobile());
		return rp;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	
}
