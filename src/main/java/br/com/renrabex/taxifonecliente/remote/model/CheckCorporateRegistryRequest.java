package br.com.renrabex.taxifonecliente.remote.model;

/**
 * Sends companyid and re.
 */
public class CheckCorporateRegistryRequest extends ConfigRequest {

	public CheckCorporateRegistryRequest(){}
}
