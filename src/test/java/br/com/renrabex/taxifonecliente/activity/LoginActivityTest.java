/*
 * Drives LoginActivity and the screens it starts, reusing LoginTabsActivityTest's helpers to type,
 * click, read toasts and dialog messages, and query the server. The first test tries a wrong and
 * then the right password. The second walks the sign-up form's checks in order up to the PIN. The
 * third does a corporate registration that a confirm screen completes. The last two end by
 * checking that the map and the older home screen both opened.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.click;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.dialogMessage;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.open;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.serverLogin;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.startApp;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.text;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.toastAfter;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.type;
import static org.junit.Assert.assertEquals;

/** The older login screen, which the call screens open when the server answers that the login expired. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static View openLoginActivity() throws Exception {
        // startApp runs before the screen is built. The decor view is returned so the helpers can
        // look views up by id.
        startApp();
        return Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void refusesWrongPasswordAndLogsInWithTheRightOne() throws Exception {
        View login = openLoginActivity();
        type(login, R.id.emailEditText, "passageiro@betim.example");
        type(login, R.id.passwordEditText, "taxi12345");
        click(login, R.id.authenticateButton);
        // A wrong password is reported by toast, which is awaited for up to 15000.
        assertEquals("E-mail ou senha incorretos.", toastAfter(15000));
        type(login, R.id.passwordEditText, "taxi1234");
        click(login, R.id.authenticateButton);
        assertEquals(MapActivity.class.getName(), AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        // The mobile stored with the account shows which passenger the server matched to the
        // e-mail.
        assertEquals("31999990001", PreferencesUtils.getObject("account", LoginRequest.class).getMobile());
    }

    @Test
    public void createAccountOpensSignupWhoseFormChecksFieldsThenPinLeadsToMap() throws Exception {
        View login = openLoginActivity();
        type(login, R.id.emailEditText, "nova.activity@betim.example");
        // The e-mail is typed before Create account is pressed. open then builds the sign-up
        // screen from the started intent.
        click(login, R.id.createAccountButton);
        Activity signupActivity = open(AppTestSupport.nextStartedActivity(5000));
        View signup = signupActivity.getWindow().getDecorView();
        // Each press of Register, with one more field filled, trips the next rule in turn: mobile,
        // name, gender, e-mail format, password, then the confirmation. A change to the screen's
        // order of checks breaks this sequence.
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.mobile_field_required), dialogMessage());
        type(signup, R.id.text_mobile_prefix, "31");
        type(signup, R.id.text_mobile_posfix, "988770002");
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.name_field_required), dialogMessage());
        type(signup, R.id.text_name, "Nova Activity");
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.gender_field_required), dialogMessage());
        ((RadioButton) signup.findViewById(R.id.maleRadioButton)).setChecked(true);
        type(signup, R.id.text_email, "nova.activity@");
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.email_invalid), dialogMessage());
        type(signup, R.id.text_email, "nova.activity@betim.example");
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.password_required), dialogMessage());
        type(signup, R.id.passwordEditText, "segredo2");
        type(signup, R.id.passwordConfirmationEditText, "segredo3");
        click(signup, R.id.btnRegistry);
        assertEquals(text(R.string.password_confirmation_incorrect), dialogMessage());
        type(signup, R.id.passwordConfirmationEditText, "segredo2");
        click(signup, R.id.btnRegistry);
        // After a valid form, the PIN layout shows once the server answers, and up to 15000 is
        // allowed for that.
        AppTestSupport.runUntil(() -> signup.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE, 15000);

        type(signup, R.id.text_pin_code, "1");
        click(signup, R.id.btnValidatePin);
        assertEquals(text(R.string.pin_error), dialogMessage());
        // The right PIN is read from preferences under the key pin.
        type(signup, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        click(signup, R.id.btnValidatePin);
        assertMapAndOlderHomeScreenOpen();
        // The 2000 wait gives the PIN validation time to reach the server before it is queried.
        AppTestSupport.runUntil(() -> false, 2000);
        // The server login uses the hashed password and must answer status 1 once the PIN is
        // validated.
        assertEquals("the server knows the PIN is validated", "1",
                serverLogin("nova.activity@betim.example", LoginTabsActivityTest.hash("segredo2")).getStatus());
    }

    @Test
    public void corporateRegistryWithoutPasswordOrMobileIsCompletedOnConfirmScreen() throws Exception {
        View login = openLoginActivity();
        click(login, R.id.corporateRegistryButton);
        Activity corporate = open(AppTestSupport.nextStartedActivity(5000));
        View screen = corporate.getWindow().getDecorView();
        // Company 501 with RE 9999 is refused by toast. RE 1002 then passes and opens the confirm
        // screen.
        type(screen, R.id.companyIdEditText, "501");
        type(screen, R.id.reEditText, "9999");
        click(screen, R.id.validateButton);
        assertEquals(text(R.string.corporate_register_error), toastAfter(15000));
        type(screen, R.id.reEditText, "1002");
        click(screen, R.id.validateButton);
        Activity confirm = open(AppTestSupport.nextStartedActivity(15000));
        View data = confirm.getWindow().getDecorView();
        // Saving with nothing filled trips the area-code check first. The mobile and password are
        // filled after it.
        click(data, R.id.saveButton);
        assertEquals(text(R.string.area_code_required), dialogMessage());
        type(data, R.id.mobileAreaCodeEditText, "31");
        type(data, R.id.mobileEditText, "988771002");
        type(data, R.id.passwordEditText, "beatriz1");
        type(data, R.id.passwordConfirmationEditText, "beatriz1");
        click(data, R.id.saveButton);
        assertMapAndOlderHomeScreenOpen();
        // The corporate e-mail was never typed here, since it comes with the company record.
        // Logging in with it and the new password must answer 1.
        assertEquals("1", serverLogin("beatriz.nunes@metalurgica.example", LoginTabsActivityTest.hash("beatriz1")).getStatus());
    }

    /** The completed sign-up opens the map, and the older login screen, told by broadcast, opens its home screen. */
    private static void assertMapAndOlderHomeScreenOpen() {
        // The two class names go into a set, so the check does not depend on which screen started
        // first. The first wait is the longer one.
        Set<String> opened = new HashSet<>();
        opened.add(AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        opened.add(AppTestSupport.nextStartedActivity(5000).getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(MapActivity.class.getName(), HomeActivity.class.getName())), opened);
    }
}
