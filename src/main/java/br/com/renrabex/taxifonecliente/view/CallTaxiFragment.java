/*
 * Builds, checks and submits a taxi call request from a single screen. After the view exists,
 * bindViews looks up the widgets, and then setup reads the config, the stored account and the
 * request, origin and destination from the host activity's intent, fills in defaults and wires
 * every listener. Every later edit changes the shared request field and then calls showRequest,
 * which redraws the summary rows and their visibility and can start a price estimate. Edits come
 * from child activities, the date dialog, the discount switch and the destination search. The call
 * button runs validateAddressNumberAndContinue, then validateOtherFieldsAndContinue, then
 * confirmCall and finally callTaxi, each step reached only through the previous one's dialog or
 * check. Child activities hand back a whole new request object, so nothing should hold on to an
 * older reference.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.model.ModelLocator;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCallResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitHelper;

public class CallTaxiFragment extends Fragment {
    /**
     * Intent extra keys are prefixed with the class name so they cannot clash with other extras.
     * setup reads them from the host activity's intent, not from fragment arguments.
     */
    public static final String EXTRA_REQUEST = CallTaxiFragment.class.getName() + ".EXTRA_REQUEST";
    public static final String EXTRA_ADDRESS = CallTaxiFragment.class.getName() + ".EXTRA_ADDRESS";
    public static final String EXTRA_DESTINATION = CallTaxiFragment.class.getName() + ".EXTRA_DESTINATION";
    public static final String EXTRA_CONFIG = CallTaxiFragment.class.getName() + ".EXTRA_CONFIG";
    /**
     * Preference key for a counter that is stored across screen openings and increments once each
     * time setupCallTaxiRequest runs.
     */
    private static final String REQUEST_SEQ_PREFS_KEY = CallTaxiFragment.class.getName() + ".REQUEST_SEQ_PREFS_KEY";
    /**
     * Request codes passed to startActivityForResult, which onActivityResult uses to tell results
     * apart.
     */
    private static final int REQUEST_CODE_ADD_CREDIT_CARD = 0;
    private static final int REQUEST_CODE_SEARCH_DESTINATION = 1;
    private static final int REQUEST_CODE_SETUP_PAYPAL_PAYMENTS = 2;
    private static final int REQUEST_CODE_SETUP_PAYPAL_PLUS = 3;
    private static final int REQUEST_CODE_SET_PREFERENCES = 4;
    private static final int REQUEST_CODE_SET_COMPANY = 5;
    private static final int REQUEST_CODE_SET_PAYMENT = 6;
    /**
     * A booked date must be strictly later than now plus this many minutes. The date dialog
     * preselects one minute more so that its default passes the check.
     */
    private static final int BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE = 30;
    private EditText addressEditText;
    private EditText addressNumberEditText;
    private EditText referenceEditText;
    private LinearLayout destinationLayout;
    private EditText destinationEditText;
    private RadioGroup requestTypeRadioGroup;
    private RadioButton personRadioButton;
    private RadioButton companyRadioButton;
    private LinearLayout preferencesLayout;
    private TextView preferencesDescriptionTextView;
    private LinearLayout companyLayout;
    private TextView companyDescriptionTextView;
    private LinearLayout paymentLayout;
    private TextView paymentDescriptionTextView;
    private LinearLayout bookingDateLayout;
    private TextView bookingDateDescriptionTextView;
    private LinearLayout discountLayout;
    private Switch discountSwitch;
    private TextView priceDescriptionTextView;
    private Button callTaxiButton;
    /**
     * Taken from the EXTRA_CONFIG extra when present, otherwise from the object stored under
     * "config".
     */
    private ConfigResponse config;
    /**
     * Stored account under "account". It supplies the credentials and identity copied onto the
     * request, plus the serialized company list read by showCompanyActivity and showRequest.
     */
    private LoginRequest loginRequest;
    private EditText favoriteEditText;
    private CheckBox favoriteCheckBox;
    /**
     * The one request every handler edits. The preferences, company and payment results replace it
     * with a new instance.
     */
    private CallTaxiRequest request;
    //inputs for the ride cost calculation task
    private Address originAddress;
    /**
     * Stays null until a destination arrives through the intent or the search. While it is null,
     * showRequest never starts a price estimate.
     */
    private Address destinationAddress;
    //output from the ride cost calculation task
    private Double price;
    /**
     * True only when the config enables both request types and the stored account type is 1. In
     * that case the call button refuses to continue until a type is picked.
     */
    private boolean isShowCompanyAndParticular;
    /**
     * Set when the destination search opens and cleared when that search is cancelled.
     */
    private boolean isSearchingDestinationAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.call_taxi_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // bindViews must run before setup, because setup dereferences every widget field that
        // bindViews fills.
        bindViews();
        setup();
    }

    private void bindViews() {
        // Some widgets are searched through the activity's whole view tree and others only inside
        // this fragment's view. Both kinds must exist by the time onActivityCreated runs.
        addressEditText = getActivity().findViewById(R.id.text_address);
        addressNumberEditText = getActivity().findViewById(R.id.text_address_number);
        referenceEditText = getActivity().findViewById(R.id.text_reference);
        destinationLayout = getActivity().findViewById(R.id.destinationLayout);
        destinationEditText = getActivity().findViewById(R.id.destinationEditText);
        requestTypeRadioGroup = getActivity().findViewById(R.id.accountTypeRadioGroup);
        personRadioButton = getActivity().findViewById(R.id.radioPerson);
        companyRadioButton = getActivity().findViewById(R.id.radioCompany);
        preferencesLayout = getView().findViewById(R.id.preferencesLayout);
        preferencesDescriptionTextView = getView().findViewById(R.id.preferencesDescriptionTextView);
        // Lets the preferences summary shrink its text to fit within two lines.
        AutofitHelper.create(preferencesDescriptionTextView).setMaxLines(2);
        companyLayout = getView().findViewById(R.id.companyLayout);
        companyDescriptionTextView = getView().findViewById(R.id.companyDescriptionTextView);
        paymentLayout = getView().findViewById(R.id.paymentLayout);
        paymentDescriptionTextView = getView().findViewById(R.id.paymentDescriptionTextView);
        bookingDateLayout = getView().findViewById(R.id.bookingDateLayout);
        bookingDateDescriptionTextView = getView().findViewById(R.id.bookingDateDescriptionTextView);
        discountLayout = getActivity().findViewById(R.id.discountLayout);
        discountSwitch = getView().findViewById(R.id.discountSwitch);
        priceDescriptionTextView = getActivity().findViewById(R.id.priceDescriptionTextView);
    }

    private CallTaxiRequest setupCallTaxiRequest() {
        // Reads the stored counter, increments it and saves it back before using it, so the next
        // opening gets a higher number. For example, a stored 41 gives this request sequence 42
        // and leaves 42 stored.
        int requestSeq = PreferencesUtils.getInt(REQUEST_SEQ_PREFS_KEY);
        ++requestSeq;
        PreferencesUtils.setInt(REQUEST_SEQ_PREFS_KEY, requestSeq);
        request.setSeq(requestSeq);
        // Credentials and identity are always refreshed from the stored account, which overrides
        // whatever the incoming request held.
        request.setEmail(loginRequest.getEmail());
        request.setPassword(loginRequest.getPassword());
        // Fixed version string sent with every request.
        request.setVersion("201");
        request.setRe(loginRequest.getRe());
        request.setCpf(loginRequest.getCpf());
        request.setName(loginRequest.getName());
        request.setMobile(loginRequest.getMobile());
        // originAddress must already be set; setup assigns it just before calling this method.
        request.setOrigin(originAddress);
        List<String> carTypeList = config.getCarTypeList();
        // The first car type becomes the default only if the list has entries and the first one is
        // not blank. With ["", "Sedan"] the request keeps its incoming value, and isCarTypeValid
        // later blocks the call if that value is empty.
        if (!carTypeList.isEmpty() && !carTypeList.get(0).isEmpty())
            request.setCarType(carTypeList.get(0));
        List<String> driverLanguageList = config.getDriverLanguageList();
        // Same defaulting rule as for car type, applied to the driver language list.
        if (!driverLanguageList.isEmpty() && !driverLanguageList.get(0).isEmpty())
            request.setDriverLanguage(driverLanguageList.get(0));
        return request;
    }

    private void setup() {
        Bundle extras = getActivity().getIntent().getExtras();
        // extras must be non-null here. The code also expects EXTRA_REQUEST and EXTRA_ADDRESS to
        // be present, because the request and originAddress are dereferenced right away.
        config = extras.containsKey(CallTaxiFragment.EXTRA_CONFIG) ? (ConfigResponse) extras.get(CallTaxiFragment.EXTRA_CONFIG) : PreferencesUtils.getObject("config", ConfigResponse.class);
        loginRequest= PreferencesUtils.getObject("account", LoginRequest.class);
        request = (CallTaxiRequest) extras.get(CallTaxiFragment.EXTRA_REQUEST);
        // Assigned before setupCallTaxiRequest because that method copies it onto the request as
        // the origin.
        originAddress = (Address) extras.get(EXTRA_ADDRESS);
        request = setupCallTaxiRequest();
        destinationAddress = (Address) extras.get(EXTRA_DESTINATION);
        // A destination passed in is shown and stored on the request as text and as "lat,lng". For
        // example, latitude -23.5 and longitude -46.6 give "-23.5,-46.6".
        if (destinationAddress != null) {
            String formattedDestination = formatDestination(destinationAddress);
            request.setDestination(formattedDestination);
            request.setDestinationLatLng(destinationAddress.getLatitude() + "," + destinationAddress.getLongitude());
            destinationEditText.setText(formattedDestination);
        }
        // Account type 1 marks a company user; any other value is treated as a private user.
        int accountType = PreferencesUtils.getInt("account_type");
        boolean isUserCompany = accountType == 1;
        isShowCompanyAndParticular = config.showEmpresa() && config.showParticular() && isUserCompany;
        // The type is fixed to "particular" when private requests are enabled and either company
        // requests are off or the user is not a company user. showRequest applies the same rule
        // again later.
        if (config.showParticular() && (!config.showEmpresa() || !isUserCompany))
            request.setRequestType("particular");

        List<String> addressComponents = new ArrayList<>();
        // The number is appended only when the street text does not already contain it. "Rua A"
        // with "10" becomes "Rua A, 10". Because this is a substring test, "Rua 110" with "10" is
        // left unchanged.
        addressComponents.add(request.getAddress());
        if (!StringUtils.isNullOrEmpty(request.getAddressNumber()) && !request.getAddress().contains(request.getAddressNumber()))
            addressComponents.add(request.getAddressNumber());
        addressEditText.setText(TextUtils.join(", ", addressComponents));
        // The origin cannot be edited here; tapping it only shows a toast.
        addressEditText.setOnClickListener( v -> {
            Toast.makeText(getContext(), "Para alterar, volte a tela anterior.", Toast.LENGTH_LONG).show();
        });
        // The number field is filled and then hidden. Its text still feeds
        // userHasChangedAddressNumber, both validation methods and callTaxi.
        addressNumberEditText.setText(request.getAddressNumber());
        addressNumberEditText.requestFocus();
        addressNumberEditText.setVisibility(View.GONE);
        // A null key listener blocks typing while the click listener above keeps working.
        addressEditText.setKeyListener(null);
        // The stored reference is shown only when it is not already part of the address text and
        // contains no comma.
        if (request.getReference() != null && !request.getAddress().contains(request.getReference()) && !request.getReference().contains(","))
            referenceEditText.setText(request.getReference());

        favoriteEditText = getActivity().findViewById(R.id.text_favorite_name);
        favoriteCheckBox = getActivity().findViewById(R.id.checkBoxFavorite);
        // Unchecking hides the name field and also clears it, so callTaxi will not save a favorite
        // with a leftover name.
        favoriteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                favoriteEditText.setVisibility(View.VISIBLE);
            else {
                favoriteEditText.setVisibility(View.INVISIBLE);
                favoriteEditText.setText("");
            }
        });
        // When the origin came from a favorite, its extras carry the favorite's name and
        // reference. These override the reference set above and pre-check the checkbox.
        Bundle favoriteAddressExtras = originAddress.getExtras();
        if (favoriteAddressExtras != null) {
            String favoriteName = (String) favoriteAddressExtras.getSerializable("EXTRA_FAVORITE_ADDRESS_NAME");
            String favoriteReference = (String) favoriteAddressExtras.getSerializable("EXTRA_FAVORITE_ADDRESS_REFERENCE");
            if (favoriteName != null) {
                referenceEditText.setText(favoriteReference);
                favoriteCheckBox.setChecked(true);
                favoriteEditText.setText(favoriteName);
                favoriteEditText.setVisibility(View.VISIBLE);
            }
        }
        // The row, the search button and the text field all open the same destination search.
        destinationLayout.setOnClickListener(view -> searchDestination());
        getActivity().findViewById(R.id.destinationSearchImageButton).setOnClickListener(view -> searchDestination());
        destinationEditText.setOnClickListener(view -> searchDestination());
        // Switching to private clears the payment and every company-only field, so no company data
        // is sent with a private request.
        personRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                request.setRequestType("particular");
                request.setPayment(null);
                request.setCompanyId(null);
                request.setCentroCusto(null);
                request.setExtra1(null);
                request.setExtra2(null);
                request.setSenhaEticket(null);
                showRequest();
            }
        });
        // Switching to company clears the payment, promo code and discount, which apply only to
        // private requests, and then goes on to choosing a company.
        companyRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                request.setRequestType("empresa");
                request.setPayment(null);
                request.setPromoCode(null);
                request.setDiscount(null);
                showCompanyActivity();
            }
        });
        // The preferences screen gets the current request and, on OK, returns an edited copy that
        // onActivityResult stores.
        preferencesLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), CallTaxiPreferencesActivity.class);
            intent.putExtra(CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, request);
            startActivityForResult(intent, REQUEST_CODE_SET_PREFERENCES);
        });
        // The summary texts are cleared here and filled in by the showRequest call at the end of
        // setup.
        preferencesDescriptionTextView.setText("");

        companyLayout.setOnClickListener(view -> showCompanyActivity());
        companyDescriptionTextView.setText("");
        // Hidden when the user cannot make company requests. showRequest recalculates this
        // visibility on every redraw.
        if (!config.showEmpresa() || !isUserCompany){
            companyLayout.setVisibility(View.GONE);
        }

        // The payment screen opens only once a request type is set; otherwise a dialog asks the
        // user to pick one.
        paymentLayout.setOnClickListener(view -> {
            if (request.getRequestType() == null) {
                AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_request_type), "OK");
            } else {
                Intent intent = new Intent(getActivity(), CallTaxiPaymentActivity.class);
                intent.putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);
                startActivityForResult(intent, REQUEST_CODE_SET_PAYMENT);
            }
        });
        paymentDescriptionTextView.setText("");

        bookingDateLayout.setOnClickListener(view -> showDateTimeDialog());
        bookingDateDescriptionTextView.setText("");
        // Hidden when the config turns scheduling off, so calls made here are then always
        // immediate.
        if (!config.showAgenda())
            bookingDateLayout.setVisibility(View.GONE);

        // The switch gets its label and listener only when the config defines a discount text.
        // Otherwise toggling it never changes the request.
        if (!StringUtils.isNullOrEmpty(config.getDesconto())){
            discountSwitch.setText(config.getDesconto());
            discountSwitch.setOnCheckedChangeListener(this::discountOnCheckedChange);
        }

        callTaxiButton = getActivity().findViewById(R.id.btnNext);
        callTaxiButton.setOnClickListener(v -> {
            // When both types are offered, submitting is blocked until one is chosen.
            if (isShowCompanyAndParticular && StringUtils.isNullOrEmpty(request.getRequestType())) {
                AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_request_type), "OK");
            }
            else {
                validateAddressNumberAndContinue();
            }
        });

        // First redraw, which fills the summaries, sets the type and visibility, and starts a
        // price estimate if a destination is already known.
        showRequest();
    }

    /**
     * Turning the switch on changes the request only when the discount row is visible and the
     * config message is not empty. Otherwise the switch turns on with no effect on the request.
     */
    private void discountOnCheckedChange(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (discountLayout.getVisibility() == View.VISIBLE) {
                String message = config.getDescontoMsg();
                if (!StringUtils.isNullOrEmpty(message)) {
                    // A message containing "?" is treated as a question and gets Yes and No
                    // buttons. Any other message gets only a non-cancelable Yes, so the discount
                    // is always accepted.
                    if (message.contains("?"))
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.attention)
                                .setMessage(message)
                                .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                                    request.setDiscount(true);
                                    showRequest();
                                })
                                .setNegativeButton(R.string.no, (dialog, which) -> {
                                    // Unchecking the switch fires this listener again with
                                    // isChecked false, which also clears the discount and redraws.
                                    // As a result, showRequest runs twice on No.
                                    discountSwitch.setChecked(false);
                                    request.setDiscount(false);
                                    showRequest();
                                })
                                .show();
                    else
                        new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.attention)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                                request.setDiscount(true);
                                showRequest();
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        } else {
            // Turning the switch off clears the discount right away and redraws, so the price
            // estimate is refreshed.
            request.setDiscount(false);
            showRequest();
        }
    }

    private void showCompanyActivity() {
        // The company list comes from the serialized string in the stored account.
        List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());
        // With no companies there is nothing to pick, so the screen is only redrawn.
        if (companies.isEmpty())
            showRequest();
        else if (companies.size() == 1 && thereIsNoCompanyOptionToChoose(companies.get(0))) {
            request.setCompanyId(companies.get(0).getId());
            request.setCompanyName(companies.get(0).getName());
            showRequest();
        }
        else {
            // In every other case the company screen returns the request with the company fields
            // filled in, handled under REQUEST_CODE_SET_COMPANY.
            Intent intent = new Intent(getActivity(), CallTaxiCompanyActivity.class);
            intent.putExtra(CallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, request);
            startActivityForResult(intent, REQUEST_CODE_SET_COMPANY);
        }
    }

    private boolean thereIsNoCompanyOptionToChoose(Company company) {
        // True only when the company has no cost centers and no units, and each extra field is
        // either unnamed or has an empty option list.
        return company.getCostCenters().isEmpty() && (StringUtils.isNullOrEmpty(company.getExtra1()) || company.getExtra1List().isEmpty()) &&
                (StringUtils.isNullOrEmpty(company.getExtra2()) || company.getExtra2List().isEmpty()) && company.getUnits().isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A shared flag set outside this class clears both radio buttons and the request type when
        // the screen comes back. Resetting the flag makes this happen once per setting.
        if (Constants.resetCompany) {
            companyRadioButton.setChecked(false);
            personRadioButton.setChecked(false);
            request.setRequestType(null);
            Constants.resetCompany = false;
        }
    }

    /**
     * Called after every change. It redraws the three summaries and the booking date, applies the
     * request-type rules and visibility, and may start a price estimate.
     */
    private void showRequest() {
        showPreferencesDescription();
        showCompanyDescription();
        showPaymentDescription();
        if (request.getDate() == null)
            bookingDateDescriptionTextView.setText("");
        else {
            // Shows day and time only, for example "05/03 14:30".
            SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm");
            bookingDateDescriptionTextView.setText(format.format(request.getDate()));
        }
        // The price is hidden until a new estimate succeeds, so a price from an earlier state is
        // never shown next to changed options.
        priceDescriptionTextView.setVisibility(View.INVISIBLE);
        // An estimate starts only when the config enables it and a destination exists. Each redraw
        // that passes this check starts a new async task.
        if (config.isCalcularValorCorrida() && destinationAddress != null)
                calculateRideCost();

        int accountType = PreferencesUtils.getInt("account_type");
        boolean isUserCompany = accountType == 1;
        isShowCompanyAndParticular = config.showEmpresa() && config.showParticular() && isUserCompany;
        if (config.showParticular() && (!config.showEmpresa() || !isUserCompany))
            request.setRequestType("particular");
        // When only company requests are enabled, the type is forced to "empresa".
        if (!config.showParticular() && config.showEmpresa())
            request.setRequestType("empresa");
        // The radio group is hidden whenever there is no choice to make: only one type is enabled,
        // or both are enabled but the user is not a company user.
        if (config.showParticular() && !config.showEmpresa())
            requestTypeRadioGroup.setVisibility(View.GONE);
        if (!config.showParticular() && config.showEmpresa())
            requestTypeRadioGroup.setVisibility(View.GONE);
        if (config.showParticular() && config.showEmpresa() && !isUserCompany)
            requestTypeRadioGroup.setVisibility(View.GONE);

        // The company row is visible only for company requests where there is something to choose,
        // following the same test as showCompanyActivity.
        if (request.getRequestType() == null)
            companyLayout.setVisibility(View.GONE);
        else if (request.getRequestType().equals("particular"))
            companyLayout.setVisibility(View.GONE);
        else if (request.getRequestType().equals("empresa")) {
            List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());
            if (companies.isEmpty() || (companies.size() == 1 && thereIsNoCompanyOptionToChoose(companies.get(0))))
                companyLayout.setVisibility(View.GONE);
            else
                companyLayout.setVisibility(View.VISIBLE);
        }

        // The discount row applies only to private requests and appears only when the config
        // provides a discount label.
        if ("particular".equals(request.getRequestType())) {
            discountLayout.setVisibility(StringUtils.isNullOrEmpty(config.getDesconto()) ? View.GONE : View.VISIBLE);
            // The configured default is applied only while the request's discount is still null.
            // After it is set to true, the recursive showRequest finds it non-null and does not
            // recurse again. Checking the switch can also fire discountOnCheckedChange and its
            // dialog.
            if (config.hasDiscount() && request.getDiscount() == null && isDiscountDefaultTrue()) {
                request.setDiscount(true);
                discountSwitch.setChecked(true);
                showRequest();
            }
        }
        else
            discountLayout.setVisibility(View.GONE);
    }

    private boolean isDiscountDefaultTrue() {
        // Returns the config flag that makes the discount default to on.
        return config.isDescontoDefault();
    }

    private void showPreferencesDescription() {
        List<String> preferencesList = new ArrayList<>();
        // Passengers are listed only above 1 and luggage only above 0, each only when the config
        // shows that field. With 1 passenger, no luggage and only air conditioning set, the
        // summary holds just the air conditioning label.
        if (config.showQtdePassageiros() && request.getPassangers() > 1)
            preferencesList.add(request.getPassangers() + " " + getString(R.string.passengers));
        if (config.showQtdeBagagens() && request.getVolumes() > 0)
            preferencesList.add(request.getVolumes() + " " + getString(R.string.luggage));
        if (request.isAccessibility())
            preferencesList.add("Táxi Acessível");
        if (request.isAirConditioner())
            preferencesList.add("Ar Condicionado");
        // The labels for the optional and special taxi options come from the config, not from
        // resources.
        if (request.isTaxiOpcional())
            preferencesList.add(config.getTaxiOpcional());
        if (request.isTaxiEspecial())
            preferencesList.add(config.getTaxiEspecial());
        if (!StringUtils.isNullOrEmpty(request.getCarType()))
            preferencesList.add(request.getCarType());
        if (!StringUtils.isNullOrEmpty(request.getDriverLanguage()))
            preferencesList.add(request.getDriverLanguage());
        // Joined with ", "; an empty list leaves the row blank.
        preferencesDescriptionTextView.setText(TextUtils.join(", ", preferencesList));
    }

    private void showCompanyDescription() {
        List<String> companyList = new ArrayList<>();
        // Summary of company, cost center and the two extra fields in that order, skipping blank
        // ones.
        if (!StringUtils.isNullOrEmpty(request.getCompanyName()))
            companyList.add(request.getCompanyName());
        if (!StringUtils.isNullOrEmpty(request.getCentroCusto()))
            companyList.add(request.getCentroCusto());
        if (!StringUtils.isNullOrEmpty(request.getExtra1()))
            companyList.add(request.getExtra1());
        if (!StringUtils.isNullOrEmpty(request.getExtra2()))
            companyList.add(request.getExtra2());
        companyDescriptionTextView.setText(TextUtils.join(", ", companyList));
    }

    private void showPaymentDescription() {
        List<String> paymentList = new ArrayList<>();
        // Payment summary. A promo code is shown only as the fixed word "Cupom", not its value.
        if (!StringUtils.isNullOrEmpty(request.getPayment()))
            paymentList.add(request.getPayment());
        if (request.getCreditCard() != null)
            paymentList.add(request.getCreditCardOption());
        if (!StringUtils.isNullOrEmpty(request.getPromoCode()))
            paymentList.add("Cupom");
        paymentDescriptionTextView.setText(TextUtils.join(", ", paymentList));
    }

    private void calculateRideCost() {
        // Passes the cached route distance, time and fare response from the request, so a new
        // estimate can reuse them. Dialogs are suppressed because this runs on every redraw. A new
        // destination nulls the distance and time in onActivityResult to force a fresh route.
        new CalculateRideCostAsyncTask(getContext(), config)
            .setOriginAddress(originAddress)
            .setDestinationAddress(destinationAddress)
            .setDistanceAndTime(request.getRouteDistanceInKm(), request.getRouteTimeInMinutes())
            .setValorBandeiradaResponse(request.getValorBandeiradaResponse())
            .setShowCityWithoutValuesDialog(false)
            .setShowEstimationDialog(false)
            .setOnSuccess(task -> {
                try {
                    // Stores the route results back on the request, both for the next estimate and
                    // for sending with the call.
                    request.setRouteDistanceInKm(task.getDistanceAndTime().distanceInKm);
                    request.setRouteTimeInMinutes(task.getDistanceAndTime().timeInMinutes);
                    request.setValorBandeiradaResponse(task.getValorBandeiradaResponse());
                    // The discount counts only when it is explicitly true; null is priced as
                    // without discount.
                    boolean withDiscount = request.getDiscount() != null && request.getDiscount();
                    // A booked call is priced for its booked date, and an immediate one for now.
                    Date baseDate = request.getDate() == null ? new Date() : request.getDate();
                    PriceCalculator priceCalculator;
                    // The motorcycle calculator is used only when isMotoTaxi matches; every other
                    // request uses the car calculator.
                    if (isMotoTaxi()) {
                        priceCalculator = task.getMotorcycleCalculator();
                        price = priceCalculator.getCost(baseDate, withDiscount);
                    } else {
                        priceCalculator = task.getCarCalculator();
                        price = priceCalculator.getCost(baseDate, withDiscount);
                    }
                    // A null price leaves the description hidden and the request's estimated value
                    // unchanged.
                    if (price != null) {
                        request.setEstimatedValue(price);
                        // When both config description texts are empty, the estimate is still
                        // stored on the request but never shown.
                        if (StringUtils.isNullOrEmpty(config.getRideCostDescrParticular()) && StringUtils.isNullOrEmpty(config.getRideCostDescrCompany()))
                            priceDescriptionTextView.setVisibility(View.INVISIBLE);
                        else {
                            String discountDescription;
                            // With a discount, the suffix shows either the discount value or a
                            // generic label. When a discount exists but is off, a "without
                            // discount" label is shown; otherwise the suffix is empty.
                            if (withDiscount) {
                                if (config.isExibirDescontoValor())
                                    discountDescription = getString(R.string.discount_parentheses, priceCalculator.formatDiscountValue(LocaleUtil.getCurrent(getContext())));
                                else
                                    discountDescription = getString(R.string.with_discount);
                            }
                            else if (config.hasDiscount()) {
                                discountDescription = getString(R.string.without_discount);
                            }
                            else
                                discountDescription = "";

                            String rideCostDescr;
                            // The prefix text depends on the request type. With no type or an
                            // unknown type there is no prefix.
                            if (StringUtils.isNullOrEmpty(request.getRequestType()))
                                rideCostDescr = "";
                            else if (request.getRequestType().equals("particular"))
                                rideCostDescr = config.getRideCostDescrParticular();
                            else if (request.getRequestType().equals("empresa"))
                                rideCostDescr = config.getRideCostDescrCompany();
                            else
                                rideCostDescr = "";
                            // A non-empty prefix gets a trailing space to separate it from the
                            // currency.
                            if (StringUtils.isNullOrEmpty(rideCostDescr))
                                rideCostDescr = "";
                            else
                                rideCostDescr += " ";
                            // For example, the prefix "Approx. " with price 23.456 and no suffix
                            // gives "Approx. R$23.46 ". Formatting follows the default locale, so
                            // the decimal separator can be a comma.
                            String priceDescription = String.format("%sR$%.2f %s", rideCostDescr, price, discountDescription);
                            // Parsed as HTML, so markup in the config texts is rendered rather
                            // than shown literally.
                            priceDescriptionTextView.setText(Html.fromHtml(priceDescription));
                            priceDescriptionTextView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the price is logged and swallowed, and the price
                    // row stays hidden.
                    Log.e(MapFragment.TAG, "erro inesperado", e);
                }
            })
            .execute();
    }

    public boolean isMotoTaxi() {
        // Matches only when the special option is selected and its configured name, with accents
        // removed, hyphens turned into spaces and case ignored, equals "moto taxi". For example,
        // "Moto-Táxi" matches.
        return request.isTaxiEspecial() && StringUtils.removeAccents(config.getTaxiEspecial()).replaceAll("-", " ").equalsIgnoreCase("moto taxi");
    }

    private void searchDestination() {
        // Set before the search opens and cleared in onActivityResult if the search is cancelled.
        isSearchingDestinationAddress = true;
        Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
        // The search starts from the typed destination as a street and the origin's sub-admin
        // area. The origin's coordinates are added too when an origin exists.
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(destinationEditText.getText().toString());
        address.setSubAdminArea(originAddress.getSubAdminArea());
        intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, address);
        if (originAddress != null)
            intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(originAddress.getLatitude(), originAddress.getLongitude()));
        startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preferences, company and payment screens each return a full replacement request. A
        // result that is not OK keeps the current request.
        if (requestCode == REQUEST_CODE_SET_PREFERENCES && resultCode == Activity.RESULT_OK) {
            request = (CallTaxiRequest) data.getSerializableExtra(CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST);
            showRequest();
        }
        else if (requestCode == REQUEST_CODE_SET_COMPANY && resultCode == Activity.RESULT_OK) {
            request = (CallTaxiRequest) data.getSerializableExtra(CallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
            showRequest();
        }
        else if (requestCode == REQUEST_CODE_SET_PAYMENT && resultCode == Activity.RESULT_OK) {
            request = (CallTaxiRequest) data.getSerializableExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
            showRequest();
        }
        else if (requestCode == REQUEST_CODE_SEARCH_DESTINATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The search result replaces the destination, and the formatted text is written
                // both to the field and to the request.
                destinationAddress = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                String formattedAddress = formatDestination(destinationAddress);
                destinationEditText.setText(formattedAddress);
                request.setDestination(formattedAddress);
                // The "lat,lng" string is updated only when both coordinates are non-zero;
                // otherwise the request keeps its previous value.
                if (destinationAddress.getLatitude() != 0 && destinationAddress.getLongitude() != 0)
                    request.setDestinationLatLng(destinationAddress.getLatitude() + "," + destinationAddress.getLongitude());
                // Clearing the cached route forces the next estimate to recompute distance and
                // time for the new destination. With estimation off, no redraw happens here.
                if (config.isCalcularValorCorrida()) {
                    request.setRouteDistanceInKm(null);
                    request.setRouteTimeInMinutes(null);
                    showRequest();
                }
            }
            else
                isSearchingDestinationAddress = false;
        }
    }

    /**
     * Builds the destination text from feature name, street with number, sub-locality, sub-admin
     * area and admin area, skipping blank parts.
     */
    private String formatDestination(Address destinationAddress) {
        List<String> components = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(destinationAddress.getFeatureName()))
            components.add(destinationAddress.getFeatureName());
        if (!StringUtils.isNullOrEmpty(destinationAddress.getThoroughfare())) {
            String street = destinationAddress.getThoroughfare();
            String streetNumber = destinationAddress.getSubThoroughfare();
            if (!StringUtils.isNullOrEmpty(streetNumber))
                street += ", " + streetNumber;
            // Avoids repeating the street when the feature name already equals it. For example,
            // feature "Rua B, 5" with street "Rua B" and number "5" gives "Rua B, 5" only once.
            if (!components.contains(street))
                components.add(street);
        }
        if (!StringUtils.isNullOrEmpty(destinationAddress.getSubLocality()))
            components.add(destinationAddress.getSubLocality());
        if (!StringUtils.isNullOrEmpty(destinationAddress.getSubAdminArea()))
            components.add(destinationAddress.getSubAdminArea());
        if (!StringUtils.isNullOrEmpty(destinationAddress.getAdminArea()))
            components.add(destinationAddress.getAdminArea());
        return TextUtils.join(", ", components);
    }

    public void onBackPressed() {
        // When the typed number differs from the request's, it is written into the origin, which
        // is published through ModelLocator.addressModified.
        if (userHasChangedAddressNumber()) {
            originAddress.setSubThoroughfare(addressNumberEditText.getText().toString().trim());
            ModelLocator.addressModified = originAddress;
        }
    }

    public boolean userHasChangedAddressNumber() {
        // Compares the trimmed field text with the request's number, treating null as "". This
        // comparison is case-sensitive, while validateOtherFieldsAndContinue ignores case.
        return !(LangUtil.valueOrElse(request.getAddressNumber(), "").equals(addressNumberEditText.getText().toString().trim()));
    }

    /**
     * Decides from the typed number which path the call takes. Non-numeric text gets a warning
     * whose OK continues anyway. Empty text asks for confirmation, and Yes continues with the
     * other checks. 1 to 99999 continues directly. Anything else gets a warning whose OK
     * continues. Examples: "12a" is non-numeric, "0" and "123456" are out of range, and a value
     * too large for a long also lands in the non-numeric branch.
     */
    private void validateAddressNumberAndContinue() {
        // Long.parseLong accepts a leading sign, so "+5" is read as 5 and continues, while "-5"
        // parses and then falls into the out-of-range branch.
        String typedNumber = addressNumberEditText.getText().toString().trim();
        boolean isNumber = false;
        long number = 0;
        try {
            number = Long.parseLong(typedNumber);
            isNumber = true;
        } catch(Exception e) {}

        if (!typedNumber.equals("") && !isNumber) {
            String message = String.format(getResources().getString(R.string.invalid_street_number), addressNumberEditText.getText().toString());
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            validateOtherFieldsAndContinue();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        else if (typedNumber.equals("")) {
            // Choosing No only closes the dialog, so the user stays on the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.attention));
            builder.setMessage(getResources().getString(R.string.empty_street_number));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    validateOtherFieldsAndContinue();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (number > 0 && number <= 99999) {
            // A number from 1 to 99999 goes straight on to the other checks, with no dialog.
            validateOtherFieldsAndContinue();
        }
        else {
            // The warning shows the untrimmed field text, not the trimmed value that was checked.
            String message = String.format(getResources().getString(R.string.invalid_street_number), addressNumberEditText.getText().toString());
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        validateOtherFieldsAndContinue();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }
    }

    /**
     * Runs the checks in a fixed order and shows only the first failure. If the typed number
     * differs from the stored one, ignoring case, it asks, and Yes jumps to confirmCall without
     * running the later checks. A null stored number counts as "", and the company checks expect
     * a request type to be set.
     */
    private void validateOtherFieldsAndContinue() {
        if(!(LangUtil.valueOrElse(request.getAddressNumber(), "").equalsIgnoreCase(addressNumberEditText.getText().toString().trim()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.attention));
            // The message names the typed number and the address field text.
            String message = String.format(getResources().getString(R.string.street_number_not_found), addressNumberEditText.getText().toString(), addressEditText.getText().toString());
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    confirmCall();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (StringUtils.isNullOrEmpty(request.getPayment())) {
            // Every request needs a payment, whatever its type.
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), "Selecione uma forma de pagamento.", "OK");
        }
        else if (CallTaxiPaymentActivity.isPaymentEticket(request.getPayment()) && StringUtils.isNullOrEmpty(request.getSenhaEticket())) {
            // E-ticket payments also require the e-ticket password to be set.
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.eticket_password_missing), "OK");
        }
        else if (CallTaxiPaymentActivity.isPaymentCreditCard(request.getPayment()) && !isCreditCardValid()) {
            // The credit card rules depend on config.forcarInformarCartao; see isCreditCardValid.
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), "Selecione um cartão de crédito.", "OK");
        }
        else if (request.getRequestType().equals("empresa") && config.showExtra1() && !isExtra1Valid()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), "Selecione um valor para o campo " + config.getExtra1(), "OK");
        }
        else if (request.getRequestType().equals("empresa") && config.showExtra2() && !isExtra2Valid()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), "Selecione um valor para o campo " + config.getExtra2(), "OK");
        }
        else if (request.getDate() != null && !isSelectedDateValid()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.minimum_date_warning), "OK");
        }
        else if (!isCarTypeValid()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.car_type_required), "OK");
        }
        else if (!isDriverLanguageValid()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.driver_lang_required), "OK");
        }
        else {
            confirmCall();
        }
    }

    private boolean isCreditCardValid() {
        boolean isValid;

        // When the config forces a card, the selected alias must exist in the local card
        // repository. Otherwise only the placeholder "select" label is rejected, and a null option
        // counts as "" and passes.
        if (config.forcarInformarCartao()) {
            isValid = new CreditCardRepository().findByAlias(request.getCreditCardOption()) != null;
        }
        else {
            String selectOption = getResources().getString(R.string.ccard_select);
            isValid = !(LangUtil.valueOrElse(request.getCreditCardOption(), "").equals(selectOption));
        }

        return isValid;
    }

    private boolean isExtra1Valid() {
        // Valid when a value is set and it is not the placeholder "select" label.
        return request.getExtra1() != null && !request.getExtra1().equals(getResources().getString(R.string.select));
    }

    private boolean isExtra2Valid() {
        return request.getExtra2() != null && !request.getExtra2().equals(getResources().getString(R.string.select));
    }

    private Date getBookingMinimumValidDate() {
        // Returns the current time plus 30 minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE);
        return calendar.getTime();
    }

    private boolean isSelectedDateValid() {
        // Uses a strict after, so a date exactly at the minimum is rejected.
        return request.getDate().after(getBookingMinimumValidDate());
    }

    private boolean isCarTypeValid() {
        return config.getCarTypeList().isEmpty() || !StringUtils.isNullOrEmpty(request.getCarType());
    }

    private boolean isDriverLanguageValid() {
        return config.getDriverLanguageList().isEmpty() || !StringUtils.isNullOrEmpty(request.getDriverLanguage());
    }

    private void showDateTimeDialog() {
        final Dialog dateTimeDialog = new Dialog(getActivity());
        final RelativeLayout dateTimeDialogView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker dateTimePicker = dateTimeDialogView.findViewById(R.id.DateTimePicker);
        Calendar calendar = Calendar.getInstance();
        // The picker starts at the already-booked date, or else at now plus 31 minutes, one minute
        // beyond the minimum.
        if (request.getDate() != null)
            calendar.setTime(request.getDate());
        else
            calendar.add(Calendar.MINUTE, BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE + 1);
        dateTimePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateTimePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        String timeFormatSetting = Settings.System.getString(getActivity().getContentResolver(), Settings.System.TIME_12_24);
        // Uses a 24-hour view unless the system setting is "12". A missing setting gives the
        // 12-hour view.
        boolean is24Hour = timeFormatSetting != null ? !timeFormatSetting.equals("12") : false;

        Button setDateTime = dateTimeDialogView.findViewById(R.id.SetDateTime);
        setDateTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing focus makes the picker commit any value still being edited before its
                // time is read.
                dateTimePicker.clearFocus();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE);
                Date minimumValidDate = calendar.getTime();
                // A time below the minimum shows a warning and keeps the dialog open so the user
                // can adjust it.
                if (dateTimePicker.getDateTimeMillis() < minimumValidDate.getTime())
                    AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.minimum_date_warning), "OK");
                else {
                    dateTimeDialog.dismiss();
                    request.setDate(new Date(dateTimePicker.getDateTimeMillis()));
                    showRequest();
                }
            }
        });

        Button cancelDateTime = dateTimeDialogView.findViewById(R.id.CancelDialog);
        AutofitHelper.create(cancelDateTime).setMaxLines(1);
        cancelDateTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateTimeDialog.cancel();
            }
        });

        Button resetDateTime = dateTimeDialogView.findViewById(R.id.ResetDateTime);
        resetDateTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset removes the booking, which makes the request immediate again.
                dateTimePicker.reset();
                dateTimeDialog.cancel();
                request.setDate(null);
                showRequest();
            }
        });

        dateTimePicker.setIs24HourView(is24Hour);
        // The no-title feature must be requested before setContentView, or the window rejects it.
        dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dateTimeDialog.setContentView(dateTimeDialogView);
        dateTimeDialog.show();
    }

    private void confirmCall() {
        // The confirmation address uses the field text only when the request has an address,
        // followed by the city and state.
        List<String> addressComponents = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(request.getAddress()))
            addressComponents.add(addressEditText.getText().toString());
        if (!StringUtils.isNullOrEmpty(request.getCity()))
            addressComponents.add(request.getCity());
        if (!StringUtils.isNullOrEmpty(request.getState()))
            addressComponents.add(request.getState());
        String formattedAddress = TextUtils.join(", ", addressComponents);
        String vehicleType = getVehicleTypeName();
        // Locale.US keeps the day and time digits in a fixed, locale-independent format inside the
        // message.
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        String message;
        // Booked requests get a confirmation that includes day and time; immediate ones do not.
        // Both append the same warning text.
        if (request.getDate() != null) {
            message = String.format(getResources().getString(R.string.request_schedule_confirmation), vehicleType, dayFormat.format(request.getDate()), timeFormat.format(request.getDate()), formattedAddress);
        } else {
            message = String.format(getResources().getString(R.string.request_confirmation), vehicleType, formattedAddress);
        }
        message += "\n\n" + getResources().getString(R.string.request_warning);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only Yes sends the request; No just closes the dialog.
                callTaxi();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private String getVehicleTypeName() {
        // The special option's name is used as the vehicle name only when it is selected and
        // contains "taxi" after accent removal and lowercasing. For example, "Táxi Executivo"
        // qualifies, while "Moto" falls back to the generic taxi string.
        return request.isTaxiEspecial() && StringUtils.removeAccents(config.getTaxiEspecial()).toLowerCase().contains("taxi") ? config.getTaxiEspecial() : getString(R.string.taxi);
    }

    private void callTaxi() {
        // The favorite is saved before sending, so it is kept even if the call later fails. It is
        // saved only when the box is checked and a name was typed.
        if (favoriteCheckBox.isChecked() && !favoriteEditText.getText().toString().equals("")) {
            FavoriteAddress favorite = new FavoriteAddress(favoriteEditText.getText().toString(), originAddress, addressNumberEditText.getText().toString());
            favorite.setReference(referenceEditText.getText().toString());
            new FavoriteAddressRepository().addFavorite(favorite);
        }

        // Field texts are copied back onto the request right before sending, so the request
        // carries exactly what is on screen.
        request.setAddress(addressEditText.getText().toString());
        request.setAddressNumber(addressNumberEditText.getText().toString());
        request.setReference(referenceEditText.getText().toString());

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getResources().getString(R.string.call_taxi_wait));
        // The non-cancelable spinner stays until one of the callbacks dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        TaxifoneServiceClientFactory.create().call(request, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                // The answer can arrive after the screen was rotated or closed; the detached
                // fragment then leaves it alone.
                if (getActivity() == null)
                    return;
                dialog.dismiss();
                TaxiCallResponse taxiCallResponse = (TaxiCallResponse) response;
                // An authentication error sends the user to login and closes this screen.
                if (taxiCallResponse.isStatusAuthenticationError()) {
                    Activity activity = getActivity();
                    Toast.makeText(activity, R.string.auth_error_log_in_again, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
                else if (taxiCallResponse.getStatus().equals("1")) {
                    TaxifoneClientApplication.State.NewRequest.cleanData = true;
                    // An immediate call closes this screen and opens the call status screen.
                    if (request.getDate() == null) {
                        getActivity().finish();
                        new ApplicationNavigator(getActivity()).showCallStatusScreen();
                    } else {
                        // A booked call increments the booking count in the stored config, re-read
                        // from preferences and not the field. For example, "2" becomes "3".
                        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
                        Integer bookedRequestsQuantity = config.getQtdePedidosAgendadosAsInt();
                        config.setQtdePedidosAgendados(Integer.valueOf(++bookedRequestsQuantity).toString());
                        PreferencesUtils.setObject("config", config);

                        // Shows the booking code and notes returned by the service. OK closes the
                        // screen.
                        String message = String.format(getResources().getString(R.string.request_schedule_code), taxiCallResponse.getCode(), taxiCallResponse.getObs());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.request_schedule_success);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
                        builder.create().show();
                    }
                }
                else {
                    // Any other status shows the service's error text.
                    String message = String.format(getResources().getString(R.string.request_error), taxiCallResponse.getError());
                    AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), message, "OK");
                }
            }

            @Override
            public void onFailure(String error) {
                // A failure in the call shows a generic service-unavailable message, and the
                // request stays on screen so it can be sent again.
                if (getActivity() == null)
                    return;
                dialog.dismiss();
                AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.msg_service_unavailable), "OK");
            }
        });
    }

}
