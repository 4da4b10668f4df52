/*
 * Maps the login server answer. Simple XML fills each field by its element name and skips absent
 * elements (strict=false, required=false), so any field may stay null. Two helpers compare strings
 * against fixed values: the inherited status against "3", meaning the PIN is not validated, and
 * the account type against "corporate".
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Answer of login (login, registry and update). Also stored as JSON; the fields email, name,
 * mobile, cpf, companyid, re and gender have the names LoginRequest uses.
 */
@Root(strict=false)
public class LoginResponse extends GenericResponse {

	/**
	 * Compared with the inherited status. It is a separate outcome from the success value "1", so
	 * isStatusSuccess is false for it.
	 */
	public static final String STATUS_PIN_NOT_VALIDATED = "3";
	/**
	 * Matched exactly and case-sensitively; any other value, or none, counts as not corporate.
	 */
	public static final String ACCOUNT_TYPE_CORPORATE = "corporate";

	/**
	 * Text as received; no format is checked here.
	 */
	@Element(name="pin", required=false)
	private String pin;

	@Element(name="name", required=false)
	private String name;

	@Element(name="email", required=false)
	private String email;

	@Element(name="mobile", required=false)
	private String mobile;

	@Element(name="gender", required=false)
	private String gender;

	/**
	 * Text as received; no format or check digit is validated here.
	 */
	@Element(name="cpf", required=false)
	private String cpf;

	@Element(name="companyid", required=false)
	private String companyid;

	@Element(name="re", required=false)
	private String re;

	@Element(name="account_type", required=false)
	private String accountType;

	/**
	 * Kept as raw text; this class does not parse it.
	 */
	@Element(name="empresas", required=false)
	private String empresas;

	/**
	 * Boxed Long so a missing element stays null instead of 0, letting callers tell "no default"
	 * from an id of 0.
	 */
	@Element(name="empresa_id_default", required=false)
	private Long empresaIdDefault;

	@Element(name="unidade_id_default", required=false)
	private Long unidadeIdDefault;

	@Element(name="departamento_id_default", required=false)
	private Long departamentoIdDefault;

	/**
	 * Text, unlike the three id defaults above, which are Long.
	 */
	@Element(name="centro_custo_default", required=false)
	private String centroCustoDefault;

	/**
	 * Kept as text and not parsed, like paypal_plus_remcard below.
	 */
	@Element(name="paypal_plus_balance", required=false)
	private String paypalPlusBalance;

	@Element(name="paypal_plus_remcard", required=false)
	private String paypalPlusRememberedCards;

	public LoginResponse(){}

	public boolean isStatusPinNotValidated() {
		// Reads status through getStatus because the field is private in GenericResponse; a null
		// status gives false.
		return STATUS_PIN_NOT_VALIDATED.equals(getStatus());
	}

	public boolean isAccountTypeCorporate() {
		// Constant first, so a null accountType gives false instead of throwing.
		return ACCOUNT_TYPE_CORPORATE.equals(accountType);
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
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

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getEmpresas() {
		return empresas;
	}

	public void setEmpresas(String empresas) {
		this.empresas = empresas;
	}

	public Long getEmpresaIdDefault() {
		return empresaIdDefault;
	}

	public void setEmpresaIdDefault(Long empresaIdDefault) {
		this.empresaIdDefault = empresaIdDefault;
	}

	public Long getUnidadeIdDefault() {
		return unidadeIdDefault;
	}

	public void setUnidadeIdDefault(Long unidadeIdDefault) {
		this.unidadeIdDefault = unidadeIdDefault;
	}

	public Long getDepartamentoIdDefault() {
		return departamentoIdDefault;
	}

	public void setDepartamentoIdDefault(Long departamentoIdDefault) {
		this.departamentoIdDefault = departamentoIdDefault;
	}

	public String getCentroCustoDefault() {
		return centroCustoDefault;
	}

	public void setCentroCustoDefault(String centroCustoDefault) {
		this.centroCustoDefault = centroCustoDefault;
	}

	public String getPaypalPlusBalance() {
		return paypalPlusBalance;
	}

	public void setPaypalPlusBalance(String paypalPlusBalance) {
		this.paypalPlusBalance = paypalPlusBalance;
	}

	public String getPaypalPlusRememberedCards() {
		return paypalPlusRememberedCards;
	}

	public void setPaypalPlusRememberedCards(String paypalPlusRememberedCards) {
		this.paypalPlusRememberedCards = paypalPlusRememberedCards;
	}
}
