/*
 * Robolectric tests for adding a credit card. Typing goes through the screen's masks one key at a
 * time. Saving checks the number before the validity and keeps the screen open on a refusal. An
 * accepted card comes back as a CreditCardValues result and appears on the card list once that
 * list resumes, and a card.io scan result fills the same fields. Each test first starts the server
 * from AppTestSupport.startStandins.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreditCardAddScanActivityTest {

    /** Types text one key at a time, as the keyboard does, so every watcher and mask runs. */
    static void type(Activity activity, int fieldId, String text) {
        // Appending to the Editable instead of calling setText fires the text watchers after each
        // character, so a mask can reformat as the text grows.
        EditText field = (EditText) activity.findViewById(fieldId);
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void typedVisaIsSavedAndListedAfterAnInvalidNumberAndMonthAreRefused() {
        AppTestSupport.startStandins();
        ActivityController<CreditCardListActivity> list = Robolectric.buildActivity(CreditCardListActivity.class).setup();
        list.get().findViewById(R.id.addButton).performClick();
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(CreditCardAddScanActivity.class.getName(), add.getComponent().getClassName());
        // The list is paused while the add screen runs, so the resume below plays the return to it
        // and the new card must appear then.
        list.pause();

        CreditCardAddScanActivity screen = Robolectric.buildActivity(CreditCardAddScanActivity.class, add).setup().get();
        type(screen, R.id.ccardNumberTextField, "4111111111111112");
        type(screen, R.id.ccardValidityTextField, "1330");
        type(screen, R.id.ccardCvvTextField, "123");
        type(screen, R.id.ccardHolderTextField, "MARIA DA SILVA");
        type(screen, R.id.ccardCpfTextField, "52998224725");
        // Sixteen digits are grouped by four, '1330' becomes '13 / 30' with no range check while
        // typing, and the 11 digits are grouped 3.3.3-2.
        assertEquals("4111 1111 1111 1112", text(screen, R.id.ccardNumberTextField));
        assertEquals("13 / 30", text(screen, R.id.ccardValidityTextField));
        assertEquals("529.982.247-25", text(screen, R.id.ccardCpfTextField));
        // No brand is shown for this number, while the number below that differs only in its last
        // digit shows one.
        assertEquals("", text(screen, R.id.ccardTypeTextView));
        screen.findViewById(R.id.saveButton).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Número do cartão inválido.", shadowOf(refused).getMessage().toString());
        assertFalse(screen.isFinishing());

        refused.dismiss();
        ((EditText) screen.findViewById(R.id.ccardNumberTextField)).getText().clear();
        type(screen, R.id.ccardNumberTextField, "4111111111111111");
        assertEquals("Visa", text(screen, R.id.ccardTypeTextView));
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("Validade inválida.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) screen.findViewById(R.id.ccardValidityTextField)).getText().clear();
        type(screen, R.id.ccardValidityTextField, "1230");
        screen.findViewById(R.id.saveButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result holds the expiry as MM/YY, so '12 / 30' in the field comes back as 12/30.
        CreditCardValues card = (CreditCardValues) shadowOf(screen).getResultIntent().getSerializableExtra(CreditCardAddScanActivity.EXTRA_OUT_CREDIT_CARD);
        assertEquals("12/30", card.getExpirationDate());

        list.resume();
        ListView cards = (ListView) list.get().findViewById(R.id.list_favorites);
        assertEquals(1, cards.getAdapter().getCount());
        // The alias joins the last four digits and the brand, and the listed card keeps no
        // security code.
        assertEquals("1111 Visa", ((CreditCardValues) cards.getAdapter().getItem(0)).getAlias());
        assertNull(((CreditCardValues) cards.getAdapter().getItem(0)).getSecurityCode());
    }

    @Test
    public void scannedCardFillsNumberAndExpiry() {
        AppTestSupport.startStandins();
        // Camera permission is granted up front so the scan button can start the camera screen
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CreditCardAddScanActivity screen = Robolectric.buildActivity(CreditCardAddScanActivity.class).setup().get();
        screen.findViewById(R.id.scanYourCardButton).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());

        // The camera screen hands back what it read, as card.io does on the device.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 7, 2031, null, null, null));
        // Month 7 and year 2031 come back as '07 / 31': the month is zero-padded and only the
        // year's last two digits are kept.
        shadowOf(screen).receiveResult(scan, CardIOActivity.RESULT_CONFIRMATION_SUPPRESSED, result);

        assertEquals("5555 5555 5555 4444", text(screen, R.id.ccardNumberTextField));
        assertEquals("Mastercard", text(screen, R.id.ccardTypeTextView));
        assertEquals("07 / 31", text(screen, R.id.ccardValidityTextField));
    }
}
