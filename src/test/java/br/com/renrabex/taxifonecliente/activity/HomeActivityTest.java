/*
 * Tests HomeActivity, which swaps fragments in one container. loginOnLoginScreen signs a fresh
 * passenger in through LoginActivity. The first test then opens the menu from the toolbar, walks
 * each menu button to its fragment and back, and logs out. The second test starts with a ride in
 * progress and checks that the call-status fragment holds the screen. loginOnLoginScreen is public
 * so other tests can reuse it, and click pairs a tap with a short wait.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.AgendaListFragment;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;
import br.com.renrabex.taxifonecliente.view.CreditCardListFragment;
import br.com.renrabex.taxifonecliente.view.FavoriteListFragment;
import br.com.renrabex.taxifonecliente.view.HistoryListFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;
import br.com.renrabex.taxifonecliente.view.MenuFragment;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older home screen, opened as LoginActivity's authentication-completed receiver opens it, after a login. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * A new passenger logged in on the older login screen (typing e-mail and password), so the app stores account,
     * login answer and config itself; with a booking two hours ahead or a ride in progress first when asked. The
     * device grants the location permission.
     */
    public static String loginOnLoginScreen(boolean booking, boolean ride) throws Exception {
        AppTestSupport.startStandins();
        // The location permissions are granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The mobile differs per run. For a non-negative nanoTime, the remainder plus 10000000
        // lies between 10000000 and 19999999, so eight digits follow 3196: a remainder of 1234567
        // gives 319611234567.
        String mobile = "3196" + (System.nanoTime() % 10000000L + 10000000L);
        String email = "m" + mobile + "@betim.example";
        LoginRequest registry = new LoginRequest(LoginRequest.ACTION_REGISTRY, null, null, "Passageira Menu", mobile, email);
        registry.setPassword("8C093A44A66D8B55C541");
        // The account is registered and its PIN validated directly on the service, before any
        // screen sees it.
        TaxifoneServiceClientFactory.create().loginSync(registry);
        TaxifoneServiceClientFactory.create().pinValidated(email, "8C093A44A66D8B55C541");
        // The splash screen's next activity is awaited and dropped, so the check after the login
        // sees the login's activity and not the splash screen's.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        AppTestSupport.nextStartedActivity(20000);
        if (booking || ride) {
            // A booking passes a time two hours ahead (2 * 3600000 ms). A ride in progress passes
            // null.
            MapActivityTest.callTaxiAtFix(email, mobile, booking ? new Date(System.currentTimeMillis() + 2 * 3600000L) : null);
        }
        View login = Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView();
        ((TextView) login.findViewById(R.id.emailEditText)).setText(email);
        ((TextView) login.findViewById(R.id.passwordEditText)).setText("taxi1234");
        // A successful login starts MapActivity, which is awaited for up to 15000.
        login.findViewById(R.id.authenticateButton).performClick();
        assertEquals(MapActivity.class.getName(), AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        return email;
    }

    /**
     * Taps a view by id, then waits 300 with a condition that never holds, so fragment
     * transactions and other posted work can run.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppTestSupport.runUntil(() -> false, 300);
    }

    @Test
    public void theMenuItemOpensTheMenuWhoseButtonsOpenTheirPartsAndLogoutClearsThePassword() throws Exception {
        String email = loginOnLoginScreen(true, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTestSupport.runUntil(() -> false, 300);
        FragmentManager fragments = home.getSupportFragmentManager();
        // On start the container holds the map fragment, tagged home.
        assertTrue(fragments.findFragmentByTag("home") instanceof MapFragment);

        // the action bar's overflow item "Abrir menu"
        Toolbar bar = home.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // performIdentifierAction runs the toolbar item's handler as a tap on menu_open_drawer
        // would, and returns true when the item is handled.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_open_drawer, 0));
        AppTestSupport.runUntil(() -> false, 300);
        assertTrue(fragments.findFragmentById(R.id.fragment_container) instanceof MenuFragment);
        assertEquals(home.getString(R.string.menu), home.getTitle().toString());
        View screen = home.getWindow().getDecorView();
        ImageView badge = screen.findViewById(R.id.marcadorCorridasImageView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge is visible and uses the single-ride drawable because the login helper was
        // asked for one booking.
        assertEquals(R.drawable.ic_marcador_corridas_um, shadowOf(badge.getDrawable()).getCreatedFromResId());

        click(screen, R.id.meusDadosButton);
        // My data starts SignupActivity rather than showing a fragment.
        assertEquals(SignupActivity.class.getName(), AppTestSupport.nextStartedActivity(1000).getComponent().getClassName());
        // The three arrays are read in step. Each button has to bring up the matching fragment
        // class and title, and back has to return to the menu.
        int[] buttons = {R.id.favoritosButton, R.id.historicoButton, R.id.corridasAgendadasButton, R.id.creditCardsButton};
        Class<?>[] parts = {FavoriteListFragment.class, HistoryListFragment.class, AgendaListFragment.class, CreditCardListFragment.class};
        int[] titles = {R.string.favorites, R.string.history, R.string.scheduled_requests, R.string.credit_cards};
        for (int i = 0; i < buttons.length; i++) {
            click(screen, buttons[i]);
            // The fragment's simple name is the failure message, naming the button that failed.
            assertTrue(parts[i].getSimpleName(), parts[i].isInstance(fragments.findFragmentById(R.id.fragment_container)));
            assertEquals(home.getString(titles[i]), home.getTitle().toString());
            home.onBackPressed();
            AppTestSupport.runUntil(() -> false, 300);
            assertTrue(fragments.findFragmentById(R.id.fragment_container) instanceof MenuFragment);
        }

        click(screen, R.id.logoutButton);
        Intent next = AppTestSupport.nextStartedActivity(1000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout starts LoginActivity and finishes the home screen.
        assertTrue(home.isFinishing());
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        assertEquals(email, account.getEmail());
        // The stored account is kept with its e-mail, but its password is cleared.
        assertNull(account.getPassword());
    }

    @Test
    public void aRideInProgressShowsItsStatusAndBackStaysThere() throws Exception {
        // Asking for a ride places an immediate call before the login.
        loginOnLoginScreen(false, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // With a ride in progress, the home screen opens on the call-status fragment, tagged
        // call_status.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("call_status") instanceof CallStatusFragment);
        home.onBackPressed();
        // Back does not close the screen while the ride status is shown.
        assertFalse(home.isFinishing());
    }
}
