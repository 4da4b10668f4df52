/*
 * Holds one taxi or ride status reply deserialized from XML by the Simple framework; every field
 * is an optional string element, so any tag missing from the reply leaves its field null. Besides
 * plain accessors, three helpers pair latitude and longitude strings into Coordinate objects for
 * the passenger, the taxi and the destination, and isStatusAuthenticationError interprets the
 * status code. Numbers, coordinates and prices stay as raw text, and converting them is left to
 * callers or to Coordinate.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict = false the deserializer skips any element in the reply that has no matching field
 * here, so extra tags sent by the server do not make parsing fail.
 */
@Root(strict = false)
public class TaxiStatusResponse {

    /**
     * Literal ride-status values for comparison with getRideStatus(). Nothing in this class
     * compares against them, so callers must match these exact uppercase strings.
     */
    public static final String RIDE_STATUS_OPEN = "ABERTA";
    public static final String RIDE_STATUS_FORWARDED = "ENCAMINHADA";
    public static final String RIDE_STATUS_STARTED = "INICIADA";
    public static final String RIDE_STATUS_CLOSE = "FECHAR";
    public static final String RIDE_STATUS_CANCELED = "CANCELADA";
    public static final String RIDE_STATUS_FINISHED = "CONCLUIDA";
    public static final String RIDE_STATUS_RATE = "AVALIAR";

    /**
     * Overall result code of the reply, separate from rideStatus. Only the value "9" is
     * interpreted here, by isStatusAuthenticationError.
     */
    @Element(name = "status", required = false)
    private String status;

    @Element(name = "obs", required = false)
    private String obs;

    @Element(name = "code", required = false)
    private String code;

    @Element(name = "title", required = false)
    private String title;

    @Element(name = "phone", required = false)
    private String phone;

    @Element(name = "coop", required = false)
    private String coop;

    @Element(name = "model", required = false)
    private String model;

    /**
     * Coordinates arrive as separate text elements, and the get...Coordinate helpers below pair
     * each lat with its lng.
     */
    @Element(name = "lat_passenger", required = false)
    private String latPassenger;

    @Element(name = "lng_passenger", required = false)
    private String lngPassenger;

    @Element(name = "lat_taxi", required = false)
    private String latTaxi;

    @Element(name = "lng_taxi", required = false)
    private String lngTaxi;

    @Element(name = "prefix", required = false)
    private String prefix;

    /**
     * Raw ride-progress text; the RIDE_STATUS_ constants above give the values to compare it with.
     */
    @Element(name = "ride_status", required = false)
    private String rideStatus;

    @Element(name = "phone_motorista", required = false)
    private String phoneMotorista;

    @Element(name = "nome_motorista", required = false)
    private String nomeMotorista;

    @Element(name = "phone_cooperativa", required = false)
    private String phoneCooperativa;

    @Element(name = "nome_cooperativa", required = false)
    private String nomeCooperativa;

    /**
     * Element names are matched exactly, so this tag must arrive with its capital M to fill
     * msgClient.
     */
    @Element(name = "Msg_client", required = false)
    private String msgClient;

    @Element(name = "destination", required = false)
    private String destination;

    @Element(name = "lat_destination", required = false)
    private String latDestination;

    @Element(name = "lng_destination", required = false)
    private String lngDestination;

    /**
     * Gross, discount and total are kept as three separate unparsed strings, and no arithmetic
     * links them here.
     */
    @Element(name = "price_gross", required = false)
    private String priceGross;

    @Element(name = "price_discount", required = false)
    private String priceDiscount;

    @Element(name = "price_total", required = false)
    private String priceTotal;

    /**
     * The no-argument constructor lets the XML deserializer create an empty instance before it
     * fills the annotated fields.
     */
    public TaxiStatusResponse() {
    }

    /**
     * Returns true only for a status of exactly "9". Because the null check runs first, a null
     * status (element absent) gives false instead of throwing, and any other code, such as "1",
     * also gives false.
     */
    public boolean isStatusAuthenticationError() {
        return this.status != null && this.status.equals("9");
    }

    /**
     * Builds the passenger point from the two raw strings. When the reply lacked these elements,
     * whatever Coordinate.createFrom does with null input applies.
     */
    public Coordinate getPassengerCoordinate() {
        return Coordinate.createFrom(this.latPassenger, this.lngPassenger);
    }

    /**
     * Same pairing as getPassengerCoordinate, using the taxi's lat and lng strings.
     */
    public Coordinate getTaxiCoordinate() {
        return Coordinate.createFrom(this.latTaxi, this.lngTaxi);
    }

    /**
     * Same pairing, using the destination's lat and lng strings.
     */
    public Coordinate getDestinationCoordinate() {
        return Coordinate.createFrom(this.latDestination, this.lngDestination);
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRideStatus() {
        return rideStatus;
    }

    public void setRideStatus(String rideStatus) {
        this.rideStatus = rideStatus;
    }

    public String getPhoneMotorista() {
        return phoneMotorista;
    }

    public void setPhoneMotorista(String phoneMotorista) {
        this.phoneMotorista = phoneMotorista;
    }

    public String getNomeMotorista() {
        return nomeMotorista;
    }

    public void setNomeMotorista(String nomeMotorista) {
        this.nomeMotorista = nomeMotorista;
    }

    public String getPhoneCooperativa() {
        return phoneCooperativa;
    }

    public void setPhoneCooperativa(String phoneCooperativa) {
        this.phoneCooperativa = phoneCooperativa;
    }

    public String getMsgClient() {
        return msgClient;
    }

    public void setMsgClient(String msgClient) {
        this.msgClient = msgClient;
    }

    public String getNomeCooperativa() {
        return nomeCooperativa;
    }

    public void setNomeCooperativa(String nomeCooperativa) {
        this.nomeCooperativa = nomeCooperativa;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getLatDestination() {
        return latDestination;
    }

    public void setLatDestination(String latDestination) {
        this.latDestination = latDestination;
    }

    public String getLngDestination() {
        return lngDestination;
    }

    public void setLngDestination(String lngDestination) {
        this.lngDestination = lngDestination;
    }

    public String getPriceGross() {
        return priceGross;
    }

    public void setPriceGross(String priceGross) {
        this.priceGross = priceGross;
    }

    public String getPriceDiscount() {
        return priceDiscount;
    }

    public void setPriceDiscount(String priceDiscount) {
        this.priceDiscount = priceDiscount;
    }

    public String getPriceTotal() {
        return priceTotal;
    }

    public void setPriceTotal(String priceTotal) {
        this.priceTotal = priceTotal;
    }
}
