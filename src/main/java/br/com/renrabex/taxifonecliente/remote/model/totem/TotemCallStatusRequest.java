package br.com.renrabex.taxifonecliente.remote.model.totem;

/**
 * Sends the call code with the totemId and other parameters, as TotemCancelRequest.
 */
public class TotemCallStatusRequest extends TotemCancelRequest {

    public TotemCallStatusRequest() {
    }
}
