/*
 * Lists the saved favorite addresses and returns the one the user taps to the calling activity. It
 * uses the same result key and RESULT_OK as the address search. The tapped favorite's Address is
 * sent with its name and reference attached as extras.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.view.adapter.FavoriteAddressAdapter;

import java.util.Date;
import java.util.List;

/**
 * Fragment que lista os endereços favoritos para seleção.
 * 
 */
public class FavoriteListFragment extends Fragment {

	private static final String TAG = FavoriteListFragment.class.getSimpleName();
    
    private ListView listView;
    /**
     * Loaded once in onCreateView. The same list is given to the adapter, so a tapped row's
     * position indexes it directly.
     */
    private List<FavoriteAddress> favoriteAddressList;

    public static FavoriteListFragment newInstance() {
        FavoriteListFragment fragment = new FavoriteListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.favorite_list_fragment, container, false);

        listView = view.findViewById(R.id.listView);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    // Stores the current time in milliseconds under the same preference key that the
			    // address search writes when a row is picked.
			    PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());
			    
	        	FavoriteAddress favoriteAddress = favoriteAddressList.get(position);
	        	
	        	final Address address = favoriteAddress.getAddress();
	        	// The favorite's name and reference are added as extras on the returned Address.
	        	// This replaces any extras it already had, so the caller can tell a favorite apart
	        	// and show its label.
	        	Bundle extras = new Bundle();
	        	extras.putSerializable("EXTRA_FAVORITE_ADDRESS_NAME", favoriteAddress.getName());
	        	extras.putSerializable("EXTRA_FAVORITE_ADDRESS_REFERENCE", favoriteAddress.getReference());
	        	address.setExtras(extras);
        	
	            Intent resultIntent = new Intent();
	            resultIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
	
	            getActivity().setResult(Activity.RESULT_OK, resultIntent);
	            getActivity().finish();
			}
		});
        
        FavoriteAddressRepository repository = new FavoriteAddressRepository();
		favoriteAddressList = repository.listWithPreLoaded();

		final FavoriteAddressAdapter adapter = new FavoriteAddressAdapter(getActivity(), R.layout.favorite_list_row, favoriteAddressList);
        listView.setAdapter(adapter);
        
        return view;
    }
}
