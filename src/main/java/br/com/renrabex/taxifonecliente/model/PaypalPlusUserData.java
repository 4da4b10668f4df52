package br.com.renrabex.taxifonecliente.model;

import java.io.Serializable;

/**
 * The card holder's data handed to the PayPal Plus payment selection frame, and kept in the
 * preferences after a card is validated.
 */
public class PaypalPlusUserData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String firstName;
	public String lastName;
	public String cpf;
	public String email;
	public String phone;
}
