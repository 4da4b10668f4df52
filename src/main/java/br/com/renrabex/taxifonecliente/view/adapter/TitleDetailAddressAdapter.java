/*
 * Shows each geocoded Address as a row with a title and a detail line. The title is the feature
 * name, and the detail is the street with its number. When the feature name is missing, the detail
 * text is used as the title instead. Rows come from title_detail_list_row and are recycled through
 * convertView.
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

public class TitleDetailAddressAdapter extends ArrayAdapter<Address> {

    private List<Address> items;

    public TitleDetailAddressAdapter(Context context, List<Address> items) {
        super(context, R.layout.title_detail_list_row, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A new row is inflated only when no recycled one is given. Both texts and the detail
        // visibility are reset below on every call.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.title_detail_list_row, null);
        }

        Address address = items.get(position);

        String title = address.getFeatureName();
        // The detail joins street and number with ", ". For example, "Av. B" and "200" give "Av.
        // B, 200". A single part stands alone, and none gives "".
        ArrayList<String> components = new ArrayList<String>();

        if (!StringUtils.isNullOrEmpty(address.getThoroughfare()))
            components.add(address.getThoroughfare());

        if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare()))
            components.add(address.getSubThoroughfare());

        String detail = TextUtils.join(", ", components);

        TextView titleTextView = v.findViewById(R.id.titleTextView);
        TextView detailTextView = v.findViewById(R.id.detailTextView);

        // Without a feature name the title falls back to the detail, so the row still has a label.
        // With feature name null and detail "Av. B, 200", both lines read "Av. B, 200".
        if (StringUtils.isNullOrEmpty(title)) {
            titleTextView.setText(detail);
        } else {
            titleTextView.setText(title);
        }

        // Visibility is set on both branches because recycled rows keep their old state. When
        // title and detail are both empty, the title is blank and the detail is hidden.
        if (StringUtils.isNullOrEmpty(detail)) {
            detailTextView.setVisibility(View.GONE);
        } else {
            detailTextView.setText(detail);
            detailTextView.setVisibility(View.VISIBLE);
        }

        return v;
    }

}
