/*
 * Hosts the map fragment under a toolbar and navigation drawer. The drawer's menu icon shows how
 * many booked requests the saved config reports. It is refreshed on each resume and whenever the
 * config tracker reports an update. The update listener is set in onResume and hops to the UI
 * thread before changing the icon.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.drawer.NavigationDrawerFragment;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.view.MapFragment;

public class MapActivity extends ConfigTrackingActivity {

	public static String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";
	
	private NavigationDrawerFragment navigationDrawerFragment;
	
	private int menuIcon;
	
	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_drawer);
		navigationDrawerFragment.setup(R.id.fragment_drawer,
				findViewById(R.id.drawer), toolbar);
		FragmentManager fm = getSupportFragmentManager();
		// The map fragment is added only when absent, so a restored fragment after recreation is
		// not duplicated.
		if (fm.findFragmentByTag(MapFragment.FRAGMENT_TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment fragment = new MapFragment();
			ft.add(R.id.fragment_container, fragment, MapFragment.FRAGMENT_TAG);
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_screen_menu, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateMenuButton();
		// The tracker callback may run off the main thread, so the icon update is posted with
		// runOnUiThread.
		configTracker.setOnUpdateConfigListener(new Callback<Void, Void>() {

			@Override
			public Void execute(Void in) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateMenuButton();
					}
				});
				return null;
			}
		});
	}
	
	public void openDrawer(MenuItem menuItem) {
		navigationDrawerFragment.openDrawer();
	}
	
	public void updateMenuButton() {
		// Reads the config object stored under "config" and takes its booked-requests count.
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		int bookedRequestsQuantity = config.getQtdePedidosAgendadosAsInt();
		menuIcon = getMenuIconResource(bookedRequestsQuantity);
		navigationDrawerFragment.setHomeAsUpIndicatorResource(menuIcon);
	}

	/**
	 * Picks the icon by count: 0 or less gives ic_menu_novo, 1 gives ic_menu_um_novo, and 2 or
	 * more gives ic_menu_um_mais_novo.
	 */
	private int getMenuIconResource(int bookedRequestsQuantity) {
		int iconResource = R.drawable.ic_menu_novo;
		if (bookedRequestsQuantity < 1) {
			iconResource = R.drawable.ic_menu_novo;
		} else if (bookedRequestsQuantity == 1) {
			iconResource = R.drawable.ic_menu_um_novo;
		} else {
			iconResource = R.drawable.ic_menu_um_mais_novo;
		}
		return iconResource;
	}
}
