/*
 * Robolectric tests of the PIN check for accounts registered without validating the PIN.
 * registerUnvalidated registers an account straight through the server client and returns the PIN
 * the server issued. validate drives the PIN screen through a wrong PIN, a resend and the right
 * PIN, then returns the screen's result code. pinsSent reads the server's per-account send count
 * by reflection. The two tests reach the PIN screen from the login tab and from the splash with a
 * saved account, hand the PIN screen's result back to the opener by hand, and expect exactly one
 * map start.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import java.util.List;

import static br.com.renrabex.taxifonecliente.activity.CallTaxiActivityTest.field;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.click;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.dialogMessage;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.hash;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.open;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.serverLogin;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.startApp;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.tab;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.text;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.toastAfter;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinValidationActivityTest {

    /** Signs up through the server without checking the PIN; answers the PIN the server sent. */
    static String registerUnvalidated(String email, String mobile) throws Exception {
        // The action is "registry" and no PIN is sent back, so the account stays unvalidated on
        // the server.
        LoginRequest r = new LoginRequest();
        r.setAction("registry");
        r.setEmail(email);
        r.setMobile(mobile);
        r.setName("Sem Pin");
        // The password is stored in its hashed form, the same form the login tab produces for
        // "senha123".
        r.setPassword(hash("senha123"));
        return TaxifoneServiceClientFactory.create().loginSync(r).getPin();
    }

    /** Refuses a wrong PIN, resends, accepts the right one; answers the screen's result. */
    static int validate(Activity pinScreen, String pin) {
        View screen = pinScreen.getWindow().getDecorView();
        // "0" is typed first as a PIN the server must refuse, so the error dialog can be checked
        // before the real one.
        type(screen, R.id.text_pin_code, "0");
        click(screen, R.id.btnValidatePin);
        assertEquals(text(R.string.pin_error), dialogMessage());
        click(screen, R.id.link_to_resend_pin);
        // The resend answers with a toast; up to 15000 is allowed for the server round trip.
        assertEquals(text(R.string.pin_new_success), toastAfter(15000));
        type(screen, R.id.text_pin_code, pin);
        click(screen, R.id.btnValidatePin);
        // The screen finishes only after the server accepts the PIN, and its result code is read
        // only after that.
        AppTestSupport.runUntil(pinScreen::isFinishing, 15000);
        return shadowOf(pinScreen).getResultCode();
    }

    /** How often the stand-in has sent the account its PIN. */
    static int pinsSent(String email) throws Exception {
        // The field "taxifone" is read as a static, hence the null instance.
        Object server = field(Class.forName("standin.StandinServer"), null, "taxifone");
        // Accounts are matched by email; the first match wins.
        for (Object account : (List<?>) field(server.getClass(), server, "accounts")) {
            if (email.equals(field(account.getClass(), account, "email"))) {
                return (Integer) field(account.getClass(), account, "pinSent");
            }
        }
        // An email the server does not hold fails the test instead of returning a count.
        throw new AssertionError("no account " + email);
    }

    @Test
    public void loginTabSendsUnvalidatedAccountToPinScreenThenMap() throws Exception {
        Activity tabs = startApp();
        // The account is registered after the app has started so the server already runs.
        String pin = registerUnvalidated("sem.pin.tab@betim.example", "31988770003");
        View login = tab(tabs, LoginFragment.class);
        type(login, R.id.emailEditText, "sem.pin.tab@betim.example");
        type(login, R.id.passwordEditText, "senha123");
        click(login, R.id.authenticateButton);
        // Logging in with an unvalidated account starts the PIN screen rather than the map.
        Intent pinIntent = AppTestSupport.nextStartedActivity(15000);
        Activity pinScreen = open(pinIntent);
        assertEquals(PinValidationActivity.class, pinScreen.getClass());

        // The count is read before validate, so the difference afterwards isolates the resend. For
        // example, 1 before gives 2 after.
        int sent = pinsSent("sem.pin.tab@betim.example");
        // Robolectric does not pass the finished screen's result back on its own, so it is
        // delivered to the login tabs here.
        shadowOf(tabs).receiveResult(pinIntent, validate(pinScreen, pin), null);
        assertEquals("the resend sends the PIN again", sent + 1, pinsSent("sem.pin.tab@betim.example"));
        assertEquals(MapActivity.class.getName(), AppTestSupport.nextStartedActivity(5000).getComponent().getClassName());
        // Status "1" from a fresh login shows the server now treats the account as validated.
        assertEquals("1", serverLogin("sem.pin.tab@betim.example", hash("senha123")).getStatus());
    }

    @Test
    public void splashSendsSavedUnvalidatedAccountToPinScreenThenMap() throws Exception {
        startApp();
        String pin = registerUnvalidated("sem.pin.splash@betim.example", "31988770004");
        LoginRequest account = new LoginRequest();
        account.setAction("registry");
        account.setEmail("sem.pin.splash@betim.example");
        account.setPassword(hash("senha123"));
        // A saved account under "account" is what makes the splash log in by itself instead of
        // showing the login tabs.
        PreferencesUtils.setObject("account", account);

        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        Intent pinIntent = AppTestSupport.nextStartedActivity(20000);
        // The splash is paused and stopped as it would be while the PIN screen covers it.
        splash.pause().stop();
        Activity pinScreen = open(pinIntent);
        assertEquals(PinValidationActivity.class, pinScreen.getClass());

        int result = validate(pinScreen, pin);
        // The splash is restarted before the result is delivered and resumed after, matching the
        // order Android uses when returning to an activity.
        splash.restart();
        shadowOf(splash.get()).receiveResult(pinIntent, result, null);
        splash.resume();
        assertEquals(MapActivity.class.getName(), AppTestSupport.nextStartedActivity(5000).getComponent().getClassName());
        // A second map start within 3000 would mean the splash acted twice on the result.
        assertNull("one map only", AppTestSupport.nextStartedActivity(3000));
    }
}
