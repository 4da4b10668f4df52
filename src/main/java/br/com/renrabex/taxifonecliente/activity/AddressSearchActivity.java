/*
 * Lets the user pick an address from tabs in a ViewPager: a nearby search tab and a favorites tab,
 * plus airport and bus terminal search tabs when the stored config carries a Foursquare client id.
 * onCreate wires the adapter to the TabLayout and reads the base address and coordinates from the
 * launching intent, and the adapter passes these to each search fragment it builds. The adapter's
 * count, items and titles all branch on the same client id check against one lazily cached config,
 * so the three stay in step.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.location.Address;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.fragment.AddressPlaceSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.AddressSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.FavoriteListFragment;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

public class AddressSearchActivity extends AppCompatActivity {

    /**
     * Intent extra keys; the two IN keys are read in onCreate as Parcelables and give the search
     * fragments the point they start from.
     */
    public static String EXTRA_IN_BASE_ADDRESS = "EXTRA_IN_BASE_ADDRESS";
    public static String EXTRA_IN_BASE_LATLNG = "EXTRA_IN_BASE_LATLNG";
    public static String EXTRA_OUT_ADDRESS = "EXTRA_OUT_ADDRESS";

    /**
     * Category ids sent as categoryId parameters by the airport tab (position 2) and the bus
     * terminal tab (position 3).
     */
    private static String FOURSQUARE_CATEGORY_ID_AIRPORT = "4bf58dd8d48988d1ed931735";
    private static String FOURSQUARE_CATEGORY_ID_BUS_TERMINAL = "4bf58dd8d48988d1fe931735";

    private Toolbar toolbar;
    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Loaded once by getConfig and then reused, so every adapter call sees the same config object.
     */
    private ConfigResponse config;
    private Address baseAddress;
    private LatLng baseLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_search_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabs = findViewById(R.id.tabStrip);
        tabs.setupWithViewPager(viewPager);

        // getParcelableExtra returns null for an absent extra, and that null is passed on as is to
        // the search fragments.
        baseAddress = getIntent().getParcelableExtra(EXTRA_IN_BASE_ADDRESS);
        baseLatLng = getIntent().getParcelableExtra(EXTRA_IN_BASE_LATLNG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionSelected;
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen here, and other items go to the default
        // handling.
        if (id == android.R.id.home) {
            isOptionSelected = true;
            finish();
        } else {
            isOptionSelected = super.onOptionsItemSelected(item);
        }
        return isOptionSelected;
    }

    /**
     * Lazy load: the config is fetched from Preferences only on the first call, and later calls
     * return the cached field.
     */
    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String categoryId;
            String query;

            // Without a client id, only positions 0 and 1 exist, matching getCount's 2, and any
            // other position yields null.
            if (StringUtils.isNullOrEmpty(getConfig().getFoursquareClientId())) {
                switch (position) {
                    case 0:
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, null, false);
                    case 1:
                        return FavoriteListFragment.newInstance();
                    default:
                        return null;
                }
            } else {
                // Case 0 reads the config field directly; it is already loaded because the
                // getConfig call in the condition above runs first.
                switch (position) {
                    case 0:
                        // Se o serviço de autocomlete foi definido retorna o fragmento correspondente.
                        return config.isAddressAutocomplete() ?
                            AddressPlaceSearchFragment.newInstance(baseAddress, baseLatLng, null, false) :
                            AddressSearchFragment.newInstance(baseAddress, baseLatLng, null, false);
                    case 1:
                        return FavoriteListFragment.newInstance();
                    case 2:
                        // Builds parameters that each start with '&' so they can be appended to a
                        // request: position 2 passes "&categoryId=" plus the airport id plus
                        // "&query=aeroporto", with the last argument true, unlike the nearby tab's
                        // null and false.
                        categoryId = "&categoryId=" + FOURSQUARE_CATEGORY_ID_AIRPORT;
                        query = "&query=aeroporto";
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, categoryId + query, true);
                    case 3:
                        categoryId = "&categoryId=" + FOURSQUARE_CATEGORY_ID_BUS_TERMINAL;
                        query = "&query=terminal";
                        return AddressSearchFragment.newInstance(baseAddress, baseLatLng, categoryId + query, true);
                    default:
                        return null;
                }
            }
        }

        @Override
        public int getCount() {
            // Four tabs when a client id is set, two otherwise; getItem and getPageTitle must
            // cover exactly these positions.
            return StringUtils.isNullOrEmpty(getConfig().getFoursquareClientId()) ? 2 : 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem, so each tab label matches the
            // fragment shown under it.
            if (StringUtils.isNullOrEmpty(getConfig().getFoursquareClientId())) {
                switch (position) {
                    case 0:
                        return "Ao Redor";
                    case 1:
                        return "Favoritos";
                    default:
                        return null;
                }
            } else {
                switch (position) {
                    case 0:
                        return "Ao Redor";
                    case 1:
                        return "Favoritos";
                    case 2:
                        return "Aeroportos";
                    case 3:
                        return "Rodoviárias";
                    default:
                        return null;
                }
            }
        }
    }
}
