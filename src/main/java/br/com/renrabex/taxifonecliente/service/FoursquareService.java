/*
 * Searches Foursquare venues near a coordinate and converts them into android Address objects.
 * Each configured client id/secret pair is tried in insertion order. A pair is skipped when the
 * request fails, the status is not 200 or the body cannot be parsed. The first pair that succeeds
 * returns its list, which may be empty, and the remaining pairs are not tried. Venues can be
 * filtered by state, by whether they have a street, and by having coordinates.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareService {

	private static final String BASE_URL = "https://api.foursquare.com/v2/venues";
	private static final String SEARCH_URL = BASE_URL + "/search?v=20180323";
	private static final String TAG = FoursquareService.class.getSimpleName();

	/**
	 * Overwritten from preferences on each search call.
	 */
	private ConfigResponse config;

	public List<Address> search(Double latitude, Double longitude, String query, String state, boolean ignorePlacesWithoutStreet) {

		config = Preferences.getConfigResponse();
		LinkedHashMap<String, String> foursquareIdsAndSecrets = config.getFoursquareClientIdsAndSecrets();

		for (Map.Entry<String, String> entry : foursquareIdsAndSecrets.entrySet()) {
			String url = String.format("%s&client_id=%s&client_secret=%s&ll=%s,%s", SEARCH_URL, entry.getKey(), entry.getValue(), latitude, longitude);
			// the client secret is masked in the logged url
			String loggedUrl = String.format("%s&client_id=%s&client_secret=%s&ll=%s,%s", SEARCH_URL, entry.getKey(), "***", latitude, longitude);

			if (!StringUtils.isNullOrEmpty(query)) {
				// The query is appended verbatim after the ll parameter, so it must already carry
				// its own "&name=value" separator and encoding.
				url += query;
				loggedUrl += query;
			}

			Log.d(TAG, "pesquisando no foursquare: " + loggedUrl);

			HttpRequest request = HttpRequest.get(url).connectTimeout(15000).readTimeout(10000);

			int statusCode;
			try {
				// Reading the code triggers the request. A connection failure moves on to the next
				// pair, and the call counter only counts requests that got a response.
				statusCode = request.code();

				TaxifoneClientApplication.State.foursquareVenuesSearchCalls += 1;
			} catch (Exception e) {
				Log.d(TAG, "erro inesperado", e);
				continue;
			}

			List<Address> addresses = new ArrayList<>();

			try {
				JSONObject json = new JSONObject(request.body());

				if (statusCode != 200) {
					// When error reporting is enabled, the failing credential pair is reported
					// with the errorType and errorDetail from the response's meta object.
					if (config.isReportServiceError()) {
						String clientIdAndSecret = String.format("%s,%s", entry.getKey(), entry.getValue());
						JSONObject jsonMeta = json.getJSONObject("meta");
						TaxifoneServiceClientFactory.create()
								.serviceError("foursquare_venues_search", clientIdAndSecret, jsonMeta.getString("errorType"), jsonMeta.getString("errorDetail"));
					}
					continue;
				}

				JSONObject jsonResponse = json.getJSONObject("response");
				JSONArray jsonVenues = jsonResponse.getJSONArray("venues");

				for (int i = 0; i < jsonVenues.length(); i++) {
					JSONObject jsonVenue = jsonVenues.getJSONObject(i);
					JSONObject jsonLocation = jsonVenue.getJSONObject("location");

					// When a state is given, venues with no state or a different state are
					// dropped. The comparison is exact and case-sensitive.
					if (!StringUtils.isNullOrEmpty(state)) {
						String venueState = null;
						if (jsonLocation.has("state")) {
							venueState = jsonLocation.getString("state");
						}
						if (venueState == null || !venueState.equals(state)) {
							continue;
						}
					}

					Address address = new Address(Locale.getDefault());

					String featureName = jsonVenue.getString("name");
					address.setFeatureName(featureName);

					if (jsonLocation.has("address")) {
						String thoroughfare = jsonLocation.getString("address");
						String subThoroughfare = null;

						// A trailing all-digit part is taken as the number. For example, "Rua X,
						// 100" gives thoroughfare "Rua X" and subThoroughfare "100". In contrast,
						// "Rua X, loja 2" keeps the whole text as the thoroughfare and leaves the
						// number null.
						if (thoroughfare.contains(",")) {
							List<String> list = new ArrayList<>();
							list.addAll(Arrays.asList(thoroughfare.split(",")));

							if (list.size() > 1) {
								subThoroughfare = list.remove(list.size() - 1);

								if (subThoroughfare.trim().matches("\\d+")) {
									thoroughfare = TextUtils.join(",", list);
									subThoroughfare = subThoroughfare.trim();
								} else {
									subThoroughfare = null;
								}
							}
						}

						address.setThoroughfare(thoroughfare);
						address.setSubThoroughfare(subThoroughfare);
					} else if (ignorePlacesWithoutStreet) {
						continue;
					}

					// Venues missing either coordinate are always skipped.
					if (jsonLocation.has("lat") && jsonLocation.has("lng")) {
						address.setLatitude(jsonLocation.getDouble("lat"));
						address.setLongitude(jsonLocation.getDouble("lng"));
					} else {
						continue;
					}

					addresses.add(address);
				}
			} catch (Exception ex) {
				Log.e(TAG, "erro ao ler resposta foursquare", ex);
				continue;
			}

			return addresses;
		}

		// Reached only when every credential pair failed or none is configured.
		return new ArrayList<>();
	}

}
