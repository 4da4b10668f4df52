/*
 * Renders each favorite address as a list row with three lines: the saved name, a
 * street-and-number line, and a district-and-city line. The row layout is the resource id given by
 * the caller. That id is used both to inflate new rows and, through ArrayAdapter, as the base
 * layout. Rows handed back by the list as convertView are reused, so every visible field is
 * rewritten on each call.
 */
package br.com.renrabex.taxifonecliente.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAddressAdapter extends ArrayAdapter<FavoriteAddress> {

    private List<FavoriteAddress> items;
    /**
     * Kept so getView inflates the same layout that was passed to the superclass.
     */
    private int textViewResourceId;

    public FavoriteAddressAdapter(Context context, int textViewResourceId, List<FavoriteAddress> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only when the list offers no recycled row is a new one inflated. Otherwise the old row
        // keeps its previous texts until they are overwritten below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(textViewResourceId, null);
        }

        FavoriteAddress address = items.get(position);

        TextView textName = v.findViewById(R.id.text_name);
        textName.setText(address.getName());

        // One list is reused for both address lines and cleared in between.
        List<String> lineParts = new ArrayList<String>();

        String street = address.getAddress().getThoroughfare();
        if (!StringUtils.isNullOrEmpty(street))
            lineParts.add(street);

        String number = address.getAddressNumber();
        // The number is left out when the street text already contains it. For example, street
        // "Rua A 12" with number "12" gives "Rua A 12", while street "Rua A" gives "Rua A, 12".
        // The test is a plain substring match.
        if (!StringUtils.isNullOrEmpty(number) && (street == null || !street.contains(number))) {
            lineParts.add(number);
        }

        TextView textAddress = v.findViewById(R.id.text_address);
        // With neither a street nor a number, the line becomes an empty string.
        textAddress.setText(TextUtils.join(", ", lineParts));

        lineParts.clear();

        String sublocality = address.getAddress().getSubLocality();
        if (!StringUtils.isNullOrEmpty(sublocality))
            lineParts.add(sublocality);

        String city = address.getAddress().getSubAdminArea();
        if (!StringUtils.isNullOrEmpty(city))
            lineParts.add(city);

        TextView locality = v.findViewById(R.id.text_locality);
        // The second line is optional, so a layout without text_locality still works. The name and
        // address views are not null-checked and must exist in the layout.
        if (locality != null) {
            locality.setText(TextUtils.join(", ", lineParts));
        }

        return v;
    }

}
