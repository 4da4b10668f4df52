package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de sugestões de autocompletar.
 * <p>
 * Use {@link #getItem(int)} para recuperar a {@link com.google.android.gms.location.places
 * .AutocompletePrediction} que contém os detalhes de previsão do valor selecionado .
 */
public abstract class PlaceAutocompleteAdapter
        extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private Filter filter;

    /**
     * Passes the layout and text view ids straight to ArrayAdapter. Subclasses supply the
     * predictions that the filter fills the list with.
     */
    public PlaceAutocompleteAdapter(@NonNull Context context,
                                    int resource,
                                    int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * Shows the main text on the first line and the rest of the description on the second.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);

        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);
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
                    if (constraint != null && constraint.length() > 0) {
                        predictions = getAutocomplete(constraint);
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

    /**
     * The predictions for a text that is not empty; runs on the filter's worker thread.
     */
    protected abstract List<AutocompletePrediction> getAutocomplete(CharSequence constraint);
}
