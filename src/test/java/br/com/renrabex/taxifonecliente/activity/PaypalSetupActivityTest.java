/*
 * Robolectric test of the PayPal link started from the map's drawer. signIn builds the signed-in
 * state directly: it fetches and saves the company config, logs the seeded passenger in
 * synchronously and stores both request and response in Preferences, so no splash or login screen
 * is needed. PaypalPlusSetupActivityTest reuses signIn. The test opens the map, taps the PayPal
 * entry, follows the started intents to PaypalSetupActivity, and expects it to finish with an
 * error toast and no billing agreement saved.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaypalSetupActivityTest {

    /** What the splash and the login screen leave behind: the company's config and the seeded passenger signed in. */
    static void signIn() throws Exception {
        AppTestSupport.startStandins();
        // The config must be saved before the map opens, because the screens that follow read it.
        new ConfigService().saveConfig(TaxifoneServiceClientFactory.create().configSync(new ConfigRequest()));
        LoginRequest login = new LoginRequest(LoginRequest.ACTION_LOGIN, null, null, null, null, "passageiro@betim.example");
        login.setPassword("8C093A44A66D8B55C541");
        LoginResponse response = TaxifoneServiceClientFactory.create().loginSync(login);
        // Any later step depends on a signed-in passenger, so a failed login stops the test here.
        assertTrue(response.isStatusSuccess());
        // The request is sent with only email and password; the mobile and name come from the
        // server's answer so the stored request describes the full account.
        login.setMobile(response.getMobile());
        login.setName(response.getName());
        Preferences.user.setLoginRequest(login);
        Preferences.user.setLoginResponse(response);
    }

    @Test
    public void drawerPaypalEntryLinksPaypalWhichAnswersNotPaid() throws Exception {
        signIn();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // The condition never holds, so runUntil cannot end early and the map gets the whole 1000
        // to settle before the tap.
        AppTestSupport.runUntil(() -> false, 1000);
        map.get().findViewById(R.id.paypalLayout).performClick();
        Intent paypal = AppTestSupport.nextStartedActivity(5000);
        // Other activities may be started before the PayPal screen, so intents without a component
        // or for another class are skipped, each with a 2000 wait.
        while (paypal != null && (paypal.getComponent() == null || !PaypalSetupActivity.class.getName().equals(paypal.getComponent().getClassName()))) {
            paypal = AppTestSupport.nextStartedActivity(2000);
        }
        assertEquals(PaypalSetupActivity.class.getName(), paypal.getComponent().getClassName());

        PaypalSetupActivity screen = Robolectric.buildActivity(PaypalSetupActivity.class, paypal).setup().get();
        // The screen finishes by itself once the PayPal call fails; up to 15000 is allowed for
        // that.
        assertTrue(AppTestSupport.runUntil(screen::isFinishing, 15000));
        assertEquals("Erro ao contactar Paypal.", ShadowToast.getTextOfLatestToast());
        // An empty billing agreement id shows that nothing was stored after the failed link.
        assertEquals("", Preferences.paypal.getPaypalBillingAgreementId());
    }
}
