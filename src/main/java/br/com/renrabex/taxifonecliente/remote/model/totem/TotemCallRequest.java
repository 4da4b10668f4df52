/*
 * Carries a taxi call made at a totem: nine text fields filled in for the request, plus a date.
 * getRequestParams extends the TotemRequest parameter chain with eight of those fields under the
 * server's key names. The Parcelable members let Android pass the request between components by
 * flattening the nine strings into one array, in a fixed order that the Parcel constructor reads
 * back.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;

import java.util.Date;

public class TotemCallRequest extends TotemRequest implements Parcelable {

    private String solicitante;

    private String passageiro;

    private String re;

    private String centroCusto;

    private String quarto;

    private String telefone;

    private String formaPagamento;

    private String obs;

    private String code;

    private Date date;

    public TotemCallRequest() {

    }

    /**
     * Fills the nine string fields in the same order the parcel uses; date is left null here and
     * set separately.
     */
    public TotemCallRequest(String solicitante, String passageiro, String re, String centroCusto, String quarto, String telefone, String formaPagamento, String obs, String code) {
        this.solicitante = solicitante;
        this.passageiro = passageiro;
        this.re = re;
        this.centroCusto = centroCusto;
        this.quarto = quarto;
        this.telefone = telefone;
        this.formaPagamento = formaPagamento;
        this.obs = obs;
        this.code = code;
    }

    /**
     * Calls super first so totemId and the inherited base parameters are present, then adds the
     * form fields under different key names. For example, solicitante goes out as caller and
     * quarto as suite.
     */
    public RequestParams getRequestParams() {
        RequestParams rp = super.getRequestParams();
        rp.put("caller", this.getSolicitante());
        rp.put("name", this.getPassageiro());
        rp.put("re", this.getRe());
        rp.put("centro_custo", this.getCentroCusto());
        rp.put("suite", this.getQuarto());
        rp.put("mobile", this.getTelefone());
        rp.put("payment", this.getFormaPagamento());
        rp.put("obs", this.getObs());
        return rp;
    }

    @Override
    public int describeContents() {
        // Zero flags that the parcel holds no file descriptors, only strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order is a contract with the Parcel constructor below: index 0 is solicitante
        // and index 8 is code. Reordering only one side silently swaps fields.
        dest.writeStringArray(new String[] {
                this.solicitante,
                this.passageiro,
                this.re,
                this.centroCusto,
                this.quarto,
                this.telefone,
                this.formaPagamento,
                this.obs,
                this.code
        });
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a parcel.
     * newArray only allocates, so every slot starts null.
     */
    public static final Creator<TotemCallRequest> CREATOR = new Creator<TotemCallRequest>() {

        public TotemCallRequest createFromParcel(Parcel in) {
            return new TotemCallRequest(in);
        }

        public TotemCallRequest[] newArray(int size) {
            return new TotemCallRequest[size];
        }
    };

    public TotemCallRequest(Parcel in) {
        // The length must stay 9 to match the written array, because readStringArray rejects a
        // destination array of a different length.
        String[] data = new String[9];

        in.readStringArray(data);
        this.solicitante = data[0];
        this.passageiro = data[1];
        this.re = data[2];
        this.centroCusto = data[3];
        this.quarto = data[4];
        this.telefone = data[5];
        this.formaPagamento = data[6];
        this.obs = data[7];
        this.code = data[8];
    }

    public String getSolicitante() {
        return solicitante;
    }

    public void setSolicitante(String solicitante) {
        this.solicitante = solicitante;
    }

    public String getPassageiro() {
        return passageiro;
    }

    public void setPassageiro(String passageiro) {
        this.passageiro = passageiro;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(String centroCusto) {
        this.centroCusto = centroCusto;
    }

    public String getQuarto() {
        return quarto;
    }

    public void setQuarto(String quarto) {
        this.quarto = quarto;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(String formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
