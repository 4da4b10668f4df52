/*
 * Lets the user choose a company, and below it a unit, department and cost center plus up to two
 * company-defined extra fields, for a taxi request passed in through the launching intent. It
 * hands the edited request back as the activity result. onCreate reads the saved account and
 * parses its companies, fills blank request fields from the login defaults, then builds the
 * company spinner. Each spinner's selection listener rebuilds the level under it, so company, unit
 * and department choices cascade down to the cost-center list. save copies the visible selections
 * into the request and sets the result; the OK button, the toolbar home button and Back all call
 * it before the activity closes.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.Department;
import br.com.renrabex.taxifonecliente.model.Unit;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class CallTaxiCompanyActivity extends AppCompatActivity {
    private static String TAG = CallTaxiCompanyActivity.class.getSimpleName();

    /**
     * Intent extra key for the request this activity receives and also for the edited request it
     * returns in the result intent.
     */
    public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiCompanyActivity.class.getSimpleName()
            + ".EXTRA_CALL_TAXI_REQUEST";

    private Toolbar toolbar;
    private LinearLayout companyLayout;
    private Spinner companySpinner;
    private LoginRequest loginRequest;
    private LinearLayout unitLayout;
    private Spinner unitSpinner;
    private LinearLayout departmentLayout;
    private Spinner departmentSpinner;
    private LinearLayout costCenterLayout;
    private Spinner costCenterSpinner;
    private ViewGroup extra1Layout;
    private TextView extra1TextView;
    private EditText extra1EditText;
    private Spinner extra1Spinner;
    private ViewGroup extra2Layout;
    private TextView extra2TextView;
    private EditText extra2EditText;
    private Spinner extra2Spinner;
    /**
     * Parsed from the account's serialized companies. Its order is the company spinner's position
     * order, so the listeners index it with spinner positions.
     */
    private List<Company> companies;
    /**
     * Working copy read from the intent extra; the setters in this class edit it and save returns
     * it.
     */
    private CallTaxiRequest request;
    private ConfigResponse config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_taxi_company_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        companyLayout = findViewById(R.id.company_layout);
        companySpinner = findViewById(R.id.company_spinner);
        unitLayout = findViewById(R.id.unitLayout);
        unitSpinner = findViewById(R.id.unitSpinner);
        departmentLayout = findViewById(R.id.departmentLayout);
        departmentSpinner = findViewById(R.id.departmentSpinner);
        costCenterLayout = findViewById(R.id.costCenterLayout);
        costCenterSpinner = findViewById(R.id.costCenterSpinner);
        extra1Layout = findViewById(R.id.extra1Layout);
        extra1TextView = findViewById(R.id.extra1TextView);
        extra1EditText = findViewById(R.id.extra1EditText);
        extra1Spinner = findViewById(R.id.extra1Spinner);
        extra2Layout = findViewById(R.id.extra2Layout);
        extra2TextView = findViewById(R.id.extra2TextView);
        extra2EditText = findViewById(R.id.extra2EditText);
        extra2Spinner = findViewById(R.id.extra2Spinner);

        config = Preferences.getConfigResponse();
        // A null account makes the parse below throw before any view is filled.
        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);
        companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());

        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Rebuilds the extras, units or cost centers for the newly chosen company.
                showSelectedCompany(companies.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The unit adapter is built from the selected company's getUnits in order, so this
                // position indexes that same list.
                Company company = companies.get(companySpinner.getSelectedItemPosition());
                Unit unit = company.getUnits().get(position);
                showSelectedUnit(unit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Walks from the current company and unit spinner positions down to the department
                // list that the department adapter was built from.
                Company company = companies.get(companySpinner.getSelectedItemPosition());
                Unit unit = company.getUnits().get(unitSpinner.getSelectedItemPosition());
                Department department = unit.departments.get(position);
                showSelectedDepartment(department);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // OK saves into the result before finishing; without save the caller gets no result extra.
        this.findViewById(R.id.okButton).setOnClickListener((view) -> {
            save();
            finish();
        });

        // Defaults must be written into the request before showCompany, because the spinners
        // preselect from the request's fields.
        setDefaultCostCenter();
        showCompany();
    }

    /**
     * Fills blank fields of the request from the login response's defaults, only when the request
     * has no company yet and the default company is in the account's list. With a default unit, or
     * when the company has no cost centers, it goes unit, then department, then cost center, each
     * only if the level above matched. Otherwise it takes a company-level cost center. Example:
     * default company 5, unit 7, department 9, cost center "A": unit 7 must be among company 5's
     * units, department 9 among unit 7's departments, and "A" is set only if department 9 lists
     * it.
     */
    private void setDefaultCostCenter() {
        try {
            LoginResponse loginResponse = Preferences.user.getLoginResponse();
            if (StringUtils.isNullOrEmpty(request.getCompanyId()) && loginResponse.getEmpresaIdDefault() != null) {
                Company company = findCompanyById(loginResponse.getEmpresaIdDefault(), companies);
                if (company != null) {
                    request.setCompanyId(loginResponse.getEmpresaIdDefault().toString());

                    // A set default unit sends even a company that has cost centers down the unit
                    // path; the else branch covers companies with cost centers and no default
                    // unit.
                    if (company.getCostCenters() == null || loginResponse.getUnidadeIdDefault() != null || company.getCostCenters().isEmpty()) {

                        if (company.getUnits() != null && !company.getUnits().isEmpty() && request.getCentroCustoUnidadeId() == null && loginResponse.getUnidadeIdDefault() != null) {
                            Unit unit = findUnitById(loginResponse.getUnidadeIdDefault(), company.getUnits());

                            if (unit != null) {
                                request.setCentroCustoUnidadeId(unit.id);

                                if (request.getCentroCustoDepartamentoId() == null && loginResponse.getDepartamentoIdDefault() != null) {
                                    Department department = findDepartmentById(loginResponse.getDepartamentoIdDefault(), unit.departments);

                                    if (department != null) {
                                        request.setCentroCustoDepartamentoId(department.id);

                                        if (StringUtils.isNullOrEmpty(request.getCentroCusto())
                                            && !StringUtils.isNullOrEmpty(loginResponse.getCentroCustoDefault())
                                            && department.costCenters.contains(loginResponse.getCentroCustoDefault())) {

                                            request.setCentroCusto(loginResponse.getCentroCustoDefault());
                                        }
                                    }
                                }
                            }
                        }
                    } else if (StringUtils.isNullOrEmpty(request.getCentroCusto())
                            && !StringUtils.isNullOrEmpty(loginResponse.getCentroCustoDefault())
                            && company.getCostCenters().contains(loginResponse.getCentroCustoDefault())) {

                        request.setCentroCusto(loginResponse.getCentroCustoDefault());
                    }
                }
            }
        } catch(Exception e) {
            // Any exception, such as a missing list or user, is only logged, and the fields set
            // before it stay in the request.
            Log.e(TAG, "erro inesperado", e);
        }
    }

    /**
     * Company ids are strings, so the numeric default id is compared as its decimal text; the
     * first match is returned, null if none.
     */
    private Company findCompanyById(Long companyId, List<Company> entities) {

        for(Company item : entities) {
            if (item.getId().equals(companyId.toString())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Linear search by equals on the id; the first match is returned, null if none. An entry with
     * a null id throws, which the catch in setDefaultCostCenter absorbs.
     */
    private Unit findUnitById(Long id, List<Unit> entities) {

        for(Unit item : entities) {
            if (item.id.equals(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Same linear search as findUnitById, over a unit's departments.
     */
    private Department findDepartmentById(Long id, List<Department> entities) {

        for(Department item : entities) {
            if (item.id.equals(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Writes the on-screen choices into the request and sets it as the RESULT_OK result. Companies
     * are parsed again from the account in the same order as the spinner, so the selected position
     * picks the same company. Levels whose layout is hidden are not written and keep what the
     * request already held, such as defaults from setDefaultCostCenter. With no companies nothing
     * is copied, but the result is still set.
     */
    private void save() {
        List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());

        if (!companies.isEmpty()) {
            Company company = companies.get(companySpinner.getSelectedItemPosition());
            request.setCompanyName(company.getName());
            request.setCompanyId(company.getId());

            if (unitLayout.getVisibility() == VISIBLE)
                request.setCentroCustoUnidadeId(((Unit)unitSpinner.getSelectedItem()).id);

            if (departmentLayout.getVisibility() == VISIBLE)
                request.setCentroCustoDepartamentoId(((Department)departmentSpinner.getSelectedItem()).id);

            if (costCenterLayout.getVisibility() == VISIBLE)
                request.setCentroCusto((String)costCenterSpinner.getSelectedItem());

            // An empty option list means the free-text box was shown; otherwise the spinner was,
            // and its placeholder entry is saved as null.
            if (company.isShowExtra1()) {
                if (company.getExtra1List().isEmpty()) {
                    request.setExtra1(extra1EditText.getText().toString());
                } else {
                    String extra = (String) extra1Spinner.getSelectedItem();

                    if (extra.equalsIgnoreCase(getString(R.string.select))) {
                        extra = null;
                    }

                    request.setExtra1(extra);
                }
            }

            if (company.isShowExtra2()) {
                if (company.getExtra2List().isEmpty()) {
                    request.setExtra2(extra2EditText.getText().toString());
                } else {
                    String extra = (String) extra2Spinner.getSelectedItem();

                    if (extra.equalsIgnoreCase(getString(R.string.select))) {
                        extra = null;
                    }

                    request.setExtra2(extra);
                }
            }
        }

        // Runs before the request goes into the result intent, so the caller receives the cleared
        // payment.
        clearPaymentIfRequestTypeChanged();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Compares the request type of the extra in the launching intent with the edited request's,
     * through LangUtil.equals, and drops the payment when they differ.
     */
    private void clearPaymentIfRequestTypeChanged() {
        CallTaxiRequest oldRequest = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);

        if (!LangUtil.equals(oldRequest.getRequestType(), request.getRequestType())) {
            request.setPayment(null);
        }
    }

    /**
     * Fills the company spinner and preselects from the request. The picker is hidden when there
     * is exactly one company, since there is nothing to choose. With no company id and exactly one
     * company, that company is shown and selected; with several companies and no id, no selection
     * is made here.
     */
    private void showCompany() {
        companyLayout.setVisibility(companies.size() == 1? GONE: VISIBLE);

        List<String> companyIds = new ArrayList<>();
        List<String> companyNames = new ArrayList<>();

        for (Company company : companies) {
            companyIds.add(company.getId());
            companyNames.add(company.getName());
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                companyNames.toArray(new String[]{}));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner.setAdapter(adapter);

        if (request.getCompanyId() == null) {
            if (companies.size() == 1) {
                showSelectedCompany(companies.get(0));
                companySpinner.setSelection(0);
            }
        } else {
            // The request's company id is matched as a string against the ids in spinner order. An
            // id not in the list selects the first company.
            int companyIndex = Math.max(0, companyIds.indexOf(String.valueOf(request.getCompanyId())));
            showSelectedCompany(companies.get(companyIndex));
            companySpinner.setSelection(companyIndex);
        }
    }

    /**
     * Rebuilds everything that depends on the company: the two extra fields, then either the unit
     * spinner or, for companies without units, the company-level cost centers. Each extra field is
     * free text when its option list is empty, otherwise a spinner whose first entry is the select
     * placeholder, which shifts list indexes by one; a stored "B" with options [A, B] selects
     * position 2.
     */
    private void showSelectedCompany(Company company) {
        if (company.isShowExtra1()) {
            extra1Layout.setVisibility(VISIBLE);
            extra1TextView.setText(company.getExtra1());

            if (company.getExtra1List().isEmpty()) {
                extra1EditText.setVisibility(VISIBLE);
                extra1Spinner.setVisibility(GONE);

                if (request.getExtra1() != null) {
                    extra1EditText.setText(request.getExtra1());
                }
            } else {
                extra1EditText.setVisibility(GONE);
                extra1Spinner.setVisibility(VISIBLE);

                List<String> items = new ArrayList<>();
                // Placeholder at index 0; save turns it back into null.
                items.add(getString(R.string.select));
                items.addAll(company.getExtra1List());

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                        items.toArray(new String[]{}));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                extra1Spinner.setAdapter(adapter);

                if (request.getExtra1() != null) {
                    extra1Spinner.setSelection(items.indexOf(String.valueOf(request.getExtra1())));
                }
            }
        } else {
            extra1Layout.setVisibility(GONE);
        }

        if (company.isShowExtra2()) {
            extra2Layout.setVisibility(VISIBLE);
            extra2TextView.setText(company.getExtra2());

            if (company.getExtra2List().isEmpty()) {
                extra2EditText.setVisibility(VISIBLE);
                extra2Spinner.setVisibility(GONE);

                if (request.getExtra2() != null) {
                    extra2EditText.setText(request.getExtra2());
                }
            } else {
                extra2EditText.setVisibility(GONE);
                extra2Spinner.setVisibility(VISIBLE);

                List<String> items = new ArrayList<>();
                items.add(getResources().getString(R.string.select));
                items.addAll(company.getExtra2List());

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                        items.toArray(new String[]{}));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                extra2Spinner.setAdapter(adapter);

                if (request.getExtra2() != null) {
                    extra2Spinner.setSelection(items.indexOf(String.valueOf(request.getExtra2())));
                }
            }
        } else {
            extra2Layout.setVisibility(GONE);
        }

        if (company.isShowUnits()) {
            unitLayout.setVisibility(VISIBLE);

            ArrayAdapter<Unit> adapter = new ArrayAdapter<Unit>(this, android.R.layout.simple_spinner_item,
                    company.getUnits().toArray(new Unit[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitSpinner.setAdapter(adapter);

            // indexOf matches through Unit.equals against a Unit built from only the stored id.
            if (request.getCentroCustoUnidadeId() != null)
                unitSpinner.setSelection(company.getUnits().indexOf(new Unit(request.getCentroCustoUnidadeId())));
        } else {
            // Without units there are no departments either, so the cost centers come from the
            // company itself.
            unitLayout.setVisibility(GONE);
            departmentLayout.setVisibility(GONE);

            if (company.getCostCenters().isEmpty()) {
                costCenterLayout.setVisibility(GONE);
            } else {
                costCenterLayout.setVisibility(VISIBLE);

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                        company.getCostCenters().toArray(new String[]{}));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                costCenterSpinner.setAdapter(adapter);

                if (request.getCentroCusto() != null) {
                    costCenterSpinner.setSelection(company.getCostCenters().indexOf(String.valueOf(request.getCentroCusto())));
                }
            }
        }
    }

    /**
     * Shows the unit's departments and preselects the request's department by matching a
     * Department built from the stored id. A unit without departments also hides the cost centers,
     * since on this path they come from a department.
     */
    private void showSelectedUnit(Unit unit) {
        if (unit.departments.size() > 0) {
            departmentLayout.setVisibility(VISIBLE);

            ArrayAdapter<Department> adapter = new ArrayAdapter<Department>(this, android.R.layout.simple_spinner_item,
                    unit.departments.toArray(new Department[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            departmentSpinner.setAdapter(adapter);

            if (request.getCentroCustoDepartamentoId() != null)
                departmentSpinner.setSelection(unit.departments.indexOf(new Department(request.getCentroCustoDepartamentoId())));
        } else {
            departmentLayout.setVisibility(GONE);
            costCenterLayout.setVisibility(GONE);
        }
    }

    /**
     * Lists the department's cost centers and preselects the request's one. An empty list hides
     * the cost-center row, so save leaves the request's cost center unchanged.
     */
    private void showSelectedDepartment(Department department) {
        if (department.costCenters.isEmpty()) {
            costCenterLayout.setVisibility(GONE);
        } else {
            costCenterLayout.setVisibility(VISIBLE);

            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                    department.costCenters.toArray(new String[]{}));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            costCenterSpinner.setAdapter(adapter);

            if (request.getCentroCusto() != null)
                costCenterSpinner.setSelection(department.costCenters.indexOf(String.valueOf(request.getCentroCusto())));
        }
    }

    /**
     * Shared by Back and the home button, so both return the edited request as RESULT_OK, as the
     * OK button does.
     */
    private void goBack() {
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home saves before finish, so the result is set while the activity is still open.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // the result must be set before the activity finishes
        goBack();

        super.onBackPressed();
    }
}
