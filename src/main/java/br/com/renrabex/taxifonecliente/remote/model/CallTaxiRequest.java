/*
 * Collects every field of a taxi call and turns them into one request map in getParams, appended
 * after the device, version and language keys of the base class. Most values go in as they are,
 * nulls included; the primitive booleans are sent as the strings "true" or "false", the ints as
 * Integer objects and discount as a Boolean. The origin position becomes a single "lat,lng"
 * string, the date goes through DateFormatUtil, and a set credit card adds its own keys last.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import android.location.Address;

import br.com.renrabex.taxifonecliente.remote.util.DateFormatUtil;

import java.util.Date;
import java.util.Map;

/**
 * A taxi call or booking, filled in step by step by the call screens, which pass it to each other
 * as a Serializable extra. The origin is copied into plain fields for that reason. A null date
 * means "now"; a booking sends it as yyyyMMddHHmm.
 */
public class CallTaxiRequest extends AndroidRequest {

	private int seq;

	private String email;

	private String password;

	private String name;

	private String re;

	private String cpf;

	private String mobile;

	private String address;

	private String addressNumber;

	private String reference;

	private String district;

	private String city;

	private String state;

	private String postcode;

	/**
	 * Boxed so null can mean the origin had no position; then latlng is sent as null.
	 */
	private Double latitude;

	private Double longitude;

	private String destination;

	private String destinationLatLng;

	private Date date;

	private String requestType;

	private String payment;

	private String companyId;

	private String companyName;

	private String centroCusto;

	private Long centroCustoUnidadeId;

	private Long centroCustoDepartamentoId;

	private String extra1;

	private String extra2;

	/**
	 * Unlike the boxed fields, the ints and booleans below always reach the map with a value, 0 or
	 * false when never set.
	 */
	private int passangers;

	private int volumes;

	private boolean accessibility;

	private boolean airConditioner;

	private boolean taxiOpcional;

	private boolean taxiEspecial;

	private String carType;

	private String driverLanguage;

	private String promoCode;

	/**
	 * Boxed, so it can be null, true or false, and it goes into the map as that Boolean rather
	 * than as text like the primitive flags.
	 */
	private Boolean discount;

	private String senhaEticket;

	private String numeroBoleto;

	/**
	 * When set, its own getParams entries are merged in after every other key.
	 */
	private CreditCardValues creditCard;

	private String creditCardOption;

	private String paypalBillingAgreementId;

	private String paypalUserCpf;

	private boolean paypalPlus;

	private Double estimatedValue;

	private Double routeDistanceInKm;

	private Integer routeTimeInMinutes;

	/**
	 * Travels inside the Serializable extra, so its class must be Serializable too, as must
	 * CreditCardValues.
	 */
	private ValorBandeiradaResponse valorBandeiradaResponse;

	public CallTaxiRequest(){}

	/**
	 * Copies street, number, reference (the place name), district, city, state, postcode and
	 * position of the address.
	 */
	public void setOrigin(Address origin) {
		// There is no null check, so origin must not be null. city is read from getSubAdminArea
		// and district from getSubLocality, so an address that fills only getLocality leaves city
		// null.
		address = origin.getThoroughfare();
		addressNumber = origin.getSubThoroughfare();
		reference = origin.getFeatureName();
		district = origin.getSubLocality();
		city = origin.getSubAdminArea();
		state = origin.getAdminArea();
		postcode = origin.getPostalCode();
		// hasLatitude and hasLongitude guard the getters, since Address throws
		// IllegalStateException when asked for a coordinate it does not have.
		latitude = origin.hasLatitude() ? origin.getLatitude() : null;
		longitude = origin.hasLongitude() ? origin.getLongitude() : null;
	}

