/*
 * Turns each geocoded android.location.Address into a single comma-joined line shown in a one-text
 * row. Rows come from address_list_row and are recycled through convertView.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleAddressAdapter extends ArrayAdapter<Address> {

    private List<Address> items;

    public SimpleAddressAdapter(Context context, List<Address> items) {
        super(context, R.layout.address_list_row, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A new row is inflated only when no recycled one is given. The title is rewritten on
        // every call, so no stale text remains.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.address_list_row, null);
        }

        Address address = items.get(position);

        // Parts are added in a fixed order: feature name, street, house number, district. Null or
        // empty parts are skipped. For example, "Praça Central", "Rua A", "100" and "Centro" give
        // "Praça Central, Rua A, 100, Centro". If all are empty, the row shows an empty string.
        ArrayList<String> components = new ArrayList<String>();

        if (!StringUtils.isNullOrEmpty(address.getFeatureName()))
            components.add(address.getFeatureName());

        if (!StringUtils.isNullOrEmpty(address.getThoroughfare()))
            components.add(address.getThoroughfare());

        if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare()))
            components.add(address.getSubThoroughfare());

        if (!StringUtils.isNullOrEmpty(address.getSubLocality()))
            components.add(address.getSubLocality());

        String addressText = TextUtils.join(", ", components);

        TextView titleTextView = v.findViewById(R.id.titleTextView);
        titleTextView.setText(addressText);

        return v;
    }

}
