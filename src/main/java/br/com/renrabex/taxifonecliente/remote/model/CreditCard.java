/*
 * Holds a payment card and turns it into the form parameters the server expects: network, holder,
 * number, expiry and security code. The card is Serializable so it can be stored, and the
 * transient security code is left out of that.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class CreditCard implements Serializable {
	// The value the class had before securityCode became transient, so cards stored then still read.
	private static final long serialVersionUID = -2378946214587081177L;
	private String alias;
	private String network;
	private String holderName;
	private String number;
	private String expirationDate;
	// Kept in memory only: neither stored nor carried in an intent, the security code is typed in the taxi.
	private transient String securityCode;
	
	/**
	 * The alias is not sent. After a card is read back from storage its securityCode is null, so
	 * that parameter stays null until setSecurityCode is called again.
	 */
	public Map<String, Object> getParams(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ccred_bandeira", network);
		params.put("ccred_titular", holderName);
		params.put("ccred_numero", number);
		params.put("ccred_validade", expirationDate);
		params.put("ccred_cod_seguranca", securityCode);
		
		return params;
	}
	
	/**
	 * Cards match by alias alone: two cards with different numbers but the same alias are equal,
	 * and so are two cards whose aliases are both null.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof CreditCard){
			CreditCard outro = (CreditCard) obj;
			if(this.alias == null ? outro.alias == null : this.alias.equals(outro.alias)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gives at most the last four characters of the number: "4111111111111111" yields "1111",
	 * "123" is returned unchanged, and null or "" yields "".
	 */
	public String lastNumberDigits(){
		String lastDigits;
		if(number == null || number.length() == 0){
			lastDigits = "";
		}else {
			final int size = 4;
			if(number.length() <= size){
				lastDigits = number;
			} else {
				lastDigits = number.substring(number.length()-size, number.length());
			}
		}
		return lastDigits;
	}
	
	public String getNetwork() {
		return network;
	}
	public void setNetwork(String network) {
		this.network = network;
	}
	public String getHolderName() {
		return holderName;
	}
	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getSecurityCode() {
		return securityCode;
	}
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
