/*
 * Builds the contents of a side-menu drawer and controls how it opens. onCreateView inflates the
 * menu and reads a configuration object from preferences; that object decides which entries are
 * hidden and where the others lead. The host must then call setup with its DrawerLayout and
 * Toolbar, because the click handlers and the open and close helpers use the drawerLayout stored
 * there. A navigation click closes the drawer and runs its action 250 ms later through
 * drawerLayout. The toggle that setup creates records the first opening in default shared
 * preferences and refreshes the booked-requests marker each time the drawer opens.
 */
package br.com.renrabex.taxifonecliente.drawer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class NavigationDrawerFragment extends Fragment {

	private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

	/**
	 * Public key built from the fully qualified class name, so it stays distinct from keys that
	 * other classes build.
	 */
	public static final String IS_FROM_MENU_KEY = NavigationDrawerFragment.class.getName() + ".IS_FROM_MENU_KEY";

	/**
	 * Default shared preferences key for whether the drawer has ever been opened; onCreate reads
	 * it and onDrawerOpened writes it.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	private ActionBarDrawerToggle actionBarDrawerToggle;

	private View rootView;

	private DrawerLayout drawerLayout;

	/**
	 * Parent of the view whose id is passed to setup; this is the view that is opened, closed and
	 * searched by getGoogleDrawer.
	 */
	private View fragmentContainerView;

	private boolean userLearnedDrawer;

	/**
	 * True when the fragment is recreated from saved state, so setup skips the introductory peek
	 * in that case.
	 */
	private boolean fromSavedInstanceState;

	/**
	 * Hidden when the view is created; only showRequestsMarker makes it visible.
	 */
	private ImageView requestsMarkerImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so the drawer counts as not yet learned until the preference is
		// written.
		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			fromSavedInstanceState = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.navigation_drawer_fragment, container, false);

		ScrollView scrollView = rootView.findViewById(R.id.containerScrollView);
		// The cast requires the ScrollView's parent to be a LinearLayout; the height is then fixed
		// to the full screen height in pixels.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
		params.height = getResources().getDisplayMetrics().heightPixels;
		scrollView.setLayoutParams(params);

		requestsMarkerImageView = rootView.findViewById(R.id.requestsMarkerImageView);
		requestsMarkerImageView.setVisibility(View.GONE);

		// Each visibility choice below uses this snapshot, so a later change to the stored config
		// does not change which entries appear until the view is recreated.
		final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);

		final String urlMenu = config.getUrlMenu();
		if (!StringUtils.isNullOrEmpty(urlMenu)) {
			final ViewGroup headerRelativeLayout = rootView.findViewById(R.id.headerRelativeLayout);
			headerRelativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlMenu).normalizeScheme());
						startActivity(intent);
					} catch (Exception e) {
						Log.e(LogUtil.getTag(NavigationDrawerFragment.class), "erro ao abrir url", e);
					}
				}
			});
		}

		LoginResponse loginResponse = Preferences.user.getLoginResponse();

		final TextView emailTextView = rootView.findViewById(R.id.emailTextView);

		// Boolean.valueOf returns true only for the text "true" in any case; any other resource
		// value hides the email.
		boolean showUserEmail = Boolean.valueOf(getString(R.string.menu_show_user_email));
		if (!showUserEmail) {
			emailTextView.setVisibility(View.GONE);
		}

		// The email text is set even when the view is hidden, and stays as inflated when no login
		// is stored.
		if (loginResponse != null) {
			emailTextView.setText(loginResponse.getEmail());
		}

		final View espacadorView = rootView.findViewById(R.id.espacadorView);

		boolean showSpacer = getResources().getBoolean(R.bool.showSpacer);

		if (!showSpacer) {
			espacadorView.setVisibility(View.GONE);
		}

		// Pattern shared by the entries below: the drawer starts closing at once and the
		// navigation runs 250 ms later on drawerLayout, which must already have been set by setup.
		rootView.findViewById(R.id.meusDadosLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				drawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						new ApplicationNavigator(getActivity()).showSignupScreen(false, null);
					}
				}, 250);
			}
		});
		rootView.findViewById(R.id.enderecosFavoritosLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				drawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						new ApplicationNavigator(getActivity()).showFavoriteListScreen();
					}
				}, 250);
			}
		});

		rootView.findViewById(R.id.historicoDePedidosLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				drawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						new ApplicationNavigator(getActivity()).showHistoryListScreen(false);
					}
				}, 250);
			}
		});

		// Opens the same screen as the history entry, but with the flag true instead of false.
		rootView.findViewById(R.id.cancelarAgendamentosLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				drawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						new ApplicationNavigator(getActivity()).showHistoryListScreen(true);
					}
				}, 250);
			}
		});

		// The entry is hidden only when the card-brand list is empty and no PayPal Plus profile is
		// set. Otherwise a click opens PayPal Plus setup when a profile exists, else the card
		// list; an empty profile with brands ["visa"], for example, leads to the card list.
		if (config.getBandeirasCCred().isEmpty() &&
				StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {
			rootView.findViewById(R.id.cartoesDeCreditoLayout).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.cartoesDeCreditoLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDrawer();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {
								new ApplicationNavigator(getActivity()).showCreditCardListScreen();
							} else {
								new ApplicationNavigator(getActivity()).showPaypalPlusSetupScreen();
							}
						}
					}, 250);
				}
			});
		}

		// Hidden when no PayPal user is configured; otherwise opens the PayPal management screen.
		if (StringUtils.isNullOrEmpty(config.getPaypalUser())) {
			rootView.findViewById(R.id.paypalLayout).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.paypalLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDrawer();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							new ApplicationNavigator(getActivity()).showPaypalManageScreen();
						}
					}, 250);
				}
			});
		}

		// Hidden when the partners value is empty; otherwise opens the partners screen.
		if (StringUtils.isNullOrEmpty(config.getParceiros())) {
			rootView.findViewById(R.id.partnersLayout).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.partnersLayout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDrawer();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							new ApplicationNavigator(getActivity()).showPartnersScreen();
						}
					}, 250);
				}
			});
		}

		if (StringUtils.isNullOrEmpty(config.getShareApp())) {
			rootView.findViewById(R.id.shareLayout).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.shareLayout).setOnClickListener(v -> {
				closeDrawer();
				drawerLayout.postDelayed(() -> {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// The configured share value itself is the plain text offered to the chosen
					// sharing app.
					sendIntent.putExtra(Intent.EXTRA_TEXT, config.getShareApp());
					startActivity(sendIntent);
				}, 250);
			});
		}

		rootView.findViewById(R.id.closeLayout).setOnClickListener(v -> {
			closeDrawer();
			// Finishes the host activity after the same 250 ms delay that the other entries use.
			drawerLayout.postDelayed(() -> getActivity().finish(), 250);
		});

		// The site link is hidden when empty; otherwise its label is replaced and a click opens
		// the configured address as-is.
		if (StringUtils.isNullOrEmpty(config.getClientSite())) {
			(rootView.findViewById(R.id.clientSiteTextView)).setVisibility(View.GONE);

		} else {
			(rootView.findViewById(R.id.clientSiteTextView)).setOnClickListener(v -> {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getClientSite()));
				startActivity(intent);
			});

			final TextView clientSiteTextView = rootView.findViewById(R.id.clientSiteTextView);
			clientSiteTextView.setText("Mais informações da " + getResources().getString(R.string.app_name));
		}

		try {
			// Reads versionName from the package manager; on any failure it logs at debug level
			// and leaves the inflated text in place.
			String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			final TextView versionTextView = rootView.findViewById(R.id.versionTextView);
			versionTextView.setText(getString(R.string.version, version));
		} catch (Exception e) {
			Log.d(TAG, "erro inesperado", e);
		}

		rootView.findViewById(R.id.termsTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Debuggable builds use a local-network base address and release builds use the
				// public host; the company code resource is appended as the companyId query value.
				String urlBase = TaxifoneClientApplication.isDebuggable()
						? "https://192.168.0.2:8443/portal/termos/exibir?companyId="
						: "https://terms-host.example/portal/termos/exibir?companyId=";
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(urlBase + getResources().getString(R.string.company_code)));
				startActivity(intent);
			}
		});

		return rootView;
	}

	public void setup(int fragmentId, DrawerLayout aDrawerLayout, Toolbar toolbar) {
		// The drawer is driven through the parent of the given view, not through the view itself.
		fragmentContainerView = (View) getActivity().findViewById(fragmentId).getParent();
		drawerLayout = aDrawerLayout;

		drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));

		actionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// isAdded guards against callbacks that arrive after the fragment is detached,
				// when getActivity would return null.
				if (isAdded()) {
					getActivity().supportInvalidateOptionsMenu(); // calls
																	// onPrepareOptionsMenu()
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					// Only the first opening writes the preference; apply saves it asynchronously,
					// so later openings skip the write.
					if (!userLearnedDrawer) {
						userLearnedDrawer = true;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
					}
					getActivity().supportInvalidateOptionsMenu(); // calls
																	// onPrepareOptionsMenu()
					showRequestsMarker();
				}
			}
		};

		// With the indicator disabled, the toolbar shows the icon set by
		// setHomeAsUpIndicatorResource, and taps go to the listener below instead of the default
		// toggle.
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

		actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isDrawerVisible is also true while the drawer is partly shown, so a tap during
				// the opening animation closes it.
				if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					drawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});

		setHomeAsUpIndicatorResource(R.drawable.ic_menu);

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			// Introductory peek: the drawer opens, and 2 seconds later it closes if it is still
			// open. Opening it also triggers onDrawerOpened, which stores the learned flag.
			drawerLayout.openDrawer(fragmentContainerView);
			drawerLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isDrawerOpen()) {
						drawerLayout.closeDrawer(fragmentContainerView);
					}
				}
			}, 2000);
		}

		// Sync the toggle state once the drawer layout has been laid out.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				actionBarDrawerToggle.syncState();
			}
		});

		// Registers the toggle so its onDrawerOpened and onDrawerClosed overrides run;
		// setDrawerListener replaces any listener set earlier.
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
	}

	/**
	 * Rereads the stored config on each drawer opening and acts only when showAgenda is true;
	 * otherwise the marker keeps its current state. An unparsable count becomes 0. For example,
	 * "1" shows the single marker, "3" shows the "more" marker, and "0" or "-2" hides it.
	 */
	private void showRequestsMarker() {

		final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		if (config.showAgenda()) {
			int bookedRequestsQuantity = 0;
			try {
				bookedRequestsQuantity = Integer.parseInt(config.getQtdePedidosAgendados());
			} catch (Exception ex) {
			}

			if (bookedRequestsQuantity == 0) {
				requestsMarkerImageView.setVisibility(View.GONE);
			} else if (bookedRequestsQuantity == 1) {
				requestsMarkerImageView.setImageResource(R.drawable.ic_marcador_corridas_um);
				requestsMarkerImageView.setVisibility(View.VISIBLE);
			} else if (bookedRequestsQuantity > 1) {
				requestsMarkerImageView.setImageResource(R.drawable.ic_marcador_corridas_um_mais);
				requestsMarkerImageView.setVisibility(View.VISIBLE);
			} else {
				requestsMarkerImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps a booked-count string to a menu icon. An unparsable or below-1 value gives ic_menu, 1
	 * gives ic_menu_um and anything higher gives ic_menu_um_mais; for example, "abc" becomes 0, so
	 * ic_menu.
	 */
	private int getRequestsMarkerResource(String bookedRequestsQuantityStr) {

		int bookedRequestsQuantity = 0;
		try {
			bookedRequestsQuantity = Integer.parseInt(bookedRequestsQuantityStr);
		} catch (Exception ex) {

		}

		if (bookedRequestsQuantity < 1) {
			return R.drawable.ic_menu;
		} else if (bookedRequestsQuantity == 1) {
			return R.drawable.ic_menu_um;
		} else {
			return R.drawable.ic_menu_um_mais;
		}
	}

	/**
	 * Both open and close need setup to have run first, since they use drawerLayout and
	 * fragmentContainerView.
	 */
	public void openDrawer() {
		drawerLayout.openDrawer(fragmentContainerView);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(fragmentContainerView);
	}

	/**
	 * Returns false before setup, when drawerLayout is still null.
	 */
	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Searches inside the container view found in setup, not inside this fragment's own root view.
	 */
	public View getGoogleDrawer() {
		return fragmentContainerView.findViewById(R.id.googleDrawer);
	}

	public ActionBarDrawerToggle getActionBarDrawerToggle() {
		return actionBarDrawerToggle;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	/**
	 * Needs the toggle that setup creates, so it works only after setup.
	 */
	public void setHomeAsUpIndicatorResource(int resource) {
		actionBarDrawerToggle.setHomeAsUpIndicator(resource);
	}
}
