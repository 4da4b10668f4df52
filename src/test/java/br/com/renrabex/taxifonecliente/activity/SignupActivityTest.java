/*
 * Robolectric test of the passenger's own data screen and of changing account. After logging a new
 * account in through the login tab, it opens the data screen through ApplicationNavigator and
 * checks the saved CPF and mobile. It then edits the name, waits for both the local account and
 * the server to hold it, and uses the change-account menu item. Confirming that item must open the
 * login tabs with the saved password cleared.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.click;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.newAccount;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.open;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.serverLogin;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.startApp;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.tab;
import static br.com.renrabex.taxifonecliente.activity.LoginTabsActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void myDataShowsSavedAccountSavesChangesAndChangeAccountLogsOut() throws Exception {
        Activity tabs = startApp();
        // newAccount returns the password in the form serverLogin expects, which is reused for the
        // server-side check.
        String password = newAccount("meus.dados@betim.example", "31988770005");
        View login = tab(tabs, LoginFragment.class);
        type(login, R.id.emailEditText, "meus.dados@betim.example");
        type(login, R.id.passwordEditText, "senha123");
        click(login, R.id.authenticateButton);
        // The intent started after login is only waited for, so the login finishes before the data
        // screen opens.
        AppTestSupport.nextStartedActivity(15000);

        // showSignupScreen needs an activity to start from, and a bare Activity serves as that
        // host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ApplicationNavigator(host).showSignupScreen(false, null);
        Activity myData = open(AppTestSupport.nextStartedActivity(5000));
        View screen = myData.getWindow().getDecorView();
        assertEquals("52998224725", ((TextView) screen.findViewById(R.id.text_cpf)).getText().toString());
        // The mobile field shows the number without its first two digits: "31988770005" becomes
        // "988770005".
        assertEquals("988770005", ((TextView) screen.findViewById(R.id.text_mobile_posfix)).getText().toString());
        // The save button stays disabled until a field changes, so the name edit below is what
        // enables it.
        assertFalse(screen.findViewById(R.id.btnRegistry).isEnabled());
        type(screen, R.id.text_name, "Nome Novo");
        click(screen, R.id.btnRegistry);
        // Saving runs in the background; up to 15000 is allowed for the local account to carry the
        // new name.
        AppTestSupport.runUntil(() -> "Nome Novo".equals(PreferencesUtils.getObject("account", LoginRequest.class).getName()), 15000);
        assertEquals("Nome Novo", serverLogin("meus.dados@betim.example", password).getName());

        myData.onOptionsItemSelected(new RoboMenuItem(R.id.changeAccountItem));
        // Changing account asks for confirmation; only the positive button logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = AppTestSupport.nextStartedActivity(5000);
        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
        // The saved account is kept but its password is cleared, so the next splash cannot log in
        // by itself.
        assertNull(PreferencesUtils.getObject("account", LoginRequest.class).getPassword());
    }
}
