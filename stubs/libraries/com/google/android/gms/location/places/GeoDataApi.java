// Stand-in for Google Play services Places (not served here): place lookups that have no data here, so every call answers an empty result with a failed Status; the app's web Places route (R.bool.place_old_api_active=false) is the one that runs.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;

public final class GeoDataApi {

    /** Status code of the answers: the API is not available in this stand-in. */
    private static final int API_NOT_AVAILABLE = 17;

    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<PlaceBuffer>(new PlaceBuffer(unavailable(), Collections.<Place>emptyList()));
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(unavailable(),
                Collections.<AutocompletePrediction>emptyList()));
    }

    private static Status unavailable() {
        return new Status(API_NOT_AVAILABLE, "Places API stand-in: no place data in this build");
    }
}
