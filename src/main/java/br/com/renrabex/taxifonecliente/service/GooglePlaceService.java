/*
 * Fetches place autocomplete suggestions from the Google Places web API over HTTP and turns the
 * JSON "predictions" into AutocompletePrediction objects. autocompleteSearch picks the key held in
 * the static currentApiKey, which is shared by every instance, and hands it to
 * doAutocompleteSearch. That method retries when the HTTP response is not OK. When the API itself
 * answers with a non-OK status, it reports that status if the config allows and repeats the search
 * with the backup key. The config is loaded lazily from Preferences on first use. The rotation
 * helpers offer another way to walk a key list in order.
 */
package br.com.renrabex.taxifonecliente.service;

import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaceService {

    private static final String TAG = GooglePlaceService.class.getName();

    private static final String PLACE_AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/";

    private static final int MAX_TRIES = 3;

    private final List<String> apiKeyList;

    /**
     * Static, so the key chosen by one instance carries over to every later search in the process,
     * even one made through another instance.
     */
    private static String currentApiKey;

    private ConfigResponse config;

    public GooglePlaceService(List<String> apiKeyList) {
        this.apiKeyList = apiKeyList;
    }

    /**
     * Null or empty text gives an empty list without any request. A failed request also gives an
     * empty list. If one prediction fails to parse, the loop stops and the list keeps only the
     * predictions added before it. apiKeyList must hold at least one key the first time this runs.
     */
    public ArrayList<AutocompletePrediction> autocompleteSearch(String text, LatLng latLng, Integer radiusInMeters) {
        ArrayList<AutocompletePrediction> autocompletePredictions;
        if (StringUtils.isNullOrEmpty(text)) {
            autocompletePredictions = new ArrayList<>();
        } else {
            if (currentApiKey == null) {
                currentApiKey = apiKeyList.get(0);
            }

            JSONObject jsonResult = doAutocompleteSearch(text, latLng, radiusInMeters, currentApiKey, 0);

            if (jsonResult == null) {
                autocompletePredictions = new ArrayList<>();
            } else {
                autocompletePredictions = new ArrayList<>();
                try {
                    JSONArray predictions = (JSONArray) jsonResult.get("predictions");
                    for (int i = 0; i < predictions.length(); i++) {
                        AutocompletePrediction autocompletePrediction = createAutocompletePredictionFromJsonObject(predictions.getJSONObject(i));
                        autocompletePredictions.add(autocompletePrediction);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "erro inesperado", ex);
                }
            }
        }

        return autocompletePredictions;
    }

    /**
     * getString and getJSONObject throw when a field is absent. For example, a prediction without
     * "secondary_text" throws JSONException, which the loop in autocompleteSearch catches.
     */
    private AutocompletePrediction createAutocompletePredictionFromJsonObject(JSONObject jsonObject) throws JSONException {
        CustomAutocompletePrediction autocompletePrediction = new CustomAutocompletePrediction();
        autocompletePrediction.setPlaceId(jsonObject.getString("place_id"));
        autocompletePrediction.setFullText(jsonObject.getString("description"));

        JSONObject structuredFormatting = jsonObject.getJSONObject("structured_formatting");
        autocompletePrediction.setPrimaryText(structuredFormatting.getString("main_text"));
        autocompletePrediction.setSecondaryText(structuredFormatting.getString("secondary_text"));

        return autocompletePrediction;
    }

    private JSONObject doAutocompleteSearch(String text, LatLng latLng, Integer radiusInMeters, String apiKey, int tries) {
        // Locale.ENGLISH keeps a dot as the decimal separator in %f, so latitude -23.5 becomes
        // "-23.500000". Results are fixed to Portuguese and to Brazil.
        String url = String.format(Locale.ENGLISH, "%sjson?key=%s&language=pt&components=country:br&input=%s", PLACE_AUTOCOMPLETE_URL, apiKey, StringUtils.urlEncode(text));

        if (latLng != null) {
            url += String.format(Locale.ENGLISH, "&location=%f,%f", latLng.latitude, latLng.longitude);
        }

        if (radiusInMeters != null) {
            url += String.format(Locale.ENGLISH, "&radius=%d", radiusInMeters);
        }

        // the API key is masked so it does not end up in the log
        Log.d(TAG, "realizando pesquisa autocomplete; url: " + url.replace("key=" + apiKey, "key=***"));

        try {
            HttpRequest req = HttpRequest.get(url);
            if (req.ok()) {
                // The key is stored as current before the status is checked. backupKey() relies on
                // this to see that the backup key is already in use.
                currentApiKey = apiKey;

                JSONObject response = new JSONObject(req.body());

                String status = response.getString("status");
                if (status.equals("OK")) {
                    currentApiKey = apiKey;

                    return response;
                } else {
                    // Reporting needs a non-null config from Preferences. If it is null, the
                    // resulting exception is caught below and the search returns null.
                    if (getConfig().isReportServiceError()) {
                        TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", apiKey, status, null);
                    }

                    String backupKey = backupKey();
                    if (backupKey != null) {
                        // tries is passed on unchanged, so a key switch does not use up HTTP
                        // retries.
                        return doAutocompleteSearch(text, latLng, radiusInMeters, backupKey, tries);
                    }
                }
            } else {
                if (tries < MAX_TRIES) {
                    // tries starts at 0, so a key that keeps failing at the HTTP level is
                    // requested four times (tries 0, 1, 2, 3) before null is returned.
                    return doAutocompleteSearch(text, latLng, radiusInMeters, apiKey, ++tries);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "erro inesperado", ex);
        }

        return null;
    }

    /**
     * Tries the keys of keyList in list order, starting after apiKey. The service error is
     * reported only when the last key also fails.
     */
    private JSONObject doAutocompleteSearchRotatingKey(String text, LatLng latLng, Integer radiusInMeters, String apiKey, List<String> keyList) {
        String url = String.format(Locale.ENGLISH, "%sjson?key=%s&language=pt&components=country:br&input=%s", PLACE_AUTOCOMPLETE_URL, apiKey, StringUtils.urlEncode(text));

        if (latLng != null) {
            url += String.format(Locale.ENGLISH, "&location=%f,%f", latLng.latitude, latLng.longitude);
        }

        if (radiusInMeters != null) {
            url += String.format(Locale.ENGLISH, "&radius=%d", radiusInMeters);
        }

        // the API key is masked so it does not end up in the log
        Log.d(TAG, "realizando pesquisa autocomplete; url: " + url.replace("key=" + apiKey, "key=***"));

        JSONObject response = null;
        try {
            HttpRequest req = HttpRequest.get(url);

            // A failed HTTP response moves on to the next key without reporting anything. Once no
            // key is left, response stays null.
            if (!req.ok()) {
                String nextKey = nextKeyRotating(apiKey, keyList);
                if (nextKey != null) {
                    response = doAutocompleteSearchRotatingKey(text, latLng, radiusInMeters, nextKey, keyList);
                }
            } else {
                response = new JSONObject(req.body());
                String status = response.getString("status");
                if (status.equals("OK")) {
                    currentApiKey = apiKey;
                } else {
                    String nextKey = nextKeyRotating(apiKey, keyList);
                    if (nextKey != null) {
                        response = doAutocompleteSearchRotatingKey(text, latLng, radiusInMeters, nextKey, keyList);
                    } else {
                        response = null;

                        if (getConfig().isReportServiceError()) {
                            TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", apiKey, status, null);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "erro inesperado", ex);
            response = null;
        }

        return response;
    }

    /**
     * Gives the key that follows currentKey in keyList. It gives null after the last key and the
     * first key when currentKey is not in the list. With [A, B, C]: A gives B, C gives null, and
     * an unknown X gives A.
     */
    private String nextKeyRotating(String currentKey, List<String> keyList) {
        String nextKey;
        int currentIndex = keyList.indexOf(currentKey);
        if (currentIndex != -1) {
            if (keyList.indexOf(currentKey) < keyList.size() - 1) {
                nextKey = keyList.get(currentIndex + 1);
            } else {
                nextKey = null;
            }
        } else {
            nextKey = keyList.get(0);
        }
        return nextKey;
    }

    /**
     * The second key is the only backup. It is withheld while it is already current, so at most
     * one switch happens per search; the next search then starts again from the first key.
     */
    private String backupKey() {
        String backupKey = apiKeyList.size() > 1 ? apiKeyList.get(1) : null;
        if (backupKey != null && backupKey.equals(currentApiKey)) {
            backupKey = null;
            currentApiKey = apiKeyList.get(0);
        }
        return backupKey;
    }

    /**
     * Rotates the list so that currentApiKey comes first while keeping the cyclic order. With [A,
     * B, C, D] and current C (index 2), delta is 2. A goes to 2, B to 3, C to 0 and D to 1, giving
     * [C, D, A, B]. The input list itself is returned when it has one key, lacks the current key,
     * or already starts with it.
     */
    private List<String> queueApiKeys(List<String> keyTable, String currentApiKey) {

        if (keyTable.size() == 1 || !keyTable.contains(currentApiKey)) {
            return keyTable;
        }

        String[] keyTableAdjusted = new String[keyTable.size()];

        int currentKeyIndex = keyTable.indexOf(currentApiKey);
        if (currentKeyIndex != 0) {
            int delta = keyTable.size() - currentKeyIndex;
            for (int i = 0; i < keyTable.size(); i++) {
                if (i < currentKeyIndex) {
                    keyTableAdjusted[i + delta] = keyTable.get(i);
                } else {
                    keyTableAdjusted[i - currentKeyIndex] = keyTable.get(i);
                }
            }
            // Arrays.asList returns a fixed-size list backed by the array.
            keyTable = Arrays.asList(keyTableAdjusted);
        }

        return keyTable;
    }

    /**
     * Caches the config per instance, so later changes in Preferences are not seen by this
     * instance.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }

    public static String getCurrentApiKey(List<String> apiKeyList) {
        // When no key has been chosen yet, this falls back to the first key of the given list
        // without storing it.
        return currentApiKey == null ? apiKeyList.get(0) : currentApiKey;
    }

    /**
     * Holds the parsed values directly. The getters ignore the CharacterStyle argument, so no
     * match highlighting is applied. freeze returns this same object, isDataValid always reports
     * true, and getPlaceTypes returns a new empty list on each call.
     */
    class CustomAutocompletePrediction implements AutocompletePrediction {

        private CharSequence fullText;
        private CharSequence primaryText;
        private CharSequence secondaryText;
        private String placeId;

        @Nullable
        @Override
        public List<Integer> getPlaceTypes() {
            return new ArrayList<>();
        }

        @Override
        public CharSequence getFullText(@Nullable CharacterStyle characterStyle) {
            return fullText;
        }

        public void setFullText(CharSequence fullText) {
            this.fullText = fullText;
        }

        @Override
        public CharSequence getPrimaryText(@Nullable CharacterStyle characterStyle) {
            return primaryText;
        }

        public void setPrimaryText(CharSequence primaryText) {
            this.primaryText = primaryText;
        }

        @Override
        public CharSequence getSecondaryText(@Nullable CharacterStyle characterStyle) {
            return secondaryText;
        }

        public void setSecondaryText(CharSequence secondaryText) {
            this.secondaryText = secondaryText;
        }

        @Nullable
        @Override
        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        @Override
        public AutocompletePrediction freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

}
