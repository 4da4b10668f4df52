/*
 * Lists partner businesses by Brazilian state from the stored config. onCreate groups partners by
 * state code and fills a spinner with state names, sorted below a "Selecione" placeholder. It
 * preselects the app's current state when that state has partners. Choosing a spinner entry
 * converts the name back to a code and shows that state's partners, or a "none found" text when
 * the list is empty.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.adapter.PartnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class PartnerListActivity extends ConfigTrackingActivity {
	private Spinner stateSpinner;
	private ListView listView;
	private TextView noItemFoundTextView;

	/**
	 * Partners grouped by state code; the spinner shows names, so lookups convert names back to
	 * codes.
	 */
	private LinkedHashMap<String, List<Partner>> partnerByState;
	
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partner_list_activity);
		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		stateSpinner = findViewById(R.id.stateSpinner);
		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View selectedItemView,
					int position, long id) {
				// The spinner holds state names while the map is keyed by codes, so the selection
				// is converted before lookup.
				String state = (String) parent.getSelectedItem();
				state = BrazilUtils.stateNameToCode(state);
				showPartners(state);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		listView = findViewById(R.id.listView);
		noItemFoundTextView = findViewById(R.id.noItemFoundTextView);
		noItemFoundTextView.setVisibility(View.GONE);

		ConfigResponse config = Preferences.getConfigResponse();
		partnerByState = Partner.partnersByState(config.getParceiros());
		String currentState = TaxifoneClientApplication.getCurrentState();
		showStates(partnerByState, currentState);
	}

	private void showStates(LinkedHashMap<String, List<Partner>> partnerByState, String selectedState) {
		// With no partners the spinner gets no adapter and the list stays empty.
		if (partnerByState.isEmpty()) {
			return;
		} else {
			List<String> stateList = new ArrayList<>();
			for (String s : partnerByState.keySet()) {
				stateList.add(BrazilUtils.stateCodeToName(s));
			}
			Collections.sort(stateList);

			// The placeholder is inserted after sorting so it stays first, and indexOf on this
			// same list then matches spinner positions.
			stateList.add(0, "Selecione");
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item,
					stateList.toArray(new String[0]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			stateSpinner.setAdapter(adapter);

			String state = BrazilUtils.stateCodeToName(selectedState);
			// Preselects only when the current state has partners, e.g. a current state of "SP"
			// selects its name and shows its partners.
			if (!StringUtils.isNullOrEmpty(state) && stateList.contains(state)) {
				stateSpinner.setSelection(stateList.indexOf(state));
				showPartners(BrazilUtils.stateNameToCode(state));
			}
		}
	}

	private void showPartners(String state) {
		// A null code is looked up as "", and any code without an entry shows an empty list with
		// the "none found" text visible.
		state = (state == null) ? "" : state;
		List<Partner> partnerList = partnerByState.get(state);
		if (partnerList == null) {
			partnerList = new ArrayList<>();
		}
		ArrayAdapter<Partner> arrayAdapter = new PartnerAdapter(this,
				partnerList);
		listView.setAdapter(arrayAdapter);
		if (partnerList.isEmpty()) {
			noItemFoundTextView.setVisibility(View.VISIBLE);
		} else {
			noItemFoundTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selectionHandled = false;
		// The toolbar's up button just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			selectionHandled = true;
		} else {
			selectionHandled = super.onOptionsItemSelected(item);
		}
		return selectionHandled;
	}

}
