/*
 * Drives the ride-status screen against services started by AppTestSupport.startStandins, from a
 * fresh passenger and ride to the screen's end. passengerWithRide registers, logs in and calls a
 * taxi; openStatusScreen builds the activity and waits out its first poll. poll advances the main
 * looper by the 7 s period and waits for the progress bar to hide, which is how each test knows an
 * answer arrived. Map state is read by reflection on the fragment's mapManager. Moves of the taxi
 * marker between polls show that polling still runs after a dialog closes.
 */
package br.com.renrabex.taxifonecliente.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivityTest;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.androidservice.MyGcmListenerService;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCallResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallStatusFragmentTest {

    /**
     * Counts registrations made in this JVM; passengerWithRide mixes it into the mobile number so
     * two passengers created in the same microsecond still differ.
     */
    private static int passengers;

    @Test
    public void rideGoesFromLocatingToFinishedWithTaxiAndDriverShownThenIsRated() throws Exception {
        String code = passengerWithRide();
        CallStatusActivity activity = openStatusScreen();

        // Before any taxi is assigned, the screen is still locating and offers cancelling.
        assertEquals("Localizando Veículo", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cancel).getVisibility());
        pollUntil(activity, "Veículo a Caminho");
        assertEquals(code, text(activity, R.id.codeTextView));
        // The driver's picture arrives asynchronously, so this waits up to 15 s for the view to
        // hold a decoded bitmap.
        assertTrue(AppTestSupport.runUntil(() -> ((ImageView) activity.findViewById(R.id.driverPictureImageView)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable, 15000));
        assertTrue(AppTestSupport.runUntil(() -> activity.findViewById(R.id.boardingEstimationLayout).getVisibility() == View.VISIBLE, 15000));
        LatLng taxiBefore = taxi(activity).getPosition();
        poll(activity);
        // Each poll moves the taxi; its latitude must change by more than 1e-7.
        assertNotEquals(taxiBefore.latitude, taxi(activity).getPosition().latitude, 1e-7);
        assertEquals("taxi and passenger only", 2, markers(activity).size());
        // -19.965 is the origin latitude passengerWithRide gives the ride, so the camera follows
        // the passenger rather than the taxi.
        assertEquals("camera on the passenger", -19.965, ((GoogleMap) field(manager(activity), "map")).getCameraPosition().target.latitude, 1e-6);
        pollUntil(activity, "Avaliar");
        // the destination is marked once, and the taxi leaves the map half a second later
        AppTestSupport.runUntil(() -> false, 600);
        // Read after a runUntil whose condition never holds, which only lets 600 ms pass; that is
        // enough for the taxi's half-second removal.
        List<Marker> atTheEnd = markers(activity);
        // -19.97 is the destination latitude set in passengerWithRide. Adding 19.97 leaves about
        // zero for the destination marker, and exactly one such marker must exist.
        assertEquals(1, atTheEnd.stream().filter(m -> Math.abs(m.getPosition().latitude + 19.97) < 1e-6).count());
        // taxi(activity) reads the manager's field afresh, and the map's list must not contain
        // what that field holds.
        assertFalse("the taxi is gone", atTheEnd.contains(taxi(activity)));

        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rating dialog shows the ride total as a currency amount before the rating is sent.
        assertTrue(text(rating.findViewById(R.id.rideTotalValueValueTextView)).startsWith("R$"));
        ((RatingBar) rating.findViewById(R.id.ratingItensLinearLayout).findViewById(R.id.ratingBar)).setRating(4);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.runUntil(activity::isFinishing, 15000));
        // Asking the server afterwards shows that rating the ride closed it there too.
        assertEquals("CONCLUIDA", rideStatus(code));
    }

    @Test
    public void chosenMessageReachesTheDriverOnceAndTheCentreIsCalled() throws Exception {
        passengerWithRide();
        // Granted up front so that the confirmed call at the end can start ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallStatusActivity activity = openStatusScreen();
        pollUntil(activity, "Veículo a Caminho");
        LatLng taxiBefore = taxi(activity).getPosition();
        options(activity).cancel(); // Back on the options: polling goes on
        poll(activity);
        assertNotEquals(taxiBefore.latitude, taxi(activity).getPosition().latitude, 1e-7);

        choose(options(activity), "Estou aguardando no local");
        // Two polls pass before the notes are read, and the message shows once, not once per poll.
        poll(activity);
        poll(activity);
        assertEquals("Mensagens ao motorista: Estou aguardando no local", text(activity, R.id.text_obs));

        choose(options(activity), "Ligar para a central Taxifone Cliente");
        ShadowDialog.getLatestDialog().cancel(); // Back on the call's confirmation: polling goes on as well
        // Measured after the confirmation was dismissed, so the next poll's move proves that
        // polling was not held by it.
        taxiBefore = taxi(activity).getPosition();
        poll(activity);
        assertNotEquals(taxiBefore.latitude, taxi(activity).getPosition().latitude, 1e-7);
        // The second time, the confirmation is accepted and the dial intent is the next activity
        // started.
        choose(options(activity), "Ligar para a central Taxifone Cliente");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent call = AppTestSupport.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:31-3000-0000", call.getDataString());
    }

    @Test
    public void destinationSearchedDuringTheRideIsAccepted() throws Exception {
        passengerWithRide();
        CallStatusActivity activity = openStatusScreen();
        // Opening the search starts AddressSearchActivity; searchDestination plays it through and
        // returns the status screen's reply.
        activity.findViewById(R.id.searchDestinationImageButton).performClick();
        AlertDialog accepted = searchDestination(activity);
        assertTrue(text(accepted.findViewById(android.R.id.message)).startsWith("Destino alterado para Rua Minas Gerais"));
        accepted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.runUntil(() -> text(activity, R.id.destinationEditText).startsWith("Rua Minas Gerais"), 15000));
    }

    @Test
    public void destinationChosenBeforeTheFirstStatusArrivedShowsTheChangeErrorAndPollingGoesOn() throws Exception {
        String code = passengerWithRide();
        CallStatusActivity[] opened = new CallStatusActivity[1];
        // answerAfter runs the block before the first status answer is delivered, so the search
        // opens while the screen has no ride status yet.
        AppTestSupport.answerAfter(() -> { // the first status is answered after the search opened
            opened[0] = statusScreen().get();
            opened[0].findViewById(R.id.searchDestinationImageButton).performClick();
        });
        // The one-element array carries the activity out of the lambda, which can only capture
        // effectively final locals.
        CallStatusActivity activity = opened[0];
        AlertDialog failed = searchDestination(activity);
        assertEquals("Não foi possível alterar o destino.", text(failed.findViewById(android.R.id.message)));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error does not end polling: the next answer still arrives and shows the ride code.
        awaitPoll(activity);
        assertEquals(code, text(activity, R.id.codeTextView));
    }

    /** Picks Rua Minas Gerais, 300 on the search screen the status screen opened, and returns the dialog that follows. */
    static AlertDialog searchDestination(CallStatusActivity activity) throws Exception {
        // The search screen is built from the exact intent the status screen started, so its
        // extras and the request travel with it.
        Intent search = AppTestSupport.nextStartedActivity(5000);
        AddressSearchActivity searchScreen = Robolectric.buildActivity(AddressSearchActivity.class, search).setup().get();
        if (search.hasExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG)) { // nearby places are listed around it first
            AddressSearchActivityTest.typeAfterNearbyPlaces(searchScreen, "Rua Minas Gerais, 300");
        } else {
            ((EditText) searchScreen.findViewById(R.id.addressEditText)).setText("Rua Minas Gerais, 300");
        }
        // Picks the matching row, after which the search screen must finish with its result.
        AddressSearchActivityTest.clickRow(searchScreen.findViewById(R.id.listView), "Minas Gerais, 300");
        assertTrue(AppTestSupport.runUntil(searchScreen::isFinishing, 15000));
        // Delivers that result to the status screen as if the started activity had returned, using
        // the same intent so the request matches.
        shadowOf(activity).receiveResult(search, shadowOf(searchScreen).getResultCode(), shadowOf(searchScreen).getResultIntent());
        // The status screen answers the chosen address with a dialog, either accepted or failed,
        // and the caller reads which.
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sharedRideLinkIsShortenedAndHandedToTheShareIntent() throws Exception {
        passengerWithRide();
        CallStatusActivity activity = openStatusScreen();
        pollUntil(activity, "Veículo a Caminho");
        choose(options(activity), "Compartilhar trajeto");
        // The link is shortened before the share intent starts, so the wait allows up to 15 s.
        Intent share = AppTestSupport.nextStartedActivity(15000);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Acompanhe minha corrida: https://goo.gl/"));
        LatLng taxiBefore = taxi(activity).getPosition();
        poll(activity);
        assertNotEquals("polling goes on", taxiBefore.latitude, taxi(activity).getPosition().latitude, 1e-7);
    }

    @Test
    public void rideCancelledWithAReasonIsCancelledOnTheServer() throws Exception {
        String code = passengerWithRide();
        CallStatusActivity activity = openStatusScreen();
        activity.findViewById(R.id.buttonCancel).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first listed reason is picked. The cancel is then confirmed by a toast naming the
        // ride code and by the server status.
        shadowOf(reasons.getListView()).performItemClick(0);
        assertTrue(AppTestSupport.runUntil(activity::isFinishing, 15000));
        assertEquals("Pedido " + code + " cancelado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("CANCELADA", rideStatus(code));

        String left = passengerWithRide();
        // A second ride, this time with the controller kept so the screen can be torn down.
        ActivityController<CallStatusActivity> screen = statusScreen();
        awaitPoll(screen.get());
        AppTestSupport.answerAfter(() -> { // the screen is left before the cancel is answered
            screen.get().findViewById(R.id.buttonCancel).performClick();
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            // The screen is paused, stopped and destroyed before the answer arrives; the server
            // status below shows the cancel still took effect.
            screen.pause().stop().destroy();
        });
        assertEquals("CANCELADA", rideStatus(left));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheMessage() throws Exception {
        AppTestSupport.startStandins();
        // Not logged in this session, so the tapped notification leads through the splash screen
        // to the login screens.
        TaxifoneClientApplication.setLoginDoneInCurrentSession(false);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        push.putExtra("from", "standin");
        push.putExtra("message", "Promoção: 20% de desconto hoje.");
        // Runs the listener service with the sender under from and the text under message, then
        // starts one command.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Taxifone Cliente", shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent is unwrapped and replayed into the splash screen, as a
        // tap would do.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(SplashScreenActivity.class, tapped).setup();
        Intent login = AppTestSupport.nextStartedActivity(20000);
        assertEquals(LoginTabsActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(LoginTabsActivity.class, login).setup();
        // The login screen built from the forwarded intent shows the push text in a dialog.
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Promoção: 20% de desconto hoje.", text(shown.findViewById(android.R.id.message)));
    }

    /** CANCELADA (cancelled by the centre), CONCLUIDA (a ride rated before it ended) and FECHAR. */
    @Test
    public void statusScreenEndsOnCancelledFinishedAndClosedRides() throws Exception {
        String code = passengerWithRide();
        CallStatusActivity activity = openStatusScreen();
        TaxiCancelRequest centre = new TaxiCancelRequest();
        centre.setCode(code);
        // The centre cancels through the service client directly, outside the screen, and the next
        // polls pick this up.
        AppTestSupport.requiredAnswer(h -> TaxifoneServiceClientFactory.create().cancel(centre, h), 15000);
        pollUntil(activity, "Corrida Cancelada");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_cancel).getVisibility());
        poll(activity);
        // One more poll after the cancel leaves the progress bar hidden, which the assertion reads
        // as no further poll starting.
        assertEquals("polling stopped", View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());

        code = passengerWithRide();
        activity = openStatusScreen();
        pollUntil(activity, "Veículo a Caminho");
        // Marking the ride as already boarded and confirming brings up the rating dialog once the
        // main looper has run.
        activity.findViewById(R.id.alreadyEmbarkedButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) rating.findViewById(R.id.skipRatingCheckBox)).setChecked(true);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CallStatusActivity rated = activity;
        assertTrue(AppTestSupport.runUntil(rated::isFinishing, 15000));

        // Reopened for the same ride, which the server now reports finished. The screen stays open
        // until the next poll brings FECHAR.
        CallStatusActivity reopened = openStatusScreen();
        pollUntil(reopened, "Corrida Finalizada");
        assertEquals("CONCLUIDA", rideStatus(code));
        assertTrue(!reopened.isFinishing());
        poll(reopened);
        assertTrue("FECHAR closes the screen", reopened.isFinishing());
    }

    /** The options dialog of the call button, opened. */
    static AlertDialog options(CallStatusActivity activity) {
        // Clicking the call-driver button opens the options list, which becomes the latest dialog.
        activity.findViewById(R.id.callDriverButton).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the first row whose adapter item equals the given text exactly, and fails the test
     * when no row does.
     */
    static void choose(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    // ---------------------------------------------------------------- helpers

    /** A newly registered passenger, logged in as the login screens leave it, who has just called a taxi. */
    static String passengerWithRide() throws Exception {
        // Starts the services and saves the configuration they serve before registering, so later
        // screens read it.
        AppTestSupport.startStandins();
        TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
        new ConfigService().saveConfig(client.configSync(new ConfigRequest()));
        int n = ++passengers;
        // Builds the mobile as 3198 plus seven digits from the microsecond clock plus the counter.
        // For example, 123456789 µs with n = 1 gives 123456790 % 10000000 = 3456790, so the mobile
        // is 31983456790.
        String mobile = String.format(Locale.US, "3198%07d", (System.nanoTime() / 1000 + n) % 10000000);
        String email = "status" + mobile + "@betim.example";
        LoginRequest account = new LoginRequest(LoginRequest.ACTION_REGISTRY, null, null, "Passageira " + n, mobile, email);
        account.setPassword("senha123");
        // Registers the account and confirms its PIN. It then switches the same request to a login
        // and stores it as the saved account, with the session marked logged in.
        client.loginSync(account);
        client.pinValidated(email, "senha123");
        account.setAction(LoginRequest.ACTION_LOGIN);
        PreferencesUtils.setObject("account", account);
        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

        CallTaxiRequest call = new CallTaxiRequest();
        call.setName(account.getName());
        call.setMobile(mobile);
        call.setEmail(email);
        Address origin = new Address(new Locale("pt", "BR"));
        origin.setThoroughfare("Rua Minas Gerais");
        origin.setSubThoroughfare("300");
        origin.setSubAdminArea("Betim");
        origin.setAdminArea("MG");
        origin.setLatitude(-19.9650);
        origin.setLongitude(-44.1950);
        call.setOrigin(origin);
        call.setDestination("Avenida Governador Valadares");
        // Destination coordinates as one comma-separated string, latitude first.
        call.setDestinationLatLng("-19.9700,-44.2050");
        Object answer = AppTestSupport.requiredAnswer(h -> client.call(call, h), 15000);
        // Any answer that is not a TaxiCallResponse gives an empty code, which fails the assertion
        // below.
        String code = answer instanceof TaxiCallResponse ? ((TaxiCallResponse) answer).getCode() : "";
        assertTrue("ride called", code.length() > 0);
        return code;
    }

    /** The status screen as the call screen opens it, after its first poll. */
    static CallStatusActivity openStatusScreen() {
        CallStatusActivity activity = statusScreen().get();
        // Waiting for the first poll keeps tests from reading a screen that has no status yet.
        awaitPoll(activity);
        return activity;
    }

    static ActivityController<CallStatusActivity> statusScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallStatusActivity.class);
        // setup() takes the activity through create, start and resume; the returned controller
        // lets a caller tear it down later.
        return Robolectric.buildActivity(CallStatusActivity.class, intent).setup();
    }

    /** Lets the 7 s polling period pass and waits for the answer. */
    static void poll(CallStatusActivity activity) {
        // Moves the main looper's clock 7 s forward so that the scheduled poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        awaitPoll(activity);
    }

    static void awaitPoll(CallStatusActivity activity) {
        // A hidden progress bar marks a finished poll, and up to 15 s is allowed for the answer.
        assertTrue(AppTestSupport.runUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 15000));
    }

    static void pollUntil(CallStatusActivity activity, String title) {
        // Polls at most 12 times, which is 84 s of looper time, stopping early once the title
        // matches. The assertion after it shows the last title when the title never matches.
        for (int i = 0; i < 12 && !title.contentEquals(activity.getTitle()); i++) {
            poll(activity);
        }
        assertEquals(title, activity.getTitle().toString());
    }

    /** The ride's status as the stand-in's "status" method tells it. */
    static String rideStatus(String code) throws Exception {
        GenericRequest request = new GenericRequest();
        request.put("code", code);
        // Asks the server directly, so the status seen does not depend on the screen.
        return TaxifoneServiceClientFactory.create().rideStatus(request).getStatus();
    }

    static String text(CallStatusActivity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static Marker taxi(CallStatusActivity activity) throws Exception {
        return (Marker) field(manager(activity), "taxiMarker");
    }

    /** Every marker on the status screen's native map. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(CallStatusActivity activity) throws Exception {
        Object map = field(manager(activity), "map");
        // Copied so that later changes to the map's list do not alter what a test holds.
        return new ArrayList<>((List<Marker>) field(map, "markers"));
    }

    static Object manager(CallStatusActivity activity) throws Exception {
        return field(fragment(activity), "mapManager");
    }

    static CallStatusFragment fragment(CallStatusActivity activity) {
        return (CallStatusFragment) activity.getSupportFragmentManager().findFragmentByTag(CallStatusFragment.class.getName());
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so the field must be
        // declared there, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
