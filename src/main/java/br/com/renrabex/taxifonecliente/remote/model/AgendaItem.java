/*
 * Simple XML fills the string fields straight from the matching child elements, and dates and
 * prices become typed values only when a getter is called. Every element is optional, so any field
 * may stay null, and the typed getters then return null instead of throwing. The raw date and
 * price text can be set but is read back only in parsed form.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.remote.util.DateFormatUtil;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One ride of the agenda or history lists (a <taxi> entry), also the whole answer of status. status
 * is the ride status (for example CANCELADA). Dates come as yyyyMMddHHmm. The prices are kept as
 * text, so a value such as "30%" does not fail the whole answer; their getters give null when the
 * text is not a number.
 */
@Root(name="taxi", strict=false)
public class AgendaItem implements Serializable {

	@Element(name="status", required=false)
	private String status;

	@Element(name="taxi_id", required=false)
	private String taxiId;

	@Element(name="model", required=false)
	private String model;

	@Element(name="obs", required=false)
	private String obs;

	@Element(name="code", required=false)
	private String code;

	@Element(name="date", required=false)
	private String date;

	@Element(name="date_scheduled", required=false)
	private String dateScheduled;

	@Element(name="address", required=false)
	private String address;

	@Element(name="number", required=false)
	private String addressNumber;

	@Element(name="district", required=false)
	private String district;

	@Element(name="city", required=false)
	private String city;

	@Element(name="state", required=false)
	private String state;

	@Element(name="destination", required=false)
	private String destination;

	@Element(name="price", required=false)
	private String price;

	@Element(name="discount", required=false)
	private String discount;

	@Element(name="final_price", required=false)
	private String finalPrice;

	/**
	 * Simple XML builds the object through this no-argument constructor and then sets the
	 * annotated fields.
	 */
	public AgendaItem(){}

	/**
	 * Trims, then parses, and catches every exception: null text (trim throws
	 * NullPointerException), "30%" and "12,50" with a decimal comma all give null, while " 12.5 "
	 * gives 12.5.
	 */
	private static Double toDouble(String value) {
		try {
			return Double.valueOf(value.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The null check keeps strToDate from ever seeing null; whatever it returns for text that does
	 * not match is passed on unchanged.
	 */
	private static Date toDate(String value) {
		return value == null ? null : DateFormatUtil.strToDate(value);
	}

	/**
	 * Null when the date element was missing or did not parse, otherwise the human form from
	 * dateToStrHuman.
	 */
	public String getDateFormated() {
		Date d = toDate(date);
		return d == null ? null : DateFormatUtil.dateToStrHuman(d);
	}

	/**
	 * The text is parsed again on each call, not kept as a Date.
	 */
	public Date getScheduleDate() {
		return toDate(dateScheduled);
	}

	public String getScheduleDateFormated() {
		Date d = getScheduleDate();
		return d == null ? null : DateFormatUtil.dateToStrHuman(d);
	}

	/**
	 * Each price getter parses its text anew, so callers must check for null before unboxing into
	 * a double.
	 */
	public Double getPrice() {
		return toDouble(price);
	}

	public Double getDiscount() {
		return toDouble(discount);
	}

	public Double getFinalPrice() {
		return toDouble(finalPrice);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTaxiId() {
		return taxiId;
	}

	public void setTaxiId(String taxiId) {
		this.taxiId = taxiId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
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

	public void setDate(String date) {
		this.date = date;
	}

	public void setDateScheduled(String dateScheduled) {
		this.dateScheduled = dateScheduled;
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

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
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

	public void setPrice(String price) {
		this.price = price;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setFinalPrice(String finalPrice) {
		this.finalPrice = finalPrice;
	}
}
