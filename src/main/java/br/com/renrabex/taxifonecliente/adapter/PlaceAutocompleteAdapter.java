package br.com.renrabex.taxifonecliente.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import com.google.android.gms.location.places.AutocompletePrediction;

/**
 * Adaptador de sugestões de autocompletar.
 * <p>
 * Use {@link #getItem(int)} para recuperar a {@link com.google.android.gms.location.places
 * .AutocompletePrediction} que contém os detalhes de previsão do valor selecionado .
 */
public abstract class PlaceAutocompleteAdapter
        extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * Passes the layout and text view ids straight to ArrayAdapter. Subclasses supply the filter
     * that fills the list with predictions.
     */
    public PlaceAutocompleteAdapter(@NonNull Context context,
                                    int resource,
                                    int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }


}
