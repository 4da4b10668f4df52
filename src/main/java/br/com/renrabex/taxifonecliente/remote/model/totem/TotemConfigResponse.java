/*
 * Holds the totem's screen configuration, either deserialized from XML or built with defaults by
 * getInstance. Most settings are text flags where "1" turns a feature on, and they are read
 * through the show... methods and canCancel. Three fields are pipe-separated: centroCusto packs a
 * flag and an optional preset value, and the two payment fields list options that the list getters
 * split into strings. Fields absent from the reply stay null, and only some of the readers check
 * for that.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TotemConfigResponse {

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "particular", required = false)
    private String particular;

    @Element(name = "empresa", required = false)
    private String empresa;

    @Element(name = "accessibility", required = false)
    private String accessibility;

    @Element(name = "rate", required = false)
    private String rate;

    /**
     * The format is flag|preset, for example "1|ABC"; showCentroCusto and getPreDefinedCentroCusto
     * split it.
     */
    @Element(name = "centro_custo", required = false)
    private String centroCusto;

    @Element(name = "cpf", required = false)
    private String cpf;

    @Element(name = "quarto", required = false)
    private String quarto;

    @Element(name = "cancelar", required = false)
    private String cancelar;

    /**
     * Pipe-separated option list such as "Dinheiro|Cartao|Outros", split by getFormaPagamentoList.
     */
    @Element(name = "forma_pgto", required = false)
    private String formaPgto;

    @Element(name = "forma_pgto_empresa", required = false)
    private String formaPgtoEmpresa;

    @Element(name = "error", required = false)
    private String error;

    @Element(name = "image_splash", required = false)
    private String imageSplash;

    /**
     * Builds a fallback configuration without contacting the server. Status and most flags are
     * "1", but rate is "0", so showRate is false. Both payment lists hold three options, and error
     * and imageSplash stay null.
     */
    public static TotemConfigResponse getInstance() {

        TotemConfigResponse instance = new TotemConfigResponse();

        instance.setStatus("1");
        instance.setParticular("1");
        instance.setEmpresa("1");
        instance.setAccessibility("1");
        instance.setRate("0");
        instance.setCentroCusto("1");
        instance.setCpf("1");
        instance.setFormaPgto("Dinheiro|Cartao|Outros");
        instance.setFormaPgtoEmpresa("Dinheiro|Cartao|Outros");
        instance.setQuarto("1");
        instance.setCancelar("1");

        return instance;
    }

    public TotemConfigResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getParticular() {
        return particular;
    }

    public void setParticular(String particular) {
        this.particular = particular;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getAccessibility() {
        return accessibility;
    }

    public void setAccessibility(String accessibility) {
        this.accessibility = accessibility;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(String centroCusto) {
        this.centroCusto = centroCusto;
    }

    public String getFormaPgto() {
        return formaPgto;
    }

    public void setFormaPgto(String formaPgto) {
        this.formaPgto = formaPgto;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Requires particular to be non-null, because calling equals on a missing element throws
     * NullPointerException. showQuarto and canCancel test for null first.
     */
    public boolean showParticular() {
        return this.getParticular().equals("1");
    }

    public boolean showEmpresa() {
        return this.getEmpresa().equals("1");
    }

    public boolean showRE()
    {
        return this.getEmpresa().equals("1");
    }

    public boolean showAccessibility() {
        return this.getAccessibility().equals("1");
    }

    public boolean showRate() {
        return this.getRate().equals("1");
    }

    public boolean showCpf() {
        return this.getCpf().equals("1");
    }

    /**
     * Handles null: a missing quarto element yields false instead of an exception.
     */
    public boolean showQuarto() {
        return (this.getQuarto() != null) && this.getQuarto().equals("1");
    }

    public boolean canCancel() {
        return (this.getCancelar() != null) && this.getCancelar().equals("1");
    }

    /**
     * True only when the first pipe-separated part is "1". "1|ABC" and "1" give true, while
     * "0|ABC", "|ABC" (empty first part), null and "" give false.
     */
    public boolean showCentroCusto() {

        String cc = this.getCentroCusto();
        boolean result = false;

        if( (cc != null) && !cc.equals("") ) {

            // The pipe is escaped because split takes a regular expression, and a bare | would
            // split between every character.
            String[] array = cc.split("\\|");

            if(array[0].equals("1")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the text after the first pipe, or an empty string when there is none. "1|ABC" gives
     * "ABC", while "1" and "1|" give "" because split drops trailing empty parts.
     */
    public String getPreDefinedCentroCusto() {

        String result = "";
        String cc = this.getCentroCusto();

        if( (cc != null) && !cc.equals("") ) {

            String[] array = cc.split("\\|");

            if(array.length >= 2) {
                result = array[1];
            }
        }

        return result;
    }

    /**
     * A null or empty setting yields an empty ArrayList. Otherwise Arrays.asList wraps the split
     * array in a fixed-size list, so add or remove throws UnsupportedOperationException.
     * "Dinheiro|Cartao|Outros" gives three entries.
     */
    public List<String> getFormaPagamentoList() {

        List<String> list;
        String formaPagto = this.getFormaPgto();

        if((formaPagto == null) || formaPagto.equals("")) {
            list = new ArrayList<String>();
        } else {
            String[] array = formaPagto.split("\\|");
            list = Arrays.asList(array);
        }

        return list;
    }

    /**
     * Same splitting and same list rules as getFormaPagamentoList, applied to the company payment
     * options.
     */
    public List<String> getFormaPgtoEmpresaList() {

        List<String> list;
        String formaPagto = this.getFormaPgtoEmpresa();

        if((formaPagto == null) || formaPagto.equals("")) {
            list = new ArrayList<String>();
        } else {
            String[] array = formaPagto.split("\\|");
            list = Arrays.asList(array);
        }

        return list;
    }

    public String getImageSplash() {
        return imageSplash;
    }

    public void setImageSplash(String imageSplash) {
        this.imageSplash = imageSplash;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getQuarto() {
        return quarto;
    }

    public void setQuarto(String quarto) {
        this.quarto = quarto;
    }

    public String getFormaPgtoEmpresa() {
        return formaPgtoEmpresa;
    }

    public void setFormaPgtoEmpresa(String formaPgtoEmpresa) {
        this.formaPgtoEmpresa = formaPgtoEmpresa;
    }

    public String getCancelar() {
        return cancelar;
    }

    public void setCancelar(String cancelar) {
        this.cancelar = cancelar;
    }
}
