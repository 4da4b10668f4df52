/*
 * Searches for an address from street, number and city fields and hands the chosen result back to
 * the calling screen. onCreate fills the fields from an optional Address extra and builds the
 * geocoder around an optional LatLng extra. The search button joins the non-empty fields and
 * starts EasyGeoCodeTask. That task queries the geocoder off the UI thread and fills the list
 * through LocationSearchResultAdapter. The task and the item click listener share addressList, and
 * a click returns the Address at that position as the "address" extra with RESULT_OK, then
 * finishes.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({ "unused", "deprecation", "unchecked" })
public class GeocodeActivity extends TaxifoneListActivity {

	private ProgressBar progressBar;
	private List<Address> addressList;
	private TaxifoneGeocoder geocoder;
	public static String EXTRA_IN_BASE_ADDRESS = "EXTRA_IN_BASE_ADDRESS";
	public static String EXTRA_IN_BASE_LATLNG = "EXTRA_IN_BASE_LATLNG";
	private Toolbar toolbar;
	private EditText mLocationSearchEditText;
	private EditText numberEditText;
	private EditText cityEditText;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easy_geo_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;

		String street = "";
		String number = "";
		String city = "";
		LatLng proximity = null;
		// When the extra is absent or holds null, street, number and city stay "" and the three
		// fields start empty.
		if (getIntent().hasExtra(EXTRA_IN_BASE_ADDRESS)) {
			Address baseAddress = getIntent().getParcelableExtra(EXTRA_IN_BASE_ADDRESS);
			if (baseAddress != null) {
				street = StringUtils.stringOrBlank(baseAddress.getThoroughfare());
				number = StringUtils.stringOrBlank(baseAddress.getSubThoroughfare());
				city = StringUtils.stringOrBlank(baseAddress.getSubAdminArea());
			}
		}
		if (getIntent().hasExtra(EXTRA_IN_BASE_LATLNG)) {
			proximity = getIntent().getParcelableExtra(EXTRA_IN_BASE_LATLNG);
		}
		// proximity stays null unless a LatLng extra was given, and it is passed to the geocoder
		// as is.
		geocoder = TaxifoneGeocoder.create(proximity, this);

		mLocationSearchEditText = findViewById(R.id.location_search_edit_text);
		mLocationSearchEditText.setText(street);

		numberEditText = findViewById(R.id.numberEditText);
		numberEditText.setText(number);

		cityEditText = findViewById(R.id.cityEditText);
		cityEditText.setText(city);

		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only non-empty fields enter the query, so street "Main St", an empty number and
				// city "Springfield" give "Main St, Springfield". With all three empty, query is
				// "" and no task starts.
				List<String> searchQuery = new ArrayList<>();
				if (!mLocationSearchEditText.getText().toString().isEmpty()) {
					searchQuery.add(mLocationSearchEditText.getText().toString());
				}
				if (!numberEditText.getText().toString().isEmpty()) {
					searchQuery.add(numberEditText.getText().toString());
				}
				if (!cityEditText.getText().toString().isEmpty()) {
					searchQuery.add(cityEditText.getText().toString());
				}
				String query = TextUtils.join(", ", searchQuery);
				if (!query.isEmpty()) {
					new EasyGeoCodeTask().execute(query);
				}
			}
		});

		progressBar = findViewById(R.id.progressBar);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// onPreExecute clears addressList, so while a search runs, or after one that found
				// nothing, clicks on the rows still shown are ignored. Otherwise position indexes
				// the same list the adapter was built from.
				if (position >= 0) {
					if (addressList != null) {
						// The selection time is stored in preferences under this key before the
						// result is returned.
						PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());
						Address address = addressList.get(position);
						Intent intent = new Intent();
						intent.putExtra("address", address);
						GeocodeActivity.this.setResult(RESULT_OK, intent);
						GeocodeActivity.this.finish();
					}
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}
		return handled;
	}

	private void ToastIt(String msg) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(mContext, msg, duration);
		toast.show();
	}

	// Shows each Address as its first two address lines joined by ", ", with a null line replaced
	// by "".
	private class LocationSearchResultAdapter extends ArrayAdapter<Address> {

		LocationSearchResultAdapter(List<Address> list) {
			super(mContext, R.layout.easy_geo_location_row, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Address address = getItem(position);

			// A recycled row carries its wrapper in the tag, so the name view lookup runs once per
			// inflated row.
			View row = convertView;
			LocationAddressResultViewWrapper wrapper = null;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.easy_geo_location_row, parent, false);
				wrapper = new LocationAddressResultViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (LocationAddressResultViewWrapper) row.getTag();
			}

			String addressLine1 = "";
			String addressLine2 = "";

			if (address.getAddressLine(0) != null) {
				addressLine1 = address.getAddressLine(0);
			}

			if (address.getAddressLine(1) != null) {
				addressLine2 = address.getAddressLine(1);
			}

			String addrString = TextUtils.join(", ", new String[] { addressLine1, addressLine2 });

			wrapper.getName().setText(addrString);

			return row;
		}
	}

	// Keeps a row's root view and finds the name TextView on the first getName call, then reuses
	// the cached view.
	private class LocationAddressResultViewWrapper {
		View base;
		TextView locationName = null;

		LocationAddressResultViewWrapper(View base) {
			this.base = base;
		}

		TextView getName() {
			if (locationName == null) {
				locationName = base.findViewById(R.id.easy_geo_location_name_text_view);
			}
			return locationName;
		}
	}

	private class EasyGeoCodeTask extends AsyncTask<String, Void, Boolean> {

		private LocationSearchResultAdapter locationResultAdapter;
		private List<Address> foundAddresses;

		/**
		 * RESPONSE_LIMIT allows up to four geocoder calls per search, and SEARCH_RESULTS is the
		 * result count requested on each call.
		 */
		private final Integer RESPONSE_LIMIT = 3;
		private final Integer SEARCH_RESULTS = 30;

		@Override
		protected void onPreExecute() {
			// addressList is shared with the click listener, so it is only written on the UI
			// thread; clearing it first makes item clicks ignored until new results arrive.
			addressList = null;
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... search) {
			int responseCount = 0;
			// Trace: an empty result is turned into null and the loop retries with responseCount
			// 0, 1, 2. The call at 3 returns whether it found anything. A non-empty result on any
			// earlier call leaves the loop and returns true.
			while (foundAddresses == null && responseCount <= RESPONSE_LIMIT) {
				foundAddresses = geocoder.findFromLocationNameAndSort(search[0], SEARCH_RESULTS);
				if (foundAddresses.isEmpty()) {
					foundAddresses = null;
				}
				// The call made when responseCount reaches RESPONSE_LIMIT ends the task, with
				// false when that call found nothing either.
				if (responseCount == RESPONSE_LIMIT) {
					return foundAddresses != null;
				}
				responseCount++;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the click listener sees the new list only now. When the
			// search failed, this is null and the list keeps showing its previous adapter.
			addressList = foundAddresses;
			try {
				if (result && !addressList.isEmpty()) {
					locationResultAdapter = new LocationSearchResultAdapter(addressList);
					getListView().setAdapter(locationResultAdapter);
				}
			} catch (Exception e) {

			}
			progressBar.setVisibility(View.GONE);
		}
	}
}
