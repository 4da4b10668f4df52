/*
 * Lets the user pick an address from a list filled by one of two searches, then returns it to the
 * calling activity. The arguments from newInstance choose the mode. Without a Foursquare query,
 * the street, number and city fields are shown and prefilled from the base address, and the search
 * button geocodes their joined text. With a query, those fields are hidden. In both modes a
 * Foursquare search also starts when a base LatLng was given and the stored config has a
 * Foursquare client id. Each search replaces addressList and rebuilds the adapter, so the search
 * that finishes last decides what is listed.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.FoursquareService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment que permite buscar por um endereço.
 *
 */
public class AddressSearchFragment extends Fragment {

    private static final String TAG = AddressSearchFragment.class.getSimpleName();

    private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
    private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";
    private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
    private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";

    private ListView listView;
    private EditText addressEditText;
    private EditText numberEditText;
    private EditText cityEditText;
    private ProgressBar progressBar;
    /**
     * Row taps index into this list by position, so it must always be the same list the current
     * adapter shows. It starts empty until a search finishes.
     */
    private List<Address> addressList = new ArrayList<>();
    private TaxifoneGeocoder geocoder;
    private LatLng baseLatLng;
    private String foursquareQuery;
    private LinearLayout searchFieldsLayout;

    /**
     * Each argument is stored only when non-null. Readers check containsKey, so a missing value
     * reads as null and turns the matching feature off. The fragment always gets a Bundle here,
     * which the later getArguments() calls depend on.
     */
    public static AddressSearchFragment newInstance(final Address baseAddress, final LatLng baseLatlng, final String foursquareQuery, final Boolean foursquareFilterByState) {
        AddressSearchFragment fragment = new AddressSearchFragment();

        Bundle args = new Bundle();
        if (baseAddress != null) {
            args.putParcelable(ARG_BASE_ADDRESS, baseAddress);
        }
        if (baseLatlng != null) {
            args.putParcelable(ARG_BASE_LATLNG, baseLatlng);
        }
        if (foursquareQuery != null) {
            args.putString(ARG_FOURSQUARE_QUERY, foursquareQuery);
        }
        if (foursquareFilterByState != null) {
            args.putBoolean(ARG_FOURSQUARE_FILTER_BY_STATE, foursquareFilterByState);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.address_search_fragment, container, false);

        searchFieldsLayout = view.findViewById(R.id.searchFieldsLayout);
        addressEditText = view.findViewById(R.id.addressEditText);
        numberEditText = view.findViewById(R.id.numberEditText);
        cityEditText = view.findViewById(R.id.cityEditText);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Stores the current time in milliseconds under the same preference key that
                // FavoriteListFragment writes when a favorite is chosen.
                PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

                final Address selectedAddress = addressList.get(position);

                (new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {

                    @Override
                    protected Address doInBackground() {
                        // Reverse geocodes the row's own coordinates and keeps only the first
                        // result, because the row's address may lack the region fields needed
                        // below.
                        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(baseLatLng, getActivity());
                        return geocoder.findFromLocation(selectedAddress.getLatitude(), selectedAddress.getLongitude()).get(0);
                    }

                    @Override
                    protected void onSuccess(Address geocodedAddress) {

                        // Only the region fields are copied from the reverse geocoded result. The
                        // street and number of the chosen row stay as they were.
                        selectedAddress.setSubLocality(geocodedAddress.getSubLocality());
                        selectedAddress.setSubAdminArea(geocodedAddress.getSubAdminArea());
                        selectedAddress.setAdminArea(geocodedAddress.getAdminArea());
                        selectedAddress.setPostalCode(geocodedAddress.getPostalCode());

                        // If validation fails, a toast is shown and the activity stays open, so
                        // the user can pick another row.
                        if (!AddressService.isOriginOrDestinationValid(selectedAddress)) {
                            Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
                        } else {

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, selectedAddress);

                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            getActivity().finish();
                        }
                    }

                    @Override
                    protected void onError() {
                        Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
                    }
                }).execute();
            }
        });

        // Reads arguments set by newInstance. baseLatLng stays null when none was given, and that
        // disables the Foursquare search below.
        if (getArguments().containsKey(ARG_BASE_LATLNG)) {
            baseLatLng = getArguments().getParcelable(ARG_BASE_LATLNG);
        }
        foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);

        // An empty or missing Foursquare query means manual search mode. The typed fields drive
        // the geocoder, and the Foursquare results, if any, appear in the same list.
        if (StringUtils.isNullOrEmpty(foursquareQuery)) {
            Address baseAddress = null;
            if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
            }

            if (baseAddress != null) {
                addressEditText.setText(baseAddress.getThoroughfare());
                numberEditText.setText(baseAddress.getSubThoroughfare());
                cityEditText.setText(baseAddress.getSubAdminArea());
            }

            // The geocoder field is only created in manual mode. AddressSearchAsyncTask is only
            // started from this mode's button, so the field is set before the task uses it.
            geocoder = TaxifoneGeocoder.create(baseLatLng, getActivity());

            view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    UiUtils.hideKeyboard(getActivity());

                    // Joins only the non-empty fields with ", ". For example, street "Rua A", an
                    // empty number and city "Campinas" give "Rua A, Campinas". If all three are
                    // empty, no search starts.
                    final List<String> components = new ArrayList<String>();
                    if (!addressEditText.getText().toString().isEmpty()) {
                        components.add(addressEditText.getText().toString());
                    }
                    if (!numberEditText.getText().toString().isEmpty()) {
                        components.add(numberEditText.getText().toString());
                    }
                    if (!cityEditText.getText().toString().isEmpty()) {
                        components.add(cityEditText.getText().toString());
                    }
                    final String searchQuery = TextUtils.join(", ", components);
                    if (!searchQuery.isEmpty()) {
                        new AddressSearchAsyncTask().execute(searchQuery);
                    }
                }
            });
        } else {
            searchFieldsLayout.setVisibility(View.GONE);
        }

        final ConfigResponse config = Preferences.getConfigResponse();
        if (baseLatLng != null && !StringUtils.isNullOrEmpty(config.getFoursquareClientId())) { // Se não foi repassada a latLng, então não sabe de onde está efetuando a busca
            new FoursquareSearchAsyncTask().execute();
        }

        return view;
    }

    /**
     * Builds a new adapter over the current addressList, so each search result swaps in a fresh
     * adapter instead of changing the old one.
     */
    public void showItems() {
        ArrayAdapter<Address> adapter = new SimpleAddressAdapter(getActivity(), addressList);
        listView.setAdapter(adapter);
    }

    /**
     * Geocodes the typed query on a worker thread and shows the progress bar while it runs. The
     * result is held in foundAddresses until it is published on the UI thread.
     */
    class AddressSearchAsyncTask extends AsyncTask<String, Void, Void> {

        private final Integer SEARCH_RESULTS = 30;
        private List<Address> foundAddresses;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the joined query from the search button. SEARCH_RESULTS sets the result
            // count passed to the geocoder, 30 here.
            foundAddresses = geocoder.findFromLocationNameAndSort(params[0], SEARCH_RESULTS);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // A fragment left while the search ran has no activity to show the results in. The
            // results replace the list that row taps read here, on the UI thread, with its adapter.
            if (!isCancelled() && isAdded()) {
                progressBar.setVisibility(View.GONE);
                addressList = foundAddresses;
                showItems();
            }
        }
    }

    /**
     * Queries Foursquare around baseLatLng with the query from the arguments, and can filter by
     * the base address's state. It shares the progress bar and the list with the address search.
     */
    class FoursquareSearchAsyncTask extends AsyncTask<Void, Void, Void> {

        private final Integer SEARCH_RESULTS = 30;
        private List<Address> foundAddresses;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no filter flag in the arguments, state stays null and no state is passed to the
            // search.
            Boolean foursquareFilterByState = null;
            if (getArguments().containsKey(ARG_FOURSQUARE_FILTER_BY_STATE)) {
                foursquareFilterByState = getArguments().getBoolean(ARG_FOURSQUARE_FILTER_BY_STATE);
            }

            String state = null;
            if (Boolean.TRUE.equals(foursquareFilterByState)) {
                Address baseAddress = null;
                if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                    baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
                }
                if (baseAddress != null) {
                    state = baseAddress.getAdminArea();
                    if (state != null) {
                        // Normalizes the base address's admin area. If stateCodeToName gives an
                        // empty name for the trimmed value, the value is treated as a full state
                        // name and converted to a code. Otherwise it is already a code and is just
                        // upper-cased. For example, " SP " becomes "SP" once trimmed, provided
                        // that code maps to a name.
                        state = BrazilUtils.stateCodeToName(state.trim()).isEmpty() ? BrazilUtils.stateNameToCode(state.trim()) : state.trim().toUpperCase();
                    }
                }
            }

            final FoursquareService foursquareService = new FoursquareService();
            // baseLatLng is non-null here, because this task is only started after that check in
            // onCreateView.
            foundAddresses = foursquareService.search(baseLatLng.latitude, baseLatLng.longitude, foursquareQuery, state, true);

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // A fragment left while the search ran has no activity to show the results in. The
            // results replace the list that row taps read here, on the UI thread, with its adapter.
            if (!isCancelled() && isAdded()) {
                progressBar.setVisibility(View.GONE);
                addressList = foundAddresses;
                showItems();
            }
        }
    }
}
