/*
 * Lets the user pick an address, either from nearby Foursquare venues or from Places autocomplete
 * predictions, and returns it to the hosting activity. When a base location and a Foursquare
 * client id are present, the venue list is shown first. The first edit to the search text swaps it
 * for the autocomplete adapter. A tapped item is resolved to a full Address, by a geocoder or by
 * the old Places Geo Data API through GoogleApiClient. It is then checked with AddressService and,
 * if valid, set as a RESULT_OK extra before the activity finishes. The old-API mode is decided
 * once and cached, and the GoogleApiClient exists, connects and disconnects only in that mode.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.adapter.CustomPlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.OriginalPlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.PlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.FoursquareService;
import br.com.renrabex.taxifonecliente.service.GooglePlaceService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the GoogleApiClient callbacks so that, in old-API mode, the autocomplete filter can
 * be re-run once the client connects.
 */
public class AddressPlaceSearchFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Argument keys written by newInstance; since only non-null values are stored, readers check
     * containsKey before reading.
     */
    private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
    private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";
    private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
    private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";
    private static final String TAG = AddressPlaceSearchFragment.class.getSimpleName();
    private LinearLayout searchFieldsLayout;
    private EditText addressEditText;
    private ListView listView;
    private ConfigResponse config;
    private String foursquareQuery;
    private LatLng baseLatLng;
    /**
     * True while the list shows the Foursquare adapter; the item click handler uses it to decide
     * whether the position indexes addressList or mAdapter.
     */
    private boolean isShowingFoursquareResults;
    /**
     * Replaced wholesale by FoursquareSearchAsyncTask; its positions match the
     * SimpleAddressAdapter built from it.
     */
    private List<Address> addressList = new ArrayList<>();
    /**
     * Built only when isPlaceOldApiActive() is true and stays null otherwise, so every use is
     * behind that check.
     */
    private GoogleApiClient mGoogleApiClient;
    private PlaceAutocompleteAdapter mAdapter;
    /**
     * Autocomplete requests made in the current resumed period; reset in onResume and added to the
     * application-wide total in onPause.
     */
    private int placeAutocompleteCallCount;
    /**
     * Null means not computed yet; see isPlaceOldApiActive.
     */
    private Boolean cachedIsPlaceOldApiActive;

    /**
     * Null parameters are simply left out of the bundle, so the fragment treats a missing key as
     * absent.
     */
    public static AddressPlaceSearchFragment newInstance(Address baseAddress, LatLng baseLatlng, String foursquareQuery, Boolean foursquareFilterByState) {
        AddressPlaceSearchFragment fragment = new AddressPlaceSearchFragment();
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

    /**
     * Computed on first call and cached: old mode needs both the resource flag and a non-empty key
     * list from config. It reads config, so it must not run before onCreate has loaded it.
     */
    private boolean isPlaceOldApiActive() {
        if (cachedIsPlaceOldApiActive == null) {
            cachedIsPlaceOldApiActive = getResources().getBoolean(R.bool.place_old_api_active) &&
                    !config.getPlaceAutocompleteKeyList().isEmpty();
        }
        return cachedIsPlaceOldApiActive;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreateView and the click handlers read it, including through
        // isPlaceOldApiActive.
        config = Preferences.getConfigResponse();
        foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_place_search_fragment, container, false);
        searchFieldsLayout = view.findViewById(R.id.searchFieldsLayout);
        addressEditText = view.findViewById(R.id.addressEditText);
        listView = view.findViewById(R.id.listView);
        if (getArguments().containsKey(ARG_BASE_LATLNG)) {
            baseLatLng = getArguments().getParcelable(ARG_BASE_LATLNG);
        }

        // Only the old Places API path needs a GoogleApiClient; the custom adapter works without
        // one.
        if (isPlaceOldApiActive()) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(Places.GEO_DATA_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        LatLngBounds bounds = null;
        if (baseLatLng != null) {
            // Builds a square about 50000 m on each side of the base point to bias predictions. At
            // latitude 0 the latitude span is 50 / 110.574235 ≈ 0.452 degrees each way.
            double boundingBox[] = getBoundingBox(baseLatLng.latitude, baseLatLng.longitude, 50000);
            bounds = new LatLngBounds(new LatLng(boundingBox[0], boundingBox[1]), new LatLng(boundingBox[2], boundingBox[3]));
        }

        if (isPlaceOldApiActive()) {
            mAdapter = new OriginalPlaceAutocompleteAdapter(getActivity(), mGoogleApiClient, bounds, null);
        } else {
            // The custom adapter takes the center and the radius directly, so the computed bounds
            // are used only by the original adapter.
            mAdapter = new CustomPlaceAutocompleteAdapter(getActivity(), baseLatLng, 50000, null);
        }

        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText during onCreateView, when prefilling the base address, fires this
                // watcher before the fragment is resumed. The check keeps that prefill from
                // replacing the Foursquare list or being counted as a call.
                if (AddressPlaceSearchFragment.this.isResumed()) {
                    // The first real edit switches from the venue list to autocomplete for good.
                    if (isShowingFoursquareResults) {
                        isShowingFoursquareResults = false;
                        listView.setTextFilterEnabled(true);
                    }
                    // Reattached on every edit; setAdapter with the same adapter is harmless and
                    // covers the switch from the Foursquare adapter.
                    listView.setAdapter(mAdapter);
                    mAdapter.getFilter().filter(s.toString());
                    placeAutocompleteCallCount++;
                }
            }
        });

        view.findViewById(R.id.clearButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing fires the watcher, which refilters with an empty string.
                        addressEditText.setText("");
                    }
                });
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            UiUtils.hideKeyboard(getActivity());

            // The adapter currently shown decides how to resolve the tapped row.
            if (isShowingFoursquareResults) {
                // Stores the current time in milliseconds under this preference key whenever a
                // venue is chosen.
                PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());
                Address selectedAddress = addressList.get(position);

                new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
                    @Override
                    protected Address doInBackground() {
                        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(AddressPlaceSearchFragment.this.baseLatLng, getActivity());
                        // Reverse-geocodes the venue coordinates and takes the first result only
                        // to fill in locality fields.
                        Address geocodedAddress = geocoder.findFromLocation(selectedAddress.getLatitude(), selectedAddress.getLongitude()).get(0);
                        return geocodedAddress;
                    }

                    @Override
                    protected void onSuccess(Address geocodedAddress) {
                        // Only locality, sub-admin area, admin area and postal code are copied, so
                        // the venue's own name, street and coordinates are kept.
                        selectedAddress.setSubLocality(geocodedAddress.getSubLocality());
                        selectedAddress.setSubAdminArea(geocodedAddress.getSubAdminArea());
                        selectedAddress.setAdminArea(geocodedAddress.getAdminArea());
                        selectedAddress.setPostalCode(geocodedAddress.getPostalCode());

                        // An invalid address leaves the activity open with a toast, so the user
                        // can pick another row.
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
                }.execute();

            } else {

                // The prediction supplies both the place id for the lookup and a display name used
                // as a fallback.
                final AutocompletePrediction prediction = mAdapter.getItem(position);
                final String placeId = prediction.getPlaceId();

                // In old mode the lookup runs asynchronously through the connected client and
                // continues in mUpdatePlaceDetailsCallback rather than here.
                if (isPlaceOldApiActive()) {
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                            .getPlaceById(mGoogleApiClient, placeId);
                    placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
                } else {

                    new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
                        @Override
                        protected Address doInBackground() {

                            // The key is chosen from the configured autocomplete key list by
                            // GooglePlaceService.
                            String geocodeKey = GooglePlaceService.getCurrentApiKey(config.getPlaceAutocompleteKeyList());
                            TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(geocodeKey, baseLatLng, getActivity());

                            Address address = geocoder.findFromPlaceId(placeId);
                            // When the geocoder gives no feature name, the prediction's primary
                            // text is used so the result still has a display name.
                            if (StringUtils.isNullOrEmpty(address.getFeatureName())) {
                                address.setFeatureName(prediction.getPrimaryText(null).toString());
                            }

                            return address;
                        }

                        @Override
                        protected void onSuccess(Address geocodedAddress) {
                            if (!AddressService.isOriginOrDestinationValid(geocodedAddress)) {
                                Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocodedAddress);
                                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                getActivity().finish();
                            }
                        }

                        @Override
                        protected void onError() {
                            Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
                        }
                    }.execute();

                }
            }
        });

        // Without a Foursquare query, the field is prefilled with the base street plus its number,
        // e.g. "Main St" and "12" give "Main St, 12". A street without a number is used alone, and
        // a missing street leaves the field empty.
        if (StringUtils.isNullOrEmpty(foursquareQuery)) {
            Address baseAddress = null;
            if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
            }
            if (baseAddress != null) {
                String addressString = baseAddress.getThoroughfare();
                if (!StringUtils.isNullOrEmpty(addressString)) {
                    if (!StringUtils.isNullOrEmpty(baseAddress.getSubThoroughfare())) {
                        addressString += ", " + baseAddress.getSubThoroughfare();
                    }
                    addressEditText.setText(addressString);
                    // Puts the cursor after the prefilled text so typing continues from there.
                    addressEditText.setSelection(addressString.length());
                }
            }
        } else {
            // With a query set, the fragment only lists venue results, so the search fields are
            // hidden.
            searchFieldsLayout.setVisibility(View.GONE);
        }

        // Venue search needs both a center point and a configured client id. Otherwise
        // autocomplete is shown at once, filtered by whatever text the field holds.
        if (baseLatLng != null && !StringUtils.isNullOrEmpty(this.config.getFoursquareClientId())) {
            isShowingFoursquareResults = true;
            new FoursquareSearchAsyncTask(getActivity()).execute();
        } else {
            listView.setAdapter(mAdapter);
            listView.setTextFilterEnabled(true);
            mAdapter.getFilter().filter(addressEditText.getText());
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isPlaceOldApiActive()) {
            // Paired with disconnect in onStop; onConnected reruns the filter once the connection
            // is up.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a fresh count for this resumed period, so onPause adds each request only once.
        placeAutocompleteCallCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Adds this period's requests to the application-wide counter.
        TaxifoneClientApplication.State.placeAutocompleteCalls += placeAutocompleteCallCount;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isPlaceOldApiActive()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Callback for results from a Places Geo Data API query that passes the first place result
     * to onPlaceSelected.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The buffer is released on both the failure and the success path.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);
            // freeze gives a Place that stays usable after the buffer is released on the next
            // line.
            onPlaceSelected(place.freeze());
            places.release();
        }
    };

    private void onPlaceSelected(final Place place) {
        new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
            @Override
            protected Address doInBackground() {

                Address address = null;
                try {
                    // With an empty reverse-geocode key resource, the place is geocoded from its
                    // coordinates without a key, and an empty result gives null. Otherwise it is
                    // looked up by place id with that key.
                    String placesReverseGeocodeKey = getString(R.string.places_reverse_geocode_key);
                    if (StringUtils.isNullOrEmpty(placesReverseGeocodeKey)) {

                        List<Address> addressList = TaxifoneGeocoder.create(
                                null, getActivity()).findFromLocation(place.getLatLng().latitude, place.getLatLng().longitude);
                        if (addressList.isEmpty()) {
                            address = null;
                        } else {
                            address = addressList.get(0);
                        }

                    } else {

                        address = TaxifoneGeocoder.create(placesReverseGeocodeKey,
                                place.getLatLng(), getActivity()).findFromPlaceId(place.getId());

                        // A place name that differs from the street is taken to be a venue name
                        // and stored as the feature name; a name equal to the street is not
                        // repeated.
                        if (!LangUtil.valueOrElse(place.getName(), "").equals(address.getThoroughfare())) {
                            address.setFeatureName(place.getName().toString());
                        }

                    }
                } catch (Exception e) {
                    // Any failure is logged and leaves address null, which onSuccess treats as
                    // "build from the Place itself".
                    Log.d(TAG, "erro inesperado", e);
                }
                return address;
            }

            @Override
            protected void onSuccess(Address address) {
                // Fallback: the Place's name, its full address text as the thoroughfare, and its
                // coordinates form a minimal Address.
                if (address == null) {
                    address = new Address(Locale.getDefault());
                    String name = place.getName().toString();
                    if (!StringUtils.isNullOrEmpty(name)) {
                        address.setFeatureName(name);
                    }
                    address.setThoroughfare(place.getAddress().toString());
                    address.setLatitude(place.getLatLng().latitude);
                    address.setLongitude(place.getLatLng().longitude);
                }

                PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

                if (!AddressService.isOriginOrDestinationValid(address)) {
                    Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
                    Activity activity = getActivity();
                    // The task can finish after the fragment has detached, so a null activity
                    // skips returning the result.
                    if (activity != null) {
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        getActivity().finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns [minLat, minLong, maxLat, maxLong] around the point, using km per degree. A degree
     * of longitude shrinks with the cosine of latitude. At latitude -23.5 and 50000 m: deltaLat ≈
     * 0.452, degLongKm ≈ 110.572833 × 0.917 ≈ 101.4, deltaLong ≈ 50 / 101.4 ≈ 0.493.
     */
    private double[] getBoundingBox(double pLatitude, double pLongitude, int pDistanceInMeters) {
        double[] boundingBox = new double[4];
        double latRadian = Math.toRadians(pLatitude);

        double degLatKm = 110.574235;
        double degLongKm = 110.572833 * Math.cos(latRadian);
        double deltaLat = pDistanceInMeters / 1000.0 / degLatKm;
        double deltaLong = pDistanceInMeters / 1000.0 / degLongKm;

        double minLat = pLatitude - deltaLat;
        double minLong = pLongitude - deltaLong;
        double maxLat = pLatitude + deltaLat;
        double maxLong = pLongitude + deltaLong;

        boundingBox[0] = minLat;
        boundingBox[1] = minLong;
        boundingBox[2] = maxLat;
        boundingBox[3] = maxLong;

        return boundingBox;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Reruns the current query now that the client is connected, so the predictions are
        // requested through a live connection.
        mAdapter.getFilter().filter(addressEditText.getText().toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "conexão suspensa");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "falha na conexão: " + connectionResult);
    }

    /**
     * Loads venues near baseLatLng into addressList in the background, then shows them with a
     * SimpleAddressAdapter.
     */
    class FoursquareSearchAsyncTask extends ProgressDialogAsyncTask<Void> {
        private final Integer SEARCH_RESULTS = 30;

        public FoursquareSearchAsyncTask(Activity activity) {
            super(activity, "Carregando...");
        }

        @Override
        protected Void doInBackground() {

            // Stays null when the argument was not given, which is treated the same as false
            // below.
            Boolean foursquareFilterByState = null;
            if (getArguments().containsKey(ARG_FOURSQUARE_FILTER_BY_STATE)) {
                foursquareFilterByState = getArguments().getBoolean(ARG_FOURSQUARE_FILTER_BY_STATE);
            }

            String state = null;
            // Only when filtering by state is requested, the base address's admin area is trimmed
            // and converted by BrazilUtils.stateNameToCode before the search.
            if (Boolean.TRUE.equals(foursquareFilterByState)) {
                Address baseAddress = null;
                if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                    baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
                }

                state = baseAddress.getAdminArea();
                if (state != null) {
                    state = BrazilUtils.stateNameToCode(state.trim());
                }
            }

            // Runs with the base coordinates, the optional query and the state code, which stays
            // null when no state filter applies.
            addressList = new FoursquareService().search(baseLatLng.latitude, baseLatLng.longitude, foursquareQuery, state, true);

            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            // A cancelled task leaves the list as it was instead of attaching the venue adapter.
            if (!isCancelled()) {
                ArrayAdapter<Address> adapter = new SimpleAddressAdapter(getActivity(), addressList);
                listView.setAdapter(adapter);
            }
        }
    }

}
