/*
 * Does reverse and forward geocoding through the Google Geocoding JSON web service, with an XML
 * geocoding service as a fallback for reverse lookups. Each public lookup builds a query URL, adds
 * the API key only when one is set, and passes it to doRequest, which retries a non-OK status and
 * returns null on failure. createFromJsonObject turns each JSON result into an Android Address by
 * mapping its address components by type. When a reverse lookup gets null,
 * findFromLocationMultispectral asks the XML service, using a ticket from the stored
 * configuration, and Simple XML reads the reply into the nested static classes.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

public class GoogleWebTaxifoneGeocoder extends TaxifoneGeocoder {

	private static final String TAG = GoogleWebTaxifoneGeocoder.class
			.getSimpleName();

	/**
	 * May be null or empty; then no key parameter is added to the URLs.
	 */
	private String key;
	private ConfigResponse config;

	public GoogleWebTaxifoneGeocoder(String key, LatLng latLngPosition) {
		super(latLngPosition);
		this.key = key;
	}

	/**
	 * tentativas is the attempt number and starts at 0. A reply whose status is not "OK" is
	 * retried after 500 ms, so a call makes at most three requests. A non-success HTTP reply
	 * returns null without a retry, and any exception also gives null.
	 */
	private JSONObject doRequest(String url, int tentativas) {
		// the API key is masked before logging
		Log.d(TAG, "realizando geocodificação; tentativas: " + tentativas
				+ "; url: "
				+ (StringUtils.isNullOrEmpty(key) ? url : url.replace(key, "***")));
		try {
			HttpRequest request = HttpRequest.get(url);
			JSONObject json = null;
			// The shared call counters grow only for successful HTTP replies. Only a null key
			// counts as keyless, so an empty key counts as a keyed call.
			if (request.ok()) {
				if (key == null)
					TaxifoneClientApplication.State.geocodeWithoutKeyCalls++;
				else
					TaxifoneClientApplication.State.geocodeWithKeyCalls++;
				json = new JSONObject(request.body());
				String status = json.getString("status");
				if (!status.equals("OK")) {
					// Example: attempt 0 fails, which calls attempt 1, which calls attempt 2. The
					// failure at attempt 2 takes the else branch.
					if (tentativas < 2) {
						Thread.sleep(500);
						json = doRequest(url, tentativas + 1);
					} else {
						// The error is reported only after the last attempt, and only if the
						// cached configuration asks for it.
						if (getConfig().isReportServiceError()) {
							TaxifoneServiceClientFactory.create().serviceError(
									"google_geocode", key, status, null);
						}
						json = null;
					}
				}
			}
			return json;
		} catch (Exception e) {
			Log.e(TAG, "erro inesperado", e);
			return null;
		}
	}

	@Override
	public List<Address> findFromLocation(Double latitude, Double longitude) {

		String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s";
		if (!StringUtils.isNullOrEmpty(key))
			url += "&key=" + key;

		// Double.toString always writes a dot as the decimal separator, so the coordinates do not
		// depend on the device locale.
		url = String
				.format(url, latitude.toString(), longitude.toString());
		JSONObject json = doRequest(url, 0);

		List<Address> addressList;

		// A null from doRequest (HTTP failure, repeated non-OK status or exception) sends the
		// lookup to the fallback service. A parse error below leaves the list empty and does not
		// fall back.
		if (json == null) {
			addressList = findFromLocationMultispectral(latitude, longitude);
		} else {
			addressList = new ArrayList<Address>();

			try {
				// Recuperar os Resultados
				JSONArray results = (JSONArray) json.get("results");

				// Only the first result is used. An empty results array throws here, is caught,
				// and an empty list is returned.
				JSONObject jsonRegistro = (JSONObject) results.get(0);

				// Recuperar Endereço Formatado
				String formattedAddress = jsonRegistro
						.getString("formatted_address");
				JSONArray jsAddressComponents = (JSONArray) jsonRegistro
						.get("address_components");

				// Recuperar Latitude e Longitude
				JSONObject jsGeometry = (JSONObject) jsonRegistro.get("geometry");

				JSONObject jsLocation = (JSONObject) jsGeometry.get("location");

				// Instanciar o Objeto Address
				addressList.add(createFromJsonObject(formattedAddress,
						jsAddressComponents, jsLocation));

			} catch (Exception e) {
				Log.e(TAG, "erro inesperado ao pesquisar endereço", e);
			}
		}

		return addressList;
	}

	public List<Address> findFromLocationMultispectral(Double latitude,
			Double longitude) {

		String url = "https://www.geoportal.com.br/xgeocoder/cxinfo.aspx?Ticket=%s&x=%f&y=%f";
		String ticket = Preferences.getConfigResponse().getMultispectralApiKey();
		// x takes the longitude and y the latitude. Locale.US keeps the %f decimal separator a
		// dot, with six decimals.
		url = String.format(Locale.US, url, ticket, longitude, latitude);

		// the ticket is masked before logging
		Log.d(TAG, "realizando geocodificação multispectral: "
				+ (StringUtils.isNullOrEmpty(ticket) ? url : url.replace(ticket, "***")));

		HttpRequest request = HttpRequest.get(url);

		List<Address> addressList;

		// Without a network the request throws instead of giving a status; that counts as failed.
		boolean ok;
		try {
			ok = request.ok();
		} catch (HttpRequest.HttpRequestException e) {
			ok = false;
		}

		if (!ok) {
			addressList = new ArrayList<Address>();
		} else {
			addressList = new ArrayList<Address>();

			try {
				MultispectralGeocodeServMapa servMapa = parseMultispectralGeocodeResult(request
						.body());
				if (servMapa != null) {
					// Builds one pt-BR Address that keeps the queried coordinates and fills its
					// fields from the INFO entries by category. If two entries share a category,
					// the later one wins.
					Address location = new Address(new Locale("pt", "BR"));
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					for (MultispectralGeocodeInfo info : servMapa.infoList) {
						if (MultispectralGeocodeInfo.CATEGORIA_LOGRADOUROS
								.equals(info.categoria)) {
							location.setThoroughfare(info.body);
							location.setSubThoroughfare(info.nroIni);
							location.setSubLocality(info.bairro);
							location.setPostalCode(info.cep);
						} else if (MultispectralGeocodeInfo.CATEGORIA_CIDADE
								.equals(info.categoria)) {
							location.setSubAdminArea(info.body);
						} else if (MultispectralGeocodeInfo.CATEGORIA_ESTADO
								.equals(info.categoria)) {
							location.setAdminArea(info.body);
						} else if (MultispectralGeocodeInfo.CATEGORIA_PAIS
								.equals(info.categoria)) {
							location.setCountryName(info.body);
						}
					}
					addressList.add(location);
				}
			} catch (Exception e) {
				Log.e(TAG, "erro inesperado", e);
			}
		}

		return addressList;
	}

	public MultispectralGeocodeServMapa parseMultispectralGeocodeResult(
			String xmlData) throws Exception {
		// A missing Categoria attribute makes read throw; findFromLocationMultispectral catches
		// this and returns an empty list.
		Serializer serializer = new Persister();
		return serializer.read(MultispectralGeocodeServMapa.class, xmlData);
	}

	@Override
	public List<Address> findFromLocationName(String locationName,
			int maxResultados) {
		List<Address> addressList = new ArrayList<Address>();

		// Results are limited to Brazil, in Portuguese. The location name is URL-encoded before it
		// is inserted.
		String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s&components=country:BR&language=pt&region=BR";
		if (!StringUtils.isNullOrEmpty(key))
			url += "&key=" + key;

		url = String.format(url, URLEncoder.encode(locationName));
		JSONObject json = doRequest(url, 0);

		if (json == null) {
			// Forward lookups have no fallback, so a failed request gives an empty list.
			addressList = new ArrayList<Address>();
		} else {
			try {
				// Recuperar os Resultados
				JSONArray results = (JSONArray) json.get("results");

				// Every result is converted. If one result is malformed, the loop stops and the
				// addresses already added are kept.
				for (int i = 0; i < results.length(); i++) {

					JSONObject jsonRegistro = (JSONObject) results.get(i);

					// Endereço Formatado
					String formattedAddress = jsonRegistro
							.getString("formatted_address");
					JSONArray jsAddressComponents = (JSONArray) jsonRegistro
							.get("address_components");

					// Latitude e Longitude
					JSONObject jsGeometry = (JSONObject) jsonRegistro
							.get("geometry");
					JSONObject jsLocation = (JSONObject) jsGeometry.get("location");

					addressList.add(createFromJsonObject(formattedAddress,
							jsAddressComponents, jsLocation));
				}
			} catch (Exception e) {
				Log.d(TAG, "erro ao ler json", e);
			}
		}

		return addressList;
	}

	@Override
	public Address findFromPlaceId(String placeId) {

		String url = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&place_id=%s";
		if (!StringUtils.isNullOrEmpty(key))
			url += "&key=" + key;
		url = String.format(url, placeId);

		JSONObject json = doRequest(url, 0);

		// A failed request and a parse failure both lead to a null return.
		if (json == null) {
			return null;
		}

		Address address = null;

		try {

			JSONArray results = (JSONArray) json.get("results");

			JSONObject jsonRegistro = (JSONObject) results.get(0);

			String formattedAddress = jsonRegistro.getString("formatted_address");
			JSONArray jsAddressComponents = (JSONArray) jsonRegistro
					.get("address_components");

			// Location
			JSONObject jsGeometry = (JSONObject) jsonRegistro.get("geometry");
			JSONObject jsLocation = (JSONObject) jsGeometry.get("location");

			address = createFromJsonObject(formattedAddress, jsAddressComponents,
					jsLocation);

		} catch (Exception e) {
			Log.e(TAG, "erro inesperado", e);
		}

		return address;
	}

	private Address createFromJsonObject(String formattedAddress,
			JSONArray jsAddressComponents, JSONObject jsLocation) throws Exception {
		// Each component is stored under the first entry of its types list. A later component with
		// the same first type overwrites an earlier one.
		Map<String, String> addressFromGoogleMap = new HashMap<String, String>();

		for (int j = 0; j < jsAddressComponents.length(); j++) {

			JSONObject addressComponent = jsAddressComponents.getJSONObject(j);
			Log.d("Json addressComponent", addressComponent.toString());

			JSONArray jsonTypes = addressComponent.getJSONArray("types");
			Log.d("Json typesJsonArray", jsonTypes.toString());

			ArrayList<String> typesArraylist = new ArrayList<String>();

			if (jsonTypes != null) {
				for (int k = 0; k < jsonTypes.length(); k++) {
					typesArraylist.add(jsonTypes.getString(k));
				}
			}
			Log.d("Json typesList", typesArraylist.toString());

			if (!typesArraylist.isEmpty()) {

				String component = typesArraylist.get(0);

				// The state keeps short_name; other components keep long_name.
				if (component.equals("administrative_area_level_1")) {
					String name = addressComponent.getString("short_name");
					if (!StringUtils.isNullOrEmpty(name)) {
						addressFromGoogleMap.put(component, name);
					}
				} else if (typesArraylist.contains("sublocality")
						|| typesArraylist.contains("sublocality_level_1")) {
					// any sublocality is stored under "sublocality_level_1"
					String name = addressComponent.getString("short_name");
					if (!StringUtils.isNullOrEmpty(name)) {
						component = "sublocality_level_1";
						addressFromGoogleMap.put(component, name);
					}
				} else {
					String name = addressComponent.getString("long_name");
					if (!StringUtils.isNullOrEmpty(name))
						addressFromGoogleMap.put(component, name);
				}
			}
		}

		Address address = new Address(Locale.getDefault());

		String thoroughfare = addressFromGoogleMap.get("route");
		if (!StringUtils.isNullOrEmpty(thoroughfare))
			address.setThoroughfare(thoroughfare);
		if (StringUtils.isNullOrEmpty(thoroughfare))
			address.setThoroughfare(formattedAddress);

		String subthoroughfare = addressFromGoogleMap.get("street_number");
		if (!StringUtils.isNullOrEmpty(subthoroughfare))
			address.setSubThoroughfare(subthoroughfare);

		String neighborhood = addressFromGoogleMap.get("neighborhood");
		if (!StringUtils.isNullOrEmpty(neighborhood))
			address.setSubLocality(neighborhood);

		// Set after the neighborhood, so a sublocality replaces it as SubLocality.
		String sublocality = addressFromGoogleMap.get("sublocality_level_1");
		if (!StringUtils.isNullOrEmpty(sublocality))
			address.setSubLocality(sublocality);

		// administrative_area_level_2 is preferred, with locality as the fallback. SubAdminArea is
		// set even when both are missing (null).
		String city = addressFromGoogleMap.get("administrative_area_level_2");
		if (StringUtils.isNullOrEmpty(city))
			city = addressFromGoogleMap.get("locality");
		address.setSubAdminArea(city);

		String state = addressFromGoogleMap.get("administrative_area_level_1");
		if (!StringUtils.isNullOrEmpty(state))
			address.setAdminArea(state);

		String country = addressFromGoogleMap.get("country");
		if (!StringUtils.isNullOrEmpty(country))
			address.setCountryName(country);

		String postalCode = addressFromGoogleMap.get("postal_code");
		if (!StringUtils.isNullOrEmpty(postalCode))
			address.setPostalCode(postalCode);

		address.setLatitude(jsLocation.getDouble("lat"));
		address.setLongitude(jsLocation.getDouble("lng"));

		List<String> addressLine0 = new ArrayList<String>();
		if (!StringUtils.isNullOrEmpty(thoroughfare))
			addressLine0.add(thoroughfare);
		if (!StringUtils.isNullOrEmpty(subthoroughfare))
			addressLine0.add(subthoroughfare);
		// Example: route "Rua A" and number "10" give "Rua A, 10". Empty parts are skipped, so no
		// stray separator appears.
		address.setAddressLine(0, TextUtils.join(", ", addressLine0));

		List<String> addressLine1 = new ArrayList<String>();
		if (!StringUtils.isNullOrEmpty(city))
			addressLine1.add(city);
		if (!StringUtils.isNullOrEmpty(state))
			addressLine1.add(state);
		// Example: city "X" and state "Y" give "X - Y". With only one of them, only that name is
		// written.
		address.setAddressLine(1, TextUtils.join(" - ", addressLine1));

		return address;
	}

	/**
	 * Loads the configuration from Preferences on first use and keeps it for this instance, so
	 * later preference changes are not seen.
	 */
	private ConfigResponse getConfig() {
		if (config == null) {
			config = Preferences.getConfigResponse();
		}

		return config;
	}

	/**
	 * Maps the SERVMAPA root, whose INFO entries sit directly under it. strict = false ignores
	 * elements and attributes not mapped here.
	 */
	@Root(name = "SERVMAPA", strict = false)
	public static class MultispectralGeocodeServMapa {
		@ElementList(entry = "INFO", inline = true)
		public List<MultispectralGeocodeInfo> infoList;
	}

	@Root(strict = false)
	public static class MultispectralGeocodeInfo {

		/**
		 * Category values are compared with equals, so the service's spelling and case must match
		 * exactly.
		 */
		public static final String CATEGORIA_LOGRADOUROS = "Logradouros";
		public static final String CATEGORIA_KM_LEVE = "KmLeve";
		public static final String CATEGORIA_KM_PESADO = "KmPesado";
		public static final String CATEGORIA_CIDADE = "Cidade";
		public static final String CATEGORIA_ESTADO = "Estado";
		public static final String CATEGORIA_PAIS = "Pais";

		/**
		 * Categoria is the only required attribute. body holds the element text: the street name
		 * for Logradouros, or the city, state or country name for the other categories used.
		 */
		@Attribute(name = "Categoria")
		public String categoria;
		@Attribute(name = "NroIni", required = false)
		public String nroIni;
		@Attribute(name = "NroFim", required = false)
		public String nroFim;
		@Attribute(name = "Bairro", required = false)
		public String bairro;
		@Attribute(name = "CEP", required = false)
		public String cep;
		@Text
		public String body;
	}

}
