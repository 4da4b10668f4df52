/*
 * Checks card validation two ways. CreditCardValidator is run directly on digit strings to see the
 * brand it reports and the length it allows. The card-adding screen is also driven to see where
 * expiry stops being accepted. Every rejection reads as an empty type.
 */
package br.com.renrabex.taxifonecliente.util;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CreditCardAddScanActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreditCardValidatorTest {

    /**
     * A new validator is built per call and validated before getType(), so each result belongs to
     * that number alone.
     */
    private static String type(String number) {
        CreditCardValidator validator = new CreditCardValidator(number);
        validator.validate();
        return validator.getType();
    }

    private static int maxLength(String number) {
        CreditCardValidator validator = new CreditCardValidator(number);
        validator.validate();
        return validator.getNumberMaxLength();
    }

    @Test
    public void brandsComeFromThePrefixIncludingEloInsideVisaAndDiscoverRanges() {
        assertEquals("Visa", type("4111111111111111"));
        assertEquals("Mastercard", type("5555555555554444"));
        assertEquals("Mastercard", type("2223000048400011"));
        assertEquals("Amex", type("378282246310005"));
        assertEquals("Diners", type("30569309025904"));
        assertEquals("Hipercard", type("6062825624254001"));
        // Begins with 4 yet is reported as Elo, so the Elo ranges win over the Visa prefix; the
        // 5067 number below does the same against Mastercard.
        assertEquals("Elo", type("4011780000000006"));
        assertEquals("Elo", type("5067000000000009"));
        assertEquals("", type("9111111111111111"));
    }

    @Test
    public void lengthsAndCheckDigitDecideValidity() {
        // Thirteen digits pass as Visa, while the 15- and 17-digit forms of the 16-digit Visa
        // below do not.
        assertEquals("Visa", type("4222222222222"));
        assertEquals("", type("411111111111111"));
        assertEquals("", type("41111111111111111"));
        assertEquals("", type("37828224631000"));
        // Only the last digit differs from an accepted Visa. By the Luhn sum the accepted number
        // totals 30 and this one 31, so the check digit alone decides.
        assertEquals("", type("4111111111111112"));
        assertEquals("", type("5555555555554440"));
        // The longest number a prefix allows: 19 for Visa, 15 for Amex, 16 for Mastercard, and 0
        // when no brand matches, even for an empty string.
        assertEquals(19, maxLength("4"));
        assertEquals(15, maxLength("37"));
        assertEquals(16, maxLength("55"));
        assertEquals(0, maxLength("9"));
        assertEquals(0, maxLength(""));
    }

    @Test
    public void onlyBrandsInTheCompanyConfigAreAccepted() {
        ConfigResponse config = new ConfigResponse();
        // Diners and Hipercard are left out of the pipe-separated list, so their otherwise valid
        // numbers below come back with no type.
        config.setBandeirasCCred("Visa|Mastercard|Elo|Amex");
        Preferences.setConfigResponse(config);
        assertEquals("Visa", type("4111111111111111"));
        assertEquals("", type("30569309025904"));
        assertEquals("", type("6062825624254001"));
    }

    @Test
    public void expiryIsValidThroughTheLastDayOfItsMonth() {
        // Holder and CPF are filled with values that pass, so only the expiry field can stop the
        // save.
        CreditCardAddScanActivity screen = Robolectric.buildActivity(CreditCardAddScanActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.ccardNumberTextField)).setText("4111111111111111");
        ((EditText) screen.findViewById(R.id.ccardHolderTextField)).setText("MARIA DA SILVA");
        ((EditText) screen.findViewById(R.id.ccardCpfTextField)).setText("52998224725");
        EditText validity = (EditText) screen.findViewById(R.id.ccardValidityTextField);
        SimpleDateFormat monthYear = new SimpleDateFormat("MMyy");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);

        validity.setText(monthYear.format(lastMonth.getTime()));
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("Validade inválida.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());

        // The current month is accepted on any day of it, so a card counts until its month ends;
        // the screen finishing shows the save went through.
        validity.setText(monthYear.format(Calendar.getInstance().getTime()));
        screen.findViewById(R.id.saveButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
