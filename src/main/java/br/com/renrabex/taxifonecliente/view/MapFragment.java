/*
 * Runs the map screen where the user picks a pickup origin, from the device location, address
 * search, favorites or an externally edited address, and optionally a destination, then sees an
 * optional price estimate and goes on to the call screen. Device fixes arrive through the
 * LocationListener callbacks into one field per provider, and getLocation chooses between them;
 * the origin and the last fix are static, so every instance shares them. setOrigin and
 * setDestination update the labels and ask the map manager to draw one or both points. When both
 * points exist and config allows it, they also run the ride-cost task, whose result showPrice
 * renders in config's ride-cost mode. A Handler drives the periodic taxi radar and the location
 * retries; onPause drops everything it has pending and onResume starts the radar again.
 */
package br.com.renrabex.taxifonecliente.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.GPSUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.GeocodeActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.geocode.EasyGeoCodeAsyncTask;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.model.ModelLocator;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.OriginNonStandardResponse;
import br.com.renrabex.taxifonecliente.remote.model.RadarResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.view.adapter.FavoriteAddressAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapFragment extends Fragment implements LocationListener, GoogleApiClient.ConnectionCallbacks {

    public static final String TAG = MapFragment.class.getName();
    public static final String FRAGMENT_TAG = MapFragment.class.getName();

    /**
     * Request code for the runtime location permission prompt, checked again in
     * onRequestPermissionsResult; it is separate from the activity-result codes below, even though
     * it has the same value.
     */
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;

    /**
     * Minimum time and distance between location updates, passed to every requestLocationUpdates
     * call in setUpLocationManager.
     */
    private static final long MIN_TIME_BW_UPDATES = 5000; // 5 seg
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 metros
    /**
     * Request codes that let onActivityResult tell whether the address search was opened for the
     * origin or for the destination.
     */
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 0;
    private static final int REQUEST_CODE_SEARCH_DESTINATION = 1;
    /**
     * Preferences key holding the epoch-millisecond time of the last location read; getLocation
     * and showFavoritesDialog write it, and onResume reads it.
     */
    public static final String LOCATION_LAST_UPDATE_TIME_PREFS_KEY = "LOCATION_LAST_UPDATE_TIME_PREFS_KEY";

    /**
     * Static, so the last fix and the chosen origin outlive this fragment instance and are seen by
     * getLastLatLng and by any new instance.
     */
    private static LatLng lastLatLng;
    private static Address origin;

    /**
     * Provider flags refreshed by setUpLocationManager; canGetLocation becomes true once either
     * provider is found enabled, and onStart uses it to decide whether to retry.
     */
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    private boolean canGetLocation = false;

    /**
     * Created once in onCreateView and kept across view recreation; all map drawing, zooming and
     * radar data go through it.
     */
    private AddressSelectionMapManager mapManager;

    /**
     * Latest fix from each provider, filled by onLocationChanged and seeded with the last known
     * location; getLocation picks between them.
     */
    private Location gpsLocation;
    private Location networkLocation;
    private LocationManager locationManager;
    private Address destination;
    private Button callTaxiButton;

    private FrameLayout clearDestinationLayout;
    private ImageButton favoriteImageButton;
    private ImageButton myLocationImageButton;
    /**
     * Loaded from preferences in onCreateView; it controls the map type, radar period, ride-cost
     * mode, discounts and whether prices are calculated.
     */
    private ConfigResponse config;

    private TextView originDescriptionTextView;
    private TextView destinationDescriptionTextView;

    private TextView originHintTextView;
    private TextView originTitleTextView;

    private TextView destinationHintTextView;
    private TextView destinationTitleTextView;
    private LinearLayout estimationLayout;
    private LinearLayout estimationSelectableLayout;
    private TextView priceTitleTextView;
    private TextView priceTextView;
    private TextView distanceTextView;
    private TextView timeTextView;
    /**
     * Origin and ride details that accumulate as the user picks points and prices are calculated;
     * it is handed to the call screen in showConfirmCall.
     */
    private String reference;
    private TextView priceOrMoreTextView;
    private ProgressDialog loadingProgressDialog;

    private CallTaxiRequest request;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Main-thread handler created in onCreate; the radar loop and the location retries post
     * through it, and onPause removes all its callbacks and messages.
     */
    private Handler handler;
    private TextView etaMinsTextView;
    /**
     * Keeps the radar loop going; it is set by startUpdatingRadar and cleared by
     * stopUpdatingRadar, and updateRadarRunnable checks it before doing work.
     */
    private boolean shouldUpdateRadar;
    /**
     * GPS-settings dialog state: isShowingGpsSettingsDialog stops onStart from retrying while the
     * dialog is up, and didGoToGpsSettings makes the next onStart retry the location after the
     * user comes back from system settings.
     */
    private boolean isShowingGpsSettingsDialog;
    private boolean didGoToGpsSettings;
    private boolean didDismissGpsSettingsDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A message passed to the hosting activity is shown in a dialog when a login already
        // happened in this session; otherwise it is forwarded to the login screen, with clear-top,
        // to be shown there.
        if (getActivity().getIntent().hasExtra(MapActivity.EXTRA_IN_MESSAGE)) {
            String message = getActivity().getIntent().getStringExtra(MapActivity.EXTRA_IN_MESSAGE);
            if(TaxifoneClientApplication.getLoginDoneInCurrentSession()) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.message).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                Intent intent = new Intent(getActivity(), LoginTabsActivity.class);
                intent.putExtra(LoginTabsActivity.EXTRA_IN_MESSAGE, message);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        // Created here rather than in a field initializer so it binds to the looper of the thread
        // running onCreate, the main thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        // Config is reread from preferences on every view creation, but the map manager is built
        // only once, from the map type read the first time.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);
        if (mapManager == null) {
            String mapType = config.getMapType();
            if (mapType.equals("native")) {
                View cross = view.findViewById(R.id.cross_lines);
                // failures of the reflective call are ignored
                try {
                    Method method = View.class.getMethod("setLayerType", int.class, null);
                    method.invoke(cross, new Object[] { null });
                } catch (Throwable t) {
                }
            }
            mapManager = AddressSelectionMapManager.create(this, mapType);
        }

        // Runs on every view creation, including when the manager was already kept from an earlier
        // view.
        mapManager.onCreateView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The Places client is connected in onStart and disconnected in onStop; the connection
        // callbacks below do nothing.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .build();

        // Views are looked up on the activity rather than on the inflated fragment view, so the
        // activity must already hold this layout, which is why this runs in onActivityCreated.
        originHintTextView = getActivity().findViewById(R.id.originHintTextView);
        originTitleTextView = getActivity().findViewById(R.id.originTitleTextView);
        originDescriptionTextView = getActivity().findViewById(R.id.originDescriptionTextView);
        destinationHintTextView = getActivity().findViewById(R.id.destinationHintTextView);
        destinationTitleTextView = getActivity().findViewById(R.id.destinationTitleTextView);
        destinationDescriptionTextView = getActivity().findViewById(R.id.destinationDescriptionTextView);
        estimationLayout = getActivity().findViewById(R.id.estimationLayout);
        estimationSelectableLayout = getActivity().findViewById(R.id.estimationSelectableLayout);
        priceTitleTextView = getActivity().findViewById(R.id.priceTitleTextView);
        priceTextView = getActivity().findViewById(R.id.priceTextView);
        priceOrMoreTextView = getActivity().findViewById(R.id.priceOrMoreTextView);
        distanceTextView = getActivity().findViewById(R.id.distanceTextView);
        timeTextView = getActivity().findViewById(R.id.timeTextView);
        favoriteImageButton = getActivity().findViewById(R.id.favoriteImageButton);
        myLocationImageButton = getActivity().findViewById(R.id.myLocationImageButton);
        etaMinsTextView = getActivity().findViewById(R.id.etaMinsTextView);
        callTaxiButton = getActivity().findViewById(R.id.callTaxiButton);
        // A fresh request per activity creation; later steps fill in the route distance, time,
        // fare values and origin.
        request = new CallTaxiRequest();

        // Passing null titles puts both rows into the hint state until an address is chosen.
        setOriginTitleAndDescription(null, null);
        getActivity().findViewById(R.id.originLayout).setOnClickListener((View view) -> showOriginSearch());
        setDestinationTitleAndDescription(null, null);
        getActivity().findViewById(R.id.destinationLayout).setOnClickListener((View v) -> showDestinationSearch());
        getActivity().findViewById(R.id.clearDestinationLayout).setOnClickListener((View v) -> setDestination(null));
        favoriteImageButton.setOnClickListener((View v) -> showFavoritesDialog());
        myLocationImageButton.setOnClickListener((View v) -> getCurrentLocationAndShow());

        estimationLayout.setVisibility(View.GONE);
        // Tapping the estimate recalculates the cost with both the estimation dialog and the
        // city-without-values dialog turned on.
        estimationSelectableLayout.setOnClickListener((View view) -> {
            calculateAndChangeRideCost(true, true);
        });

        getActivity().findViewById(R.id.zoomInButton).setOnClickListener((View v) -> mapManager.zoomIn());
        getActivity().findViewById(R.id.zoomOutButton).setOnClickListener((View v) -> mapManager.zoomOut());

        // One specific company code drops the button's icons and uses a different label.
        if (getResources().getString(R.string.company_code).equals("0089")) {
            callTaxiButton.setCompoundDrawables(null, null, null, null);
            callTaxiButton.setText(R.string.call);
        }

        etaMinsTextView.setText("Embarque");
        callTaxiButton.setOnClickListener((View view) -> proceed());

        // Location listening starts at once when fine location is already granted; otherwise the
        // prompt asks for fine and coarse, and onRequestPermissionsResult continues from there.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setUpLocationManager();

        } else {
            String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            requestPermissions(permissions, PERMISSION_REQUEST_ACCESS_LOCATION);
        }
    }

    /**
     * An empty or null title switches the row back to its hint and clears both texts; otherwise
     * the title shows and the description row appears only when it has text.
     */
    private void setTitleAndDescription(TextView hintTextView, TextView titleTextView, TextView descriptionTextView, String titleValue, String descriptionValue) {
        if (StringUtils.isNullOrEmpty(titleValue)) {
            hintTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
            titleTextView.setText("");
            descriptionTextView.setText("");
        } else {
            hintTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(!StringUtils.isNullOrEmpty(descriptionValue) ? View.VISIBLE : View.GONE);
            titleTextView.setText(titleValue);
            descriptionTextView.setText(StringUtils.isNullOrEmpty(descriptionValue) ? "" : descriptionValue);
        }
    }

    private void setOriginTitleAndDescription(String titleValue, String descriptionValue) {
        setTitleAndDescription(originHintTextView, originTitleTextView, originDescriptionTextView, titleValue, descriptionValue);
    }

    private void setDestinationTitleAndDescription(String titleValue, String descriptionValue) {
        setTitleAndDescription(destinationHintTextView, destinationTitleTextView, destinationDescriptionTextView, titleValue, descriptionValue);
    }

    /**
     * Proceeding needs a chosen origin; without one only a toast appears.
     */
    private void proceed() {
        if (origin != null) {
            checkOriginAndCallTaxi();

        } else {
            AppUtils.showToastLong(getActivity(), getResources().getString(R.string.incorrect_address));
        }
    }

    /**
     * Origins in a standard city go straight to the confirm screen with no config override; other
     * origins are first checked with the server.
     */
    private void checkOriginAndCallTaxi() {
        if (AddressService.isStandardCity(origin, config)) {
            showConfirmCall(null);

        } else {
            getOriginNonStandardAndCallTaxi();
        }
    }

    /**
     * Asks the server about an origin outside the standard city. On success it copies every
     * non-empty override from the response onto a fresh config read from preferences, so the
     * stored config and the config field stay unchanged, and passes that copy to the confirm
     * screen. A discount value of "0" is stored as null.
     */
    private void getOriginNonStandardAndCallTaxi() {
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        // Shared error path: it shows a non-cancelable alert with the given text and returns null
        // only to satisfy the Function type.
        Function<String, Void > handleError = msg -> {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false).setTitle(R.string.attention)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null).show();
            return null;
        };

        // The network call runs on the io scheduler and the subscriber, failures included, on the
        // main thread. The loading dialog helpers post to the main looper themselves, so
        // doOnSubscribe and doFinally may fire from any thread.
        Observable.fromCallable(() -> TaxifoneServiceClientFactory.create().originNonStandard(origin, loginRequest))
                .doOnSubscribe((Disposable d) -> {
                    showLoadingProgressDialog();
                })
                .doFinally(() -> dismissLoadingProgressDialog())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((OriginNonStandardResponse originNonStandardResponse) -> {
                    try {
                        if (originNonStandardResponse != null && originNonStandardResponse.isStatusSuccess()) {
                            // Read again from preferences instead of using the config field, so
                            // the overrides below reach only this call.
                            ConfigResponse confirmCallConfig = PreferencesUtils.getObject("config", ConfigResponse.class);
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getDesconto())) {
                                confirmCallConfig.setDesconto(originNonStandardResponse.getDesconto());
                            }
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getDescontoMsg())) {
                                confirmCallConfig.setDescontoMsg(originNonStandardResponse.getDescontoMsg());
                            }
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getDescontoValor())) {
                                confirmCallConfig.setDescontoValor(originNonStandardResponse.getDescontoValor().equals("0") ? null : originNonStandardResponse.getDescontoValor());
                            }
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getFixedPrice())) {
                                confirmCallConfig.setFixedPrice(originNonStandardResponse.getFixedPrice());
                            }
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getRideCostDescrParticular())) {
                                confirmCallConfig.setRideCostDescrParticular(originNonStandardResponse.getRideCostDescrParticular());
                            }
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getRideCostDescrCompany())) {
                                confirmCallConfig.setRideCostDescrCompany(originNonStandardResponse.getRideCostDescrCompany());
                            }

                            // A server message is shown first, and the confirm screen opens only
                            // when the user presses OK.
                            if (!StringUtils.isNullOrEmpty(originNonStandardResponse.getMsg())) {
                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false).setTitle(R.string.attention)
                                        .setMessage(originNonStandardResponse.getMsg())
                                        .setPositiveButton(android.R.string.ok, (DialogInterface dialogInterface, int i) -> {
                                            showConfirmCall(confirmCallConfig);
                                        }).show();
                            } else {
                                showConfirmCall(confirmCallConfig);
                            }

                        } else {
                            // A null response shows the generic service-unavailable text; a
                            // response that is not successful shows its own error.
                            handleError.apply(originNonStandardResponse == null
                                    ? getString(R.string.msg_service_unavailable)
                                    : originNonStandardResponse.getError());
                        }
                    } catch (Exception ex) {
                        // Exceptions thrown while handling a response are only logged and skip the
                        // error dialog, which covers only network failures and responses that are
                        // null or not successful.
                        Log.e(TAG, "erro inesperado", ex);
                    }
                }, (Throwable ex) -> {
                    handleError.apply(getString(R.string.msg_service_unavailable));
                });
    }

    /**
     * A null config means the confirm screen has no per-origin overrides; the destination may be
     * null when none was chosen.
     */
    private void showConfirmCall(ConfigResponse confirmCallConfig) {
        request.setOrigin(origin);
        CallTaxiActivity.show(request, origin, destination, confirmCallConfig, getContext());
    }

    private void showOriginSearch() {
        try {
            Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
            // The search starts from the current origin, or from the latest device fix when there
            // is no origin; with neither, it opens with no base location.
            if (origin != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, origin);
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(origin.getLatitude(), origin.getLongitude()));

            } else {
                LatLng currentLatLng = getLocation();
                if (currentLatLng != null) {
                    // This extra uses GeocodeActivity's key, while the branch above uses
                    // AddressSearchActivity's.
                    intent.putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, currentLatLng);
                }
            }

            startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);

        } catch (Exception ex) {
            // Any failure while building or starting the search shows only a short toast.
            Toast.makeText(getActivity(), "Não foi possível obter localização.", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDestinationSearch() {
        try {
            Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
            // The base location is chosen in priority order: the existing destination with its
            // address, then the origin's coordinates, then the latest device fix.
            if (destination != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, destination);
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(destination.getLatitude(), destination.getLongitude()));
            } else if (origin != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(origin.getLatitude(), origin.getLongitude()));
            } else {
                LatLng currentLatLng = getLocation();
                if (currentLatLng != null) {
                    intent.putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, currentLatLng);
                }
            }

            startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);

        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Não foi possível obter localização.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One step of the radar loop. While the map is not loaded it checks again after radarTimer
     * seconds, e.g. 10 gives 10000 ms. Once loaded, it hands off to the map manager; the next run
     * is posted by updateRadarAndScheduleNewExecution when its request finishes.
     */
    private Runnable updateRadarRunnable = new Runnable() {
        @Override
        public void run() {
            if (shouldUpdateRadar) {
                try {
                    if (!mapManager.isMapLoaded()) {
                        // radarTimer is in seconds and is converted to milliseconds for
                        // postDelayed.
                        handler.postDelayed(this, config.getRadarTimer().intValue() * 1000);
                    } else {
                        mapManager.getDataForRadarAndExecute();
                        etaMinsTextView.setText("embarque em");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "erro inesperado", ex);
                }
            }
        }
    };

    /**
     * Fetches the cars near the map center on a background thread, with the radius truncated to
     * int and a fixed limit of 50, then draws them and the boarding ETA on the main thread. A
     * failed request returns null, and reading that null throws inside the try below, so it is
     * only logged.
     */
    public void updateRadarAndScheduleNewExecution(final int zoom, final double centerLat, final double centerLng, final double radius) {
        Log.d(TAG, "atualizando radar...");
        new AsyncTask<Void, Void, RadarResponse>() {
            boolean isError;

            @Override
            protected RadarResponse doInBackground(Void... params) {
                RadarResponse response = null;
                try {
                    response = TaxifoneServiceClientFactory.create().radar(centerLat, centerLng, (int)radius, 50);

                } catch (Exception ex) {
                    Log.e(TAG, "erro ao atualizar radar", ex);
                }

                return response;
            }

            @Override
            protected void onPostExecute(RadarResponse result) {
                try {
                    if (!StringUtils.isNullOrEmpty(result.getCarlist())) {
                        // The car list text is wrapped in brackets before it goes to the map
                        // manager.
                        mapManager.showTaxis("[" + result.getCarlist() + "]");
                    }

                    // Shows the ETA with a " min" suffix, e.g. "7 min", or "? min" when the server
                    // sent none.
                    etaMinsTextView.setText(StringUtils.isNullOrEmpty(result.getEta()) ? "? min" : result.getEta() + " min");

                } catch (Exception ex) {
                    Log.e(TAG, "erro inesperado", ex);
                }

                // Posted whatever the outcome, so the loop keeps going until stopUpdatingRadar
                // removes it or onPause clears the handler.
                handler.postDelayed(updateRadarRunnable, config.getRadarTimer().intValue() * 1000);
            }
        }.execute();
    }

    /**
     * A null or zero radarTimer turns the radar off. Stopping first removes any pending run, so
     * two loops never overlap, and the first run is posted immediately.
     */
    public void startUpdatingRadar() {
        if (config.getRadarTimer() == null || config.getRadarTimer().intValue() == 0) {
            return;
        }

        stopUpdatingRadar();

        if (config.getRadarTimer() != null) {
            shouldUpdateRadar = true;
            handler.post(updateRadarRunnable);
        }
    }

    private void stopUpdatingRadar() {
        handler.removeCallbacks(updateRadarRunnable);
        shouldUpdateRadar = false;
    }

    /**
     * Shows the latest fix as origin without the extra flag the other callers pass; with no fix
     * yet it does nothing.
     */
    private void getCurrentLocationAndShow() {
        LatLng latLng = getLocation();
        if (latLng != null) {
            mapManager.showOrigin(latLng, false);
        }
    }

    /**
     * Starts the retry chain at attempt 1 with no progress dialog to dismiss.
     */
    private void tryGetCurrentLocationAndShowUpToMaxTimes() {
        tryGetCurrentLocationAndShow(1, null);
    }

    /**
     * Every 1000 ms it registers for location again and reads the latest fix. Attempts 1 to 5 try;
     * the sixth run stops and dismisses the dialog. A fix found early shows the origin and ends
     * the chain. onPause's handler clear cancels any pending attempt.
     */
    private void tryGetCurrentLocationAndShow(final int currentTry, final ProgressDialog progressDialog) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (currentTry > 5) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                } else {
                    Log.i(TAG, "tentando obter localização; tentativa " + currentTry);
                    setUpLocationManager();
                    LatLng latLng = getLocation();
                    if (latLng == null) {
                        tryGetCurrentLocationAndShow(currentTry + 1, progressDialog);

                    } else {
                        mapManager.showOrigin(latLng);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        };

        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_LOCATION) {
            // Only the first entry of the result arrays is checked; granting either fine or coarse
            // location there counts as granted.
            if (permissions.length >= 1
                && (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setUpLocationManager();
                getCurrentLocationAndShow();

            } else {
                Toast.makeText(getActivity(), "Permissão para obter localização negada. Não será possível exibir localização atual do dispositivo.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
        mapManager.onStart();
        // Coming back from system location settings starts location retries; otherwise the GPS
        // dialog appears when the GPS provider is off.
        if (didGoToGpsSettings) {
            didGoToGpsSettings = false;
            tryGetCurrentLocationAndShowUpToMaxTimes();
        } else {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                showGpsSettingsDialog();
            }
        }
        // A retry chain also starts when no provider has been found enabled yet, unless the GPS
        // dialog is still showing.
        if (!canGetLocation && !isShowingGpsSettingsDialog) {
            tryGetCurrentLocationAndShowUpToMaxTimes();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        LatLng currentLatLng = getLocation();

        // A global flag asks for a clean screen: recenter on the latest fix, clear the
        // destination, then reset the flag so this runs once.
        if (TaxifoneClientApplication.State.NewRequest.cleanData) {
            if (currentLatLng != null) {
                mapManager.showOrigin(currentLatLng);
            }
            setDestination(null);
            TaxifoneClientApplication.State.NewRequest.cleanData = false;

        } else {
            long locationLastUpdateTime = PreferencesUtils.getLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY);
            // Recenters on the device location when the stored read time is set and more than 1000
            // * 60 * 5 = 300000 ms (five minutes) old; otherwise any address edited elsewhere is
            // applied.
            if (locationLastUpdateTime != 0 && (new Date().getTime() - locationLastUpdateTime) > (1000 * 60 * 5)) {

                if (currentLatLng != null) {
                    mapManager.showOrigin(currentLatLng);
                }

            } else {
                updateAddressIfNeeded();
            }
        }

        List<FavoriteAddress> favorites = new FavoriteAddressRepository().listWithPreLoaded();
        // The favorites button shows only when the repository, preloaded entries included, has at
        // least one address.
        favoriteImageButton.setVisibility(favorites.isEmpty() ? View.GONE : View.VISIBLE);

        if (origin == null) {
            getCurrentLocationAndShow();
        }

        startUpdatingRadar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending callback on the handler, both the radar runs and the location
        // retries, before the radar flag is cleared.
        handler.removeCallbacksAndMessages(null);

        stopUpdatingRadar();
    }

    /**
     * Applies an address edited elsewhere and stored in ModelLocator. It builds a text such as
     * "Street, 10, District, Area, State", where only the first two parts are always included,
     * geocodes it near the current origin, and on a hit makes the first result the origin. The
     * shared field is cleared right after the task starts, so each edit is applied once.
     */
    private void updateAddressIfNeeded() {
        if (ModelLocator.addressModified != null) {

            Address address = ModelLocator.addressModified;

            StringBuffer addressText = new StringBuffer();

            String thoroughfare = address.getThoroughfare();
            String subThoroughfare = address.getSubThoroughfare();
            String neighborhood = address.getSubLocality();
            String subAdminArea = address.getSubAdminArea();
            String adminArea = address.getAdminArea();

            addressText.append(thoroughfare).append(", ").append(subThoroughfare);

            if (!StringUtils.isNullOrEmpty(neighborhood)) {
                addressText.append(", ").append(neighborhood);
            }

            if (!StringUtils.isNullOrEmpty(subAdminArea)) {
                addressText.append(", ").append(subAdminArea);
            }

            if (!StringUtils.isNullOrEmpty(adminArea)) {
                addressText.append(", ").append(adminArea);
            }

            final ProgressDialog progressDialog = new ProgressDialog(getActivity(), 0);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(getResources().getString(R.string.loading));

            EasyGeoCodeAsyncTask geoCodeAsynctask = new EasyGeoCodeAsyncTask(getActivity(), new EasyGeoCodeAsyncTask.EasyGeoCodeResultHandle() {
                @Override
                public void onPreExecute() {
                    progressDialog.show();

                }

                @Override
                public void onPostExecute(Boolean result, List<Address> addresses) {
                    if (result && addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);

                        LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                        mapManager.showOrigin(latLng);
                        setOrigin(address);

                    }

                    // Dismissed whatever the result, so a failed lookup doesn't leave the
                    // non-cancelable dialog up.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, new LatLng(origin.getLatitude(), origin.getLongitude()));

            geoCodeAsynctask.execute(addressText.toString());

            ModelLocator.addressModified = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SEARCH_ADDRESS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    origin = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                    if (origin != null) {
                        setOrigin(origin);
                    }
                }
                break;

            case REQUEST_CODE_SEARCH_DESTINATION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    destination = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                    if (destination != null) {
                        setDestination(destination);
                    }
                }
                break;
        }
    }

    /**
     * Prices the route from origin to destination, so both must be set. The task starts with both
     * dialogs off; on success it stores distance, time and fare values on the request and shows
     * the price. Only then does it turn on the dialogs the caller asked for and show them, titled
     * with the price title that showPrice just set.
     */
    private void calculateAndChangeRideCost(boolean showEstimationDialog, boolean showCityWithoutValuesDialog) {

        CalculateRideCostAsyncTask task = new CalculateRideCostAsyncTask(getActivity(), config)
                .setOriginAddress(origin).setDestination(new LatLng(destination.getLatitude(), destination.getLongitude()))
                .setShowCityWithoutValuesDialog(false).setShowEstimationDialog(false)
                .setOnSuccess((CalculateRideCostAsyncTask finishedTask) -> {
                    try {
                        request.setRouteDistanceInKm(finishedTask.getDistanceAndTime().distanceInKm);
                        request.setRouteTimeInMinutes(finishedTask.getDistanceAndTime().timeInMinutes);
                        request.setValorBandeiradaResponse(finishedTask.getValorBandeiradaResponse());
                        showPrice(finishedTask);
                        finishedTask.setShowEstimationDialog(showEstimationDialog);
                        finishedTask.setShowCityWithoutValuesDialog(showCityWithoutValuesDialog);
                        finishedTask.setEstimationDialogTitle(priceTitleTextView.getText());
                        finishedTask.showDialogs();
                    } catch (Exception ex) {
                        Log.e(TAG, "erro inesperado", ex);
                    }
                });

        task.execute();
    }

    /**
     * The car calculator is used when present, then the motorcycle one. The ride-cost mode comes
     * from config, with empty meaning "hidden"; an unknown mode matches no case and leaves the
     * estimate layout as it was.
     */
    private void showPrice(CalculateRideCostAsyncTask task) throws Exception {
        PriceCalculator priceCalculator = null;
        if (task.getCarCalculator() != null) {
            priceCalculator = task.getCarCalculator();

        } else if (task.getMotorcycleCalculator() != null) {
            priceCalculator = task.getMotorcycleCalculator();
        }

        String rideCost = StringUtils.isNullOrEmpty(config.getRideCost()) ? "hidden" : config.getRideCost();
        switch (rideCost) {
            case "hidden":
                estimationLayout.setVisibility(View.GONE);
                break;

            case "range":
                showPriceRange(priceCalculator);
                break;

            case "fixed_with_discount":
                showPriceFixedWithDiscount(priceCalculator);
                break;

            case "fixed_without_discount":
                showPriceFixedWithoutDiscount(priceCalculator);
                break;

            case "estimation_with_discount":
                showPriceEstimationWithDiscount(priceCalculator);
                break;

            case "estimation_without_discount":
                showPriceEstimationWithoutDiscount(priceCalculator);
                break;
        }

        // Distance and time are filled only when some mode made the estimate visible. For example
        // 3.14 km gives "3.1 km", or "3.1 km*" when the distance is a straight line, and 12
        // minutes gives "12 mins", all in the current locale.
        if (estimationLayout.getVisibility() == View.VISIBLE) {
            DistanceAndTime dto = task.getDistanceAndTime();
            String distanceText = String.format(LocaleUtil.getCurrent(getContext()), "%.1f km", dto.distanceInKm);
            if (dto.isStraightLine) {
                distanceText += "*";
            }
            distanceTextView.setText(distanceText);
            timeTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "%d mins", dto.timeInMinutes));
        }
    }

    /**
     * Builds the price title. The discount text is filled only when the caller allows a discount
     * and the calculator has one: the formatted discount value when config shows it, otherwise a
     * generic "with discount" suffix. The fixed-price title needs both fixedPriceForRange and
     * config's fixed-price flag; otherwise the estimated title is used. The result is rendered as
     * HTML.
     */
    private void showPriceTitleWithDiscount(PriceCalculator priceCalculator, boolean fixedPriceForRange, boolean discount) {
        boolean hasDiscount = priceCalculator.isHasDiscount();
        String discountText = "";
        if (config.isExibirDescontoValor()) {
            String discountStr = priceCalculator.formatDiscountValue(LocaleUtil.getCurrent(getContext()));
            if (discount && hasDiscount) {
                discountText = getString(R.string.price_title_discount, discountStr);
            }
        } else {
            if (discount && hasDiscount) {
                discountText = String.format(" %s", getString(R.string.with_discount));
            }
        }
        int priceTitleId = fixedPriceForRange && config.isFixedPrice() ? R.string.price_title_fixed : R.string.price_title_estimated;
        // For one specific company code, fixed prices turn the title red.
        if (getResources().getString(R.string.company_code).equals("0011") && config.isFixedPrice()) {
            priceTitleTextView.setTextColor(Color.RED);
        }
        String priceTitleText = getString(priceTitleId, discountText);
        priceTitleTextView.setText(Html.fromHtml(priceTitleText));
    }

    /**
     * With a discount it shows the discounted and the full cost as a range, e.g. 18.5 and 22.0
     * become "R$18.50 - R$22.00" with the locale's decimal separator; equal values or no discount
     * show a single price. The title is always the estimated one, with no discount text.
     */
    private void showPriceRange(PriceCalculator priceCalculator) throws Exception {
        Double price1 = null;
        Double price2 = null;
        if (priceCalculator.isHasDiscount()) {
            price1 = priceCalculator.getCost(new Date(), true);
            price2 = priceCalculator.getCost(new Date(), false);

        } else {
            price1 = priceCalculator.getCost(new Date(), false);
        }
        showPriceTitleWithDiscount(priceCalculator, false, false);
        if (price2 == null || price2.doubleValue() == price1.doubleValue()) {
            priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price1));
        } else {
            priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f - R$%.2f", price1, price2));
        }

        // The "or more" note is hidden only when config marks prices as fixed.
        priceOrMoreTextView.setVisibility(config.isFixedPrice() ? View.GONE : View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the discount when the calculator has one, and lets the title show the fixed-price
     * wording and the discount.
     */
    private void showPriceFixedWithDiscount(PriceCalculator priceCalculator)  throws Exception {
        boolean hasDiscount = priceCalculator.isHasDiscount();
        Double price = priceCalculator.getCost(new Date(), hasDiscount);
        showPriceTitleWithDiscount(priceCalculator, true, true);
        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price));
        priceOrMoreTextView.setVisibility(config.isFixedPrice() ? View.GONE : View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Full price with no discount, and a title that may say fixed but never mentions a discount.
     */
    private void showPriceFixedWithoutDiscount(PriceCalculator priceCalculator)  throws Exception {
        Double price = priceCalculator.getCost(new Date(), false);
        showPriceTitleWithDiscount(priceCalculator, true, false);
        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price));
        priceOrMoreTextView.setVisibility(config.isFixedPrice() ? View.GONE : View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Estimation modes always show the "or more" note, whatever the fixed-price flag says.
     */
    private void showPriceEstimationWithDiscount(PriceCalculator priceCalculator)  throws Exception {
        boolean hasDiscount = priceCalculator.isHasDiscount();
        Double price = priceCalculator.getCost(new Date(), hasDiscount);
        showPriceTitleWithDiscount(priceCalculator, false, true);
        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price));
        priceOrMoreTextView.setVisibility(View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceEstimationWithoutDiscount(PriceCalculator priceCalculator)  throws Exception {
        Double price = priceCalculator.getCost(new Date(), false);
        showPriceTitleWithDiscount(priceCalculator, false, false);
        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "R$%.2f", price));
        priceOrMoreTextView.setVisibility(View.VISIBLE);
        estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showFavoritesDialog() {
        // Opening favorites counts as a location read for onResume's five-minute check.
        PreferencesUtils.setLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY, new Date().getTime());

        FavoriteAddressRepository favoriteAddressRepository = new FavoriteAddressRepository();
        final List<FavoriteAddress> addresses = favoriteAddressRepository.listWithPreLoaded();
        final FavoriteAddressAdapter adapter = new FavoriteAddressAdapter(getActivity(), R.layout.favorite_list_row, addresses);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.my_favorites);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Picking a favorite makes it the origin, recenters the map on it, and then
                // attaches the favorite's name and reference as extras on the origin Address under
                // the keys below.
                if (index >= 0 && addresses != null) {
                    dialog.dismiss();

                    FavoriteAddress favoriteAddress = addresses.get(index);
                    origin = favoriteAddress.getAddress();
                    setOrigin(origin);
                    LatLng latLng = new LatLng(origin.getLatitude(), origin.getLongitude());

                    mapManager.showOrigin(latLng, true);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EXTRA_FAVORITE_ADDRESS_NAME", favoriteAddress.getName());
                    bundle.putSerializable("EXTRA_FAVORITE_ADDRESS_REFERENCE", favoriteAddress.getReference());
                    origin.setExtras(bundle);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Also writes the static origin shared by all instances. The call button is enabled only when
     * the formatted address is non-empty. formatAddress also prefers the feature name, so when one
     * exists it is both the title and the description. origin must be non-null, since its fields
     * are read directly.
     */
    public void setOrigin(Address origin) {
        this.origin = origin;
        String addressText = formatAddress(this.origin);
        callTaxiButton.setEnabled(!addressText.isEmpty());

        if (!StringUtils.isNullOrEmpty(origin.getFeatureName())) {
            setOriginTitleAndDescription(origin.getFeatureName(), addressText);

        } else {
            setOriginTitleAndDescription(addressText, null);
        }

        if (!StringUtils.isNullOrEmpty(origin.getAdminArea())) {
            // The origin's admin area, when present, becomes the application's current state.
            TaxifoneClientApplication.setCurrentState(origin.getAdminArea());
        }

        LatLng latLngOrigin = new LatLng(this.origin.getLatitude(), this.origin.getLongitude());
        // With a destination already set, both points are drawn and, when config allows, the cost
        // is priced again with both dialogs off.
        if (this.destination == null) {
            mapManager.showOrigin(latLngOrigin, true);

        } else {
            LatLng latLngDestination = new LatLng(this.destination.getLatitude(), this.destination.getLongitude());
            mapManager.showOriginAndDestination(latLngOrigin, latLngDestination);
            if (config.isCalcularValorCorrida()) {
                calculateAndChangeRideCost(false, false);
            }
        }
    }

    /**
     * Passing null clears the destination, hides the estimate and recenters on the origin. Without
     * an origin a destination is only shown; setOrigin draws both and prices the ride later.
     */
    private void setDestination(Address destination) {
        this.destination = destination;
        if (destination == null) {
            setDestinationTitleAndDescription(null, null);
            estimationLayout.setVisibility(View.GONE);
            if (origin != null) {
                LatLng latLngOrigin = new LatLng(origin.getLatitude(), origin.getLongitude());
                mapManager.showOrigin(latLngOrigin, true);
            }

        } else {
            String addressText = formatAddress(this.destination);
            if (!StringUtils.isNullOrEmpty(destination.getFeatureName())) {
                setDestinationTitleAndDescription(destination.getFeatureName(), addressText);

            } else {
                setDestinationTitleAndDescription(addressText, null);
            }

            if (this.origin == null) {
                return;
            }
            LatLng latLngOrigin = new LatLng(this.origin.getLatitude(), this.origin.getLongitude());
            LatLng latLngDestination = new LatLng(this.destination.getLatitude(), this.destination.getLongitude());
            mapManager.showOriginAndDestination(latLngOrigin, latLngDestination);
            if (config.isCalcularValorCorrida()) {
                // Unlike setOrigin, this pricing turns on the city-without-values dialog.
                calculateAndChangeRideCost(false, true);
            }
        }
    }

    /**
     * Formats an address for display: the feature name when present, otherwise the thoroughfare
     * joined with the street number, e.g. "Main St" and "10" give "Main St, 10". When nothing
     * matches it returns an empty string, which setOrigin treats as no usable address.
     */
    private String formatAddress(Address address) {
        String stringAddress = "";
        if (!StringUtils.isNullOrEmpty(address.getFeatureName())) {
            stringAddress = address.getFeatureName();

        } else if (!StringUtils.isNullOrEmpty(address.getThoroughfare())) {
            List<String> addressLines = new ArrayList<>();
            addressLines.add(address.getThoroughfare());
            if (!StringUtils.isNullOrEmpty(address.getSubThoroughfare())) {
                addressLines.add(address.getSubThoroughfare());
            }

            stringAddress = TextUtils.join(", ", addressLines);

        } else if (address.getThoroughfare() != null && address.getSubThoroughfare() == null) {
            stringAddress = address.getThoroughfare();
        }

        return stringAddress;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the updates registered in setUpLocationManager when the view goes away; the
        // manager is null if location setup never ran.
        if(locationManager != null){
            try {
                locationManager.removeUpdates(MapFragment.this);

            } catch (SecurityException ex) {
                Log.e(LogUtil.getTag(getClass()), "erro ao obter localização", ex);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is kept per provider so getLocation can compare them; fixes from any other
        // provider are ignored.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            gpsLocation = location;

        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returns the network fix when GPSUtils rates it better than the GPS fix, otherwise the GPS
     * fix, which may be null. A non-null result also stamps the read time in preferences and
     * updates the static lastLatLng.
     */
    public LatLng getLocation() {
        Location location;

        if (GPSUtils.isBetterLocation(networkLocation, gpsLocation)) {
            location = networkLocation;
        } else {
            location = gpsLocation;
        }

        if (location != null) {
            PreferencesUtils.setLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY, new Date().getTime());
            lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            return lastLatLng;

        } else {
            return null;
        }
    }

    /**
     * Registers this fragment for updates from each enabled provider and seeds that provider's
     * field with its last known fix, so getLocation can answer before any update arrives.
     * Permission and other failures are only logged, leaving the flags as far as they got.
     */
    private void setUpLocationManager() {
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }

        } catch (SecurityException ex) {
            Log.e(LogUtil.getTag(getClass()), "erro ao obter localização", ex);

        } catch (Exception ex) {
            Log.e(LogUtil.getTag(getClass()), "erro ao obter localização", ex);
        }
    }

    /**
     * The positive button opens system location settings and sets didGoToGpsSettings so the next
     * onStart retries the location. Either button clears isShowingGpsSettingsDialog, which is set
     * just after the dialog is shown.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getResources().getString(R.string.gps_config));
        alertDialog.setMessage(getResources().getString(R.string.enable_gps));
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);

                isShowingGpsSettingsDialog = false;
                didGoToGpsSettings = true;
            }
        });

        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                isShowingGpsSettingsDialog = false;
                didDismissGpsSettingsDialog = true;
            }
        });

        alertDialog.show();
        isShowingGpsSettingsDialog = true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Any dialog already showing is dismissed first, so only one loading dialog is tracked at a
     * time; it is non-cancelable and must be closed by the dismiss helper.
     */
    private void showLoadingProgressDialogFromUIThread() {
        if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
            dismissLoadingProgressDialogFromUIThread();
        }

        loadingProgressDialog = new ProgressDialog(getContext(), 0);
        loadingProgressDialog.setCancelable(false);
        loadingProgressDialog.setTitle(R.string.wait);
        loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
        loadingProgressDialog.show();
    }

    private void dismissLoadingProgressDialogFromUIThread() {
        try {
            // The field is nulled only when a showing dialog was dismissed; errors while
            // dismissing are logged.
            if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
                loadingProgressDialog = null;
            }

        } catch (Exception ex) {
            Log.e(TAG, "erro ao fechar ProgressDialog", ex);
        }
    }

    /**
     * Posts to the main looper so it can be called from the Rx subscribe and finally hooks,
     * whichever thread they run on.
     */
    private void showLoadingProgressDialog() {
        new Handler(Looper.getMainLooper()).post(() -> {
            showLoadingProgressDialogFromUIThread();
        });
    }

    private void dismissLoadingProgressDialog() {
        new Handler(Looper.getMainLooper()).post(() -> {
            dismissLoadingProgressDialogFromUIThread();
        });
    }

    /**
     * The last fix read through getLocation by any instance, or null if none has been read yet.
     */
    public static LatLng getLastLatLng() {
        return lastLatLng;
    }
}
