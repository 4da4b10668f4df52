package br.com.renrabex.taxifonecliente.remote.model;

/**
 * Sends the account's companyid, re and mobile, the same keys TaxiAgendaRequest sends (name stays
 * null and is left out).
 */
public class ConfigRequest extends TaxiAgendaRequest {

	public ConfigRequest(){}
}
