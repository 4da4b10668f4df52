package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.view.AgendaListFragment;
import br.com.renrabex.taxifonecliente.view.HistoryListFragment;

public class HistoryListActivity extends ConfigTrackingActivity {

	private Toolbar toolbar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_conteiner);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// "cancelAgenda" (the drawer's cancel-bookings entry) lists the bookings, the rest the history.
		Fragment fragment = getIntent().getBooleanExtra("cancelAgenda", false) ? new AgendaListFragment() : new HistoryListFragment();
		// The fragment is tagged with its class name so it can be found through the
		// FragmentManager.
		// After recreation, such as rotation, the FragmentManager has already restored it.
		if (savedInstanceState == null) {
			fragmentTransaction.add(R.id.fragment_container, fragment, HistoryListFragment.class.getName());
		}
		fragmentTransaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		FragmentManager fm;
		switch (item.getItemId()) {
		case android.R.id.home: {

			fm = getSupportFragmentManager();

			int i = fm.getBackStackEntryCount();

			// Home first unwinds fragments pushed on the back stack and closes the activity only
			// when none remain. The item counts as handled in both cases.
			if (i > 0) {
				fm.popBackStack();

			} else {
				finish();
			}

			handled = true;
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}

		}
		return handled;
	}

}
