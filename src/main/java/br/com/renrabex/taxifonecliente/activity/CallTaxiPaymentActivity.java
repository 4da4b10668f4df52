/*
 * Lets the rider choose how to pay for a taxi call and writes that choice back into the
 * CallTaxiRequest the activity was started with. onCreate reads the request from the intent and
 * the app config from preferences, then fills the payment spinner. The spinner's listener shows or
 * hides the voucher number, e-ticket password and card fields for the chosen method. Choosing
 * PayPal without a stored billing agreement, or picking the add entry in the card spinner, starts
 * a setup activity; its outcome returns through onActivityResult, which rebuilds the card list.
 * save copies the fields into the request and sets it as the result; the OK button, the toolbar
 * home button and the back key all call it.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CallTaxiPaymentActivity extends AppCompatActivity {

    /**
     * Key used both for the request passed in and for the edited request returned in the result
     * intent.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiPaymentActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    /**
     * Request codes that let onActivityResult tell apart the card-add, PayPal setup and PayPal
     * Plus setup activities started from the spinner listeners.
     */
    private static final int REQUEST_CODE_ADD_CREDIT_CARD = 0;
    private static final int REQUEST_CODE_SETUP_PAYPAL_PAYMENTS = 1;
    private static final int REQUEST_CODE_SETUP_PAYPAL_PLUS = 2;

    /**
     * Loaded once in onCreate and read by both spinner listeners, showCreditCard and save to
     * decide which payment options and fields exist.
     */
    private ConfigResponse config;
    private LoginRequest loginRequest;
    private Toolbar toolbar;
    private Spinner paymentSpinner;
    private LinearLayout numeroBoletoLayout;
    private EditText numeroBoletoEditText;
    private LinearLayout eticketPasswordLinearLayout;
    private EditText eticketPasswordEditText;
    private LinearLayout promoCodeLayout;
    private EditText promoCodeEditText;
    private LinearLayout creditCardLayout;
    private Spinner creditCardSpinner;
    private ImageView paypalImageView;

    /**
     * Read from the intent in onCreate and edited in place by save; it must be non-null, since
     * onCreate reads its request type right away.
     */
    private CallTaxiRequest request;
    Handler handler;

    /**
     * Opens the spinner's dropdown as if it were tapped. The Handler is created on the calling
     * thread, which is the main thread for every caller here, so the click posted from the worker
     * thread runs there after 100 ms. Each call replaces the handler field.
     */
    private void openSpinner(final Spinner s){
        handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        s.performClick();
                    }
                }, 100);
            }
        }).start();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_taxi_payment_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        paymentSpinner = findViewById(R.id.spinner_payment);

        numeroBoletoLayout = findViewById(R.id.layout_numero_boleto);
        numeroBoletoEditText = findViewById(R.id.text_numero_boleto);

        eticketPasswordLinearLayout = findViewById(R.id.eticketPasswordLinearLayout);
        eticketPasswordEditText = findViewById(R.id.eticketPasswordEditText);

        creditCardLayout = findViewById(R.id.credit_card_layout);
        creditCardSpinner = findViewById(R.id.credit_card_spinner);

        promoCodeLayout = findViewById(R.id.promoCodeLayout);
        promoCodeEditText = findViewById(R.id.promoCodeEditText);

        paypalImageView = findViewById(R.id.paypalImageView);

        config = Preferences.getConfigResponse();
        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        request = (CallTaxiRequest) getIntent().getSerializableExtra( EXTRA_CALL_TAXI_REQUEST );
        // Runs on every selection, including those made by setSelection in showPayment and
        // onActivityResult, so each branch must both show and hide its own fields.
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String option = (String) parent.getItemAtPosition(position);

                // Labels come from string resources, so the match follows the app's language;
                // boleto and voucher share one number field whose label is formatted with the
                // chosen option's name.
                String boleto = getResources().getString(R.string.boleto);
                String voucher = getResources().getString(R.string.voucher);

                if (option.equalsIgnoreCase(boleto)
                    || option.equalsIgnoreCase(voucher)) {

                    numeroBoletoLayout.setVisibility(View.VISIBLE);

                    String voucherLabel = getResources().getString(R.string.voucher_number, option);
                    TextView voucherNumberTextView = findViewById(R.id.voucherNumberTextView);
                    voucherNumberTextView.setText(voucherLabel);

                    numeroBoletoEditText.setText( request.getNumeroBoleto() );

                } else {

                    // Clearing the text matters because save copies this field into the request
                    // whatever method is selected.
                    numeroBoletoLayout.setVisibility(View.GONE);
                    numeroBoletoEditText.setText( "" );

                }

                // The card list is shown when card brands are configured or a PayPal Plus profile
                // exists; with neither, the card layout keeps its current visibility.
                if( isPaymentCreditCard( option ) ) {

                    if( !config.getBandeirasCCred().isEmpty() ) {
                        List<CreditCardValues> creditCards = new CreditCardRepository().list();
                        showCreditCard( creditCards, 0 );
                    } else if( !StringUtils.isNullOrEmpty( config.getPaypalPlusProfile() ) ) {
                        List<CreditCardValues> creditCards = new CreditCardRepository().list();
                        showCreditCard( creditCards, 0 );
                    }

                } else {

                    creditCardLayout.setVisibility( View.GONE );

                }

                // Without a stored billing agreement, choosing PayPal starts setup at once; an
                // unsuccessful setup moves the spinner back to position 0 in onActivityResult.
                if(option.equalsIgnoreCase( "paypal" )) {
                    if ( StringUtils.isNullOrEmpty(Preferences.paypal.getPaypalBillingAgreementId()) ) {

                        Intent intent = new Intent( CallTaxiPaymentActivity.this, PaypalSetupActivity.class );
                        startActivityForResult( intent, CallTaxiPaymentActivity.REQUEST_CODE_SETUP_PAYPAL_PAYMENTS );

                    }
                }

                if (isPaymentEticket(option)) {
                    eticketPasswordLinearLayout.setVisibility(View.VISIBLE);
                    eticketPasswordEditText.setText(request.getSenhaEticket());
                } else {
                    eticketPasswordLinearLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        creditCardSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {

                // Only the add entry acts here; which setup activity it opens follows the same
                // config order as showCreditCard: card brands first, then PayPal Plus.
                String selectedOption = (String) creditCardSpinner.getSelectedItem();
                String registerNewOption = getResources().getString( R.string.ccard_activity_add_label );

                if( selectedOption.equals(registerNewOption) ) {
                    if( !config.getBandeirasCCred().isEmpty() ) {

                        Intent intent =  new Intent( CallTaxiPaymentActivity.this, CreditCardAddScanActivity.class );
                        startActivityForResult( intent, CallTaxiPaymentActivity.REQUEST_CODE_ADD_CREDIT_CARD );

                    } else if (!StringUtils.isNullOrEmpty( config.getPaypalPlusProfile() )) {
                        Intent intent =   new Intent( CallTaxiPaymentActivity.this, PaypalPlusSetupActivity.class );
                        startActivityForResult( intent, CallTaxiPaymentActivity.REQUEST_CODE_SETUP_PAYPAL_PLUS );
                    }

                }

            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {

            }
        } );


        // setFilters replaces the whole array, so the filters already on the field are copied and
        // AllCaps is appended last; one existing filter becomes two.
        InputFilter[] promoCodeEditTextFilters = promoCodeEditText.getFilters();
        InputFilter[] newPromoCodeEditTextFilters = new InputFilter[promoCodeEditTextFilters.length + 1];

        System.arraycopy(promoCodeEditTextFilters, 0, newPromoCodeEditTextFilters, 0, promoCodeEditTextFilters.length);

        newPromoCodeEditTextFilters[promoCodeEditTextFilters.length] = new InputFilter.AllCaps();

        promoCodeEditText.setFilters(newPromoCodeEditTextFilters);

        paypalImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The loop does not stop at a match, so with duplicate PayPal entries the last one
                // is chosen; with none, the selection is untouched. setSelection fires the payment
                // listener, which may start PayPal setup.
                int paypalItemPosition = -1;
                for (int i = 0; i < paymentSpinner.getCount(); i++) {
                    String paymentSpinnerItem = (String) paymentSpinner.getItemAtPosition(i);
                    if (paymentSpinnerItem.equalsIgnoreCase("paypal")) {
                        paypalItemPosition = i;
                    }
                }

                if (paypalItemPosition > -1) {
                    paymentSpinner.setSelection(paypalItemPosition);
                }
            }
        });

        findViewById(R.id.okButton).setOnClickListener(v -> {
            save();
            finish();
        });

        // Private rides use the personal method list and may take a promo code; company rides use
        // the company list and never show it. Any other request type skips showPayment, so no
        // adapter is set here.
        if (request.getRequestType().equals("particular")) {
            showPayment(config.getFormaPagamentoList());
            if (!StringUtils.isNullOrEmpty(config.getPromoCode())) {
                promoCodeLayout.setVisibility(View.VISIBLE);
                promoCodeEditText.setText(request.getPromoCode());
            } else {
                promoCodeLayout.setVisibility(View.GONE);
            }

        } else if (request.getRequestType().equals("empresa")) {
            showPayment(config.getFormaPgtoEmpresaList());
            promoCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the request's earlier payment by its position in the list, or, when none is stored,
     * opens the dropdown so the rider picks one.
     */
    private void showPayment(List<String> paymentMethods) {
        ArrayAdapter<CharSequence> paymentAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, paymentMethods.toArray());
        paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentSpinner.setAdapter(paymentAdapter);
        if (request.getPayment() != null) {
            paymentSpinner.setSelection(paymentMethods.indexOf(String.valueOf(request.getPayment())));
        } else {
            openSpinner(paymentSpinner);

        }

        // The PayPal banner needs both the config flag and a PayPal entry in this list.
        boolean hasPaypal = false;
        for (String s : paymentMethods) {
            if (s.equalsIgnoreCase("paypal")) {
                hasPaypal = true;
                break;
            }
        }
        togglePaypalImage(hasPaypal);
    }

    private void togglePaypalImage(boolean isShow) {
        paypalImageView.setVisibility(config.isPaypalShowBanner() && isShow ? View.VISIBLE : View.GONE);
    }


    /**
     * Compares against four fixed labels through StringUtils.equalsIgnoreCaseAndAccents; the
     * payment listener and save both rely on it, so a new card label must be added here to get the
     * card fields.
     */
    public static boolean isPaymentCreditCard( String payment ) {
        return ( StringUtils.equalsIgnoreCaseAndAccents( payment, "cartao app" ) ||
                StringUtils.equalsIgnoreCaseAndAccents( payment, "cartao de credito" ) ||
                StringUtils.equalsIgnoreCaseAndAccents( payment, "card app" ) ||
                StringUtils.equalsIgnoreCaseAndAccents( payment, "credit card" ) );
    }
    /**
     * Returns false for null; otherwise it is a case-insensitive match on a single label.
     */
    public static boolean isPaymentEticket( String payment ) {
        return payment != null && payment.equalsIgnoreCase( "e-ticket" );
    }
    /**
     * Builds the entries in a fixed order: the select prompt at 0, saved card aliases only when no
     * PayPal Plus profile is set, the pay-the-driver option unless config forces a card, then one
     * final add or pre-registered entry. With brands, two saved cards and no forcing: [select,
     * cardA, cardB, pay driver, add].
     */
    private void showCreditCard( List<CreditCardValues> creditCards, int selectedItemPosition) {
        final List<String> aliases = new ArrayList<>();
        aliases.add( getResources().getString( R.string.ccard_select ) );
        if ( StringUtils.isNullOrEmpty(config.getPaypalPlusProfile()) ) {
            for (CreditCardValues creditCard : creditCards) {
                aliases.add(creditCard.getAlias());
            }
        }
        if (!config.forcarInformarCartao()) {
            aliases.add(getResources().getString(R.string.ccard_pay_the_driver));
        }
        if(!config.getBandeirasCCred().isEmpty()) {
            aliases.add(getResources().getString( R.string.ccard_activity_add_label ));
        } else if(!StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {
            if ( !StringUtils.isNullOrEmpty( Preferences.user.getLoginResponse().getPaypalPlusRememberedCards() )) {
                aliases.add( getResources().getString( R.string.ccard_use_pre_registered_card ) );
            } else {
                aliases.add(getResources().getString( R.string.ccard_activity_add_label ));
            }
        }

        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, aliases.toArray(new String[0]));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditCardSpinner.setAdapter(dataAdapter);


        // The dropdown opens on every rebuild, including after returning from a setup activity.
        openSpinner(creditCardSpinner);
        // Position 0 from the caller means no explicit choice, so the option stored in the request
        // wins while it is still in the list; an alias that is missing keeps 0.
        if (selectedItemPosition == 0 && request.getCreditCardOption() != null) {
            String alias = LangUtil.valueOrElse(request.getCreditCardOption(), "");
            if (aliases.contains(alias)) {
                selectedItemPosition = aliases.indexOf(alias);
            }
        }
        // -1 comes only from a successful PayPal Plus setup. With [select, pay driver, use
        // pre-registered], it becomes 3 - 1 = 2, the pre-registered entry.
        if (selectedItemPosition == -1) {
            selectedItemPosition = aliases.size() - 1; //Add credit card
        }
        creditCardSpinner.setSelection( selectedItemPosition );

        creditCardLayout.setVisibility( View.VISIBLE );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // The repository is re-read so that a newly added card appears. The extra is read only on
        // RESULT_OK. A returned card at list index 1 gives position 2; a card not found gives -1 +
        // 1 = 0, which falls back to the stored option.
        if( requestCode == CallTaxiPaymentActivity.REQUEST_CODE_ADD_CREDIT_CARD )
        {
            int selectedItemPosition = 0;
            List<CreditCardValues> creditCards = new CreditCardRepository().list();
            if( resultCode == RESULT_OK )
            {
                CreditCardValues creditCardValues = (CreditCardValues) data.getSerializableExtra( CreditCardAddScanActivity.EXTRA_OUT_CREDIT_CARD );
                if( creditCardValues != null )
                {
                    selectedItemPosition = creditCards.indexOf( creditCardValues ) + 1; //Somo 1 para colocar depois da opcao "Selecionar"
                }
            }

            showCreditCard( creditCards, selectedItemPosition );
        }
        else if( requestCode == CallTaxiPaymentActivity.REQUEST_CODE_SETUP_PAYPAL_PAYMENTS )
        {
            if( resultCode == RESULT_OK )
            {
                if(data.getExtras().containsKey( PaypalSetupActivity.EXTRA_OUT_PAYPAL_USER_CPF ))
                {
                    String cpf = data.getExtras().getString( PaypalSetupActivity.EXTRA_OUT_PAYPAL_USER_CPF );
                    // Trace: "01234567890" becomes "1234567890" and then "123"; a shorter value
                    // such as "12" is kept whole.
                    cpf = StringUtils.removeLeadingZeroes( cpf );
                    cpf = cpf.substring( 0, cpf.length() < 3 ? cpf.length() : 3 ); //Para nao estourar excecao

                    new AlertDialog.Builder(this)
                            .setTitle( R.string.attention )
                            .setMessage("PayPal configurado com sucesso!" + "\n\nVocê deverá utilizar os 3 primeiros dígitos do seu CPF na efetivação do pagamento dentro do táxi: " + cpf)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                else
                    Toast.makeText( this, "Paypal configurado com sucesso.", Toast.LENGTH_SHORT ).show();
            }
            else
            {
                // Without a successful setup, the first method is selected instead, which runs the
                // payment listener again.
                paymentSpinner.setSelection( 0 );
            }
        }
        else if( requestCode == CallTaxiPaymentActivity.REQUEST_CODE_SETUP_PAYPAL_PLUS )
        {
            // Success passes -1 so showCreditCard selects the last entry; any other result passes
            // 0, which lets the stored option or the prompt be selected.
            int selectedItemPosition = -1;
            if( resultCode != RESULT_OK )
            {
                selectedItemPosition = 0;
            }

            List<CreditCardValues> creditCards = new CreditCardRepository().list();
            showCreditCard( creditCards, selectedItemPosition );
        }
    }

    /**
     * Copies every field into the request and sets it as the result; each caller finishes the
     * activity afterwards. getSelectedItem must be non-null, so the payment spinner needs an
     * adapter with items.
     */
    private void save() {
        request.setPayment(paymentSpinner.getSelectedItem().toString());
        if (paymentSpinner.getSelectedItem().toString().equalsIgnoreCase("paypal")) {
            request.setPaypalBillingAgreementId(Preferences.paypal.getPaypalBillingAgreementId());
            request.setPaypalUserCpf(Preferences.paypal.getPaypalUserCpf());
        }

        // Always copied; the payment listener empties this field for methods other than boleto and
        // voucher.
        request.setNumeroBoleto(numeroBoletoEditText.getText().toString());

        if (request.getPayment().equalsIgnoreCase( "e-ticket" )) {
            request.setSenhaEticket(eticketPasswordEditText.getText().toString());
        }

        CreditCardValues creditCard = null;
        // The card option is read only while the card layout is shown; otherwise creditCard stays
        // null.
        if( creditCardLayout.getVisibility() == View.VISIBLE ) {
            request.setCreditCardOption( (String) creditCardSpinner.getSelectedItem() );
            creditCard = new CreditCardRepository().findByAlias(request.getCreditCardOption());
        }

        // Only the pre-registered card option below sets it again.
        request.setPaypalPlus(false);
        // For card payments, a saved card is attached only when brands are configured, and with
        // PayPal Plus only the pre-registered entry sets the flag. Non-card methods drop any card
        // and option chosen earlier.
        if( isPaymentCreditCard( paymentSpinner.getSelectedItem().toString() ) ) {

            if( !config.getBandeirasCCred().isEmpty() && creditCardSpinner.getVisibility() == View.VISIBLE ) {

                request.setCreditCard( creditCard );

            } else if (!StringUtils.isNullOrEmpty( config.getPaypalPlusProfile() ) && creditCardSpinner.getVisibility() == View.VISIBLE && creditCardSpinner.getSelectedItem().equals( getResources().getString( R.string.ccard_use_pre_registered_card ) ) ) {
                request.setPaypalPlus(true);
            }
        } else {
            request.setCreditCard( null );
            request.setCreditCardOption( null );
        }

        // The promo code is saved only under the same conditions that make its field visible in
        // onCreate.
        if (request.getRequestType().equals("particular")) {
            if (!StringUtils.isNullOrEmpty(config.getPromoCode())) {
                request.setPromoCode( promoCodeEditText.getText().toString() );
            }
        }

        // The edited request goes back under the same extra key it arrived with.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(RESULT_OK, resultIntent);
    }

    private void goBack() {
        save();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        // The toolbar up arrow saves just like the back key, so leaving either way returns the
        // edits.
        if( item.getItemId() == android.R.id.home ) {
            goBack();
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the activity finishes, or it is lost
        goBack();
        super.onBackPressed();
    }
}
