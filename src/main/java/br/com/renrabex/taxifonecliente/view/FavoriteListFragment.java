/*
 * Shows the saved favourite addresses from FavoriteAddressRepository with checkboxes, and removes
 * the ticked ones after a yes/no dialog. onActivityCreated creates the selection list and the
 * repository, stores two sample favourites in debuggable builds, then wires the views and loads
 * the list. A row click toggles the checkbox and tracks the choice in selectedItems, which enables
 * or disables the delete button. Confirming removes each selected favourite, clears the selection
 * and reloads. The list is loaded only in onActivityCreated and after a delete.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.view.adapter.FavoriteAddressAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends Fragment {
	
	private Button buttonDelete;
	private TextView textEmptyList;
	private TextView textDataLoading;
	private ListView listView;
	
	private FavoriteAddressRepository repository;
	private List<FavoriteAddress> list;
	/**
	 * Favourites ticked in the list shown now; cleared after each confirmed delete.
	 */
	private List<FavoriteAddress> selectedItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.favorite_list, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	                
		selectedItems = new ArrayList<FavoriteAddress>();
		repository = new FavoriteAddressRepository();
		
		// Runs on every onActivityCreated, so each time this screen is built in a debuggable build
		// the two samples are passed to addFavorite again.
		if (TaxifoneClientApplication.isDebuggable()) {
			createTestFavorites();
		}
		
		setUpLayout();
		getData();
	}
	
	private void createTestFavorites(){
		// Both samples use the device's current locale and identical address fields and
		// coordinates; they differ only in their names, "Teste 1" and "Teste 2".
		Address address1 = new Address(getResources().getConfiguration().locale);
		address1.setAddressLine(0, "Av. Paulista, 2300 - Consolação");
		address1.setAddressLine(1, "São Paulo");
		address1.setAddressLine(2, "01310-300");
		address1.setAddressLine(3, "República Federativa do Brasil");
		address1.setFeatureName("2300");
		address1.setAdminArea("São Paulo");
		address1.setSubAdminArea("São Paulo");
		address1.setLocality("São Paulo");
		address1.setThoroughfare("Av. Paulista");
		address1.setPostalCode("01310-300");
		address1.setCountryCode("BR");
		address1.setCountryName("República Federativa do Brasil");
		address1.setLatitude(-23.556878);
		address1.setLongitude(-46.661253);
		
		repository.addFavorite(new FavoriteAddress("Teste 1", address1, null));
		
		Address address2 = new Address(getResources().getConfiguration().locale);
		address2.setAddressLine(0, "Av. Paulista, 2300 - Consolação");
		address2.setAddressLine(1, "São Paulo");
		address2.setAddressLine(2, "01310-300");
		address2.setAddressLine(3, "República Federativa do Brasil");
		address2.setFeatureName("2300");
		address2.setAdminArea("São Paulo");
		address2.setSubAdminArea("São Paulo");
		address2.setLocality("São Paulo");
		address2.setThoroughfare("Av. Paulista");
		address2.setPostalCode("01310-300");
		address2.setCountryCode("BR");
		address2.setCountryName("República Federativa do Brasil");
		address2.setLatitude(-23.556878);
		address2.setLongitude(-46.661253);
		
		repository.addFavorite(new FavoriteAddress("Teste 2", address2, null));
		
		// Later list and remove calls go through this new instance, not the one that stored the
		// samples.
		repository = new FavoriteAddressRepository();
	}
	
   	private void setUpLayout(){
		textEmptyList = getActivity().findViewById(R.id.text_empty);
		textEmptyList.setText(getResources().getString(R.string.no_favorites));
		textDataLoading = getActivity().findViewById(R.id.text_loading);
		textDataLoading.setText(getResources().getString(R.string.loading_data));
		
		// Same view id as buttonDelete below: this reference only sets the label, and the listener
		// and enabling go through buttonDelete.
		Button buttonAction = getActivity().findViewById(R.id.button_delete_favorite);
		buttonAction.setText(getResources().getString(R.string.remove_selected));
   		
		listView = getActivity().findViewById(R.id.list_favorites);
		// Set before any data loads, so the empty text appears whenever the adapter has no rows.
		listView.setEmptyView(textEmptyList);
		// The listener uses buttonDelete, which is assigned further down; clicks can only arrive
		// after setUpLayout has returned, when it is set.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> a, View v,int position, long id) { 
		    	if(position >= 0 && list != null){
		    		FavoriteAddress favoriteItem = list.get(position);
		    		if(favoriteItem != null){
		    			CheckBox checkbox = v.findViewById(R.id.checkbox_favorite);
		    			// The row takes the click, so the box is flipped by hand and its new state
		    			// picks add or remove; tapping an unticked row ticks it and adds that
		    			// favourite.
		    			checkbox.setChecked(!checkbox.isChecked());
		    			if(checkbox.isChecked()){
		    				selectedItems.add(favoriteItem);
		    			} else {
		    				selectedItems.remove(favoriteItem);
		    			}
		    			
		    			if(selectedItems.size() > 0){
		    				buttonDelete.setEnabled(true);
		    			}else{
		    				buttonDelete.setEnabled(false);
		    			}
		    		}
		    	}
		    }
		});
		
		buttonDelete = getActivity().findViewById(R.id.button_delete_favorite);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(getResources().getString(R.string.item_remove_confirmation));
		        		        
		        builder.setPositiveButton(getResources().getString(R.string.yes),
		                new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   // Each ticked favourite is removed before the reload, so the
		                	   // rebuilt list leaves them out.
		                	   for(FavoriteAddress item : selectedItems){
		                		   repository.removeFavorite(item);
		                	   }
		                	   // The selection is emptied before getData, which does not touch it,
		                	   // so the size check below finds zero and disables the button.
		                	   selectedItems.clear();
		                	   getData();
		                	   
		                	   if(selectedItems.size() == 0){
		                		   buttonDelete.setEnabled(false);
		                	   }
		                   }
		               });
		        builder.setNegativeButton(getResources().getString(R.string.no),
		                new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                   }
		               });
		        
		        AlertDialog alert = builder.create();
		        alert.show();
		    }
		});
	}

	private void getData(){
		// list() runs on the calling thread here, so the loading text is shown and hidden again
		// within this one call.
		textDataLoading.setVisibility(View.VISIBLE);
		
		list = repository.list();
		
		FavoriteAddressAdapter adapter = new FavoriteAddressAdapter(getActivity(), R.layout.favorite_list_check_row, list);
		listView.setAdapter(adapter);

		textDataLoading.setVisibility(View.GONE);
		
		// Once no favourites remain, for example after deleting the last one, the delete button is
		// hidden.
		if(list == null || list.isEmpty()){
			buttonDelete.setVisibility(View.GONE);
		}
	}
}
