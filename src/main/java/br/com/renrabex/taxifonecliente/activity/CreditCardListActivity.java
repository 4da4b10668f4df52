/*
 * Hosts a CreditCardListFragment in the fragment container below a toolbar with up navigation, and
 * adds a menu action that opens CreditCardAddScanActivity to register a new card. The up button
 * closes the screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.util.CreditCardValidator;
import br.com.renrabex.taxifonecliente.view.CreditCardListFragment;

public class CreditCardListActivity extends ConfigTrackingActivity {

	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_conteiner);
		
		toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A recreated screen gets its list fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment creditCardListFragment = new CreditCardListFragment();
            // Tagging the fragment with its class name lets it be looked up by that tag later.
            ft.add(R.id.fragment_container, creditCardListFragment, CreditCardListFragment.class.getName());
            ft.commit();
        }
        
		// Debug builds run the validator's self-tests each time this screen is created.
		if (TaxifoneClientApplication.isDebuggable())
			CreditCardValidator.runAllTests();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true, so only the fallback to super can report the item as not handled.
		boolean processed = true;

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.add_item) {
			addCreditCard();
		} else {
			processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.credit_card_menu, menu);
	    return true;
	}
	
	public void addCreditCard() {
		Intent intent = new Intent(this, CreditCardAddScanActivity.class);
		// Started without requesting a result, so the card returned by the add screen through
		// EXTRA_OUT_CREDIT_CARD is not read here.
		startActivity(intent);
	}
}
