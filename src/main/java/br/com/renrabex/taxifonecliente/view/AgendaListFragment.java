/*
 * Shows the account's scheduled ride requests fetched from the remote service, and opens the
 * details of the one the user taps. onActivityCreated runs setUpLayout before getData, because the
 * service callbacks use the views and the cancel flag that setUpLayout takes from the host
 * activity. getRequest builds the query from the account saved in preferences. The response's
 * items are kept in a field that the row click listener reads; it puts the chosen ride's code on
 * the activity intent and then swaps in AgendaDetailFragment.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.adapter.AgendaItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Views are found through the host activity, not the inflated view, so they can only be looked up
 * once the fragment's layout is part of the activity, from onActivityCreated on.
 */
public class AgendaListFragment extends Fragment {
	
	private TextView textEmptyList;
	private TextView textDataLoading;
	private TextView textCancel;
	private ListView listView;
	/**
	 * Null until the service answers; set from the response and read by the row click listener to
	 * find the tapped ride.
	 */
	private List<AgendaItem> items;
	/**
	 * Taken from the "cancelAgenda" intent extra, false when absent; when true and the response
	 * has rows, the cancel text and its divider line are shown.
	 */
	private boolean flgCancel;
	private LinearLayout layout_line;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.agenda_list, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	                
		setUpLayout();
		getData();
	}
	
   	private void setUpLayout(){
   		// Hosted by HistoryListActivity, whose toolbar already goes back.
   		getActivity().setTitle(getResources().getString(R.string.scheduled_requests));
   		
   		flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);
   		textCancel = getActivity().findViewById(R.id.text_cancel);
   		layout_line = getActivity().findViewById(R.id.layout_line);
		textEmptyList = getActivity().findViewById(R.id.text_empty);
		textEmptyList.setText(getResources().getString(R.string.request_no_one_open));
		textDataLoading = getActivity().findViewById(R.id.text_loading);
		textDataLoading.setText(getResources().getString(R.string.loading_data));
		
		listView = getActivity().findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> a, View v,int position, long id) { 
		    	// Clicks are ignored while items is still null, that is, before the service has
		    	// answered.
		    	if(position >=0 && items != null && items.size() >= position){
		    		AgendaItem item = items.get(position);
		    		AgendaDetailFragment details =  new AgendaDetailFragment();
		    		// The chosen ride's code is passed on the host activity's intent, replacing any
		    		// earlier one, under the key AgendaDetailFragment reads.
		    		getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());
		    	    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		    	    // The tag "agenda_list" goes to the detail fragment, and the back stack entry
		    	    // lets Back return to this list.
		    	    ft.replace(R.id.fragment_container, details, "agenda_list");
		    	    ft.addToBackStack("agenda_list");
		    	    ft.commit();
		    	}
		    }
		});
	}

	private void getData(){
		// Stays visible until one of the two callbacks hides it.
		textDataLoading.setVisibility(View.VISIBLE);
		
		TaxifoneServiceClientFactory.create().agenda(getRequest(), new OriginalServiceResultHandler() {

			@Override
			public void onSucess(Object object) {
				// The answer can arrive after the user has left the screen; the detached fragment
				// then leaves it alone.
				if (getActivity() == null)
					return;
				textDataLoading.setVisibility(View.GONE);
				TaxiAgendaResponse response = (TaxiAgendaResponse) object;
				items = response.getAgendaItems();
				
				// The cancel option needs both a non-empty answer and the flag; for example, a
				// screen opened with cancelAgenda true whose answer has no rows keeps it hidden.
				if(items != null && items.size() > 0 && flgCancel){
					textCancel.setVisibility(View.VISIBLE);
					layout_line.setVisibility(View.VISIBLE);
				}else{
					textCancel.setVisibility(View.GONE);
					layout_line.setVisibility(View.GONE);
				}
				
				AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);
				listView.setAdapter(adapter);
				// With the empty view set, the list shows textEmptyList whenever the adapter
				// reports no rows.
				listView.setEmptyView(textEmptyList);
			}
			
			@Override
			public void onFailure(String errorMessage) {
				if (getActivity() == null)
					return;
				// On failure no adapter or empty view is set here, so the user only gets the long
				// toast.
				textCancel.setVisibility(View.GONE);
				textDataLoading.setVisibility(View.GONE);
			    AppUtils.showToastLong(getActivity(), getActivity().getString(R.string.msg_service_unavailable));
			}
		});
		
	}
	
	private TaxiAgendaRequest getRequest(){
		// The account saved under "account" supplies company id, name, re and mobile; the version
		// is sent as the fixed string "201".
		LoginRequest request = PreferencesUtils.getObject("account", LoginRequest.class);
		
		TaxiAgendaRequest agendaRequest = new TaxiAgendaRequest();
		agendaRequest.setVersion("201");
		agendaRequest.setCompanyId(request.getCompanyid());
		agendaRequest.setName(request.getName());
		agendaRequest.setRe(request.getRe());
		agendaRequest.setMobile(request.getMobile());
		
		return agendaRequest;
	}
	
	@SuppressWarnings("unused")
	private List<AgendaItem> getFakeList() {
		List<AgendaItem> list = new ArrayList<AgendaItem>();
		
		AgendaItem agendaItem1 = new AgendaItem();
		agendaItem1.setStatus("ABERTA");
		agendaItem1.setCode("12345");
		agendaItem1.setAddress("Rua Exemplo A, 120");
		agendaItem1.setAddressNumber("120");
		agendaItem1.setDistrict("Vila Exemplo");
		agendaItem1.setCity("São Paulo");
		agendaItem1.setState("SP");
		list.add(agendaItem1);
		
		AgendaItem agendaItem2 = new AgendaItem();
		agendaItem2.setStatus("CANCELADA");
		agendaItem2.setCode("12346");
		agendaItem2.setAddress("Rua Exemplo B, 59");
		agendaItem2.setAddressNumber("59");
		agendaItem2.setDistrict("Jardim Exemplo");
		agendaItem2.setCity("Guarulhos");
		agendaItem2.setState("SP");
		list.add(agendaItem2);
		
		return list;
	}
}
