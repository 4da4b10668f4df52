package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.service.GooglePlaceService;
import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Autocomplete suggestions from the Google Places web service, fetched over HTTP by
 * GooglePlaceService with the configured autocomplete keys, biased to a point and radius.
 */
public class CustomPlaceAutocompleteAdapter extends PlaceAutocompleteAdapter {

    private final LatLng latLng;
    private final Integer radiusInMeters;
    private final GooglePlaceService googlePlaceService;
    private Filter filter;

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

    /**
     * Shows the main text on the first line and the rest of the description on the second.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) row.findViewById(android.R.id.text2);
        textView1.setText(item.getPrimaryText(null));
        textView2.setText(item.getSecondaryText(null));

        return row;
    }

    /**
     * One filter per adapter, so a newer text replaces a pending request instead of racing it.
     * The request runs on the filter's worker thread.
     */
    @NonNull
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    if (constraint != null) {
                        predictions = googlePlaceService.autocompleteSearch(constraint.toString(), latLng, radiusInMeters);
                    }
                    results.values = predictions;
                    results.count = predictions.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    clear();
                    if (results != null && results.values != null) {
                        addAll((List<AutocompletePrediction>) results.values);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    if (resultValue instanceof AutocompletePrediction) {
                        return ((AutocompletePrediction) resultValue).getFullText(null);
                    }
                    return super.convertResultToString(resultValue);
                }
            };
        }
        return filter;
    }
}
