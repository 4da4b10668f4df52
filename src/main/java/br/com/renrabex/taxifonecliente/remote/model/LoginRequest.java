/*
 * Builds the parameters for the login, registry and update account actions, adding the user's
 * company, identity and credentials to whatever AndroidRequest already supplies. It offers two
 * forms that include different fields: getRequestParams fills the async HTTP client's
 * RequestParams, and getParams fills a plain map. empresasSerializadas is held on the request, but
 * neither form sends it.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import com.loopj.android.http.RequestParams;

import java.util.Map;

public class LoginRequest extends AndroidRequest {
	/**
	 * Values for action; the class does not check that action is one of them.
	 */
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_REGISTRY = "registry";
	public static final String ACTION_UPDATE = "update";
	/**
	 * Values for gender; setGender accepts any string.
	 */
	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	
	
	private String action;
	
	private String facebookUserId; 
	
	private String companyid;
	
	private String re;
	
	private String name;

	private String gender;
	
	private String mobile;
	
	private String email;
	
	private String cpf;
	
	private String password;
	
	private String newPassword;
	
	private String empresasSerializadas;
	
	public LoginRequest(){}
	
	/**
	 * Leaves gender, cpf, password, newPassword and facebookUserId null; set them through the
	 * setters before building parameters if they are needed.
	 */
	public LoginRequest(String action, String companyid, String re, String name, String mobile, String email) {
		this();
		this.action = action;
		this.companyid = companyid;
		this.re = re;
		this.name = name;
		this.mobile = mobile;
		this.email = email;
	}
	
	@Override
	public RequestParams getRequestParams() {
		RequestParams rp = super.getRequestParams();
		
		rp.put("action", getAction());
		rp.put("companyid", getCompanyid());
		rp.put("re", getRe());
		rp.put("name", getName());
		rp.put("mobile", getMobile());
		rp.put("email", getEmail());
		rp.put("cpf", getCpf());
		rp.put("password", password);
		
		return rp;
	}
	
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();
		
		params.put("action", getAction());
		params.put("companyid", getCompanyid());
		params.put("re", getRe());
		params.put("name", getName());
		params.put("gender", gender);
		params.put("mobile", getMobile());
		params.put("email", getEmail());
		params.put("cpf", getCpf());
		params.put("password", password);
		if(newPassword != null && !newPassword.isEmpty()){
			params.put("new_pswrd", newPassword);
		}
		if(facebookUserId != null && !facebookUserId.isEmpty()){
			params.put("fcbkid", facebookUserId);
		}
		
		return params;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCompanyid() {
		return companyid;
	}

	public void setCompanyid(String companyid) {
		this.companyid = companyid;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmpresasSerializadas() {
		return empresasSerializadas;
	}

	public void setEmpresasSerializadas(String empresasSerializadas) {
		this.empresasSerializadas = empresasSerializadas;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	} 
}
