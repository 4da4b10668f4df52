/*
 * Robolectric test of an account restored by company, code and mobile, which has no password yet.
 * The restore screen saves the account without a password. The splash then routes to the
 * set-password screen, which rejects a mismatched confirmation, then saves the password and opens
 * the map. The server accepts the new password, and a second splash start logs in with the saved
 * account and goes straight to the map.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.hash;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.open;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.serverLogin;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.startApp;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.text;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.toastAfter;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordActivityTest {

    @Test
    public void restoredUserWithoutPasswordIsSentBySplashToSetPasswordThenMap() throws Exception {
        startApp();
        View restore = Robolectric.buildActivity(RestoreUserActivity.class).setup().get().getWindow().getDecorView();
        // The company, code and mobile must match an account the server already holds for the
        // restore to succeed.
        type(restore, R.id.companyEditText, "502");
        type(restore, R.id.reEditText, "2001");
        type(restore, R.id.mobileEditText, "31999992001");
        click(restore, R.id.sendButton);
        assertEquals("Usuário restaurado com sucesso.", toastAfter(1000));
        LoginRequest saved = PreferencesUtils.getObject("account", LoginRequest.class);
        assertEquals("31999992001", saved.getMobile());
        // The restored account has no password, which is what sends the splash to the set-password
        // screen next.
        assertNull(saved.getPassword());

        Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        Activity setPassword = open(AppTestSupport.nextStartedActivity(20000));
        assertEquals(SetPasswordActivity.class, setPassword.getClass());
        View screen = setPassword.getWindow().getDecorView();
        // The email is filled in from the restored account, not typed by the user.
        assertEquals("rafael.gomes@hospital.example", ((TextView) screen.findViewById(R.id.emailEditText)).getText().toString());
        type(screen, R.id.passwordEditText, "rafael12");
        // "rafael21" differs from "rafael12", so saving must fail with the confirmation error
        // dialog.
        type(screen, R.id.passwordConfirmationEditText, "rafael21");
        click(screen, R.id.saveButton);
        assertEquals(text(R.string.password_confirmation_incorrect), dialogMessage());
        type(screen, R.id.passwordConfirmationEditText, "rafael12");
        click(screen, R.id.saveButton);
        // Once both fields match, saving sets the password and moves on to the map.
        assertEquals(MapActivity.class.getName(), AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        // A fresh login with the hash of the new password returning status "1" shows the server
        // stored it.
        assertEquals("1", serverLogin("rafael.gomes@hospital.example", hash("rafael12")).getStatus());

        // the next start logs in with the saved account by itself
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        // This time no screen comes before the map, so the password was saved into the local
        // account.
        assertEquals(MapActivity.class.getName(), AppTestSupport.nextStartedActivity(20000).getComponent().getClassName());
    }
}
