package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaypalPlusSetupActivityTest {

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void validatingACardEndsInPaymentNotMade() throws Exception {
        PaypalSetupActivityTest.signIn();
        PaypalPlusSetupActivity setup = Robolectric.buildActivity(PaypalPlusSetupActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText cpf = (EditText) setup.findViewById(R.id.cpfEditText);
        cpf.setText("52998224725");
        setup.findViewById(R.id.continueButton).performClick();
        Intent cardsIntent = shadowOf(setup).getNextStartedActivity();
        PaypalPlusUserData data = (PaypalPlusUserData) cardsIntent.getSerializableExtra(PaypalPlusCardsActivity.EXTRA_IN_PAYPAL_PLUS_USER_DATA);
        assertEquals("passageiro@betim.example", data.email);

        // getpaypalplustoken, then the REST payment; then the app loads its local page.
        PaypalPlusCardsActivity cards = Robolectric.buildActivity(PaypalPlusCardsActivity.class, cardsIntent).setup().get();
        WebView webView = (WebView) cards.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        assertTrue(AppTestSupport.runUntil(() -> "file:///android_asset/paypal_plus.html".equals(web.getLastLoadedUrl()), 15000));
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:renderPaymentSelectionIFrame(\"https\\u003a\\u002f\\u002fwww\\u002epaypal\\u002ecom"));
        cards.findViewById(R.id.continueButton).performClick();
        assertEquals("javascript:paypalPlusDoContinue()", web.getLastLoadedUrl());

        // PayPal's frame answers the checkout; the page hands it on from the WebView's bridge thread.
        final PaypalPlusCardsActivity.JsInterface bridge = (PaypalPlusCardsActivity.JsInterface) web.getJavascriptInterface("jsInterface");
        Thread javaBridge = new Thread(() -> bridge.onPostMessage(
                "{\"action\":\"checkout\",\"result\":{\"payer\":{\"payer_info\":{\"payer_id\":\"PAYER1\"}},\"rememberedCards\":\"card-token-1\"}}"));
        javaBridge.start();
        javaBridge.join();
        assertTrue(AppTestSupport.runUntil(() -> latestDialogMessage().equals("Não foi possível realizar pagamento."), 15000));
        assertFalse(cards.isFinishing());
        assertEquals("card-token-1", Preferences.user.getLoginResponse().getPaypalPlusRememberedCards());
    }
}
