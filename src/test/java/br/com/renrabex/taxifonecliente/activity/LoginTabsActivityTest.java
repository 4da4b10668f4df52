/*
 * Drives the login screens end to end under Robolectric. Each test calls
 * AppTestSupport.startStandins, builds the splash, opens whichever screen the splash starts, and
 * then works the signup, login, corporate and forgot-password tabs by typing into views and
 * clicking. Static helpers find a tab's view by fragment type, click and then let posted work run,
 * and read back the newest alert dialog or toast. The tests assert on dialog and toast text, on
 * the next started activity and on what was saved in preferences. Accounts are logged in again
 * through the app's own client, which checks from the server side that a signup produced a working
 * login.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.fragment.CorporateSignupFragment;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.fragment.SignupFragment;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTabsActivityTest {

    /** Starts the app from its splash and opens the screen the splash moves to. */
    static Activity startApp() throws Exception {
        // Runs before the splash is built. The screen the splash starts is then awaited for up to
        // 20 s and handed to open.
        AppTestSupport.startStandins();
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        return open(AppTestSupport.nextStartedActivity(20000));
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        assertNotNull("a screen was started", intent);
        // The started class is loaded by the name in the intent's component. Building it with the
        // same intent passes the intent's extras through to the new screen.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the root view of the first fragment in the support fragment manager that is an
     * instance of type. It fails the test with an AssertionError when none matches, for example
     * when a tab's fragment is not attached yet.
     */
    static View tab(Activity tabs, Class<? extends Fragment> type) {
        for (Fragment f : ((AppCompatActivity) tabs).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The condition never holds, so runUntil serves only as a 100 ms wait. That lets work
        // posted by the click run before the test reads the result.
        AppTestSupport.runUntil(() -> false, 100);
    }

    /** The message of the last dialog shown that is not a progress dialog. */
    static String dialogMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs from newest to oldest. ProgressDialog is a subclass of
        // AlertDialog, so it has to be excluded explicitly, or a spinner shown after the alert
        // would hide the alert. Answers null when no alert was shown.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return null;
    }

    static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    static String toastAfter(long ms) {
        // Waits up to ms for any toast, then answers the latest one's text. Callers that need a
        // fresh toast reset ShadowToast first, because an older toast would satisfy the wait at
        // once.
        AppTestSupport.runUntil(() -> ShadowToast.getLatestToast() != null, ms);
        return ShadowToast.getTextOfLatestToast();
    }

    static String hash(String password) {
        // Keeps the first 20 characters of the SHA-1 text and upper-cases them, so a 40-character
        // hash becomes its first 20 characters in capitals. newAccount sends the password in this
        // form.
        return br.com.renrabex.taxifonecliente.util.StringUtils.toSha1Hash(password).substring(0, 20).toUpperCase();
    }

    /** A private account with a validated PIN, made through the app's own client; answers its password hash. */
    static String newAccount(String email, String mobile) throws Exception {
        LoginRequest r = new LoginRequest();
        r.setAction("registry");
        r.setEmail(email);
        r.setMobile(mobile);
        r.setName("Conta " + mobile);
        r.setCpf("52998224725");
        r.setGender("female");
        r.setPassword(hash("senha123"));
        // The registry call's status must be "1". The PIN is then reported as validated for this
        // email and password hash, so no PIN screen is involved.
        assertEquals("1", TaxifoneServiceClientFactory.create().loginSync(r).getStatus());
        TaxifoneServiceClientFactory.create().pinValidated(email, r.getPassword());
        return r.getPassword();
    }

    /** Validates company and RE, types the password into the prompt that follows; answers the toast shown. */
    static String answerPasswordPrompt(View corporate, String password) {
        // Reset first so toastAfter sees only the toast this prompt produces, not one left from an
        // earlier attempt.
        ShadowToast.reset();
        click(corporate, R.id.validateButton);
        // The prompt counts only once the latest alert is showing and contains passwordEditText.
        // That tells it apart from other alerts, such as the re_required message.
        assertTrue(AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passwordEditText) != null, 15000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's fields live in the dialog's own window, not in the corporate tab's view, so
        // its decor view is the root passed to type.
        type(prompt.getWindow().getDecorView(), R.id.passwordEditText, password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return toastAfter(1000);
    }

    /**
     * Logs in directly through the client, without the screens, so a test can check that stored
     * credentials work on the server.
     */
    static LoginResponse serverLogin(String email, String password) throws Exception {
        LoginRequest r = new LoginRequest();
        r.setAction("login");
        r.setEmail(email);
        r.setPassword(password);
        return TaxifoneServiceClientFactory.create().loginSync(r);
    }

    @Test
    public void newAccountSignsUpInTabAfterMatchingPasswordConfirmationValidatesPinAndReachesMap() throws Exception {
        Activity tabs = startApp();
        View signup = tab(tabs, SignupFragment.class);
        String email = "nova.tab@betim.example";
        type(signup, R.id.text_mobile_prefix, "31");
        type(signup, R.id.text_mobile_posfix, "988770001");
        type(signup, R.id.text_name, "Nova Tab");
        ((android.widget.RadioButton) signup.findViewById(R.id.femaleRadioButton)).setChecked(true);
        type(signup, R.id.text_email, email);
        type(signup, R.id.passwordEditText, "segredo1");
        type(signup, R.id.passwordConfirmationEditText, "segredo2");
        // A mismatched confirmation must be refused with a dialog. After the matching retry, the
        // PIN layout appearing within 15 s shows that the registry call answered.
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.password_confirmation_incorrect), dialogMessage());
        type(signup, R.id.passwordConfirmationEditText, "segredo1");
        click(signup, R.id.btnRegistry);
        assertTrue(AppTestSupport.runUntil(() -> signup.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE, 15000));

        type(signup, R.id.text_pin_code, "0");
        // A wrong PIN such as "0" must show pin_error and leave the signup tab in place.
        click(signup, R.id.btnValidatePin);
        assertEquals(text(R.string.pin_error), dialogMessage());

        // The correct PIN is read from the "pin" preference.
        type(signup, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        click(signup, R.id.btnValidatePin);
        Intent map = AppTestSupport.nextStartedActivity(15000);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(tabs.isFinishing());
        // The password hash saved with the account must log in on the server. This shows that what
        // was sent at signup matches what is stored locally.
        String hash = PreferencesUtils.getObject("account", LoginRequest.class).getPassword();
        assertEquals("1", serverLogin(email, hash).getStatus());
    }

    @Test
    public void loginTabRefusesWrongPasswordThenLogsInAndTheNextStartLogsInFromSplash() throws Exception {
        Activity tabs = startApp();
        View login = tab(tabs, LoginFragment.class);
        type(login, R.id.emailEditText, "passageiro@betim.example");
        type(login, R.id.passwordEditText, "errada");
        click(login, R.id.authenticateButton);
        // The refusal arrives as a toast, and no screen may be started after it.
        assertEquals("E-mail ou senha incorretos.", toastAfter(15000));
        assertTrue(shadowOf(tabs).getNextStartedActivity() == null);

        type(login, R.id.passwordEditText, "taxi1234");
        click(login, R.id.authenticateButton);
        Intent map = AppTestSupport.nextStartedActivity(15000);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());

        // With the login from the step above stored, a new splash must go straight to the map.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        Intent next = AppTestSupport.nextStartedActivity(20000);
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void corporateTabChecksRegistryAndPasswordThenConfirmsDataAndReachesMap() throws Exception {
        Activity tabs = startApp();
        ((LoginTabsActivity) tabs).showTab(LoginTabsActivity.TAB_CORPORATE);
        // The 200 ms wait lets the tab switch take effect before tab searches the fragment manager
        // for the corporate fragment.
        AppTestSupport.runUntil(() -> false, 200);
        View corporate = tab(tabs, CorporateSignupFragment.class);
        type(corporate, R.id.companyIdEditText, "501");
        // A company id without an RE is refused with re_required, before any password prompt
        // appears.
        click(corporate, R.id.validateButton);
        assertEquals(text(R.string.re_required), dialogMessage());
        type(corporate, R.id.reEditText, "1001");
        // A wrong company password answers with the incorrect_password toast. The right one, in
        // the next call, starts the confirmation screen.
        assertEquals(text(R.string.incorrect_password), answerPasswordPrompt(corporate, "errada"));
        answerPasswordPrompt(corporate, "empresa1001");

        Activity confirm = open(AppTestSupport.nextStartedActivity(5000));
        assertEquals("Carlos Mendes", ((TextView) confirm.findViewById(R.id.nameEditText)).getText().toString());
        click(confirm.getWindow().getDecorView(), R.id.saveButton);
        Intent map = AppTestSupport.nextStartedActivity(15000);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue("the login tabs close", tabs.isFinishing());
        // The RE typed in the tab must survive into the stored account.
        assertEquals("1001", PreferencesUtils.getObject("account", LoginRequest.class).getRe());
        assertNotNull(br.com.renrabex.taxifonecliente.util.Preferences.user.getLoginResponse());
    }

    @Test
    public void facebookLoginOfKnownUserReachesMapAndUnknownUserGetsPrefilledSignup() throws Exception {
        Activity tabs = startApp();
        View login = tab(tabs, LoginFragment.class);
        try {
            System.setProperty("facebook.standin.id", "1000000001");
            System.setProperty("facebook.standin.name", "Ana Souza");
            System.setProperty("facebook.standin.email", "passageiro@betim.example");
            click(login, R.id.facebookLoginButton);
            Intent map = AppTestSupport.nextStartedActivity(15000);
            assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());

            // A second identity the server does not know must open SignupActivity, prefilled with
            // that name and email and with the password field gone.
            System.setProperty("facebook.standin.id", "1000000077");
            System.setProperty("facebook.standin.name", "Novo Face");
            System.setProperty("facebook.standin.email", "novo.face@betim.example");
            click(login, R.id.facebookLoginButton);
            Activity signup = open(AppTestSupport.nextStartedActivity(15000));
            assertEquals(SignupActivity.class, signup.getClass());
            assertEquals("Novo Face", ((TextView) signup.findViewById(R.id.text_name)).getText().toString());
            assertEquals("novo.face@betim.example", ((TextView) signup.findViewById(R.id.text_email)).getText().toString());
            assertEquals(View.GONE, signup.findViewById(R.id.passwordEditText).getVisibility());
        } finally {
            System.clearProperty("facebook.standin.id");
            System.clearProperty("facebook.standin.name");
            System.clearProperty("facebook.standin.email");
        }
    }

    @Test
    public void forgotPasswordFromLoginTabSendsKnownEmailAndRefusesUnknown() throws Exception {
        Activity tabs = startApp();
        click(tab(tabs, LoginFragment.class), R.id.forgotPasswordButton);
        Activity forgot = open(AppTestSupport.nextStartedActivity(5000));
        View screen = forgot.getWindow().getDecorView();
        type(screen, R.id.emailEditText, "ninguem@betim.example");
        click(screen, R.id.sendButton);
        // An unknown email gets the not-found toast.
        assertEquals("Usuário não encontrado.", toastAfter(15000));
        type(screen, R.id.emailEditText, "passageiro@betim.example");
        click(screen, R.id.sendButton);
        // String.valueOf guards the wait, because dialogMessage answers null until an alert is
        // shown.
        assertTrue(AppTestSupport.runUntil(() -> String.valueOf(dialogMessage()).contains("redefinição de senha"), 15000));
    }
}
