/*
 * Exercises the ride history screen against the services that AppTestSupport starts. The helpers
 * sign a passenger up and store the account, place rides through the service client, and open
 * HistoryListActivity the way the drawer's navigator does. The first test makes a finished, a
 * cancelled and a booked ride, then checks the list order, the row fields and the detail view of
 * the finished ride. The second cancels a booking from its detail view, and the third leaves
 * screens while answers are still on their way. signIn runs first in each test, since it starts
 * the services and stores the account and config in preferences before any screen opens.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCallResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {

    @Test
    public void historyListsTheRidesNewestFirstAndARowOpensThatRideWithItsPrice() throws Exception {
        LoginRequest account = signIn("31988880101", "hist1@betim.example");
        // With a null date the ride is called at once. Later calls pass a time one hour ahead to
        // make a booking.
        String finished = call(account, null);
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        TaxiStatusRequest poll = new TaxiStatusRequest(null, null, account.getName(), account.getMobile());
        String rideStatus = null;
        // Polls at most 20 times until the ride reaches AVALIAR, the state the rating below
        // follows. Each poll allows up to 20000 for an answer.
        for (int i = 0; i < 20 && !"AVALIAR".equals(rideStatus); i++) {
            rideStatus = ((TaxiStatusResponse) AppTestSupport.requiredAnswer(h -> client.status(poll, h), 20000)).getRideStatus();
        }
        // Rating the finished ride with 5 leaves it in the state the list shows as CONCLUIDA.
        AppTestSupport.requiredAnswer(h -> client.rating(new RatingRequest(null, null, account.getMobile(), finished, "5", ""), h), 20000);
        String cancelled = call(account, null);
        // The second ride is cancelled by its code and mobile before the third one is booked, so
        // the three rides end in three different states.
        TaxiCancelRequest cancel = new TaxiCancelRequest();
        cancel.setMobile(account.getMobile());
        cancel.setCode(cancelled);
        AppTestSupport.requiredAnswer(h -> client.cancel(cancel, h), 20000);
        // 3600000 ms is one hour, so this ride is booked an hour ahead.
        String booked = call(account, new Date(System.currentTimeMillis() + 3600000));

        HistoryListActivity activity = open(false);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // A non-null adapter is taken as the sign the history has loaded, and up to 20000 is
        // allowed.
        assertTrue(AppTestSupport.runUntil(() -> list.getAdapter() != null, 20000));
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        // The expected order is newest first: the booking made last is row 0, and the finished
        // ride is row 2.
        String[] codes = {booked, cancelled, finished};
        String[] statuses = {"AGENDADA", "CANCELADA", "CONCLUIDA"};
        for (int i = 0; i < 3; i++) {
            View row = rows.getView(i, null, list);
            assertEquals(codes[i], text(row, R.id.codeTextView));
            assertEquals(statuses[i], text(row, R.id.statusTextView));
            // Every row shows the origin that call builds, as street and number, a dash, then the
            // sublocality, plus the city with its state.
            assertEquals("Rua Minas Gerais, 300 - Centro", text(row, R.id.addressTextView));
            assertEquals("Betim/MG", text(row, R.id.cityTextView));
            // The date is checked only by its shape, dd/MM/yyyy HH:mm, because the ride times
            // depend on when the test runs.
            assertTrue(text(row, R.id.dateTextView).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        }

        // Row 2 is the finished ride. Clicking it shows its details in contentLinearLayout on the
        // same screen.
        shadowOf(list).performItemClick(2);
        assertTrue(AppTestSupport.runUntil(() -> shown(activity, R.id.contentLinearLayout), 20000));
        // The ride's final price is read straight from the service, so the formatted price on
        // screen can be compared with it.
        AgendaItem ride = client.rideStatus(code(finished));
        assertEquals(finished, text(activity.getWindow().getDecorView(), R.id.codeTextView));
        assertEquals("CONCLUIDA", text(activity.getWindow().getDecorView(), R.id.statusTextView));
        assertEquals("Av. Governador Valadares", text(activity.getWindow().getDecorView(), R.id.destinationEditText));
        assertTrue(ride.getFinalPrice() > 0);
        // The expected text uses the default locale's currency format, so the screen has to format
        // the price the same way.
        assertEquals(java.text.NumberFormat.getCurrencyInstance().format(ride.getFinalPrice()),
                text(activity.getWindow().getDecorView(), R.id.finalPriceTextView));
        // A finished ride shows no booking section and no cancel button.
        assertEquals(View.GONE, activity.findViewById(R.id.agendaLinearLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void cancelBookingsListsTheBookingAndItsCancelRemovesIt() throws Exception {
        LoginRequest account = signIn("31988880102", "hist2@betim.example");
        // Only a booking exists, so the cancel-bookings screen lists exactly one row.
        String booked = call(account, new Date(System.currentTimeMillis() + 3600000));

        HistoryListActivity activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertTrue(AppTestSupport.runUntil(() -> list.getAdapter() != null, 20000));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(booked, text(list.getAdapter().getView(0, null, list), R.id.codeTextView));
        // In cancel-bookings mode the text_cancel view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_cancel).getVisibility());

        shadowOf(list).performItemClick(0);
        assertTrue(AppTestSupport.runUntil(() -> shown(activity, R.id.contentLinearLayout), 20000));
        assertEquals(booked, text(activity.getWindow().getDecorView(), R.id.codeTextView));
        View cancel = activity.findViewById(R.id.btnCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancelling asks for confirmation in an AlertDialog, and its positive button sends the
        // cancel.
        cancel.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Success is awaited as the detail view gone and the list holding an adapter again,
        // meaning the screen is back on a reloaded list.
        assertTrue(AppTestSupport.runUntil(() -> activity.findViewById(R.id.contentLinearLayout) == null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null, 20000));
        assertEquals("Corrida " + booked + " cancelada com sucesso.", ShadowToast.getTextOfLatestToast());
        // The list is found again rather than reused, since the screen reloads it after the
        // cancel.
        ListView reloaded = (ListView) activity.findViewById(R.id.list);
        assertEquals(0, reloaded.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty).getVisibility());
        // The server itself has to record the booking as CANCELADA, not only the screen.
        assertEquals("CANCELADA", TaxifoneServiceClientFactory.create().rideStatus(code(booked)).getStatus());
    }

    @Test
    public void answersReachingAListOrDetailAlreadyLeftAreLeftAlone() throws Exception {
        LoginRequest account = signIn("31988880103", "hist3@betim.example");
        String booked = call(account, new Date(System.currentTimeMillis() + 3600000));
        AppTestSupport.answerAfter(() -> screen(true).destroy()); // the bookings list is closed before its answer

        // An immediate ride gives the history list a row to click. The booking made above is the
        // one the later cancel acts on.
        call(account, null);
        HistoryListActivity history = open(false);
        ListView list = (ListView) history.findViewById(R.id.list);
        assertTrue(AppTestSupport.runUntil(() -> list.getAdapter() != null, 20000));
        AppTestSupport.answerAfter(() -> { // back from a ride's details before they loaded
            // Idling the main looper runs the click's posted work, so the details request goes out
            // before back is pressed.
            shadowOf(list).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            history.onBackPressed();
        });

        // A new bookings screen is opened, since the one destroyed above never got its answer.
        HistoryListActivity bookings = open(true);
        ListView bookingList = (ListView) bookings.findViewById(R.id.list);
        assertTrue(AppTestSupport.runUntil(() -> bookingList.getAdapter() != null, 20000));
        shadowOf(bookingList).performItemClick(0);
        assertTrue(AppTestSupport.runUntil(() -> shown(bookings, R.id.contentLinearLayout), 20000));
        AppTestSupport.answerAfter(() -> { // back from the details before the cancel is answered
            bookings.findViewById(R.id.btnCancel).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the confirmed cancel go out before back leaves the details.
            shadowOf(Looper.getMainLooper()).idle();
            bookings.onBackPressed();
        });
        // The screens were left early, yet the cancel still reached the server. The test also
        // passes only if the late answers threw nothing.
        assertEquals("CANCELADA", TaxifoneServiceClientFactory.create().rideStatus(code(booked)).getStatus());
    }

    /** A new passenger, signed up and validated on the stand-in, stored as the app stores a login. */
    private static LoginRequest signIn(String mobile, String email) throws Exception {
        AppTestSupport.startStandins();
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        // The same object first registers the passenger, then its action is switched to
        // ACTION_LOGIN before it is stored.
        LoginRequest account = new LoginRequest(LoginRequest.ACTION_REGISTRY, null, null, "Passageira Teste", mobile, email);
        account.setPassword("segredo1");
        client.loginSync(account);
        client.pinValidated(email, "segredo1");
        account.setAction(LoginRequest.ACTION_LOGIN);
        PreferencesUtils.setObject("account", account);
        // The config answer is stored too, under config, next to the account.
        PreferencesUtils.setObject("config", client.configSync(new ConfigRequest()));
        return account;
    }

    /**
     * Places a ride for the account from a fixed origin to Av. Governador Valadares and returns
     * the ride's code. The date is passed as given: null for immediate calls, a future time for
     * bookings.
     */
    private static String call(LoginRequest account, Date date) {
        // The origin uses the pt-BR locale and fills every field the list rows show: street,
        // number, sublocality, city and state.
        Address origin = new Address(new Locale("pt", "BR"));
        origin.setThoroughfare("Rua Minas Gerais");
        origin.setSubThoroughfare("300");
        origin.setSubLocality("Centro");
        origin.setSubAdminArea("Betim");
        origin.setAdminArea("MG");
        origin.setLatitude(-19.9668);
        origin.setLongitude(-44.1979);
        CallTaxiRequest request = new CallTaxiRequest();
        request.setOrigin(origin);
        request.setEmail(account.getEmail());
        request.setPassword(account.getPassword());
        request.setName(account.getName());
        request.setMobile(account.getMobile());
        request.setDestination("Av. Governador Valadares");
        // The destination position is sent as a single latitude,longitude string.
        request.setDestinationLatLng("-19.9600,-44.2050");
        request.setDate(date);
        TaxiCallResponse response = (TaxiCallResponse) AppTestSupport.requiredAnswer(h -> TaxifoneServiceClientFactory.create().call(request, h), 20000);
        // Any status other than 1 fails the test here, before a code that may be empty is used.
        assertEquals("1", response.getStatus());
        return response.getCode();
    }

    /** Opens the screen as the drawer's history (false) and cancel-bookings (true) entries do. */
    private static HistoryListActivity open(boolean cancelAgenda) {
        return screen(cancelAgenda).get();
    }

    /**
     * A plain host activity exists only so ApplicationNavigator has something to start from. The
     * intent it starts then builds the real screen, with the extras the navigator sets.
     */
    private static ActivityController<HistoryListActivity> screen(boolean cancelAgenda) {
        Activity drawerHost = Robolectric.buildActivity(Activity.class).setup().get();
        new ApplicationNavigator(drawerHost).showHistoryListScreen(cancelAgenda);
        Intent intent = shadowOf(drawerHost).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryListActivity.class, intent).setup();
    }

    /**
     * Wraps a ride code in a GenericRequest under the key code, as rideStatus takes it.
     */
    private static GenericRequest code(String code) {
        GenericRequest request = new GenericRequest();
        request.put("code", code);
        return request;
    }

    /**
     * A missing view counts as not shown, so this can be polled while the screen is still
     * switching views.
     */
    private static boolean shown(HistoryListActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * String.valueOf turns a null text into the string null instead of throwing.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
