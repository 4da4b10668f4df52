/*
 * Fills one list row per AgendaItem, reusing a recycled row when one is passed in. Code, status
 * and date go straight into their TextViews, while the address is joined with the district and the
 * city with the state before display. Rows are read from the list given to the constructor, which
 * is the list the ArrayAdapter itself holds.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

/**
 * Lists rides (history or bookings) with code, status, date, address and city.
 */
public class AgendaItemAdapter extends ArrayAdapter<AgendaItem> {

    private int resource;
    private List<AgendaItem> items;

    public AgendaItemAdapter(Context context, int resource, List<AgendaItem> items) {
        super(context, resource, items);
        this.resource = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies the row layout's params and
            // leaves attaching to the ListView.
            v = vi.inflate(resource, parent, false);
        }

        AgendaItem item = items.get(position);

        TextView codeTextView = v.findViewById(R.id.codeTextView);
        codeTextView.setText(item.getCode());
        TextView statusTextView = v.findViewById(R.id.statusTextView);
        statusTextView.setText(item.getStatus());
        TextView dateTextView = v.findViewById(R.id.dateTextView);
        dateTextView.setText(item.getDateFormated());

        String address = item.getAddress();
        // The district is added only when present, and stands alone when there is no address: "Rua
        // A" and "Centro" give "Rua A - Centro"; null and "Centro" give "Centro".
        if (!StringUtils.isNullOrEmpty(item.getDistrict())) {
            address = StringUtils.isNullOrEmpty(address) ? item.getDistrict() : address + " - " + item.getDistrict();
        }
        TextView addressTextView = v.findViewById(R.id.addressTextView);
        addressTextView.setText(address);

        String city = item.getCity();
        // Same rule for city and state with a slash: "Betim" and "MG" give "Betim/MG"; an empty
        // city and "MG" give "MG".
        if (!StringUtils.isNullOrEmpty(item.getState())) {
            city = StringUtils.isNullOrEmpty(city) ? item.getState() : city + "/" + item.getState();
        }
        TextView cityTextView = v.findViewById(R.id.cityTextView);
        cityTextView.setText(city);

        return v;
    }

}
