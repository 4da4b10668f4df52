/*
 * Builds the parameters of the current-status call. The constructor fills the three identity
 * values of the inherited request, the setters fill the usage counters and the position, and
 * getParams adds all six on top of the map the superclass returns.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Sends companyid, re and mobile, the four usage counters of outside services and the last known
 * position of the customer.
 */
public class CurrentStatusRequest extends ConfigRequest {

	/**
	 * Counters start at 0, so a request whose setter was never called still sends the key, with
	 * zero usage.
	 */
	private long placeAutocompleteCallCount;

	private long geocodeWithKeyCallCount;

	private long geocodeWithoutKeyCallCount;

	private long foursquareVenuesSearchCallCount;

	/**
	 * Boxed so an unset position stays null; getParams then puts null under customer_lat and
	 * customer_lng rather than a 0,0 coordinate.
	 */
	private Double customerLat;

	private Double customerLng;

	public CurrentStatusRequest(String companyId, String re, String mobile) {
		setCompanyId(companyId);
		setRe(re);
		setMobile(mobile);
	}

	@Override
	public Map<String, Object> getParams() {
		// Keys added below replace any same-named key already in the inherited map, since put
		// overwrites.
		Map<String, Object> params = super.getParams();

		params.put("place_autocomplete_count", placeAutocompleteCallCount);
		params.put("geocode_with_key_count", geocodeWithKeyCallCount);
		params.put("geocode_without_key_count", geocodeWithoutKeyCallCount);
		params.put("foursquare_venues_search_count", foursquareVenuesSearchCallCount);
		params.put("customer_lat", customerLat);
		params.put("customer_lng", customerLng);

		return params;
	}

	public void setPlaceAutocompleteCallCount(long placeAutocompleteCallCount) {
		this.placeAutocompleteCallCount = placeAutocompleteCallCount;
	}

	public void setGeocodeWithKeyCallCount(long geocodeWithKeyCallCount) {
		this.geocodeWithKeyCallCount = geocodeWithKeyCallCount;
	}

	public void setGeocodeWithoutKeyCallCount(long geocodeWithoutKeyCallCount) {
		this.geocodeWithoutKeyCallCount = geocodeWithoutKeyCallCount;
	}

	public void setFoursquareVenuesSearchCallCount(long foursquareVenuesSearchCallCount) {
		this.foursquareVenuesSearchCallCount = foursquareVenuesSearchCallCount;
	}

	public void setCustomerLat(double customerLat) {
		this.customerLat = customerLat;
	}

	public void setCustomerLng(double customerLng) {
		this.customerLng = customerLng;
	}
}
