/*
 * Hosts a FavoriteListFragment in the shared fragment container layout, below a toolbar whose up
 * button closes the screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.view.FavoriteListFragment;

public class FavoriteListActivity extends ConfigTrackingActivity {
	
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_conteiner);
		
		toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment favoriteListFragment = new FavoriteListFragment();
            // The class-name tag lets the fragment be found again through the fragment manager.
            ft.add(R.id.fragment_container, favoriteListFragment, FavoriteListFragment.class.getName());
            ft.commit();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		// Only the up button is handled here. Every other item goes to the superclass.
		switch (item.getItemId()) {
		    case android.R.id.home:
		        finish();
		        processed = true;
		        break;
			default:
				processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
	}
}
