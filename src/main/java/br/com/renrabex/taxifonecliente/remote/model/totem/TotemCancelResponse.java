package br.com.renrabex.taxifonecliente.remote.model.totem;

import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;

import org.simpleframework.xml.Root;

/**
 * Same answer as the app's cancel: status and error.
 */
@Root(strict = false)
public class TotemCancelResponse extends TaxiCancelResponse {

    public TotemCancelResponse() {
    }
}
