/*
 * Tests the address picker both alone and as MapActivity opens it, under Robolectric, with the
 * local server answering HTTP. signedInMap registers a new account and validates it through direct
 * HTTP calls, then goes through splash, login and map. pick clicks a map row, runs the picker,
 * passes its result back into the map and returns the Address. List rows are found by the joined
 * text of all their TextViews. The picker factory edits the company config kept in Preferences
 * before opening the picker, so each test chooses the form and keys it needs.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address picker as the map opens it: typed form, suggestions and the airports tab. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchActivityTest {

    /** A new passenger (registered at the stand-in, PIN validated) signs in at Betim's centre and lands on the map. */
    static MapActivity signedInMap() throws Exception {
        AppTestSupport.startStandins();
        Application app = RuntimeEnvironment.getApplication();
        // Only the location permissions are granted here; the simulated GPS position below puts
        // the user at Betim's centre.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-19.9678);
        here.setLongitude(-44.1983);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        // A suffix taken from nanoTime, below 100000000, makes the email and the mobile number
        // differ from run to run, so registering again on the same server does not collide.
        long n = System.nanoTime() % 100000000L;
        String email = "addr" + n + "@betim.example";
        // The server gets the password as the first 20 of the 40 SHA-1 hex digits, upper-cased,
        // while the login form below gets the plain text.
        String hash = StringUtils.toSha1Hash("senha123").substring(0, 20).toUpperCase();
        String server = "http://taxifone.example:8887/";
        // Both requests go straight to the server's HTTP API, and only the response code is
        // checked: 200 for registering and for marking the PIN as validated.
        assertEquals(200, ((HttpURLConnection) new URL(server + "login?action=registry&name=Novo&mobile=319" + n
                + "&email=" + email + "&password=" + hash).openConnection()).getResponseCode());
        assertEquals(200, ((HttpURLConnection) new URL(server + "pinValidated?email=" + email + "&password=" + hash).openConnection()).getResponseCode());

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash's started intent builds the login screen, so any extras it carries are passed
        // on.
        Activity login = Robolectric.buildActivity(LoginTabsActivity.class, AppTestSupport.nextStartedActivity(20000)).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("senha123");
        login.findViewById(R.id.authenticateButton).performClick();
        Intent map = AppTestSupport.nextStartedActivity(15000);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        // A condition that never holds makes runUntil just run the app for the given time, here 1
        // s for the map to settle; the same is done at later waits.
        AppTestSupport.runUntil(() -> false, 1000);
        return activity;
    }

    /** Clicks a row that opens the address picker, lets the user act in it, hands its answer back and returns the address chosen. */
    static Address pick(Activity caller, int rowId, Consumer<AddressSearchActivity> user) {
        caller.findViewById(rowId).performClick();
        Intent search = AppTestSupport.nextStartedActivity(5000);
        AddressSearchActivity picker = Robolectric.buildActivity(AddressSearchActivity.class, search).setup().get();
        user.accept(picker);
        // The picker finishes itself once an address is chosen; the test waits up to 10 s for that
        // and requires RESULT_OK.
        assertTrue("the picker handed an address back", AppTestSupport.runUntil(picker::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not deliver activity results by itself, so receiveResult passes the
        // picker's code and intent to the caller's onActivityResult.
        shadowOf(caller).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppTestSupport.runUntil(() -> false, 500);
        // The chosen Address comes back in the result extras under EXTRA_OUT_ADDRESS.
        return (Address) shadowOf(picker).getResultIntent().getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
    }

    /** Types into the place search once its nearby places are listed, as a user would see them first. */
    public static void typeAfterNearbyPlaces(Activity picker, String text) {
        ListView list = picker.findViewById(R.id.listView);
        // Typing only starts after the picker's first load has put at least one row in the list.
        assertTrue("nearby places listed", AppTestSupport.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 15000));
        ((EditText) picker.findViewById(R.id.addressEditText)).setText(text);
    }

    /** Waits for the list's rows and clicks the first whose text holds the given words. */
    public static void clickRow(ListView list, String text) {
        assertTrue("a row with " + text, AppTestSupport.runUntil(() -> rowOf(list, text) >= 0, 10000));
        // rowOf is run again after the wait, because the rows can change between checks;
        // performItemClick fires the list's item listener.
        shadowOf(list).performItemClick(rowOf(list, text));
    }

    private static int rowOf(ListView list, String text) {
        // The adapter is checked on every step, so a list without an adapter yet gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(TextOf.row(list, i)).contains(text)) return i;
        }
        return -1;
    }

    /** A row's shown text (all its TextViews). */
    static class TextOf {
        static String row(ListView list, int i) {
            // getView with no recycled view inflates a new row, so reading its text leaves the
            // rows on screen alone.
            android.view.View v = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            collect(v, s);
            return s.toString();
        }

        private static void collect(android.view.View v, StringBuilder s) {
            // Depth first: a TextView's text is added with a trailing space, and then the children
            // of any ViewGroup are visited.
            if (v instanceof TextView) s.append(((TextView) v).getText()).append(' ');
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    /** The origin from the map's favourites button (a favourite preloaded by the company's config). */
    static void originFromFavourites(MapActivity map, String name) {
        map.findViewById(R.id.favoriteImageButton).performClick();
        // The favourites button opens an AlertDialog, and the latest dialog Robolectric tracked is
        // that one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        clickRow(dialog.getListView(), name);
        AppTestSupport.runUntil(() -> false, 500);
    }

    /** The picker at Betim's centre, opened once the splash has the company's config in, as the company changed it. */
    private static ActivityController<AddressSearchActivity> picker(Consumer<ConfigResponse> company) {
        AppTestSupport.startStandins();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash's started intent is only waited for and then dropped; what is needed is the
        // config it stored in Preferences.
        AppTestSupport.nextStartedActivity(20000);
        ConfigResponse config = Preferences.getConfigResponse();
        company.accept(config);
        // The config is written back before the picker is built, so the picker sees the test's
        // change.
        Preferences.setConfigResponse(config);
        // The base position goes in as a LatLng extra, the same point that signedInMap simulates,
        // without going through the map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressSearchActivity.class)
                .putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(-19.9678, -44.1983));
        return Robolectric.buildActivity(AddressSearchActivity.class, intent).setup();
    }

    @Test
    public void suggestionsComeBackWhenTheBackupKeyIsRefused() {
        // The company's second key is one Google refuses.
        AddressSearchActivity picker = picker(config -> config.setPlaceAutocompleteKey("standin-places-key,YOUR_GOOGLE_PLACES_API_KEY")).get();
        typeAfterNearbyPlaces(picker, "Xyzzy"); // no match with the first key, so the second is tried
        // Gives the request with the second key 2 s to end before a real address is typed, which
        // must still bring up the Rosário row within 10 s.
        AppTestSupport.runUntil(() -> false, 2000);
        ((EditText) picker.findViewById(R.id.addressEditText)).setText("Rua do Rosário, 150");
        assertTrue(AppTestSupport.runUntil(() -> rowOf(picker.findViewById(R.id.listView), "Rosário, 150") >= 0, 10000));
    }

    @Test
    public void leavingThePickerWhileItsSearchRunsKeepsTheAppUp() {
        // The typed form (no type-ahead): a street the geocoder doesn't know is asked three times.
        ActivityController<AddressSearchActivity> picker = picker(config -> config.setAddressAutocomplete("0"));
        typeAfterNearbyPlaces(picker.get(), "Rua Xyzzy");
        picker.get().findViewById(R.id.searchButton).performClick();
        // The activity is torn down right after the search starts, while its background work is
        // still queued.
        picker.pause().stop().destroy();
        AtomicBoolean searched = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> searched.set(true)); // runs after the search
        // Passing means the serial executor reached this task within 15 s and the test kept
        // running after the destroyed activity's search.
        assertTrue(AppTestSupport.runUntil(searched::get, 15000));
    }

    @Test
    public void typedStreetComesBackCompleteAndFillsTheOrigin() throws Exception {
        MapActivity map = signedInMap();
        // A company whose config asks for no type-ahead: the first tab is the typed form.
        ConfigResponse config = Preferences.getConfigResponse();
        // Changed after sign-in and before the picker opens, so only the picker reads the new
        // value.
        config.setAddressAutocomplete("0");
        Preferences.setConfigResponse(config);

        Address origin = pick(map, R.id.originLayout, picker -> {
            typeAfterNearbyPlaces(picker, "Rua Minas Gerais");
            ((EditText) picker.findViewById(R.id.numberEditText)).setText("300");
            ((EditText) picker.findViewById(R.id.cityEditText)).setText("Betim");
            ListView list = picker.findViewById(R.id.listView);
            // The current adapter object is kept so that the wait below can tell when the search
            // has replaced it.
            Object nearbyPlaces = list.getAdapter();
            picker.findViewById(R.id.searchButton).performClick();
            assertTrue("the search's results listed", AppTestSupport.runUntil(() -> list.getAdapter() != nearbyPlaces, 15000));
            clickRow(list, "Minas Gerais");
        });

        // The Address from the typed form carries district, city, state and postal code; the map's
        // origin title shows street and number.
        assertEquals("Brasiléia", origin.getSubLocality());
        assertEquals("Betim", origin.getSubAdminArea());
        assertEquals("MG", origin.getAdminArea());
        assertEquals("32600-400", origin.getPostalCode());
        assertTrue(((TextView) map.findViewById(R.id.originTitleTextView)).getText().toString().contains("Minas Gerais, 300"));
    }

    @Test
    public void suggestionBecomesTheDestination() throws Exception {
        MapActivity map = signedInMap();
        // The origin is set from a favourite first, so that the map then takes the picked address
        // as the destination.
        originFromFavourites(map, "Prefeitura Municipal de Betim");

        Address destination = pick(map, R.id.destinationLayout, picker -> {
            typeAfterNearbyPlaces(picker, "Rua do Rosário, 150");
            clickRow(picker.findViewById(R.id.listView), "Rosário, 150");
        });

        assertEquals("Centro", destination.getSubLocality());
        assertEquals("MG", destination.getAdminArea());
        assertTrue(((TextView) map.findViewById(R.id.destinationTitleTextView)).getText().toString().contains("Rosário, 150"));
    }

    @Test
    public void airportBecomesTheDestination() throws Exception {
        MapActivity map = signedInMap();
        originFromFavourites(map, "Prefeitura Municipal de Betim");

        Address destination = pick(map, R.id.destinationLayout, picker -> {
            ((ViewPager) picker.findViewById(R.id.viewPager)).setCurrentItem(2);
            AppTestSupport.runUntil(() -> false, 300);
            ListView airports = (ListView) ((ViewPager) picker.findViewById(R.id.viewPager)).getChildAt(2).findViewById(R.id.listView);
            clickRow(airports, "Confins");
        });

        // For the airport, the city field (sub-admin area) is Confins.
        assertEquals("Confins", destination.getSubAdminArea());
        assertTrue(((TextView) map.findViewById(R.id.destinationTitleTextView)).getText().toString().contains("Confins"));
    }
}
