/*
 * Shows each stored card by its alias alone, inflating new rows from the layout id given to the
 * constructor and reusing recycled ones.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;

import java.util.List;

/**
 * Lists stored credit cards by alias ("last four digits + brand"). The row layout also holds the
 * selection checkbox, which the list screen toggles itself.
 */
public class CreditCardAdapter extends ArrayAdapter<CreditCardValues> {

    private List<CreditCardValues> items;
    private int rowLayoutId;

    public CreditCardAdapter(Context context, int rowLayoutId, List<CreditCardValues> items) {
        super(context, rowLayoutId, items);
        this.items = items;
        this.rowLayoutId = rowLayoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent given, the root's XML layout params are not applied and the list's
            // defaults are used.
            v = vi.inflate(rowLayoutId, null);
        }

        // Reads from the constructor's list, which is the list the ArrayAdapter was built on, so
        // changes made through the adapter show up here.
        CreditCardValues creditCard = items.get(position);

        TextView textAlias = v.findViewById(R.id.text_alias);
        textAlias.setText(creditCard.getAlias());

        return v;
    }
}
