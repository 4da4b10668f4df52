/*
 * Lists the credit cards stored through CreditCardRepository, lets the user tick cards and delete
 * them after a yes/no dialog, and opens the add/scan screen. A row click toggles that row's
 * checkbox and keeps selectedItems in step, enabling the delete button while any card is ticked.
 * getData rebuilds the adapter from the repository on every onResume and after a delete. With no
 * cards only the add button shows; otherwise only the delete button shows, disabled until a card
 * is picked.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CreditCardAddScanActivity;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.view.adapter.CreditCardAdapter;

import java.util.ArrayList;
import java.util.List;

public class CreditCardListFragment extends Fragment {
	
	private Button addButton;
	private Button deleteButton;
	private ListView listView;
	
	private CreditCardRepository repository;
	private List<CreditCardValues> list;
	/**
	 * Cards ticked in the current list; created in onActivityCreated, before the first onResume
	 * clears it.
	 */
	private List<CreditCardValues> selectedItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.credit_card_list, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	                
		selectedItems = new ArrayList<CreditCardValues>();
		repository = new CreditCardRepository();
		
		setUpLayout();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reloading on every resume refreshes the list after returning from the add-card screen.
		// The reloaded rows are unchecked, so the selection is dropped with them.
		selectedItems.clear();
		getData();
	}
	
   	private void setUpLayout(){
		addButton = getActivity().findViewById(R.id.addButton);
		deleteButton = getActivity().findViewById(R.id.deleteButton);
		deleteButton.setEnabled(false);
   		
		listView = getActivity().findViewById(R.id.list_favorites);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> a, View v,int position, long id) { 
		    	// list is null until the first getData; position indexes the same list the current
		    	// adapter was built from.
		    	if(position >= 0 && list != null){
		    		CreditCardValues creditCardItem = list.get(position);
		    		if(creditCardItem != null){
		    			CheckBox checkbox = v.findViewById(R.id.checkbox);
		    			// The row, not the checkbox, receives the click, so the box is flipped
		    			// here and its new state decides add or remove; tapping a ticked row
		    			// unticks it and drops that card from the selection.
		    			checkbox.setChecked(!checkbox.isChecked());
		    			if(checkbox.isChecked()){
		    				selectedItems.add(creditCardItem);
		    			} else {
		    				selectedItems.remove(creditCardItem);
		    			}
		    			
		    			if(selectedItems.size() > 0){
		    				deleteButton.setEnabled(true);
		    			}else{
		    				deleteButton.setEnabled(false);
		    			}
		    		}
		    	}
		    }
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	startActivity(new Intent(getActivity(), CreditCardAddScanActivity.class));
		    }
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(getResources().getString(R.string.item_remove_confirmation));
		        		        
		        builder.setPositiveButton(getResources().getString(R.string.yes),
		                new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                	   // Each ticked card is removed before getData reloads, so the
		                	   // rebuilt list no longer shows them.
		                	   for(CreditCardValues item : selectedItems){
		                		   repository.remove(item);
		                	   }
		                	   getData();
		                	   // A fresh, empty selection matches the reloaded rows.
		                	   selectedItems = new ArrayList<CreditCardValues>();
		                	   deleteButton.setEnabled(false);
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
		list = repository.list();
		
		CreditCardAdapter adapter = new CreditCardAdapter(getActivity(), R.layout.credit_card_list_check_row, list);
		listView.setAdapter(adapter);
		
		// Add and delete are mutually exclusive: with zero cards only add shows, with one or more
		// only delete shows.
		if(list.isEmpty()){
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		} else {
			addButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			// Disabled again because nothing is ticked in a freshly built list.
			deleteButton.setEnabled(false);
		}
		
	}
}