	@Override
	public Map<String, Object> getParams() {
		// Starting from the base map puts device, version and language first; every later put adds
		// to that same new map.
		Map<String, Object> params = super.getParams();

		// seq goes in as an Integer. Fields never set are put with a null value, not left out of
		// the map.
		params.put("seq", seq);
		params.put("email", email);
		params.put("password", password);
		params.put("name", name);
		params.put("re", re);
		params.put("cpf", cpf);
		params.put("mobile", mobile);
		params.put("address", address);
		params.put("number", addressNumber);
		params.put("reference", reference);
		params.put("district", district);
		params.put("city", city);
		params.put("state", state);
		params.put("postcode", postcode);
		// Built only when both parts are present: latitude -23.55 and longitude -46.63 give
		// "-23.55,-46.63" through Double's string form, and either one null gives null.
		params.put("latlng", latitude == null || longitude == null ? null : latitude + "," + longitude);
		// A null date stays null; otherwise dateToStr turns it into the booking text.
		params.put("date", date == null ? null : DateFormatUtil.dateToStr(date));
		params.put("destination", destination);
		params.put("destination_latlng", destinationLatLng);
		params.put("type", requestType);
		params.put("payment", payment);
		// companyName is not sent, only companyId.
		params.put("companyid", companyId);
		params.put("centro_custo", centroCusto);
		// These Long ids may be null and are put as Long objects.
		params.put("unidade_id", centroCustoUnidadeId);
		params.put("departamento_id", centroCustoDepartamentoId);
		params.put("extra1", extra1);
		params.put("extra2", extra2);
		// The field names differ from the keys: passangers goes as passengers and volumes as
		// luggage.
		params.put("passengers", passangers);
		params.put("luggage", volumes);
		// String.valueOf gives the text "true" or "false", so these four flags and paypal_plus
		// always carry a value.
		params.put("accessibility", String.valueOf(accessibility));
		params.put("arcondicionado", String.valueOf(airConditioner));
		params.put("taxi_opcional", String.valueOf(taxiOpcional));
		params.put("taxi_especial", String.valueOf(taxiEspecial));
		params.put("car_type", carType);
		params.put("driver_language", driverLanguage);
		params.put("promo_code", promoCode);
		// Unlike the flags above, discount is put as a Boolean that may be null.
		params.put("discount", discount);
		params.put("senha_eticket", senhaEticket);
		params.put("numero_boleto", numeroBoleto);
		params.put("paypal_billing_agreement_id", paypalBillingAgreementId);
		params.put("paypal_user_cpf", paypalUserCpf);
		params.put("paypal_plus", String.valueOf(paypalPlus));
		// Of the estimate fields only estimated_value is sent; route distance, route time, the
		// fare response and creditCardOption stay on the object.
		params.put("estimated_value", estimatedValue);
		// putAll runs last, so a key the card shares with any key above replaces that value.
		if (creditCard != null) {
			params.putAll(creditCard.getParams());
		}

		return params;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRe() {
		return re;
	}

	public void setRe(String re) {
		this.re = re;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressNumber() {
		return addressNumber;
	}

	public void setAddressNumber(String addressNumber) {
		this.addressNumber = addressNumber;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * district changes only through setOrigin.
	 */
	public String getDistrict() {
		return district;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestinationLatLng() {
		return destinationLatLng;
	}

	public void setDestinationLatLng(String destinationLatLng) {
		this.destinationLatLng = destinationLatLng;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCentroCusto() {
		return centroCusto;
	}

	public void setCentroCusto(String centroCusto) {
		this.centroCusto = centroCusto;
	}

	public Long getCentroCustoUnidadeId() {
		return centroCustoUnidadeId;
	}

	public void setCentroCustoUnidadeId(Long centroCustoUnidadeId) {
		this.centroCustoUnidadeId = centroCustoUnidadeId;
	}

	public Long getCentroCustoDepartamentoId() {
		return centroCustoDepartamentoId;
	}

	public void setCentroCustoDepartamentoId(Long centroCustoDepartamentoId) {
		this.centroCustoDepartamentoId = centroCustoDepartamentoId;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public int getPassangers() {
		return passangers;
	}

	public void setPassangers(int passangers) {
		this.passangers = passangers;
	}

	public int getVolumes() {
		return volumes;
	}

	public void setVolumes(int volumes) {
		this.volumes = volumes;
	}

	public boolean isAccessibility() {
		return accessibility;
	}

	public void setAccessibility(boolean accessibility) {
		this.accessibility = accessibility;
	}

	public boolean isAirConditioner() {
		return airConditioner;
	}

	public void setAirConditioner(boolean airConditioner) {
		this.airConditioner = airConditioner;
	}

	public boolean isTaxiOpcional() {
		return taxiOpcional;
	}

	public void setTaxiOpcional(boolean taxiOpcional) {
		this.taxiOpcional = taxiOpcional;
	}

	public boolean isTaxiEspecial() {
		return taxiEspecial;
	}

	public void setTaxiEspecial(boolean taxiEspecial) {
		this.taxiEspecial = taxiEspecial;
	}

	public String getCarType() {
		return carType;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}

	public String getDriverLanguage() {
		return driverLanguage;
	}

	public void setDriverLanguage(String driverLanguage) {
		this.driverLanguage = driverLanguage;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	/**
	 * Null until set, so callers unboxing it must check first.
	 */
	public Boolean getDiscount() {
		return discount;
	}

	public void setDiscount(Boolean discount) {
		this.discount = discount;
	}

	public String getSenhaEticket() {
		return senhaEticket;
	}

	public void setSenhaEticket(String senhaEticket) {
		this.senhaEticket = senhaEticket;
	}

	public String getNumeroBoleto() {
		return numeroBoleto;
	}

	public void setNumeroBoleto(String numeroBoleto) {
		this.numeroBoleto = numeroBoleto;
	}

	/**
	 * With null here, getParams adds no card keys at all.
	 */
	public CreditCardValues getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(CreditCardValues creditCard) {
		this.creditCard = creditCard;
	}

	/**
	 * Kept with the request but never put in the map by getParams.
	 */
	public String getCreditCardOption() {
		return creditCardOption;
	}

	public void setCreditCardOption(String creditCardOption) {
		this.creditCardOption = creditCardOption;
	}

	public String getPaypalBillingAgreementId() {
		return paypalBillingAgreementId;
	}

	public void setPaypalBillingAgreementId(String paypalBillingAgreementId) {
		this.paypalBillingAgreementId = paypalBillingAgreementId;
	}

	public String getPaypalUserCpf() {
		return paypalUserCpf;
	}

	public void setPaypalUserCpf(String paypalUserCpf) {
		this.paypalUserCpf = paypalUserCpf;
	}

	public boolean isPaypalPlus() {
		return paypalPlus;
	}

	public void setPaypalPlus(boolean paypalPlus) {
		this.paypalPlus = paypalPlus;
	}

	/**
	 * Sent as estimated_value, as a Double or null.
	 */
	public Double getEstimatedValue() {
		return estimatedValue;
	}

	public void setEstimatedValue(Double estimatedValue) {
		this.estimatedValue = estimatedValue;
	}

	/**
	 * Not sent by getParams; it stays with the object as it moves between screens.
	 */
	public Double getRouteDistanceInKm() {
		return routeDistanceInKm;
	}

	public void setRouteDistanceInKm(Double routeDistanceInKm) {
		this.routeDistanceInKm = routeDistanceInKm;
	}

	/**
	 * Like the route distance, kept only on the object.
	 */
	public Integer getRouteTimeInMinutes() {
		return routeTimeInMinutes;
	}

	public void setRouteTimeInMinutes(Integer routeTimeInMinutes) {
		this.routeTimeInMinutes = routeTimeInMinutes;
	}

	/**
	 * Carried only on the object, never put into the request map.
	 */
	public ValorBandeiradaResponse getValorBandeiradaResponse() {
		return valorBandeiradaResponse;
	}

	public void setValorBandeiradaResponse(ValorBandeiradaResponse valorBandeiradaResponse) {
		this.valorBandeiradaResponse = valorBandeiradaResponse;
	}
}
