/*
 * Lets the passenger adjust the options of a taxi call before it is placed. The request arrives as
 * a serializable intent extra, the stored ConfigResponse decides which controls are shown, and the
 * request's current values preselect those controls. On the OK button, the toolbar up arrow or the
 * back key, save copies the visible controls back into the same request object and sets it as a
 * RESULT_OK extra under the same key, and then the activity finishes. The config and request
 * fields are filled in onCreate and are shared by the checkbox listeners and save, so onCreate
 * must run before either.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class CallTaxiPreferencesActivity extends AppCompatActivity {

    /**
     * Objeto solicitação de chamada de taxi
     */
    public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiPreferencesActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;

    private LinearLayout layoutPassengers;
    private Spinner passengersSpinner;
    private LinearLayout layoutVolumes;
    private Spinner volumesSpinner;
    private CheckBox accessibilityCheckBox;
    private CheckBox airConditionerCheckBox;
    private CheckBox taxiOpcionalCheckbox;
    private CheckBox taxiEspecialCheckBox;
    private LinearLayout carTypeLayout;
    private Spinner carTypeSpinner;
    private LinearLayout driverLanguageLayout;
    private Spinner driverLanguageSpinner;

    /**
     * Decides which controls are visible; save checks the same flags and lists, so a hidden
     * control never overwrites the request.
     */
    private ConfigResponse config;

    /**
     * Edited in place: save mutates this object and then puts it into the result intent.
     */
    private CallTaxiRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_taxi_preferences_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutPassengers = findViewById(R.id.layout_passengers);
        passengersSpinner = findViewById(R.id.spinner_passengers);
        layoutVolumes = findViewById(R.id.layout_volumes);
        volumesSpinner = findViewById(R.id.spinner_volumes);
        accessibilityCheckBox = findViewById(R.id.checkBoxAccessibility);
        airConditionerCheckBox = findViewById(R.id.airConditionerCheckBox);
        taxiOpcionalCheckbox = findViewById(R.id.taxiOpcionalCheckBox);
        taxiEspecialCheckBox = findViewById(R.id.taxiEspecialCheckBox);
        carTypeLayout = findViewById(R.id.carTypeLayout);
        carTypeSpinner = findViewById(R.id.carTypeSpinner);
        driverLanguageLayout = findViewById(R.id.driverLanguageLayout);
        driverLanguageSpinner = findViewById(R.id.driverLanguageSpinner);

        config = Preferences.getConfigResponse();

        // The request extra is a precondition, because every control below reads its starting
        // value from this object.
        request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        // definir lista de passageiros permitidos para a chamada de taxi
        if (config.showQtdePassageiros()) {
            // The spinner lists the configured allowed counts, and the current count is matched by
            // its string form. For example, a request with 3 passengers selects the entry "3".
            ArrayAdapter<CharSequence> adapterPassangers = new ArrayAdapter(this, android.R.layout.simple_spinner_item, config.getMaxpassageirosList().toArray());
            adapterPassangers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passengersSpinner.setAdapter(adapterPassangers);
            passengersSpinner.setSelection(config.getMaxpassageirosList().indexOf(String.valueOf(request.getPassangers())));
        } else {
            layoutPassengers.setVisibility(View.GONE);
        }

        // definir lista de volumes permitidos para a chamada de taxi
        if (config.showQtdeBagagens()) {
            ArrayAdapter<CharSequence> adapterVolumes = new ArrayAdapter(this, android.R.layout.simple_spinner_item, config.getMaxbagagensList().toArray());
            adapterVolumes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            volumesSpinner.setAdapter(adapterVolumes);
            volumesSpinner.setSelection(config.getMaxbagagensList().indexOf(String.valueOf(request.getVolumes())));
        } else {
            layoutVolumes.setVisibility(View.GONE);
        }

        // A non-empty configured label replaces the layout's default checkbox text; the optional
        // and special taxi boxes follow the same pattern.
        if (!StringUtils.isNullOrEmpty(config.getTaxiAcessivel())) {
            accessibilityCheckBox.setText(config.getTaxiAcessivel());
        }
        accessibilityCheckBox.setVisibility(config.showAccessibility() ? View.VISIBLE : View.GONE);
        accessibilityCheckBox.setChecked(request.isAccessibility());

        airConditionerCheckBox.setVisibility(config.showAirConditioner() ? View.VISIBLE : View.GONE);
        airConditionerCheckBox.setChecked(request.isAirConditioner());

        if(!StringUtils.isNullOrEmpty(config.getTaxiOpcional())){
            taxiOpcionalCheckbox.setText(config.getTaxiOpcional());
        }
        taxiOpcionalCheckbox.setVisibility(config.showTaxiOpcional() ? View.VISIBLE : View.GONE);
        taxiOpcionalCheckbox.setChecked(request.isTaxiOpcional());
        // The listener is attached after setChecked, so restoring the saved state does not open
        // the notice dialog. When the box becomes checked and a notice is configured, a message
        // containing a question mark is shown as a yes/no dialog whose no button unchecks the box
        // again. Any other message is shown with only an OK button and leaves the box checked.
        taxiOpcionalCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    String msg = config.getTaxiOpcionalMsg();
                    if(!StringUtils.isNullOrEmpty(msg)){
                        if(msg.contains("?")) {
                            new AlertDialog.Builder(CallTaxiPreferencesActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.yes, null)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Unchecking calls the listener again with isChecked
                                            // false, which returns without showing another dialog.
                                            taxiOpcionalCheckbox.setChecked(false);
                                        }
                                    })
                                    .show();
                        }else{
                            new AlertDialog.Builder(CallTaxiPreferencesActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                }
            }
        });

        if(!StringUtils.isNullOrEmpty(config.getTaxiEspecial())){
            taxiEspecialCheckBox.setText(config.getTaxiEspecial());
        }
        taxiEspecialCheckBox.setVisibility(config.showTaxiEspecial() ? View.VISIBLE : View.GONE);
        taxiEspecialCheckBox.setChecked(request.isTaxiEspecial());
        // Behaves like the optional taxi box, but is driven by the special taxi label, visibility
        // flag and message.
        taxiEspecialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    String msg = config.getTaxiEspecialMsg();
                    if(!StringUtils.isNullOrEmpty(msg)){
                        if(msg.contains("?")) {
                            new AlertDialog.Builder(CallTaxiPreferencesActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.yes, null)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            taxiEspecialCheckBox.setChecked(false);
                                        }
                                    })
                                    .show();
                        }else{
                            new AlertDialog.Builder(CallTaxiPreferencesActivity.this)
                                    .setTitle(R.string.attention)
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                }
            }
        });

        // An empty list hides the car type row, and save checks the same emptiness, so the
        // request's car type is then left untouched.
        List<String> carTypeList = config.getCarTypeList();
        if (carTypeList.isEmpty()) {
            carTypeLayout.setVisibility(View.GONE);
        } else {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, carTypeList.toArray());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            carTypeSpinner.setAdapter(adapter);

            // Without a previous choice the spinner keeps its initial selection, the first entry,
            // and saving then stores that first type.
            if (request.getCarType() != null) {
                carTypeSpinner.setSelection((carTypeList.indexOf(String.valueOf(request.getCarType()))));
            }
        }

        // Driver language follows the same rules as car type: hidden when the list is empty, and
        // preselected only when the request already has a value.
        List<String> driverLanguageList = config.getDriverLanguageList();
        if (driverLanguageList.isEmpty()) {
            driverLanguageLayout.setVisibility(View.GONE);
        } else {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, driverLanguageList.toArray());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            driverLanguageSpinner.setAdapter(adapter);

            if (request.getDriverLanguage() != null) {
                driverLanguageSpinner.setSelection((driverLanguageList.indexOf(String.valueOf(request.getDriverLanguage()))));
            }
        }

        // Saving before finishing is what returns the edited request to the caller.
        findViewById(R.id.okButton).setOnClickListener(v -> {
            save();
            finish();
        });
    }

    /**
     * Copies each control back into the request only when its flag or list made it visible, then
     * sets the result intent; a second call just overwrites the result. Passenger and luggage
     * entries are parsed with Integer.parseInt, so they must be numeric strings or a
     * NumberFormatException is thrown.
     */
    private void save() {
        if (config.showQtdeBagagens()) {
            request.setVolumes(Integer.parseInt(volumesSpinner.getSelectedItem().toString()));
        }
        if (config.showQtdePassageiros()) {
            request.setPassangers(Integer.parseInt(passengersSpinner.getSelectedItem().toString()));
        }
        if (config.showAccessibility()) {
            request.setAccessibility(accessibilityCheckBox.isChecked());
        }
        if (config.showAirConditioner()) {
            request.setAirConditioner(airConditionerCheckBox.isChecked());
        }
        if (config.showTaxiOpcional()) {
            request.setTaxiOpcional(taxiOpcionalCheckbox.isChecked());
        }
        if (config.showTaxiEspecial()) {
            request.setTaxiEspecial(taxiEspecialCheckBox.isChecked());
        }
        if (!config.getCarTypeList().isEmpty()) {
            // The cast holds because the adapter was built from a List<String>.
            request.setCarType((String) carTypeSpinner.getSelectedItem());
        }
        if (!config.getDriverLanguageList().isEmpty()) {
            request.setDriverLanguage((String) driverLanguageSpinner.getSelectedItem());
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Both the up arrow and the back key go through here, so the result is set before the activity
     * finishes.
     */
    private void goBack() {
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; it saves and finishes the
        // same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // o resultado precisa ser definido antes de finalizar a atividade
        goBack();
        super.onBackPressed();
    }
}
