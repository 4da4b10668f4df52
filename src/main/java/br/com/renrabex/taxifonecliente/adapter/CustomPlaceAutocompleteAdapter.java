package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;

import br.com.renrabex.taxifonecliente.service.GooglePlaceService;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Autocomplete suggestions from the Google Places web service, fetched over HTTP by
 * GooglePlaceService with the configured autocomplete keys, biased to a point and radius.
 */
public class CustomPlaceAutocompleteAdapter extends PlaceAutocompleteAdapter {

    private final LatLng latLng;
    private final Integer radiusInMeters;
    private final GooglePlaceService googlePlaceService;

    /**
     * The web service takes no type filter, so placeFilter is not used here. latLng may be null,
     * and then the search is not biased to a point.
     */
    public CustomPlaceAutocompleteAdapter(Context context, LatLng latLng, Integer radiusInMeters, AutocompleteFilter placeFilter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.latLng = latLng;
        this.radiusInMeters = radiusInMeters;
        this.googlePlaceService = new GooglePlaceService(Preferences.getConfigResponse().getPlaceAutocompleteKeyList());
    }

    @Override
    protected List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        return googlePlaceService.autocompleteSearch(constraint.toString(), latLng, radiusInMeters);
    }
}
