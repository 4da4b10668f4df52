/*
 * Lets the rider enter card-holder details before managing cards, or shows a remembered-card panel
 * with any balance. onCreate binds the views, wires the buttons and calls
 * alternateStateAndShowData, which fills the fields from the stored login response. It then shows
 * one of two panels: the setup panel (with the charge warning dialogs) when no remembered cards
 * exist, or the change panel otherwise. Continue packs the fields into a PaypalPlusUserData and
 * opens PaypalPlusCardsActivity for a result. An OK result from that screen is passed back to this
 * activity's caller, which then closes.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class PaypalPlusSetupActivity extends ConfigTrackingActivity {

    private static final String TAG = PaypalPlusSetupActivity.class.getSimpleName();

    /**
     * Request code for PaypalPlusCardsActivity; onActivityResult matches on it to tell that
     * screen's result apart from any other.
     */
    private static final int REQUEST_CODE_MANAGE_CARDS = 0;

    private Toolbar toolbar;

    /**
     * The setup panel and changeCardsLayout are shown one at a time: every path that shows one
     * sets the other to GONE.
     */
    private LinearLayout setupCardsLayout;

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText cpfEditText;
    private EditText emailEditText;
    private EditText phoneNumberEditText;

    private LinearLayout changeCardsLayout;
    private TextView balanceTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_plus_setup_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupCardsLayout = findViewById(R.id.setupCardsLayout);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        cpfEditText = findViewById(R.id.cpfEditText);
        emailEditText = findViewById(R.id.emailEditText);
        phoneNumberEditText = findViewById(R.id.phoneNumberEditText);

        changeCardsLayout = findViewById(R.id.changeCardsLayout);
        balanceTextView = findViewById(R.id.balanceTextView);

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaypalPlusSetupActivity.this, PaypalPlusCardsActivity.class);

                // The user data is read from whatever is in the fields at click time, so edits
                // made after the prefill are sent.
                PaypalPlusUserData userData = new PaypalPlusUserData();
                userData.firstName = firstNameEditText.getText().toString();
                userData.lastName = lastNameEditText.getText().toString();
                String cpf = cpfEditText.getText().toString();
                // An empty CPF field leaves userData.cpf unset. Otherwise the text goes to
                // StringUtils.padLeft with length 11 and fill "0".
                if (!cpf.isEmpty()) {
                    userData.cpf = StringUtils.padLeft(cpf, 11, "0");
                }
                userData.email = emailEditText.getText().toString();
                userData.phone = phoneNumberEditText.getText().toString();

                intent.putExtra(PaypalPlusCardsActivity.EXTRA_IN_PAYPAL_PLUS_USER_DATA, userData);
                startActivityForResult(intent, REQUEST_CODE_MANAGE_CARDS);
            }
        });

        findViewById(R.id.newButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true means the charge warning dialog is shown again each time the user
                // asks for a new card.
                showSetupCardsLayout(true);
            }
        });

        // true marks the first display, so the setup panel, if chosen, comes with the warning
        // dialogs.
        alternateStateAndShowData(true);
    }

    /**
     * Prefills the holder fields from the login response, then chooses the panel: empty or null
     * remembered cards lead to the setup flow, anything else to the change panel with the balance
     * line.
     */
    private void alternateStateAndShowData(boolean isFirstExhibition) {
        Preferences.paypal.getPaypalPlusUserData();
        LoginResponse loginResponse = Preferences.user.getLoginResponse();

        String rememberedCards = loginResponse.getPaypalPlusRememberedCards();

        String firstName;
        String lastName = "";
        String name = loginResponse.getName();
        // The last space splits the full name. For "Ana Maria Souza", lastName is "Souza" and
        // firstName is "Ana Maria". A single word becomes firstName, and lastName stays "".
        String[] words = name.split("\\s+");
        if (words.length > 1) {
            lastName = name.substring(name.lastIndexOf(" ") + 1);
            firstName = name.substring(0, name.lastIndexOf(' '));
        } else {
            firstName = name;
        }
        firstNameEditText.setText(firstName);
        lastNameEditText.setText(lastName);
        emailEditText.setText(loginResponse.getEmail());
        phoneNumberEditText.setText(loginResponse.getMobile());
        // In debuggable builds the CPF field is prefilled with a fixed value; release builds leave
        // it empty for the user.
        if (TaxifoneClientApplication.isDebuggable()) {
            cpfEditText.setText("12345678909");
        }

        if (StringUtils.isNullOrEmpty(rememberedCards)) {
            showSetupCardsLayout(isFirstExhibition);
        } else {
            // null stands for "no balance to show": it stays null when the value is empty or does
            // not parse, and that hides the balance line.
            Double balance = null;

            try {
                if (!StringUtils.isNullOrEmpty(loginResponse.getPaypalPlusBalance())) {
                    balance = Double.parseDouble(loginResponse.getPaypalPlusBalance());
                }
            }
            catch (Exception e) {
                // an unparsable balance is treated as no balance
            }

            if (balance == null) {
                balanceTextView.setVisibility(View.GONE);
            } else {
                balanceTextView.setVisibility(View.VISIBLE);
                // String.format uses the device default locale, so a balance of 12.5 reads "12,50"
                // under a Brazilian locale and "12.50" under an English one.
                balanceTextView.setText(String.format("Você possui um saldo de R$%.2f, que será abatido no seu próximo pedido.", balance));
            }
            setupCardsLayout.setVisibility(View.GONE);
            changeCardsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always switches to the setup panel. The dialogs appear only when isFirstExhibition is true.
     */
    private void showSetupCardsLayout(boolean isFirstExhibition) {
        setupCardsLayout.setVisibility(View.VISIBLE);
        changeCardsLayout.setVisibility(View.GONE);
        if (isFirstExhibition) {
            // OK on the charge notice opens a second, purely informative dialog. Declining closes
            // the whole activity, so the user cannot stay on the form without accepting.
            new AlertDialog.Builder(PaypalPlusSetupActivity.this)
                    .setTitle(R.string.attention)
                    .setMessage("Será cobrado R$5,00 para validação do cartão. Esse valor será descontado ao final da primeira corrida. Deseja continuar?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(PaypalPlusSetupActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage("Insira os dados do titular do cartão. Esses dados são necessários para validação junto a operadora do cartão. Nenhum dado dos cartões será armazenado neste dispositivo ou nos nossos servidores.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed cards screen leaves this one open. Only RESULT_OK is passed up to
        // the caller and closes this screen.
        if (requestCode == REQUEST_CODE_MANAGE_CARDS && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch(item.getItemId()) {
            // The toolbar up arrow, enabled in onCreate, just closes the screen without setting a
            // result.
            case android.R.id.home:
                finish();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }
}
