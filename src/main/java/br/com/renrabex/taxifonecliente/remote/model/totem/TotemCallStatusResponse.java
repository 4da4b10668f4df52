/*
 * Holds the status reply for a totem taxi call, deserialized from XML by the Simple framework.
 * Each field is an optional string element, so missing tags leave nulls, and strict = false makes
 * unknown tags be ignored. The class only stores and exposes the values. Unlike TaxiStatusResponse
 * it has no coordinate or status-code helpers, so callers parse the latitude and longitude text
 * themselves.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TotemCallStatusResponse {

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "obs", required = false)
    private String obs;

    @Element(name = "prefix", required = false)
    private String prefix;

    @Element(name = "phone", required = false)
    private String phone;

    @Element(name = "coop", required = false)
    private String coop;

    /**
     * Optional like the other fields, and left null when the reply carries no password element.
     */
    @Element(name = "password", required = false)
    private String password;

    @Element(name = "model", required = false)
    private String model;

    /**
     * Passenger and taxi positions arrive as four separate strings, with no pairing or numeric
     * check in this class.
     */
    @Element(name = "lat_passenger", required = false)
    private String latPassenger;

    @Element(name = "lng_passenger", required = false)
    private String lngPassenger;

    @Element(name = "lat_taxi", required = false)
    private String latTaxi;

    @Element(name = "lng_taxi", required = false)
    private String lngTaxi;


    /**
     * Required by the deserializer, which builds an empty instance and then fills the matching
     * fields.
     */
    public TotemCallStatusResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCoop() {
        return coop;
    }

    public void setCoop(String coop) {
        this.coop = coop;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLatPassenger() {
        return latPassenger;
    }

    public void setLatPassenger(String latPassenger) {
        this.latPassenger = latPassenger;
    }

    public String getLngPassenger() {
        return lngPassenger;
    }

    public void setLngPassenger(String lngPassenger) {
        this.lngPassenger = lngPassenger;
    }

    public String getLatTaxi() {
        return latTaxi;
    }

    public void setLatTaxi(String latTaxi) {
        this.latTaxi = latTaxi;
    }

    public String getLngTaxi() {
        return lngTaxi;
    }

    public void setLngTaxi(String lngTaxi) {
        this.lngTaxi = lngTaxi;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
