package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.ConfigTracker;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;
import br.com.renrabex.taxifonecliente.view.MenuFragment;

public class HomeActivity extends AppCompatActivity {

	private ConfigTracker configTracker;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_activity);

		// The stored "config" is dereferenced below without a null check, so one must already be
		// saved before this activity starts.
		configuration = PreferencesUtils.getObject("config", ConfigResponse.class);

		// Check whether the activity is using the layout version with
		// the fragment_container FrameLayout. If so, we must add the first fragment
		if (findViewById(R.id.fragment_container) != null) {

			// However, if we're being restored from a previous state,
			// then we don't need to do anything and should return or else
			// we could end up with overlapping fragments.
			if (savedInstanceState != null) {
				// This return also skips the menuIcon setup at the end, so after recreation
				// menuIcon stays 0 until updateMenuButton runs.
				return;
			}

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// A pending order opens the "call_status" fragment. onBackPressed looks up that tag to
			// block the back button.
			if (configuration.isTemPedidoEmAndamento()) {
				CallStatusFragment callStatusFragment = new CallStatusFragment();
				fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, callStatusFragment, "call_status");
				fragmentTransaction.commit();
			} else {
				MapFragment firstFragment = new MapFragment();
				fragmentTransaction.add(R.id.fragment_container, firstFragment, "home");
				fragmentTransaction.commit();
				// This empty transaction only puts a "home" entry on the back stack, so the first
				// back press pops it instead of leaving the activity.
				getSupportFragmentManager().beginTransaction().addToBackStack("home").commit();
			}
		}

		menuIcon = getMenuIconResource(configuration.getQtdePedidosAgendadosAsInt());
	}

	private ConfigResponse configuration;

	@Override
	protected void onResume() {
		super.onResume();
		startTrackingConfig();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTrackingConfig();
	}

	/**
	 * Any running tracker is stopped before being replaced, so resume and pause keep at most one
	 * tracker active.
	 */
	public void startTrackingConfig() {
		if (!(configTracker == null) && !configTracker.isStopped())
			configTracker.stopTracking();

		configTracker = new ConfigTracker(this);
		configTracker.startTracking();
	}

	public void stopTrackingConfig() {
		if (!(configTracker == null)) {
			configTracker.stopTracking();
			configTracker = null;
		}
	}

	/**
	 * A tracker created here is not started. The flag is kept in the preferences, so the tracker that
	 * startTrackingConfig starts on the next onResume still reads it.
	 */
	public void setForceConfigUpdate(boolean forceConfigUpdate) {
		if (configTracker == null) {
			configTracker = new ConfigTracker(this);
		}
		configTracker.setForceConfigUpdate(forceConfigUpdate);
	}

	class GoHomeFromFragmentAction {
	}

	public void setActionBarLeftButtonToNoAction() {
	}

	public void setActionBarLeftButtonToGoBack() {
	}

	public void setActionBarLeftButtonToGoHomeFromFragmentAction() {
	}

	public void goToHome() {
	}

	private int menuIcon;

	public void removeMenuButton() {
	}

	public void addMenuButton() {
	}

	/**
	 * Zero or negative gives ic_menu, exactly one gives ic_menu_um, and two or more give
	 * ic_menu_um_mais.
	 */
	private int getMenuIconResource(int pedidosAgendados) {
		if (pedidosAgendados < 1) {
			return R.drawable.ic_menu;
		} else if (pedidosAgendados == 1) {
			return R.drawable.ic_menu_um;
		} else {
			return R.drawable.ic_menu_um_mais;
		}
	}

	public void updateMenuButton(int pedidosAgendados) {
		menuIcon = getMenuIconResource(pedidosAgendados);
		supportInvalidateOptionsMenu();
	}

	public void updateMenuButton() {
		ConfigResponse configuration = PreferencesUtils.getObject("config", ConfigResponse.class);
		int newMenuIcon = getMenuIconResource(configuration.getQtdePedidosAgendadosAsInt());
		if (newMenuIcon != menuIcon) {
			menuIcon = newMenuIcon;
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {

		// Back is swallowed while the call status fragment is present.
		Fragment callStatusFragment = getSupportFragmentManager().findFragmentByTag("call_status");
		if (callStatusFragment == null) {
			super.onBackPressed();
		}
	}

	public void setActionBarTitle(String text) {
		setTitle(text);
	}

	/**
	 * Add fragment.
	 *
	 * @param savedInstanceState
	 *            saved instance state
	 * @param fragmentClass
	 *            class of the fragment to be added
	 * @param tag
	 *            tag of the fragment
	 */
	private void addFragment(Bundle savedInstanceState, Class<?> fragmentClass, String tag) {
		if (findViewById(R.id.fragment_container) != null) {
			// However, if we're being restored from a previous state,
			// then we don't need to do anything and should return or
			// else
			// we could end up with overlapping fragments.
			if (savedInstanceState == null) {
				Fragment newFragment = null;
				try {
					// The class needs a public no-argument constructor. If instantiation fails,
					// the error is printed and no fragment is added.
					newFragment = (Fragment) fragmentClass.newInstance();
					// In case this activity was started with special
					// instructions from an Intent,
					// pass the Intent's extras to the fragment as
					// arguments
					newFragment.setArguments(getIntent().getExtras());

					// Add the fragment to the 'fragment_container'
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, newFragment, tag);
					// The replace goes on the back stack, so back restores the previous fragment.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Calls the superclass directly, so unlike onBackPressed it is not blocked by the
	 * "call_status" fragment.
	 */
	public void onActionBack(View view) {
		super.onBackPressed();
	}

	/**
	 * Handler named by the shared map_screen_menu; this screen shows the menu fragment instead of a drawer.
	 */
	public void openDrawer(MenuItem menuItem) {
		addFragment(null, MenuFragment.class, "menu");
	}

	// Method to inflate our menu
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_screen_menu, menu);
		// The menu item shows the icon of the scheduled orders' count.
		MenuItem menuItem = menu.findItem(R.id.menu_open_drawer);
		menuItem.setIcon(menuIcon);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}
}
