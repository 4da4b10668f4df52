package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.support.v7.widget.Toolbar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.SupportMapFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.drawer.NavigationDrawerFragment;
import br.com.renrabex.taxifonecliente.model.ModelLocator;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /** On Avenida Governador Valadares, near Betim's centre. */
    static final double FIX_LAT = -19.9645, FIX_LNG = -44.2015;

    @Test
    public void mapOpensAfterLoginWithDrawerBookingsIconAndTheHandedMessage() throws Exception {
        AppTestSupport.startStandins();
        loginNewPassenger();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        // The extra carries a message that the map must show in an alert when it starts.
        intent.putExtra(MapActivity.EXTRA_IN_MESSAGE, "Bem-vinda de volta");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // The 500 ms wait lets the drawer and map fragments attach before the checks.
        AppTestSupport.runUntil(() -> false, 500);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_drawer) instanceof NavigationDrawerFragment);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MapFragment.FRAGMENT_TAG));
        Toolbar toolbar = activity.findViewById(R.id.actionbar_toolbar);
        // The navigation icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_menu_novo, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        android.app.AlertDialog message = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bem-vinda de volta", shadowOf(message).getMessage().toString());
    }

    @Test
    public void configTrackerOpensTheRideStatusWhenTheServerReportsARideInProgress() throws Exception {
        AppTestSupport.startStandins();
        LoginRequest account = loginNewPassenger();
        // A ride booked for now at the fix gives the server a ride in progress for this passenger.
        callTaxiAtFix(account.getEmail(), account.getMobile(), null);
        // a minute and more after the last update, the tracker asks the server for the current status
        ConfigResponse config = Preferences.getConfigResponse();
        config.setLastUpdateDate(new Date(System.currentTimeMillis() - 61000));
        Preferences.setConfigResponse(config);

        // allowed before, so the system's permission dialog is not the activity that the test reads
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is not kept, since only the activity it starts matters; that activity is
        // awaited for up to 20 s.
        Robolectric.buildActivity(MapActivity.class).setup();
        Intent next = AppTestSupport.nextStartedActivity(20000);

        assertNotNull(next);
        assertEquals(CallStatusActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void configTrackerShowsTheMessageTheCentreSendsWhenNoRideIsInProgress() throws Exception {
        AppTestSupport.startStandins();
        LoginRequest account = loginNewPassenger();
        // the centre's operators write to the passenger
        new java.net.URL("http://taxifone.example:8887/sendClientMessage?mobile=" + account.getMobile()
                + "&msg=" + java.net.URLEncoder.encode("Promoção no fim de semana", "UTF-8")).openStream().close();
        ConfigResponse config = Preferences.getConfigResponse();
        // As in the test above, a last update 61 s ago makes the tracker consult the server once
        // the map opens.
        config.setLastUpdateDate(new Date(System.currentTimeMillis() - 61000));
        Preferences.setConfigResponse(config);

        Robolectric.buildActivity(MapActivity.class).setup();

        assertTrue("the server's message is shown", AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Promoção no fim de semana".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
    }

    @Test
    public void afterLoginTheDevicePositionCentresTheMapWithItsStreetInTheOriginBox() throws Exception {
        MapActivity activity = openMapAfterLogin(FIX_LAT, FIX_LNG);

        GoogleMap map = map(activity);
        // The fix centres the camera on its latitude at zoom 16.
        assertEquals(FIX_LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertTrue(text(activity, R.id.originTitleTextView).startsWith("Avenida Governador Valadares, "));
        assertTrue(activity.findViewById(R.id.callTaxiButton).isEnabled());

        // the zoom the user chose outlasts the address update that follows each move
        clickAndWaitForTheOrigin(activity, R.id.zoomInButton);
        clickAndWaitForTheOrigin(activity, R.id.zoomInButton);
        // Two zoom-ins from 16 give 18, and one zoom-out gives 17. Each step waits for the address
        // refresh, so a late camera move cannot overwrite the zoom.
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        clickAndWaitForTheOrigin(activity, R.id.zoomOutButton);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        // After the camera is moved away, the my-location button must bring it back to the fix at
        // once, with no wait in between.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-19.9600, -44.1900), 15));
        activity.findViewById(R.id.myLocationImageButton).performClick();
        assertEquals(FIX_LAT, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void movingTheMapMakesTheStreetUnderItsCentreTheOrigin() throws Exception {
        MapActivity activity = openMapAfterLogin(FIX_LAT, FIX_LNG);

        // the user drags the map to a point on Rua Minas Gerais
        map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-19.9525, -44.1820), 16));

        // Only the street prefix is asserted, since the number after it depends on the geocoder's
        // answer for that exact point.
        assertTrue(AppTestSupport.runUntil(() -> text(activity, R.id.originTitleTextView).startsWith("Rua Minas Gerais, "), 15000));
    }

    @Test
    public void originAndDestinationRowsOpenTheSearchAndFavouritesAndClearingWork() throws Exception {
        MapActivity activity = openMapAfterLogin(FIX_LAT, FIX_LNG);

        activity.findViewById(R.id.originLayout).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddressSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen receives the current origin's position as EXTRA_IN_BASE_LATLNG.
        assertEquals(FIX_LAT, ((LatLng) search.getParcelableExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG)).latitude, 1e-6);
        activity.findViewById(R.id.destinationLayout).performClick();
        search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddressSearchActivity.class.getName(), search.getComponent().getClassName());
        // receiveResult hands the address to the activity's result handler, as if the search
        // screen had returned it.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocode("Rua Minas Gerais, 300, Betim")));
        assertTrue(text(activity, R.id.destinationTitleTextView).startsWith("Rua Minas Gerais"));

        // with a destination set, a chosen origin moves the map there and stays the origin after a zoom
        activity.findViewById(R.id.originLayout).performClick();
        Address origin = geocode("Rua Paraná, 300, Betim");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, origin));
        assertEquals(origin.getLatitude(), map(activity).getCameraPosition().target.latitude, 1e-6);
        clickAndWaitForTheOrigin(activity, R.id.zoomInButton);
        assertTrue(text(activity, R.id.originTitleTextView).startsWith("Rua Paraná"));

        activity.findViewById(R.id.favoriteImageButton).performClick();
        android.app.AlertDialog favourites = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second entry of the favourites list, and its address must replace the
        // origin at once.
        shadowOf(favourites).clickOnItem(1);
        assertEquals("Avenida Governador Valadares, 900", text(activity, R.id.originTitleTextView));

        // Once the pricing dialog closes, the estimate is shown. Clearing the destination must
        // hide it and bring the hint back.
        assertTrue(AppTestSupport.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.estimationLayout).getVisibility());
        activity.findViewById(R.id.clearDestinationLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.destinationHintTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.estimationLayout).getVisibility());
    }

    @Test
    public void aDestinationGivesTheFareThatTheRulesComputeForTheRoute() throws Exception {
        MapActivity activity = openMapAfterLogin(FIX_LAT, FIX_LNG);
        activity.findViewById(R.id.destinationLayout).performClick();
        Address destination = geocode("Rua Minas Gerais, 300, Betim");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, destination));

        assertTrue(AppTestSupport.runUntil(() -> activity.findViewById(R.id.estimationLayout).getVisibility() == View.VISIBLE, 20000));
        // The route is recomputed with the same directions service, so the expected fare uses the
        // distance the screen used.
        DistanceAndTime route = new DirectionsService().calculateDistanceAndTimeGoogle(new LatLng(FIX_LAT, FIX_LNG),
                new LatLng(destination.getLatitude(), destination.getLongitude()));
        // Betim's rates: flag-drop 5.50, 3.40/km in flag 1 (weekdays 6:00-22:00, Saturdays 6:00-14:00), 4.08/km in
        // flag 2; 10% app discount; at least 12.00
        Calendar now = Calendar.getInstance();
        // Minutes since midnight: 360 is 6:00, 840 is 14:00 and 1320 is 22:00. The Saturday bound
        // at 14:00 is inclusive, the weekday bound at 22:00 is exclusive, and Sunday always falls
        // in flag 2.
        int day = now.get(Calendar.DAY_OF_WEEK), minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean flag1 = day == Calendar.SATURDAY ? minutes >= 360 && minutes <= 840 : day != Calendar.SUNDAY && minutes >= 360 && minutes < 1320;
        // For 2.0 km in flag 1: (5.50 + 2.0 × 3.40) × 0.9 = 11.07, raised to the 12.00 minimum. In
        // flag 2: (5.50 + 8.16) × 0.9 = 12.294, shown as R$12.29.
        double fare = Math.max(12.0, (5.50 + route.distanceInKm * (flag1 ? 3.40 : 4.08)) * 0.9);
        // Formatting uses the app's current locale, so the decimal separator matches the screen's.
        assertEquals(String.format(LocaleUtil.getCurrent(activity), "R$%.2f", fare), text(activity, R.id.priceTextView));
        assertEquals(String.format(LocaleUtil.getCurrent(activity), "%.1f km", route.distanceInKm), text(activity, R.id.distanceTextView));
        assertTrue(text(activity, R.id.priceTitleTextView).contains("10%"));
    }

    @Test
    public void theRideCostModeDecidesHowTheEstimateIsShown() throws Exception {
        MapActivity range = openMap(FIX_LAT, FIX_LNG, false, "range");
        chooseDestination(range, "Rua Minas Gerais, 300, Betim");
        assertTrue(AppTestSupport.runUntil(() -> range.findViewById(R.id.estimationLayout).getVisibility() == View.VISIBLE, 20000));
        // In range mode the price reads as two values joined by " - ". The low end must be the
        // high end less 10% within 0.01, for example 18.00 for 20.00.
        String[] prices = text(range, R.id.priceTextView).replace("R$", "").split(" - ");
        assertEquals(2, prices.length);
        assertEquals(Double.parseDouble(prices[1]) * 0.9, Double.parseDouble(prices[0]), 0.01);

        MapActivity hidden = openMap(FIX_LAT, FIX_LNG, true, "hidden");
        chooseDestination(hidden, "Rua Minas Gerais, 300, Betim");
        // In hidden mode the estimate stays gone. The wait for the pricing dialog to close keeps
        // the check from running before the app has answered.
        assertTrue(AppTestSupport.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertEquals(View.GONE, hidden.findViewById(R.id.estimationLayout).getVisibility());
    }

    @Test
    public void theRadarDrawsTheFreeTaxisNearTheCentreWithTheBoardingTime() throws Exception {
        Locale.setDefault(new Locale("pt", "BR")); // a Brazilian device: a comma is its decimal separator
        // a passenger who allowed the location before: the map centres on the fix once it is ready
        MapActivity activity = openMap(FIX_LAT, FIX_LNG, true, null);

        // the free taxis within the radar's reach, and the boarding time of the nearest
        assertTrue(AppTestSupport.runUntil(() -> text(activity, R.id.etaMinsTextView).matches("\\d+ min"), 20000));
        // The markers list is read by reflection from a private field of the map object, since
        // GoogleMap has no getter for its markers.
        List<?> markers = (List<?>) field(map(activity), "markers");
        assertFalse(markers.isEmpty());
        LatLng taxi = ((Marker) markers.get(0)).getPosition();
        // The first marker must lie within 0.01 degree, roughly a kilometre, of the fix.
        assertEquals(FIX_LAT, taxi.latitude, 0.01);
        assertEquals(FIX_LNG, taxi.longitude, 0.01);
    }

    @Test
    public void callTaxiOpensTheCallScreenAfterTheServerAcceptsAnOriginOutsideTheCity() throws Exception {
        MapActivity activity = openMapAfterLogin(FIX_LAT, FIX_LNG);

        // From the fix inside the city, the call screen opens directly with the origin's address.
        activity.findViewById(R.id.callTaxiButton).performClick();
        Intent call = AppTestSupport.nextStartedActivity(5000);
        assertEquals(CallTaxiActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Avenida Governador Valadares", ((Address) call.getParcelableExtra(CallTaxiFragment.EXTRA_ADDRESS)).getThoroughfare());

        // An origin in another city first shows a notice. Accepting it opens the call screen with
        // that city's config and its estimate description.
        activity.findViewById(R.id.originLayout).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocode("Estação Eldorado")));
        activity.findViewById(R.id.callTaxiButton).performClick();
        assertTrue(AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        android.app.AlertDialog notice = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Origem em Contagem"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        call = AppTestSupport.nextStartedActivity(5000);
        assertEquals(CallTaxiActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Estimativa (Contagem)",
                ((ConfigResponse) call.getSerializableExtra(CallTaxiFragment.EXTRA_CONFIG)).getRideCostDescrParticular());

        // without a network neither the Taxifone server nor the company's properties file answers: a notice
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("taxifoneService.hosts", "offline.invalid")
                .putString("taxifoneService.hosts.current", "offline.invalid").commit();
        // Together with the invalid hosts written above, the proxy setting keeps the call's
        // requests from reaching any server, so the press must end in msg_service_unavailable.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            activity.findViewById(R.id.callTaxiButton).performClick();
            assertTrue(AppTestSupport.runUntil(() -> activity.getString(R.string.msg_service_unavailable)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
        } finally {
            // Cleared in finally so later tests do not send HTTP through the proxy, even when the
            // wait fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aDestinationChosenBeforeAnyOriginWaitsForTheOriginToBePriced() throws Exception {
        AppTestSupport.startStandins();
        loginNewPassenger();
        // origin is a static field of MapFragment, hence set with a null owner. Clearing it drops
        // any origin left by earlier tests in the same process.
        java.lang.reflect.Field origin = MapFragment.class.getDeclaredField("origin");
        origin.setAccessible(true);
        origin.set(null, null); // a fresh start without a location fix
        // The permission is granted up front and no location is simulated, so the destination is
        // chosen while the origin is still empty.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        chooseDestination(activity, "Rua Minas Gerais, 300, Betim");
        assertTrue(text(activity, R.id.destinationTitleTextView).startsWith("Rua Minas Gerais"));

        activity.findViewById(R.id.originLayout).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocode("Rua Paraná, 300, Betim")));
        // The estimate must appear after the origin arrives, which shows that the pending
        // destination gets priced then.
        assertTrue(AppTestSupport.runUntil(() -> activity.findViewById(R.id.estimationLayout).getVisibility() == View.VISIBLE, 20000));
    }

    @Test
    public void aChangedOriginThatNoLookupFindsLeavesTheMapUsable() throws Exception {
        MapActivity activity = openMapAfterLogin(FIX_LAT, FIX_LNG);
        // the call screen hands back a changed origin (as after a new number) on a street that no lookup finds
        Address edited = geocode("Rua Minas Gerais, 300, Betim");
        edited.setThoroughfare("Rua Inexistente");
        // Set before the pause and resume, so the resumed map finds the changed origin.
        ModelLocator.addressModified = edited;

        // Pausing and then resuming runs the activity's resume path, as when coming back from
        // another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);

        // The map counts as usable when the lookup's progress dialog has been dismissed rather
        // than left showing; up to 30 s is allowed.
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 30000));
    }

    // ---------------------------------------------------------------- helpers

    /** Registers a new passenger on the stand-in and stores what the login screen stores after its login. */
    public static LoginRequest loginNewPassenger() throws Exception {
        // For a non-negative nanoTime this gives eight digits: a time ending in 1234567 gives
        // 11234567, so the mobile is "319711234567" and no fixed account is reused between tests.
        String mobile = "3197" + (System.nanoTime() % 10000000L + 10000000L);
        String email = "p" + mobile + "@betim.example";
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        LoginRequest registry = new LoginRequest(LoginRequest.ACTION_REGISTRY, null, null, "Passageira Teste", mobile, email);
        registry.setPassword("8C093A44A66D8B55C541");
        // Registers with a fixed 20-character password, then marks the PIN validated, so the login
        // below can succeed at once.
        client.loginSync(registry);
        client.pinValidated(email, "8C093A44A66D8B55C541");

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setAction("login");
        loginRequest.setEmail(email);
        loginRequest.setPassword("8C093A44A66D8B55C541");
        LoginResponse loginResponse = client.loginSync(loginRequest);
        ConfigService configService = new ConfigService();
        // The config is fetched for this login and saved, so Preferences.getConfigResponse has a
        // value that tests can edit.
        configService.saveConfig(client.configSync(configService.createConfigRequest(loginResponse)));
        // Mobile and name are taken from the server's login answer.
        loginRequest.setMobile(loginResponse.getMobile());
        loginRequest.setName(loginResponse.getName());
        // The account, its type and status values, the login response and the session flag are
        // stored here so that MapActivity can be built directly.
        PreferencesUtils.setObject("account", loginRequest);
        PreferencesUtils.setInt("account_type", 2);
        PreferencesUtils.setInt("account_status", 2);
        Preferences.user.setLoginResponse(loginResponse);
        Preferences.user.setLoginDoneOnce(true);
        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
        return loginRequest;
    }

    /** Logs in, opens the map as a new user would (the app asks for the location permission, the user grants it) with the GPS at the given point, and waits for the origin. */
    static MapActivity openMapAfterLogin(double lat, double lng) throws Exception {
        return openMap(lat, lng, false, null);
    }

    /** rideCost: the company's ride_cost mode, when not the one its config gives. */
    static MapActivity openMap(double lat, double lng, boolean permissionGrantedBefore, String rideCost) throws Exception {
        AppTestSupport.startStandins();
        loginNewPassenger();
        if (rideCost != null) {
            ConfigResponse config = Preferences.getConfigResponse();
            config.setRideCost(rideCost);
            Preferences.setConfigResponse(config);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The GPS provider is enabled and a fresh fix with 10 m accuracy is simulated before the
        // activity exists, so the fix is already there when the map starts.
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        if (permissionGrantedBefore) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        if (!permissionGrantedBefore) {
            // Without a prior grant the map must request ACCESS_FINE_LOCATION. The test grants
            // whatever was asked and delivers the result by calling onRequestPermissionsResult
            // directly.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertNotNull("the map asks for the location permission", asked);
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        // Waits up to 20 s for the origin box to become visible.
        assertTrue("the origin box shows the street", AppTestSupport.runUntil(
                () -> activity.findViewById(R.id.originTitleTextView).getVisibility() == View.VISIBLE, 20000));
        AppTestSupport.runUntil(() -> false, 1200); // the start's location retry, a second after the map opens, has run
        return activity;
    }

    /** Calls a taxi for the passenger from the street at the fix (booked for the date, or now when it is null) and waits up to 10 s for the answer. */
    static void callTaxiAtFix(String email, String mobile, Date date) {
        CallTaxiRequest call = new CallTaxiRequest();
        // The origin is the first address the app's geocoder finds at the fix.
        call.setOrigin(TaxifoneGeocoder.create(null, RuntimeEnvironment.getApplication()).findFromLocation(FIX_LAT, FIX_LNG).get(0));
        call.setEmail(email);
        call.setMobile(mobile);
        call.setDate(date);
        AppTestSupport.answer(h -> TaxifoneServiceClientFactory.create().call(call, h), 10000);
    }

    static GoogleMap map(MapActivity activity) {
        MapFragment mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.FRAGMENT_TAG);
        SupportMapFragment supportMapFragment = (SupportMapFragment) mapFragment.getChildFragmentManager().getFragments().get(0);
        // A one-slot array lets the callback lambda store the map, since a lambda can only capture
        // effectively final locals. After the 5 s wait the slot is returned, and it is still null
        // if the callback never ran.
        final GoogleMap[] map = new GoogleMap[1];
        supportMapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        AppTestSupport.runUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    static void chooseDestination(MapActivity activity, String query) {
        activity.findViewById(R.id.destinationLayout).performClick();
        // getNextStartedActivity takes the search intent that the click started. The geocoded
        // address is then delivered as that search's result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocode(query)));
    }

    public static Address geocode(String query) {
        // Uses the app's geocoder with a null first argument and takes the first of at most one
        // result. get(0) throws when the query finds nothing.
        return TaxifoneGeocoder.create(null, RuntimeEnvironment.getApplication()).findFromLocationName(query, 1).get(0);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the field
        // must be declared there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Lets the map settle, clicks the button and waits until the address under the map's centre fills the origin box again. */
    static void clickAndWaitForTheOrigin(MapActivity activity, int button) {
        // The 200 ms pause lets an earlier camera move settle before the click.
        AppTestSupport.runUntil(() -> false, 200);
        ((TextView) activity.findViewById(R.id.originTitleTextView)).setText("");
        // Blanking the box first makes the wait below see the refill this click causes, not the
        // text already shown.
        activity.findViewById(button).performClick();
        assertTrue(AppTestSupport.runUntil(() -> !text(activity, R.id.originTitleTextView).isEmpty(), 15000));
    }

    static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
