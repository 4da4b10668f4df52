package br.com.renrabex.taxifonecliente.remote.model.totem;

import br.com.renrabex.taxifonecliente.remote.model.TaxiCallResponse;

import org.simpleframework.xml.Root;

/**
 * Same answer as the app's call: status, error, code and obs.
 */
@Root(strict = false)
public class TotemCallResponse extends TaxiCallResponse {

    public TotemCallResponse() {
    }
}
