/*
 * Collects a payment card's number, expiry, security code, holder name and CPF, either typed or
 * partly filled by a card.io camera scan, then saves them as a CreditCardValues and returns it to
 * the caller. Each change to the number field rebuilds creditCardValidator from the digits, shows
 * the detected network and trims digits beyond the network's maximum before the mask reformats the
 * text. The save button starts disabled and is enabled once the CPF field reaches its full masked
 * length. On click, the checks run in a fixed order and the first failure shows a dialog and stops
 * the save. The scan path asks for camera permission first, and the scan result is written into
 * the fields.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.CreditCardValidator;
import br.com.renrabex.taxifonecliente.util.DateUtil;
import br.com.renrabex.taxifonecliente.util.MaskEditTextChangedListener;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreditCardAddScanActivity extends ConfigTrackingActivity {

	private final static String TAG = CreditCardAddScanActivity.class.getSimpleName();

	/**
	 * Key under which the saved CreditCardValues is placed in the result intent.
	 */
	public static final String EXTRA_OUT_CREDIT_CARD = "extraOutCreditCard";
	
	/**
	 * Both request codes are 0, but one is only checked in onActivityResult and the other only in
	 * onRequestPermissionsResult, so they never meet.
	 */
	private static final int REQUEST_CODE_SCAN_CARD = 0;
	private static final int PERMISSION_REQUEST_ACCESS_CAMERA = 0;
	
	private Toolbar toolbar;
	/**
	 * Null until the number field first changes. It is then replaced on every edit, including the
	 * edit made by setText after a scan, and save reads its type.
	 */
	private CreditCardValidator creditCardValidator;
	private EditText ccardNumberTextField;
	private TextView ccardTypeTextView;
	private EditText ccardValidityTextField;
	private EditText ccardCvvTextField;
	private TextView cvvMessageTextView;
	private EditText ccardHolderTextField;
	private EditText ccardCpfTextField;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.credit_card_add_scan_activity);
		
		toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (TaxifoneClientApplication.isDebuggable())
			CreditCardValidator.runAllTests();
		
		ccardNumberTextField = findViewById(R.id.ccardNumberTextField);
		// Twenty digit slots grouped by four. The mask is not registered as a listener itself; the
		// watcher below calls it only when no trimming happened.
		final MaskEditTextChangedListener numberMask = new MaskEditTextChangedListener("#### #### #### #### ####", this.ccardNumberTextField);
		this.ccardNumberTextField.addTextChangedListener(new TextWatcher() {
			
			// Set just before the watcher's own setText, whose change callback runs synchronously,
			// so that one re-entrant call is skipped instead of being validated and trimmed again.
			private boolean isUpdating;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (this.isUpdating) {
					this.isUpdating = false;
					return;
				}
				
				// Removes the spaces the mask inserted, so the length counts digits only.
				String number = s.toString().replaceAll(" ", "");
				validateCard(number);
				int max = CreditCardAddScanActivity.this.creditCardValidator.getNumberMaxLength();
				// A maximum of 0 skips trimming. With a maximum of 16 and the text "1234 5678 9012
				// 3456 7" (17 digits), diff is 1 and the last character is cut, leaving "1234 5678
				// 9012 3456".
				if (max != 0 && number.length() > max) {
					int diff = number.length() - max;
					String newNumber = s.toString().substring(0, s.length() - diff);
					this.isUpdating = true;
					CreditCardAddScanActivity.this.ccardNumberTextField.setText(newNumber);
					CreditCardAddScanActivity.this.ccardNumberTextField.setSelection(newNumber.length());
				} else {
					numberMask.onTextChanged(s, start, before, count);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		this.ccardTypeTextView = findViewById(R.id.ccardTypeTextView);
		// The type label stays empty until a number has been validated.
		this.ccardTypeTextView.setText("");
		
		findViewById(R.id.scanYourCardButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // The scan starts at once only if camera permission is already held. Otherwise it
	            // continues in onRequestPermissionsResult after the user answers.
	            if (ContextCompat.checkSelfPermission(CreditCardAddScanActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
	                scanCard();
	            } else {
	                String[] permissions = { android.Manifest.permission.CAMERA };
	                ActivityCompat.requestPermissions(CreditCardAddScanActivity.this, permissions, PERMISSION_REQUEST_ACCESS_CAMERA);
	            }
			}
		});
		
		ccardValidityTextField = findViewById(R.id.ccardValidityTextField);
		// Produces text such as "08 / 27", the same shape that isValidityValid parses with "MM /
		// yy" and that save splits on " / ".
		final MaskEditTextChangedListener validityMask = new MaskEditTextChangedListener("## / ##", ccardValidityTextField);
		ccardValidityTextField.addTextChangedListener(validityMask);
		
		ccardCvvTextField = findViewById(R.id.ccardCvvTextField);
		final MaskEditTextChangedListener cvvMask = new MaskEditTextChangedListener("####", ccardCvvTextField);
		ccardCvvTextField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				cvvMask.onTextChanged(s, start, before, count);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the code typed so far in the message after every edit.
				cvvMessageTextView.setText("Você deverá digitar o código de segurança do cartão na efetivação do pagamento dentro do táxi: " + s.toString());
			}
		});
		
		ccardHolderTextField = findViewById(R.id.ccardHolderTextField);
		
		ccardCpfTextField = findViewById(R.id.ccardCpfTextField);
		final MaskEditTextChangedListener cpfMask = new MaskEditTextChangedListener("###.###.###-##", ccardCpfTextField);
		ccardCpfTextField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				cpfMask.onTextChanged(s, start, before, count);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 14 is the length of a complete "###.###.###-##" mask. Shortening the field later
				// does not disable the button again, and the click handler re-checks the length.
				if (s.toString().length() == 14) {
					UiUtils.hideKeyboard(CreditCardAddScanActivity.this);
					saveButton.setEnabled(true);
				}
			}
		});
		
		saveButton = findViewById(R.id.saveButton);
		// Kept disabled until the CPF watcher enables it.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: number, expiry, holder name, then CPF. Each one shows its
				// own dialog and returns before anything is saved.
				if (!isCardNumberValid()) {
					new AlertDialog.Builder(CreditCardAddScanActivity.this)
						.setTitle(R.string.attention)
			            .setMessage("Número do cartão inválido.")
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
					return;
				}
				if (!isValidityValid()) {
					new AlertDialog.Builder(CreditCardAddScanActivity.this)
						.setTitle(R.string.attention)
			            .setMessage("Validade inválida.")
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
					return;
				}
				if (ccardHolderTextField.getText().toString().trim().length() == 0) {
					new AlertDialog.Builder(CreditCardAddScanActivity.this)
						.setTitle(R.string.attention)
			            .setMessage("O campo Nome impresso no Cartão é obrigatório.")
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
					return;
				}
				// Requires the full masked length and also passes the masked text to
				// BrazilUtils.isCPF.
				if (ccardCpfTextField.getText().toString().length() != 14 || !BrazilUtils.isCPF(ccardCpfTextField.getText().toString())) {
					new AlertDialog.Builder(CreditCardAddScanActivity.this)
						.setTitle(R.string.attention)
			            .setMessage("CPF inválido.")
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
					return;
				}
				
				String number = ccardNumberTextField.getText().toString().replaceAll(" ", "").trim();
				// Example: "4111 1111 1111 1111" becomes "4111111111111111", so the alias starts
				// with "1111" followed by a space and the network type.
				String cardLastNumbers = number.substring(number.length() - 4, number.length());
				
				CreditCardValues creditCard = new CreditCardValues();
				creditCard.setAlias(cardLastNumbers + " " + creditCardValidator.getType());
				creditCard.setNetwork(creditCardValidator.getType());
				creditCard.setHolderName(ccardHolderTextField.getText().toString());
				creditCard.setHolderCpf(ccardCpfTextField.getText().toString());
				creditCard.setNumber(number);
				
				// isValidityValid has already parsed this text as "MM / yy", so the separator is
				// present. "08 / 27" gives month "08" and year "27", stored as "08/27".
				String[] validityValues = ccardValidityTextField.getText().toString().split(" / ");
				String validityMonth = validityValues[0]; 
				String validityYear = validityValues[1];
				creditCard.setExpirationDate(validityMonth + "/" + validityYear);
				creditCard.setSecurityCode(ccardCvvTextField.getText().toString().trim());
				
				// Saved locally first, then the same object is handed back in the result intent.
				new CreditCardRepository().save(creditCard);
				
				Intent intent = new Intent();
				intent.putExtra(EXTRA_OUT_CREDIT_CARD, creditCard);
				setResult(RESULT_OK, intent);
				
				finish();
			}
		});
		
		cvvMessageTextView = findViewById(R.id.cvvMessageTextView);
	}
	
	/**
	 * Hides the card.io logo and the PayPal icon, and turns off manual entry and the confirmation
	 * screen. The result therefore comes back straight after a successful scan.
	 */
	private void scanCard() {
		Intent scanCardIntent = new Intent(CreditCardAddScanActivity.this, CardIOActivity.class);
		scanCardIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
		scanCardIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
		scanCardIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
		scanCardIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        startActivityForResult(scanCardIntent, REQUEST_CODE_SCAN_CARD);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case PERMISSION_REQUEST_ACCESS_CAMERA:
	            // grantResults can be empty when the request is interrupted. A denial does
	            // nothing, so the user can tap the scan button again.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                scanCard();
	            }
	            break;
	    }
	}
	
	private boolean isCardNumberValid() {
		// the validator only exists once a card number has been typed
		return this.creditCardValidator != null && this.creditCardValidator.getType().length() > 0;
	}
	
	/**
	 * Non-lenient parsing refuses months such as "13 / 27". A valid text such as "08 / 27" parses
	 * to the first of that month, and the date from DateUtil.lastMomentOfMonth must be after now.
	 * Any parse failure leaves the result false.
	 */
	private boolean isValidityValid() {
		boolean isValid = false;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM / yy");
			// A month outside 01-12 is refused, not rolled into another year.
			sdf.setLenient(false);
			Date date = sdf.parse(this.ccardValidityTextField.getText().toString());
			date = DateUtil.lastMomentOfMonth(date);
			isValid = date.after(new Date());
		} catch (ParseException e) {
			// desconsiderar o erro e manter o isValid como false
		}
		return isValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CODE_SCAN_CARD) {
			if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
		        
				// This local validator only sets the label. The setText two lines down also fires
				// the number watcher, which rebuilds the field validator that save uses.
				CreditCardValidator c = new CreditCardValidator(scanResult.cardNumber);
				c.validate();
				this.ccardTypeTextView.setText(c.getType());
				
				this.ccardNumberTextField.setText(scanResult.cardNumber);
				
				// A 0 month or year means the scan read no expiry, so the field is left as it is.
				// Otherwise month 8 and year 2027 become "08 / 27".
				if (scanResult.expiryMonth != 0 && scanResult.expiryYear != 0) {
					String dateStr = String.format("%02d / %02d", scanResult.expiryMonth, scanResult.expiryYear % 100);
					this.ccardValidityTextField.setText(dateStr);
				}
				
				// Moves the user on to the expiry field, and the keyboard is shown only if focus
				// was actually taken.
				if (this.ccardValidityTextField.requestFocus()) {
					UiUtils.showKeyboard(this);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
		    case android.R.id.home:
		        finish();
		        processed = true;
		        break;
			default:
				processed = super.onOptionsItemSelected(item);
		}
		
		return processed;
	}
	
	/**
	 * Replaces the shared validator so that isCardNumberValid and save always see the number
	 * currently in the field.
	 */
	private void validateCard(String number) {
		creditCardValidator = new CreditCardValidator(number);
		creditCardValidator.validate();
		this.ccardTypeTextView.setText(creditCardValidator.getType());
	}
}
