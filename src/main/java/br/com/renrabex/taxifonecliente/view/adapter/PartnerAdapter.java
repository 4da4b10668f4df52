/*
 * Shows partners as list rows with a name, a city and a phone block that appears only when a phone
 * number is present. Rows come from the fixed partner_list_row layout and are recycled through
 * convertView.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class PartnerAdapter extends ArrayAdapter<Partner> {

    private List<Partner> items;

    public PartnerAdapter(Context context, List<Partner> items) {
        super(context, R.layout.partner_list_row, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A new row is inflated only when no recycled one is offered. Each field below must
        // therefore be set on every call.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.partner_list_row, null);
        }

        Partner partner = items.get(position);

        TextView titleTextView = v.findViewById(R.id.titleTextView);
        titleTextView.setText(partner.getName());
        TextView detailTextView = v.findViewById(R.id.detailTextView);
        detailTextView.setText(partner.getCity());

        LinearLayout phoneLayout = v.findViewById(R.id.phoneLayout);

        // Visibility is set on both branches because a recycled row may arrive with the phone
        // block shown or hidden by its previous partner. In a hidden block the old phone text
        // remains but is not seen.
        if (StringUtils.isNullOrEmpty(partner.getPhone())) {
            phoneLayout.setVisibility(View.GONE);
        } else {
            phoneLayout.setVisibility(View.VISIBLE);

            TextView phoneTextView = v.findViewById(R.id.phoneTextView);
            phoneTextView.setText(partner.getPhone());
        }

        return v;
    }

}
