/*
 * Adds name, email, password and mobile to what GenericResponse reads, each from an optional
 * element of the same name, so any of them is null when the server leaves it out. The root is not
 * strict, so other elements are skipped without error.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Data registered for a company id and RE. A null password means the account has none yet.
 */
@Root(strict=false)
public class CheckCorporateRegistryResponse extends GenericResponse {

	@Element(name="name", required=false)
	private String name;

	@Element(name="email", required=false)
	private String email;

	@Element(name="password", required=false)
	private String password;

	@Element(name="mobile", required=false)
	private String mobile;

	public CheckCorporateRegistryResponse(){}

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
