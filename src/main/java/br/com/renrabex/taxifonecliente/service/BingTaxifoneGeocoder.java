/*
 * Turns coordinates or free text into android Address objects by calling the Bing Maps Locations
 * REST API with the stored key. Both lookups share the same flow: build the URL, log a copy with
 * the key masked, send a GET and parse the JSON. Only the first resource of the first resource set
 * is read, so each call yields zero or one address. Any HTTP failure or parse error produces an
 * empty list rather than an exception. Place-id lookup is not supported and returns null.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BingTaxifoneGeocoder extends TaxifoneGeocoder {

	/**
	 * API key sent in the query string of every request.
	 */
	private String key;

	public BingTaxifoneGeocoder(String bingKey, LatLng currentLatLng) {
        super(currentLatLng);

		this.key = bingKey;
	}

	@Override
	public List<Address> findFromLocation(Double latitude, Double longitude) {
		String url = "https://dev.virtualearth.net/REST/v1/Locations/%s,%s?o=json&c=pt-BR&inclnb=0&key=%s";
		// the key is masked in the logged url
		String loggedUrl = String.format(url, latitude.toString(), longitude.toString(), "***");
		url = String.format(url, latitude.toString(), longitude.toString(), this.key);

		Log.d(LogUtil.getTag(getClass()), "pesquisando endereço no bing: " + loggedUrl);
		HttpRequest request = HttpRequest.get(url);
		// A non-OK HTTP status returns an empty list without reading the body.
		if (!request.ok()) {
			return new ArrayList<>();
		} else {
			List<Address> addresses = new ArrayList<>();
			// A response with no resources fails on the index-0 lookups. The exception is
			// swallowed and the empty list is returned.
			try {
				JSONObject jsonObject = new JSONObject(request.body());
				JSONArray resourceSets = (JSONArray) jsonObject.get("resourceSets");
				JSONObject firstResourceSet = (JSONObject) resourceSets.get(0);
				JSONArray resources = (JSONArray) firstResourceSet.get("resources");
				JSONObject resourcesElement = (JSONObject) resources.get(0);
				JSONObject point = (JSONObject) resourcesElement.get("point");
				JSONObject address = (JSONObject) resourcesElement.get("address");
				addresses.add(createFromJsonObject(address, point));
			} catch (Exception e) {

			}

			return addresses;
		}
	}

	@Override
	public List<Address> findFromLocationName(String locationName, int maxResults) {
        // The search is biased with userLocation, so without a current position no request is made
        // and the result is an empty list.
        if (currentLatLng == null) {
            return new ArrayList<>();
        }

        String url = "https://dev.virtualearth.net/REST/v1/Locations?c=pt-BR&addressLine=%s&userLocation=%s,%s&key=%s";
        // the key is masked in the logged url
        String loggedUrl = String.format(url, URLEncoder.encode(locationName), Double.toString(currentLatLng.latitude), Double.toString(currentLatLng.longitude), "***");
        // The location name is URL-encoded before formatting, so commas or spaces in the query
        // cannot break the query string.
        url = String.format(url, URLEncoder.encode(locationName), Double.toString(currentLatLng.latitude), Double.toString(currentLatLng.longitude), this.key);

        Log.d(LogUtil.getTag(getClass()), "pesquisando endereço no bing: " + loggedUrl);
        HttpRequest request = HttpRequest.get(url);
        // Same handling as the reverse lookup: HTTP failure or any JSON error ends in an empty
        // list, and at most one address is returned.
        if (!request.ok()) {
            return new ArrayList<>();
        } else {
            List<Address> addresses = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(request.body());
                JSONArray resourceSets = (JSONArray) jsonObject.get("resourceSets");
                JSONObject firstResourceSet = (JSONObject) resourceSets.get(0);
                JSONArray resources = (JSONArray) firstResourceSet.get("resources");
                JSONObject resourcesElement = (JSONObject) resources.get(0);
                JSONObject point = (JSONObject) resourcesElement.get("point");
                JSONObject address = (JSONObject) resourcesElement.get("address");
                addresses.add(createFromJsonObject(address, point));
            } catch (Exception e) {

            }

            return addresses;
        }
    }

	@Override
	public Address findFromPlaceId(String placeId) {
		// Always null; callers must handle a missing place-id lookup.
		return null;
	}

	/**
	 * Maps a Bing address object and point onto an Address. getString throws if any field is
	 * absent, and the caller then drops the result.
	 */
	private Address createFromJsonObject(JSONObject jsonAddress, JSONObject point) throws Exception {
		Address address = new Address(Locale.getDefault());

		String streetAndNumber = jsonAddress.getString("addressLine");
		// The list is copied from Arrays.asList so that remove() below is allowed.
		List<String> addressParts = new ArrayList<>(Arrays.asList(streetAndNumber.split(",")));

		// With no comma, the whole line is the street. For example, "Rua A, 123" gives
		// thoroughfare "Rua A" and subThoroughfare "123". Likewise, "Av. X, Bloco 2, 45" gives
		// thoroughfare "Av. X, Bloco 2" and subThoroughfare "45".
		if (addressParts.size() == 1) {
			String street = addressParts.get(0);
			address.setThoroughfare(street);
		} else if (addressParts.size() > 1) {
			String subThoroughfare = addressParts.remove(addressParts.size() - 1).trim();
			address.setSubThoroughfare(subThoroughfare);
			String thoroughfare = TextUtils.join(",", addressParts).trim();
			address.setThoroughfare(thoroughfare);
		}

		// Bing's locality is stored as the sub-admin area, which is what AddressService reads as
		// the city.
		String city = jsonAddress.getString("locality");
		address.setSubAdminArea(city);

		String state = jsonAddress.getString("adminDistrict");
		address.setAdminArea(state);
		String countryName = jsonAddress.getString("countryRegion");
		address.setCountryName(countryName);
		String postalCode = jsonAddress.getString("postalCode");
		address.setPostalCode(postalCode);
		// The coordinates array is ordered latitude first, then longitude.
		JSONArray latitudeAndLongitude = (JSONArray) point.get("coordinates");
		double latitude = latitudeAndLongitude.getDouble(0);
		double longitude = latitudeAndLongitude.getDouble(1);
		address.setLatitude(latitude);
		address.setLongitude(longitude);

		address.setAddressLine(0, streetAndNumber);
		// The second address line reads "city - state", for example "Campinas - SP".
		address.setAddressLine(1, TextUtils.join(" - ", new String[] { city, state }));

		return address;
	}

}
