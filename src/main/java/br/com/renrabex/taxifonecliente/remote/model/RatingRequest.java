/*
 * Builds the parameters of a rating request: company id, re, mobile, code, rating and an obs note,
 * added on top of AndroidRequest's own parameters. Only the map form can also carry the
 * wontRateNow flag.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class RatingRequest extends AndroidRequest {
	
	private String companyId;
	private String re;
	private String mobile;
	private String code;
	private String rating;
	private String obs;
	/**
	 * Boxed so that null can mean "not set", which keeps the key out of the map entirely.
	 */
	private Boolean wontRateNow;
	
	public RatingRequest(){}
	
	/**
	 * Leaves wontRateNow null, so the flag is sent only after setWontRateNow is called.
	 */
	public RatingRequest(String companyId, String re, String mobile, String code, String rating, String obs) {
		this.companyId = companyId;
		this.re = re;
		this.mobile = mobile;
		this.code = code;
		this.rating = rating;
		this.obs = obs;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams rp = super.getRequestParams();
		
		rp.put("companyid", getCompanyId());
		rp.put("re", getRe());
		rp.put("mobile", getMobile());
		rp.put("code", getCode());
		rp.put("rating", getRating());
		rp.put("obs", getObs());
		
		return rp;
	}
	
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> rp = super.getParams();
		
		rp.put("companyid", getCompanyId());
		rp.put("re", getRe());
		rp.put("mobile", getMobile());
		rp.put("code", getCode());
		rp.put("rating", getRating());
		rp.put("obs", getObs());
		// Sent as the string "true" or "false".
		if(wontRateNow != null){
			rp.put("wontRateNow", wontRateNow.toString());
		}
		
		return rp;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public Boolean getWontRateNow() {
		return wontRateNow;
	}

	public void setWontRateNow(Boolean wontRateNow) {
		this.wontRateNow = wontRateNow;
	}
	
	
}
