/*
 * Plays the call screen's Next button against services started by AppTestSupport.startStandins,
 * checking the order of its checks and what the server's answers lead to. Each test logs in, opens
 * the screen with a prepared origin and clicks through. dialogText and answer read and dismiss the
 * dialog each step leaves.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.answer;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.choose;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.dialogText;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.http;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.logIn;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.openCallScreen;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.origin;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.signUpAndLogIn;
import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the call button's validation chain and of the server's answers to the call. */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiFragmentTest {

    @Test
    public void callButtonStopsAtTheFirstMissingChoice() throws Exception {
        AppTestSupport.startStandins();
        logIn("carlos.mendes@metalurgica.example", "empresa1001");
        CallTaxiActivity call = openCallScreen(origin(-19.9650, -44.2010), null);

        // The request type must be chosen first: both the payment area and Next answer with the
        // same prompt until it is.
        call.findViewById(R.id.paymentLayout).performClick();
        assertEquals(call.getString(R.string.select_request_type), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        call.findViewById(R.id.btnNext).performClick();
        assertEquals(call.getString(R.string.select_request_type), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);

        // With a type chosen, the next missing choice is the payment form.
        call.findViewById(R.id.radioPerson).performClick();
        call.findViewById(R.id.btnNext).performClick();
        assertEquals("Selecione uma forma de pagamento.", dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);

        // Payment option 1 needs a card, so Next now asks for one.
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(1));
        call.findViewById(R.id.btnNext).performClick();
        assertEquals("Selecione um cartão de crédito.", dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);

        choose(call, R.id.paymentLayout, payment -> {
            Spinner cards = payment.findViewById(R.id.credit_card_spinner);
            // The second-to-last entry of the card list is taken as the card. With every choice
            // made, Next reaches the confirmation.
            cards.setSelection(cards.getCount() - 2);
        });
        call.findViewById(R.id.btnNext).performClick();
        assertTrue(dialogText(), dialogText().startsWith("Confirma a chamada de táxi"));
    }

    @Test
    public void streetNumberWarningsLetTheUserGoOn() throws Exception {
        AppTestSupport.startStandins();
        signUpAndLogIn("number");
        Address place = origin(-19.9650, -44.2010);

        // A street number of S/N, and 0 below, only warns; continuing moves on to the next check,
        // the missing payment.
        place.setSubThoroughfare("S/N");
        CallTaxiActivity call = openCallScreen(place, null);
        call.findViewById(R.id.btnNext).performClick();
        assertEquals("O número \"S/N\" parece inválido. Deseja continuar?", dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Selecione uma forma de pagamento.", dialogText());

        place.setSubThoroughfare("0");
        call = openCallScreen(place, null);
        call.findViewById(R.id.btnNext).performClick();
        assertEquals("O número \"0\" parece inválido. Deseja continuar?", dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Selecione uma forma de pagamento.", dialogText());

        // No number at all gets its own warning, which is still followed by the payment check.
        place.setSubThoroughfare(null);
        call = openCallScreen(place, null);
        call.findViewById(R.id.btnNext).performClick();
        assertEquals(call.getString(R.string.empty_street_number), dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("no number still needs a payment", "Selecione uma forma de pagamento.", dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After payment option 0 is chosen, Next repeats the empty-number warning. Once that is
        // answered, the confirmation naming the destination follows with no card chosen.
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));
        call.findViewById(R.id.btnNext).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().startsWith("Confirma a chamada de táxi para Avenida Governador Valadares, Betim, MG?"));
    }

    @Test
    public void serverErrorIsShownAndAnAuthenticationErrorLeadsToLogin() throws Exception {
        AppTestSupport.startStandins();
        String email = signUpAndLogIn("answers");
        Address unplaced = origin(-19.9650, -44.2010);
        // An origin without coordinates still lets the call be sent; the server refuses it and its
        // reason is shown after the fixed prefix.
        unplaced.clearLatitude();
        unplaced.clearLongitude();
        CallTaxiActivity call = openCallScreen(unplaced, null);
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));
        call.findViewById(R.id.btnNext).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The server's answer comes asynchronously, so the error dialog is awaited for up to 15 s.
        assertTrue(AppTestSupport.runUntil(() -> "Não foi possível chamar o táxi: Endereço de origem sem localização.".equals(dialogText()), 15000));

        // the password is changed on another device
        String hash = StringUtils.toSha1Hash("trocada").substring(0, 20).toUpperCase();
        String stored = PreferencesUtils.getObject("account", LoginRequest.class).getPassword();
        // The @ in the e-mail is percent-encoded as %40 for the query string.
        http("login?action=update&email=" + email.replace("@", "%40") + "&password=" + stored + "&new_pswrd=" + hash);
        call = openCallScreen(origin(-19.9650, -44.2010), null);
        choose(call, R.id.paymentLayout, payment -> ((Spinner) payment.findViewById(R.id.spinner_payment)).setSelection(0));
        call.findViewById(R.id.btnNext).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The saved password no longer matches, so the call's answer sends the user to login and
        // closes the call screen.
        Intent next = AppTestSupport.nextStartedActivity(15000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(call.isFinishing());
    }
}
