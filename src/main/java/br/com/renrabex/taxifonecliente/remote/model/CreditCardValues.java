package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * A stored credit card: the fields of CreditCard but the security code, plus the holder's CPF.
 * Equal by alias.
 */
public class CreditCardValues extends CreditCard {

	private String holderCpf;

	public CreditCardValues(){}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();
		params.put("ccred_cpf", holderCpf);

		return params;
	}

	@Override
	public int hashCode() {
		return getAlias() == null ? 0 : getAlias().hashCode();
	}

	public String getHolderCpf() {
		return holderCpf;
	}

	public void setHolderCpf(String holderCpf) {
		this.holderCpf = holderCpf;
	}
}
