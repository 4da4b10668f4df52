/*
 * Base for the totem requests. It sets the device to Totem and adds totemId to the parameters
 * AndroidRequest builds. TotemCallRequest and TotemCancelRequest extend getRequestParams by
 * calling this one first.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

import br.com.renrabex.taxifonecliente.remote.model.AndroidRequest;

import com.loopj.android.http.RequestParams;

public class TotemRequest extends AndroidRequest {
    private String totemId;

    public TotemRequest() {
        // Pelo menos desta forma, tudo que for enviado, é "Totem".
        this.setDevice("Totem");
    }

    public String getTotemId() {
        return totemId;
    }

    public void setTotemId(String totemId) {
        this.totemId = totemId;
    }

    public RequestParams getRequestParams() {
        RequestParams rp = super.getRequestParams();
        rp.put("totemId", this.getTotemId());
        return rp;
    }
}
