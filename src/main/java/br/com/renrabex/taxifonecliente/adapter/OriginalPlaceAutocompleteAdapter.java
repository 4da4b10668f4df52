package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Autocomplete suggestions from the Google Play services Places Geo Data API, limited to the
 * given bounds and filter, through a connected GoogleApiClient.
 */
public class OriginalPlaceAutocompleteAdapter extends PlaceAutocompleteAdapter {

    private static final String TAG = OriginalPlaceAutocompleteAdapter.class.getSimpleName();

    private final GoogleApiClient googleApiClient;
    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;

    public OriginalPlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter placeFilter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.placeFilter = placeFilter;
    }

    /**
     * Runs on the filter's worker thread and waits up to 60 seconds for the query. The buffer is
     * frozen into plain objects and closed, so the list outlives it. A failed query gives an empty
     * list.
     */
    @Override
    protected List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi
                .getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter);

        AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);

        final Status status = autocompletePredictions.getStatus();
        if (!status.isSuccess()) {
            Log.e(TAG, "erro ao obter sugestões: " + status.toString());
            autocompletePredictions.release();
            return new ArrayList<>();
        }

        return DataBufferUtils.freezeAndClose(autocompletePredictions);
    }
}
