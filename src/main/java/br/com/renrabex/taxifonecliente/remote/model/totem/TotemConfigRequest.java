/*
 * Totem request with no fields of its own, so it posts only inherited parameters.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

public class TotemConfigRequest extends TotemRequest {
    public TotemConfigRequest() {
    }

}
