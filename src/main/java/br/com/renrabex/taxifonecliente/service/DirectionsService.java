/*
 * Estimates driving distance and time between two points, mainly through the Google Directions
 * API. When Google gives no usable route, it falls back to a straight-line estimate scaled by the
 * configured factor. Google requests are retried on a non-OK status and can report the error
 * through the service client. A Bing route-duration estimate is also offered. The configuration is
 * loaded lazily once per instance and shared by the fallback and the error reporting.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.Coordinate;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectionsService {

	private static final String TAG = DirectionsService.class.getSimpleName();
	/**
	 * Cached on first use by getConfig and never refreshed for this instance.
	 */
	private ConfigResponse config;

	/**
	 * Never returns null. An HTTP failure, an empty route list or any parse error all fall back to
	 * the straight-line estimate.
	 */
	public DistanceAndTime calculateDistanceAndTimeGoogle(LatLng from, LatLng to) {
		try {
			String url = "https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s";
			url = String.format(url, Double.toString(from.latitude), Double.toString(from.longitude), Double.toString(to.latitude), Double.toString(to.longitude));
			JSONObject root = doRequestGoogle(url, 0);
			if (root == null) {
				return createStraightLineDistanceAndTime(from, to);
			}
			JSONArray routes = (JSONArray) root.get("routes");
			if (routes.length() == 0) {
				return createStraightLineDistanceAndTime(from, to);
			}

			JSONObject route = (JSONObject) routes.get(0);
			JSONArray legs = (JSONArray) route.get("legs");
			// Only the first leg of the first route is used.
			JSONObject leg = (JSONObject) legs.get(0);
			DistanceAndTime distanceAndTime = new DistanceAndTime();
			JSONObject distance = (JSONObject) leg.get("distance");
			int distanceInMeters = distance.getInt("value");
			distanceAndTime.distanceInKm = distanceInMeters / 1000d;
			JSONObject duration = (JSONObject) leg.get("duration");
			int durationInSeconds = duration.getInt("value");
			// Durations are floored at one minute and then rounded up. For example, 30 s becomes 1
			// min and 61 s becomes ceil(1.017) = 2 min.
			if (durationInSeconds < 60) {
				durationInSeconds = 60;
			}
			distanceAndTime.timeInMinutes = (int) Math.ceil(durationInSeconds / 60d);
			return distanceAndTime;
		} catch (Exception e) {
			Log.d(TAG, "erro inesperado", e);
			return createStraightLineDistanceAndTime(from, to);
		}
	}

	private DistanceAndTime createStraightLineDistanceAndTime(LatLng from, LatLng to) {
		Log.d(TAG, String.format("calculando tempo e distância em linha reta; origem: %f,%f; destino: %f,%f", from.latitude, from.longitude, to.latitude, to.longitude));

		Location startPoint = new Location("");
		startPoint.setLatitude(from.latitude);
		startPoint.setLongitude(from.longitude);

		Location endPoint = new Location("");
		endPoint.setLatitude(to.latitude);
		endPoint.setLongitude(to.longitude);

		DistanceAndTime distanceAndTime = new DistanceAndTime();
		distanceAndTime.isStraightLine = true;

		double distanceInMeters = startPoint.distanceTo(endPoint);
		double straightLineFactor = getConfig().getStraightLineFactor();
		// The geodesic distance is scaled by straightLineFactor. For example, 3000 m with a factor
		// of 1.3 gives 3.9 km.
		distanceAndTime.distanceInKm = (distanceInMeters * straightLineFactor) / 1000;

		// duas vezes a distância em km. Considera que se irá andar a 30 km/hora, isto é, a cada 2 minutos se anda 1 km.
		distanceAndTime.timeInMinutes = (int)(distanceAndTime.distanceInKm * 2);

		// Continuing the example, 3.9 km times 2 is 7.8, which is truncated to 7 minutes.
		return distanceAndTime;
	}

	/**
	 * A non-OK HTTP status returns null at once with no retry. Only a non-"OK" API status is
	 * retried.
	 */
	private JSONObject doRequestGoogle(String url, int attempts) {
		Log.d(TAG, "chamando serviço directions; tentativas: " + attempts + "; url: " + url);

		HttpRequest request = HttpRequest.get(url);

		if (!request.ok()) {
			return null;
		}

		try {
			JSONObject root = new JSONObject(request.body());
			String status = root.getString("status");
			if (!status.equals("OK")) {
				// Attempts 0 and 1 sleep 500 ms and recurse, so at most three requests are made.
				// After the third failure the error may be reported, and null is returned.
				if (attempts < 2) {
					Thread.sleep(500);
					root = doRequestGoogle(url,++attempts);
				} else {
					if (getConfig().isReportServiceError()) {
						TaxifoneServiceClientFactory.create().serviceError("google_directions", null, status, null);
					}

					root = null;
				}
			}

			return root;
		} catch (Exception e) {
			Log.e(TAG, "erro inesperado", e);
			return null;
		}
	}

	/**
	 * Returns null on an HTTP failure but 0 if an exception occurs. Callers must handle both
	 * values.
	 */
	public Integer estimateTimeInMinutesBing(LatLng from, LatLng to, String key) {
		Integer timeInMinutes = 0;

		try {
			String url = "https://dev.virtualearth.net/REST/V1/Routes/Driving?o=json&avoid=minimizeTolls&wp.0=%f,%f&wp.1=%f,%f&key=%s";
			// the key is masked in the logged url; coordinates take a decimal point in any locale
			String loggedUrl = String.format(Locale.US, url, from.latitude, from.longitude, to.latitude, to.longitude, "***");
			url = String.format(Locale.US, url, from.latitude, from.longitude, to.latitude, to.longitude, key);
			Log.d(LogUtil.getTag(getClass()), "estimando tempo de trajeto: " + loggedUrl);

			HttpRequest request = HttpRequest.get(url);
			if (!request.ok()) {
				return null;
			} else {
				JSONObject jsonObject = new JSONObject(request.body());
				JSONArray resourceSets = jsonObject.getJSONArray("resourceSets");
				JSONObject resourceSet = resourceSets.getJSONObject(0);
				JSONArray resources = resourceSet.getJSONArray("resources");
				JSONObject resource = resources.getJSONObject(0);
				Integer travelDuration = resource.getInt("travelDuration");
				// travelDuration / 60 is integer division, so seconds are truncated before
				// rounding. For example, 119 s gives 1 and 30 s gives 0.
				timeInMinutes = Math.round(travelDuration / 60);
				// A zero result is raised to one minute.
				timeInMinutes = timeInMinutes == 0 ? 1 : timeInMinutes;
			}
		} catch (Exception e) {
			Log.e(TAG, "erro ao estimar tempo de trajeto", e);
		}

		return timeInMinutes;
	}

	/**
	 * The parameters are posted as a JSON object body. Every path through this method returns
	 * null.
	 */
	public DistanceAndTime calculateDistanceAndTimeMultispectral(LatLng from, LatLng to) {
		final String url = "http://www.geoportal.com.br/WS/service.asmx/rota";

		Map<String, String> params = new LinkedHashMap<>();
		String[] components = { String.valueOf(from.longitude), String.valueOf(from.latitude), String.valueOf(to.longitude), String.valueOf(to.latitude) };
		params.put("coordenadas", TextUtils.join(";", components));
		params.put("evitaAreaDeRisco", "false");
		params.put("evitaCondominio", "true");
		params.put("executaRotaIncompleta", "true");
		params.put("exibeCaminhoDetalhado", "false");
		params.put("nome", "MinhaRota");
		params.put("ordenada", "false");
		params.put("resumido", "true");
		params.put("tipo", "distancia");
		params.put("ticket", Preferences.getConfigResponse().getMultispectralApiKey());

		HttpRequest request = HttpRequest.post(url).send(new Gson().toJson(params));

		if (request.ok()) {
			try {
				JSONObject json = new JSONObject(request.body());
				json.getJSONArray("");
			} catch (Exception e) {
				Log.e(TAG, "erro ao estimar trajeto", e);
			}
		}

		return null;
	}

	/**
	 * mapType and mapKey are not used; the estimate always goes through the Google directions
	 * flow.
	 */
	public Integer estimateTimeInMinutes(LatLng from, LatLng to, String mapType, String mapKey) {
		DistanceAndTime distanceAndTime = calculateDistanceAndTimeGoogle(from, to);
		if (distanceAndTime == null) {
			return 0;
		}
		return distanceAndTime.timeInMinutes.intValue();
	}

	public static LatLng toLatLng(Coordinate coordinate) {
		return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
	}

	public static LatLng toCoordinate(LatLng latLng) {
		return new LatLng(latLng.latitude, latLng.longitude);
	}

	/**
	 * Reads the preferences on first call only, so config changes made later are not seen by this
	 * instance.
	 */
	private ConfigResponse getConfig() {
		if (config == null) {
			config = Preferences.getConfigResponse();
		}
		return config;
	}
}
