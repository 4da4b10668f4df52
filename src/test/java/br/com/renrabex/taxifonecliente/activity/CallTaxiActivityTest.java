/*
 * Robolectric tests drive the taxi-call screen end to end against the local server that
 * AppTestSupport.startStandins brings up. Each test registers or logs in a passenger, opens the
 * call screen with geocoded addresses, changes options through their child screens and confirms.
 * It then reads back, through reflection, what the server recorded for the last ride. The static
 * helpers below carry that flow and are also used by CallTaxiFragmentTest. Order matters: the
 * server must be started and logIn must have saved the config before the call screen opens,
 * because later assertions read Preferences. Dialog helpers always act on the most recent alert
 * dialog.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.ptashek.widgets.datetimepicker.DateTimePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTaxiActivityTest {

    /**
     * A private call paid in cash. The third passenger position gives '3 passageiros', air
     * conditioning is ticked and the app discount is accepted. The recorded ride must carry all of
     * these plus the street number 451, which comes from the geocoded origin.
     */
    @Test
    public void particularCallWithCashReachesTheStandinWithThePreferencesAndOpensTheRideStatus() throws Exception {
        AppTestSupport.startStandins();
        signUpAndLogIn("particular");
        CallTaxiActivity call = openCallScreen(origin(-19.9650, -44.2010), origin(-19.9530, -44.1805));

        choose(call, R.id.preferencesLayout, prefs -> {
            ((Spinner) prefs.findViewById(R.id.spinner_passengers)).setSelection(2);
            prefs.findViewById(R.id.airConditionerCheckBox).performClick();
        });
        assertEquals("3 passageiros, Ar Condicionado", text(call, R.id.preferencesDescriptionTextView));
        // Before the discount is switched on, the estimate must name the ride type, give a price
        // with two decimals and either separator, and say it has no discount. The text is passed
        // as the assertion message so a failure shows it.
        assertTrue(text(call, R.id.priceDescriptionTextView), text(call, R.id.priceDescriptionTextView).matches("Estimativa \\(particular\\) R\\$\\d+[.,]\\d\\d sem desconto"));
        call.findViewById(R.id.discountSwitch).performClick();
        assertEquals("Deseja usar o desconto de 10% do aplicativo?", dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The price line changes only after the discount dialog closes, so this waits up to 10
        // seconds for it to mention 10% instead of reading it at once.
        AppTestSupport.runUntil(() -> text(call, R.id.priceDescriptionTextView).contains("10%"), 10000);
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));
        assertEquals("Dinheiro", text(call, R.id.paymentDescriptionTextView));

        call.findViewById(R.id.btnNext).performClick();
        // startsWith is used because the confirmation message goes on past the address.
        assertTrue(dialogText(), dialogText().startsWith("Confirma a chamada de táxi para Avenida Governador Valadares, 451, Betim, MG?"));
        answer(DialogInterface.BUTTON_POSITIVE);

        // Confirming leaves the call screen: the next started screen, awaited for up to 15
        // seconds, must be the ride status, and the call screen must be finishing.
        Intent next = AppTestSupport.nextStartedActivity(15000);
        assertEquals(CallStatusActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(call.isFinishing());
        Map<String, String> ride = lastRide();
        // The fields are joined with '|' into one string so a single assertion shows every
        // mismatch together.
        assertEquals("particular|Dinheiro|3|true|true|451", ride.get("type") + "|" + ride.get("payment") + "|" + ride.get("passengers")
                + "|" + ride.get("arcondicionado") + "|" + ride.get("discount") + "|" + ride.get("number"));
    }

    /**
     * A booking only 10 minutes ahead is refused with the minimum-date warning and the picker
     * stays open. The same clock time one day later is accepted, shown on the row, sent as the
     * ride date, answered with a booking code and counted in the saved config.
     */
    @Test
    public void bookingTenMinutesAheadIsRefusedAndTomorrowIsBookedWithItsCode() throws Exception {
        AppTestSupport.startStandins();
        signUpAndLogIn("booking");
        CallTaxiActivity call = openCallScreen(origin(-19.9650, -44.2010), null);
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));

        // Both picks use the same Calendar, so the day is added on top of the 10 minutes. If now
        // is 14:00, the first pick is 14:10 today and is refused; the second is 14:10 tomorrow.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, 10);
        call.findViewById(R.id.bookingDateLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        pickDate(picker, when);
        assertEquals(call.getString(R.string.minimum_date_warning), dialogText());
        assertTrue(picker.isShowing());
        when.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(picker, when);
        assertFalse(picker.isShowing());
        assertEquals(new SimpleDateFormat("dd/MM HH:mm").format(when.getTime()), text(call, R.id.bookingDateDescriptionTextView));

        // The count is read before confirming so the later check can prove it grew by exactly one.
        int booked = Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt();
        call.findViewById(R.id.btnNext).performClick();
        assertTrue(dialogText(), dialogText().startsWith("Confirma o agendamento de táxi para o dia "
                + new SimpleDateFormat("dd/MM 'às' HH:mm").format(when.getTime())));
        answer(DialogInterface.BUTTON_POSITIVE);

        // dialogText is null until a shown dialog exists; String.valueOf turns that into the text
        // 'null', so polling for up to 15 seconds never throws.
        assertTrue(AppTestSupport.runUntil(() -> String.valueOf(dialogText()).startsWith("Código do agendamento"), 15000));
        Map<String, String> ride = lastRide();
        // The server receives the time as yyyyMMddHHmm, so 14:10 tomorrow ends in that day
        // followed by 1410.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm").format(when.getTime()), ride.get("date"));
        Object booking = lastRideObject();
        // The code shown to the passenger must be the one the server stored on the booking object,
        // followed by a line break.
        String code = String.valueOf(field(booking.getClass(), booking, "code"));
        assertTrue(dialogText(), dialogText().startsWith("Código do agendamento: " + code + "\n"));
        assertEquals(booked + 1, Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(call.isFinishing());
    }

    @Test
    public void empresaCallCarriesTheChosenCompanyAndCostCentreAndNeedsTheETicketPassword() throws Exception {
        AppTestSupport.startStandins();
        logIn("carlos.mendes@metalurgica.example", "empresa1001");
        CallTaxiActivity call = openCallScreen(origin(-19.9650, -44.2010), null);

        call.findViewById(R.id.radioCompany).performClick();
        // Tapping the company radio starts the company screen directly, so it is opened and
        // returned by hand instead of through choose.
        Activity company = openStarted(call);
        assertEquals("Unidade Betim|Produção|CC-100", ((Spinner) company.findViewById(R.id.unitSpinner)).getSelectedItem() + "|"
                + ((Spinner) company.findViewById(R.id.departmentSpinner)).getSelectedItem() + "|"
                + ((Spinner) company.findViewById(R.id.costCenterSpinner)).getSelectedItem());
        ((Spinner) company.findViewById(R.id.costCenterSpinner)).setSelection(1);
        ((Spinner) company.findViewById(R.id.extra1Spinner)).setSelection(2);
        returnResult(call, company);
        // The description joins the company name, the chosen cost centre and the chosen extra
        // option.
        assertEquals("Metalúrgica Exemplo, CC-110, Visita a cliente", text(call, R.id.companyDescriptionTextView));

        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(1));
        call.findViewById(R.id.btnNext).performClick();
        // Position 1 of the payment spinner is e-Ticket here. Without a password, the next button
        // shows this prompt instead of the confirmation.
        assertEquals("Informe a senha do e-Ticket.", dialogText());

        // The payment screen is opened again only to fill in the password. Its spinner keeps
        // e-Ticket, as the recorded payment below shows.
        choose(call, R.id.paymentLayout, payment -> ((EditText) payment.findViewById(R.id.eticketPasswordEditText)).setText("4321"));
        call.findViewById(R.id.btnNext).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CallStatusActivity.class.getName(), AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        Map<String, String> ride = lastRide();
        // The ids are those the server recorded for the chosen unit and department. They sit next
        // to the cost centre name, the extra option and the typed password.
        assertEquals("empresa|501|1|11|CC-110|Visita a cliente|e-Ticket|4321", ride.get("type") + "|" + ride.get("companyid") + "|"
                + ride.get("unidade_id") + "|" + ride.get("departamento_id") + "|" + ride.get("centro_custo") + "|"
                + ride.get("extra1") + "|" + ride.get("payment") + "|" + ride.get("senha_eticket"));
    }

    @Test
    public void cashChosenAfterThePreRegisteredPaypalPlusCardIsNotChargedToTheCard() throws Exception {
        AppTestSupport.startStandins();
        signUpAndLogIn("paypalplus");
        // A company that takes cards through PayPal Plus, and a passenger whose card PayPal remembers.
        ConfigResponse config = Preferences.getConfigResponse();
        config.setBandeirasCCred("");
        config.setPaypalPlusProfile("XP-STANDIN");
        // Both objects must be stored back before openCallScreen, or the screen built from
        // Preferences will not see the changes.
        Preferences.setConfigResponse(config);
        LoginResponse login = Preferences.user.getLoginResponse();
        login.setPaypalPlusRememberedCards("card-token-1");
        Preferences.user.setLoginResponse(login);
        CallTaxiActivity call = openCallScreen(origin(-19.9650, -44.2010), null);

        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(1));
        choose(call, R.id.paymentLayout, payment -> {
            Spinner cards = payment.findViewById(R.id.credit_card_spinner);
            // The pre-registered option must be the card spinner's last entry, so it is chosen at
            // position count - 1.
            assertEquals(call.getString(R.string.ccard_use_pre_registered_card), cards.getItemAtPosition(cards.getCount() - 1));
            cards.setSelection(cards.getCount() - 1);
        });
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));
        call.findViewById(R.id.btnNext).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CallStatusActivity.class.getName(), AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        // lastRide is called twice, and each call reads the most recent ride again through
        // reflection.
        assertEquals("Dinheiro|false", lastRide().get("payment") + "|" + lastRide().get("paypal_plus"));
    }

    @Test
    public void rotatedCallScreenHoldsOneFormAndTheCallAnsweredAfterARotationIsLeftAlone() throws Exception {
        AppTestSupport.startStandins();
        String email = signUpAndLogIn("rotation");
        ActivityController<CallTaxiActivity> screen = callScreen(origin(-19.9650, -44.2010), null);
        // This recreates the screen as a rotation would. The new instance must hold exactly one
        // fragment, so the form is not added a second time.
        screen.recreate();
        CallTaxiActivity call = screen.get();
        assertEquals(1, call.getSupportFragmentManager().getFragments().size());

        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));
        call.findViewById(R.id.btnNext).performClick();
        // Inside the block the confirmation is accepted, the main looper is idled so the click
        // handler runs, and the screen is recreated while the call is in flight. Afterwards the
        // ride must have gone out for this passenger and the current screen must not be finishing.
        AppTestSupport.answerAfter(() -> { // the screen turns while the call is on its way
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen.recreate();
        });
        assertEquals(email, lastRide().get("email"));
        assertFalse(screen.get().isFinishing());
    }

    // ---------------------------------------------------------------- helpers shared with CallTaxiFragmentTest

    static int seq = (int) (System.currentTimeMillis() % 100000);

    /** Registers a new passenger on the stand-in (as the signup and PIN screens would), then logs in on the login screen. */
    public static String signUpAndLogIn(String tag) throws Exception {
        // seq starts from the clock's milliseconds modulo 100000 and grows by one per signup, so
        // emails and mobiles differ between tests and runs. For example, seq 4217 gives the mobile
        // 31980004217.
        seq++;
        String email = "call-" + tag + seq + "@betim.example";
        // The server's registry receives the first 20 characters of StringUtils.toSha1Hash of the
        // password, upper-cased, while the login screen below is typed the plain password.
        String hash = StringUtils.toSha1Hash("senha" + seq).substring(0, 20).toUpperCase();
        String mobile = "3198" + String.format("%07d", seq);
        // Registration and PIN validation go straight to the server over HTTP, skipping the signup
        // screens; enc escapes characters such as the email's '@'.
        http("login?action=registry&name=Teste&email=" + enc(email) + "&mobile=" + mobile + "&password=" + hash);
        http("pinValidated?email=" + enc(email) + "&password=" + hash);
        logIn(email, "senha" + seq);
        return email;
    }

    public static void logIn(String email, String password) throws Exception {
        // The config is fetched synchronously and saved before the login screen is built, so
        // Preferences holds a config for the login and for later getConfigResponse reads.
        new ConfigService().saveConfig(TaxifoneServiceClientFactory.create().configSync(new ConfigRequest()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.authenticateButton).performClick();
        // Any screen started after authentication counts as logged in; a null after 15 seconds
        // fails here.
        Intent next = AppTestSupport.nextStartedActivity(15000);
        assertNotNull("logged in", next);
    }

    /** The address the app's geocoder finds for a point of the map. */
    public static Address origin(double lat, double lng) {
        // Takes the first address the app's geocoder returns; an empty result throws here.
        return TaxifoneGeocoder.create(RuntimeEnvironment.getApplication()).findFromLocation(lat, lng).get(0);
    }

    /** Opens the call screen as the map's "Chamar táxi" does. */
    public static CallTaxiActivity openCallScreen(Address origin, Address destination) {
        return callScreen(origin, destination).get();
    }

    /**
     * A bare Activity acts as the launcher, CallTaxiActivity.show starts the call screen from it,
     * and the real screen is built from the captured intent, so its extras are exactly what show
     * puts in. The controller is returned so a test can recreate the screen.
     */
    static ActivityController<CallTaxiActivity> callScreen(Address origin, Address destination) {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setOrigin(origin);
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        CallTaxiActivity.show(request, origin, destination, null, map);
        Intent intent = shadowOf(map).getNextStartedActivity();
        ActivityController<CallTaxiActivity> screen = Robolectric.buildActivity(CallTaxiActivity.class, intent).setup();
        // The condition never holds, so this only lets queued work run for 300 ms before the
        // screen is used; the same idiom after other steps lets results settle.
        AppTestSupport.runUntil(() -> false, 300);
        return screen;
    }

    /** Opens an option screen from its row, lets edit make the choices, and brings its OK back to the call screen. */
    public static void choose(Activity call, int rowId, Consumer<Activity> edit) throws Exception {
        call.findViewById(rowId).performClick();
        Activity child = openStarted(call);
        edit.accept(child);
        returnResult(call, child);
    }

    /**
     * Takes the intent the parent last started and builds that class as an Activity. If nothing
     * was started, the intent is null and this throws.
     */
    public static Activity openStarted(Activity parent) throws Exception {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        Activity child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        AppTestSupport.runUntil(() -> false, 300);
        return child;
    }

    public static void returnResult(Activity call, Activity child) {
        child.findViewById(R.id.okButton).performClick();
        // The OK click sets the child's result, but Robolectric does not route it back by itself.
        // It is handed to the parent with the child's starting intent, which is how the parent's
        // request is matched.
        shadowOf(call).receiveResult(child.getIntent(), Activity.RESULT_OK, shadowOf(child).getResultIntent());
        AppTestSupport.runUntil(() -> false, 300);
    }

    /** Sets the booking dialog's picker to the time and presses its Set button. */
    public static void pickDate(Dialog dialog, Calendar when) {
        DateTimePicker picker = dialog.findViewById(R.id.DateTimePicker);
        // Date and time are set separately, then Set is pressed so the dialog itself accepts or
        // refuses the choice.
        picker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        picker.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        dialog.findViewById(R.id.SetDateTime).performClick();
        AppTestSupport.runUntil(() -> false, 200);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no alert dialog exists and when the latest one was dismissed, so
        // callers can tell whether a prompt is still showing.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    public static void answer(int which) {
        // Acts only on the most recent alert dialog; with no dialog this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        AppTestSupport.runUntil(() -> false, 200);
    }

    /** What the stand-in recorded for its last ride. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> lastRide() throws Exception {
        Object ride = lastRideObject();
        return (Map<String, String>) field(ride.getClass(), ride, "request");
    }

    @SuppressWarnings("unchecked")
    static Object lastRideObject() throws Exception {
        // Follows the static taxifone field of standin.StandinServer, then its rides holder, then
        // that holder's own rides list, each read by reflection. The last element is the newest
        // ride, and an empty list throws.
        Object server = field(Class.forName("standin.StandinServer"), null, "taxifone");
        Object rides = field(server.getClass(), server, "rides");
        List<Object> list = (List<Object>) field(rides.getClass(), rides, "rides");
        return list.get(list.size() - 1);
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // owner is null for a static field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static String http(String path) throws Exception {
        try (InputStream in = new URL("http://taxifone.example:8887/" + path).openStream()) {
            // The \A delimiter makes the whole response a single token; an empty body throws
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
