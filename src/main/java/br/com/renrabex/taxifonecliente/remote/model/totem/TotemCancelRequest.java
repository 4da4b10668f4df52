/*
 * Totem request that cancels a call by posting the inherited parameters plus the call's code.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

import com.loopj.android.http.RequestParams;

public class TotemCancelRequest extends TotemRequest {

    private String code;

    public TotemCancelRequest() {
    }

    /**
     * Calls super first so totemId and the base fields go out together with code.
     */
    public RequestParams getRequestParams() {
        RequestParams rp = super.getRequestParams();
        rp.put("code", this.getCode());
        return rp;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
