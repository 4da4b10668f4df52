/*
 * Shows the live state of a taxi request and lets the passenger act on it. A Handler loop
 * (UpdateCallStatusRunnable) calls getTaxiStatus every seven seconds, stores each reply in
 * taxiStatusResponse, and redraws labels, map markers and buttons for the ride status: open,
 * forwarded, started, rate, canceled or close. Most dialogs that interrupt the passenger (driver
 * messages, destination search, rating, server notices) first stop the loop through
 * isUpdateStopped, so replies that arrive meanwhile are dropped, and restart it when the dialog
 * ends. Cancel, rating, change of destination, phone calls and route sharing each send their own
 * request, and a successful cancel or rating finishes the activity.
 */
package br.com.renrabex.taxifonecliente.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.ConfigTracker;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.Coordinate;
import br.com.renrabex.taxifonecliente.remote.model.DriverPictureResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.remote.util.ValueWrapper;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment whose activity is finished when the ride is over (goToHome). It expects the "config"
 * and "account" objects to be in preferences before it is shown: onCreateView reads the config and
 * onActivityCreated the account, and both are used right away to build the map and the requests.
 */
public class CallStatusFragment extends Fragment {

    public static String TAG = "CALL_STATUS_FRAGMENT";

    /**
     * Both request codes are 0, but one reaches onActivityResult and the other
     * onRequestPermissionsResult, so they are never compared with each other.
     */
    private final static int REQUEST_CODE_SEARCH_DESTINATION = 0;
    private static final int PERMISSION_REQUEST_CALL_PHONE = 0;
    /**
     * Delay between polls in milliseconds: 7 * 1000 = 7000. UpdateCallStatusRunnable reposts
     * itself with this delay right after starting a status request, so it spaces the starts of
     * requests, not the time between a reply and the next request.
     */
    private static final long UPDATE_POSITION = 7 * 1000; // 7 segundos

    /**
     * Created in onActivityCreated before the first startUpdatingCallStatus call. It carries both
     * the status polling and the one-second animation of the finding-taxi bar, so removeCallbacks
     * on it must name the right runnable to stop only one of them.
     */
    private Handler handler;

    /**
     * Checked by UpdateCallStatusRunnable before it polls and reposts, and by the status callbacks
     * before they touch the views. When set, replies still in flight are ignored, so a dialog
     * opened during a poll is not overdrawn by the reply.
     */
    private boolean isUpdateStopped;
    /**
     * Keeps showMultipleRatingDialog from stacking a second rating dialog. Rating is reached from
     * several paths (each poll in rate status, the embarked dialog, two buttons). The flag is
     * cleared only in the OK handler of that dialog, which is not cancelable.
     */
    private boolean isShowingRatingDialog;

    private LoginRequest loginRequest;
    private ConfigResponse config;
    /**
     * Null until the first successful poll. Then each poll replaces it. The show* helpers check
     * for null, but the cancel request, the message menu and shareRide read it directly, so they
     * assume at least one poll has succeeded.
     */
    private TaxiStatusResponse taxiStatusResponse;

    private CallStatusMapManager mapManager;

    /**
     * Prefix of the last driver whose picture fetch was started. showDriverPicture compares it
     * with the new prefix to decide whether to fetch again, and resets it to null when no driver
     * is assigned.
     */
    private String lastPrefix;
    private boolean driverPictureGotten;

    /**
     * Destination and taxi coordinates, as "lat,lng" strings, used for the last
     * time-to-destination estimate. A new estimate is requested only when either string changes,
     * so unchanged polls in started status make no directions request.
     */
    private String lastDestinationLatLngStr;
    private String lastTaxiLatLngStr;

    private ProgressBar progressBar;
    private LinearLayout findingTaxiProgressLayout;
    private ProgressBar findingTaxiProgressBar;
    private TextView findingTaxiProgressTextView;
    private EditText destinationEditText;

    private ImageView driverPictureImageView;

    private LinearLayout prefixLayout;
    private TextView prefixTextView;
    private LinearLayout codeLayout;
    private TextView codeTextView;
    private TextView modelTextView;

    /**
     * Text queued for the driver. createTaxiStatusRequest attaches it to the next status request
     * and clears it, so each message goes out on exactly one poll.
     */
    private String driverMessage;

    private LinearLayout destinationLayout;

    private ImageButton callDriverButton;
    private LinearLayout cooperLayout;
    private TextView textCooper;
    private TextView textObs;

    private Button buttonCancel;
    private Button alreadyEmbarkedButton;
    private Button ratingButton;
    private Button multipleRatingButton;
    private Button inlineRatingButton;
    private Button closeButton;

    private LinearLayout layoutCancel;
    private LinearLayout layoutRating;
    private EditText textComment;
    private RatingBar ratingBar;

    private LinearLayout boardingEstimationLayout;
    private TextView boardingEstimationTextView;

    private LinearLayout timeToDestinationLayout;
    private TextView timeToDestinationTextView;

    private TextView rideInProgressTextView;

    /**
     * At most one player at a time: playSound releases any previous one before creating a new one,
     * and onPause releases it and sets the field to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Phone number kept while the CALL_PHONE permission is being requested, so
     * onRequestPermissionsResult can place the call once it is granted.
     */
    private String phoneToCall;
    private boolean showValores;
    private boolean showValoresDescontos;
    /**
     * Created once and reused, so stopUpdatingCallStatus can remove every pending post of the loop
     * with a single removeCallbacks call.
     */
    private UpdateCallStatusRunnable updateCallStatusRunnable;
    /**
     * Pending driver-picture download. It is kept so that a new fetch, a missing driver, or onStop
     * can cancel it before it sets an old picture.
     */
    private AsyncTask updateDriverPictureAsyncTask;
    private boolean isFirstUpdate = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_status_fragment, container, false);
        // The map type and key used for directions estimates, the chat message list and the rating
        // items all come from this object.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);
        // The map manager is created once per fragment instance and kept when the view is
        // recreated. The status map type wins when it is set, otherwise the general map type is
        // used.
        if (mapManager == null) {
            mapManager = CallStatusMapManager.create(this, !StringUtils.isNullOrEmpty(config.getMapTypeStatus()) ? config.getMapTypeStatus() : config.getMapType());
        }
        mapManager.onCreateView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Account data used for cancel, rating and destination-change requests. Status requests
        // read the account from preferences again on each poll.
        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        driverPictureImageView = getView().findViewById(R.id.driverPictureImageView);
        driverPictureImageView.setVisibility(View.GONE);

        textObs = getView().findViewById(R.id.text_obs);
        textObs.setText("");
        textObs.setVisibility(View.GONE);

        prefixLayout = getView().findViewById(R.id.prefixLayout);
        prefixTextView = getView().findViewById(R.id.prefixTextView);
        codeLayout = getView().findViewById(R.id.codeLayout);
        codeTextView = getView().findViewById(R.id.codeTextView);
        codeLayout.setVisibility(View.GONE);
        modelTextView = getView().findViewById(R.id.modelTextView);

        cooperLayout = getView().findViewById(R.id.cooperLayout);
        textCooper = getView().findViewById(R.id.cooperTextView);

        destinationLayout = getView().findViewById(R.id.destinationPlaceLayout);
        destinationEditText = getView().findViewById(R.id.destinationEditText);
        // Removing the key listener makes the field read-only, so a tap opens the address search
        // instead of the keyboard.
        destinationEditText.setOnClickListener(v -> selectDestination());
        destinationEditText.setKeyListener(null);
        getView().findViewById(R.id.searchDestinationImageButton)
                .setOnClickListener(view -> selectDestination());

        progressBar = getView().findViewById(R.id.progressBar);
        findingTaxiProgressLayout = getView().findViewById(R.id.findingTaxiProgressLayout);
        findingTaxiProgressLayout.setVisibility(View.GONE);
        findingTaxiProgressBar = getView().findViewById(R.id.findingTaxiProgressBar);
        findingTaxiProgressTextView = getView().findViewById(R.id.findingTaxiProgressTextView);

        layoutCancel = getView().findViewById(R.id.layout_cancel);
        layoutCancel.setVisibility(View.GONE);
        boardingEstimationLayout = getView().findViewById(R.id.boardingEstimationLayout);
        boardingEstimationLayout.setVisibility(View.GONE);
        boardingEstimationTextView = getView().findViewById(R.id.boardingEstimationTextView);
        timeToDestinationLayout = getView().findViewById(R.id.timeToDestinationLayout);
        timeToDestinationLayout.setVisibility(View.GONE);
        timeToDestinationTextView = getView().findViewById(R.id.timeToDestinationTextView);
        rideInProgressTextView = getView().findViewById(R.id.rideInProgressTextView);
        rideInProgressTextView.setVisibility(View.GONE);
        buttonCancel = getView().findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(v -> cancelCall());
        callDriverButton = getView().findViewById(R.id.callDriverButton);
        callDriverButton.setVisibility(View.GONE);
        alreadyEmbarkedButton = getView().findViewById(R.id.alreadyEmbarkedButton);
        alreadyEmbarkedButton.setVisibility(View.GONE);
        // Asks whether the passenger has boarded. "Yes" calls showRating, which stops polling and
        // opens the rating dialog. "No" only closes the question, and polling goes on.
        alreadyEmbarkedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.message);
                alertBuilder.setMessage(getResources().getString(R.string.has_embarked));
                alertBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRating();
                    }
                });
                alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        });
        ratingButton = getView().findViewById(R.id.ratingButton);
        // With no rating items in the config, the dialog shows one unnamed row and the request
        // carries just the number, for example "4". With items, each row is named and sent as
        // "name:value" pairs.
        ratingButton.setOnClickListener(v -> {
            if (config.getRatingItensList().isEmpty()) {
                showMultipleRatingDialog(Arrays.asList(""), false);
            } else {
                showMultipleRatingDialog(config.getRatingItensList(), true);
            }
        });
        ratingButton.setVisibility(View.GONE);
        layoutRating = getView().findViewById(R.id.layout_raiting);
        layoutRating.setVisibility(View.GONE);
        inlineRatingButton = getView().findViewById(R.id.inlineRatingButton);
        // The keyboard is hidden first so it does not cover the confirmation dialog that
        // ratingCall opens.
        inlineRatingButton.setOnClickListener(v -> {
            UiUtils.hideKeyboard(getActivity());
            ratingCall();
        });
        textComment = getView().findViewById(R.id.textComment);
        ratingBar = getView().findViewById(R.id.ratingBar);
        multipleRatingButton = getView().findViewById(R.id.multipleRatingButton);
        multipleRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultipleRatingDialog(config.getRatingItensList(), true);
            }
        });
        multipleRatingButton.setVisibility(View.GONE);
        closeButton = getView().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> goToHome());
        closeButton.setVisibility(View.GONE);
        // The handler must exist before startUpdatingCallStatus posts to it. With the default
        // delay of 0, the first poll runs on the next pass of the main loop.
        handler = new Handler();
        startUpdatingCallStatus();
        // No status has arrived yet, so showTitle sets the default title and showModel hides the
        // model label.
        showTitle();
        showModel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here stops a notification sound that is still playing when the screen leaves
        // the foreground.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // selectDestination stopped polling before opening the search. With RESULT_OK,
        // changeDestination restarts it from its response handlers; the else branch below restarts
        // it directly.
        if (requestCode == REQUEST_CODE_SEARCH_DESTINATION) {
            if (resultCode == Activity.RESULT_OK) {
                Address address = data.getParcelableExtra(
                        AddressSearchActivity.EXTRA_OUT_ADDRESS);
                changeDestination(address);
            } else {
                // reinicia a atualização de status mesmo sem trocar o destino
                startUpdatingCallStatus();
            }
        }
    }

    /**
     * Entered from the embarked dialog and from every poll in rate status. Polling stops so the
     * rating is not overwritten, the cancel area is hidden, and multipleRatingButton stays visible
     * so the passenger can reopen the dialog after closing it. The isShowingRatingDialog flag
     * blocks duplicates.
     */
    private void showRating() {
        stopUpdatingCallStatus();
        layoutCancel.setVisibility(View.GONE);
        if (config.getRatingItensList().isEmpty()) {
            multipleRatingButton.setVisibility(View.VISIBLE);
            showMultipleRatingDialog(Arrays.asList(""), false);
        } else {
            multipleRatingButton.setVisibility(View.VISIBLE);
            showMultipleRatingDialog(config.getRatingItensList(), true);
        }
    }

    /**
     * Builds a menu whose layout changes with the status reply. Example: with three chat messages
     * in the config, a driver prefix, driver name and company name all set, indices 0–2 are the
     * messages, 3 calls the driver, 4 calls the company and 5 shares the route. With no prefix,
     * the messages are left out and index 0 is the first call entry.
     */
    private class ShowMessagesOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Polling is paused while the menu and any follow-up dialog are open. Every exit path
            // below restarts it, most of them after 2000 ms.
            stopUpdatingCallStatus();

            List<String> driverMessages = config.getMsgChatListList();

            final List<String> items = new ArrayList<String>();
            // Chat messages are offered only when a driver prefix is set, that is, once a vehicle
            // is assigned.
            if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getPrefix())) {
                items.addAll(driverMessages);
            }

            // The index stays -1 when the entry is not added. -1 never equals a list position, so
            // a tap can never match a missing entry.
            final ValueWrapper<Integer> callDriverItemIndex = new ValueWrapper<>(-1);
            if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getNomeMotorista())
                    || !StringUtils.isNullOrEmpty(taxiStatusResponse.getPhoneMotorista())) {
                items.add(getResources().getString(R.string.call_driver));
                callDriverItemIndex.val = items.size() - 1;
            }

            final ValueWrapper<Integer> callTaxiCompanyItemIndex = new ValueWrapper<>(-1);
            if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getNomeCooperativa())
                    || !StringUtils.isNullOrEmpty(taxiStatusResponse.getPhoneCooperativa())) {
                String appName = getResources().getString(R.string.app_name);
                items.add(getResources().getString(R.string.call_taxi_company, appName));
                callTaxiCompanyItemIndex.val = items.size() - 1;
            }

            items.add(getString(R.string.share_route));
            // Sharing is always the last entry, whatever was added before it.
            Integer shareRideItemIndex = items.size() - 1;

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.app_simple_list_item,
                    items.toArray(new String[0]));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_message);

            builder.setAdapter(adapter, (dialog, itemIndex) -> {
                // Chat messages sit at the front of the list, so an index below the size of the
                // config message list is a message only while a prefix is set. Without a prefix
                // the same index falls to the share or call branches.
                if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getPrefix()) && itemIndex < config.getMsgChatListList().size()) {
                    // The entry whose text contains the "type message" string opens a free-text
                    // input. That dialog restarts polling when it closes.
                    if (sendMessageIsItemTypeMessage(items.get(itemIndex))) {
                        sendMessageShowMessageInputDialog();
                    } else {
                        // The chosen text is queued and polling restarts at once, so the message
                        // goes out with the next status request.
                        driverMessage = driverMessages.get(itemIndex);
                        startUpdatingCallStatus();
                    }
                } else if (itemIndex == shareRideItemIndex) {
                    shareRide();
                    startUpdatingCallStatus(2000);
                } else {
                    String name = null;
                    String phone = null;
                    if (itemIndex == callDriverItemIndex.val) {
                        name = taxiStatusResponse.getNomeMotorista();
                        phone = taxiStatusResponse.getPhoneMotorista();
                    } else if (itemIndex == callTaxiCompanyItemIndex.val) {
                        name = taxiStatusResponse.getNomeCooperativa();
                        phone = taxiStatusResponse.getPhoneCooperativa();
                    }
                    final String finalPhone = phone;
                    // A call entry appears when either the name or the phone is set, but the
                    // confirmation opens only when both are set. Otherwise polling resumes after 2
                    // s and nothing else happens.
                    if (!StringUtils.isNullOrEmpty(name)
                            && !StringUtils.isNullOrEmpty(finalPhone)) {
                        String message = String.format(getResources().getString(R.string.call_confirmation), name, finalPhone);

                        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                        confirmBuilder.setTitle(R.string.message);
                        confirmBuilder.setMessage(message);
                        confirmBuilder.setPositiveButton(R.string.yes, (confirmDialog, which) -> {
                            // realiza a ligação para atendente ou motorista, dependendo da opção clicada
                            try {
                                startUpdatingCallStatus(2000);
                                callPhone(finalPhone);
                            } catch (Exception e) {
                                Log.e(TAG, "erro inesperado", e);
                                Toast.makeText(getActivity(), "Não foi possível realizar chamada.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        confirmBuilder.setNegativeButton(R.string.no, (confirmDialog, which) -> startUpdatingCallStatus(2000));
                        confirmBuilder.setOnCancelListener(confirmDialog -> startUpdatingCallStatus(2000));
                        confirmBuilder.create().show();
                    } else {
                        startUpdatingCallStatus(2000);
                    }
                }
            });

            // Closing the menu with the button or with back resumes polling after 2 s.
            builder.setNegativeButton(getResources().getString(R.string.close), (dialog, which) -> startUpdatingCallStatus(2000));
            builder.setOnCancelListener(dialog -> startUpdatingCallStatus(2000));
            builder.create().show();
        }

    }

    /**
     * The bar counts seconds from 0 to 60. findingTaxiProgressRunnable advances it once a second
     * and wraps it back to 0, so it only shows that the search is still going. onStart calls this
     * while no driver has been assigned.
     */
    private void showFindingTaxiProgressBar() {
        findingTaxiProgressLayout.setVisibility(View.VISIBLE);
        findingTaxiProgressBar.setMax(60);
        findingTaxiProgressBar.setProgress(0);
        updateFindingTaxiProgressTextView();
        handler.postDelayed(findingTaxiProgressRunnable, 1 * 1000); // 1 segundo
    }

    /**
     * The time of the last successful poll. It is set here when the bar is shown and again on each
     * status reply, so a stale time means replies have stopped.
     */
    private void updateFindingTaxiProgressTextView() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        findingTaxiProgressTextView.setText("Atualizado às " + format.format(new Date()) + ", por favor aguarde...");
    }

    /**
     * Removing the runnable ends its self-reposting. Without this the one-second loop would keep
     * running after the bar is hidden.
     */
    private void hideFindingTaxiProgressBar() {
        findingTaxiProgressLayout.setVisibility(View.GONE);
        handler.removeCallbacks(findingTaxiProgressRunnable);
    }

    /**
     * Maps star counts 1–5 to words ordered from worst to best. 0 or any other value gives an
     * empty label.
     */
    private String returnRatingText(int i) {
        if (i == 0) {
            return "";
        } else if (i == 1) {
            return "Péssimo";
        } else if (i == 2) {
            return "Ruim";
        } else if (i == 3) {
            return "Regular";
        } else if (i == 4) {
            return "Bom";
        } else if (i == 5) {
            return "Ótimo";
        }
        return "";
    }

    /**
     * Builds a dialog with one star row per rating item plus a comment box and a "skip" checkbox.
     * It reads taxiStatusResponse for the price section and the ride code, so a status reply must
     * already be present.
     */
    private void showMultipleRatingDialog(final List<String> ratingItens, final boolean isMultipleRating) {
        // evita abrir o diálogo de avaliação mais de uma vez
        if (!isShowingRatingDialog) {
            isShowingRatingDialog = true;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final LinearLayout multipleRatingDialogLayout = (LinearLayout) inflater.inflate(R.layout.multiple_rating_dialog, null);

            LinearLayout ratingItensLinearLayout = multipleRatingDialogLayout.findViewById(R.id.ratingItensLinearLayout);
            final CheckBox skipRatingCheckBox = multipleRatingDialogLayout.findViewById(R.id.skipRatingCheckBox);
            final EditText commentsEditText = multipleRatingDialogLayout.findViewById(R.id.commentsEditText);

            //TextViews e Layout relacionadas a corrida
            final LinearLayout rideValueLL = multipleRatingDialogLayout.findViewById(R.id.rideValueLinearLayout);
            final LinearLayout rideValueDiscountLL = multipleRatingDialogLayout.findViewById(R.id.rideValueDiscountLinearLayout);
            final TextView rideValueWithoutDiscountValueTextView = multipleRatingDialogLayout.findViewById(R.id.rideValueWithoutDiscountValueTextView);
            final TextView rideDiscountValueTextView = multipleRatingDialogLayout.findViewById(R.id.rideDiscountValueTextView);
            final TextView rideTotalValueValueTextView = multipleRatingDialogLayout.findViewById(R.id.rideTotalValueValueTextView);

            // Prices are shown only in rate status and only when a total is present. Otherwise the
            // whole price block is hidden.
            if (!taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_RATE)) {
                rideValueLL.setVisibility(View.GONE);
            } else {
                if (StringUtils.isNullOrEmpty(taxiStatusResponse.getPriceTotal()))
                    rideValueLL.setVisibility(View.GONE);
                else {
                    // The discount is compared as text, so only the exact string "0.00" counts as
                    // no discount. In that case the gross and discount row is hidden and only the
                    // total is shown.
                    if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getPriceDiscount()) && !taxiStatusResponse.getPriceDiscount().equals("0.00")) {
                        rideValueWithoutDiscountValueTextView.setText("R$" + taxiStatusResponse.getPriceGross());
                        rideDiscountValueTextView.setText("R$" + taxiStatusResponse.getPriceDiscount());
                        rideTotalValueValueTextView.setText("R$" + taxiStatusResponse.getPriceTotal());
                    } else {
                        rideValueDiscountLL.setVisibility(View.GONE);
                        rideTotalValueValueTextView.setText("R$" + taxiStatusResponse.getPriceTotal());
                    }
                }
            }

            // Keyed by item text and filled in list order, so the entry array built on OK lines up
            // with ratingItens by index. Every item starts at 0, meaning not rated.
            final LinkedHashMap<String, Integer> ratingValues = new LinkedHashMap<String, Integer>();

            //adicionando opcao de avaliacao
            for (final String ratingItem : ratingItens) {
                View ratingItemView = inflater.inflate(R.layout.multiple_rating_item, null);
                ratingItensLinearLayout.addView(ratingItemView);

                TextView titleTextView = ratingItemView.findViewById(R.id.titleTextView);
                titleTextView.setText(ratingItem);

                RatingBar ratingBar = ratingItemView.findViewById(R.id.ratingBar);

                final TextView ratingTextView = ratingItemView.findViewById(R.id.ratingTextView);
                // Each star change updates the label beside the row and the stored value. The
                // float rating is cast to int, so a 3.5 would count as 3.
                ratingBar.setOnRatingBarChangeListener((ratingBar2, rating, fromUser) -> {
                    ratingTextView.setText(returnRatingText((int) rating));
                    ratingValues.put(ratingItem, (int) rating);
                });
                ratingTextView.setText("");
                ratingValues.put(ratingItem, 0);
            }

            // The dialog cannot be cancelled, so OK is its only exit. OK clears
            // isShowingRatingDialog before validation runs. When validation only shows a toast,
            // the dialog is closed anyway and can be reopened from multipleRatingButton.
            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle("Avaliar")
                    .setView(multipleRatingDialogLayout)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        isShowingRatingDialog = false;

                        RatingRequest request = new RatingRequest();

                        request.setVersion("201");
                        request.setCompanyId(loginRequest.getCompanyid());
                        request.setRe(loginRequest.getRe());
                        request.setMobile(loginRequest.getMobile());

                        StringBuilder ratingBuilder = new StringBuilder();
                        boolean areAllRatingsBlank = true;

                        // Example: items "Driver" rated 4 and "Car" left at 0 give
                        // "Driver:4|Car:0", with no "|" after the last pair. In single mode, the
                        // one unnamed row rated 3 gives "3".
                        Map.Entry<String, Integer>[] ratingValuesArray = ratingValues.entrySet().toArray(new Map.Entry[0]);
                        for (int i = 0; i < ratingItens.size(); i++) {
                            Map.Entry<String, Integer> ratingValue = ratingValuesArray[i];

                            if (isMultipleRating) {
                                ratingBuilder.append(ratingValue.getKey() + ":" + String.valueOf(ratingValue.getValue()));
                                if (i != ratingItens.size() - 1) {
                                    ratingBuilder.append("|");
                                }
                            } else {
                                ratingBuilder.append(ratingValue.getValue());
                            }
                            if (ratingValue.getValue() != 0) {
                                areAllRatingsBlank = false;
                            }
                        }

                        // Sending needs at least one non-zero rating or the skip checkbox ticked.
                        // With skip ticked, the rating string is still sent, possibly all zeros,
                        // together with the wont-rate-now flag.
                        if (!skipRatingCheckBox.isChecked() && areAllRatingsBlank) {
                            Toast.makeText(getActivity(), "Avalie um item ou marque a opção \"Não avaliar agora\".", Toast.LENGTH_SHORT).show();
                        } else {
                            if (skipRatingCheckBox.isChecked()) {
                                request.setWontRateNow(true);
                            }

                            request.setRating(ratingBuilder.toString());
                            request.setObs(commentsEditText.getText().toString());
                            request.setCode(taxiStatusResponse.getCode());

                            // Atualiza servidor com a avaliação
                            TaxifoneServiceClientFactory.create()
                                    .rating(request, new OriginalServiceResultHandler() {
                                        @Override
                                        public void onSucess(Object response) {
                                            try {
                                                RatingResponse ratingResponse = (RatingResponse) response;
                                                // A status of "1" means the rating was stored. The
                                                // screen then closes; any other status shows the
                                                // server's error text and stays open.
                                                if (ratingResponse.getStatus().equals("1")) {
                                                    AppUtils.showToastLong(getActivity(), getResources().getString(R.string.rating_success));
                                                    goToHome();
                                                } else {
                                                    AppUtils.showToastLong(getActivity(), ratingResponse.getError());
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "erro inesperado", e);
                                            }
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            try {
                                                AppUtils.showToastLong(getActivity(),
                                                        String.format(getResources().
                                                                        getString(R.string.rating_error),
                                                                error));
                                            } catch (Exception e) {
                                                Log.e(TAG, "erro inesperado", e);
                                            }
                                        }
                                    });
                        }
                    }).create().show();
        }
    }

    /**
     * Clears the stop flag and posts the shared runnable after the given delay. The runnable
     * reposts itself every 7 s from then on, until stopUpdatingCallStatus sets the flag and
     * removes pending posts.
     */
    private void startUpdatingCallStatus(int delayMilis) {
        this.isUpdateStopped = false;
        if (this.updateCallStatusRunnable == null) {
            this.updateCallStatusRunnable = new UpdateCallStatusRunnable();
        }
        this.handler.postDelayed(this.updateCallStatusRunnable,
                delayMilis);
    }

    /**
     * Restart with no delay: the next poll runs on the next pass of the main loop.
     */
    private void startUpdatingCallStatus() {
        this.startUpdatingCallStatus(0);
    }

    /**
     * Setting the flag also silences any reply already in flight. Removing the callbacks drops the
     * post that is already scheduled.
     */
    private void stopUpdatingCallStatus() {
        this.isUpdateStopped = true;
        if (this.updateCallStatusRunnable != null) {
            this.handler.removeCallbacks(this.updateCallStatusRunnable);
        }
    }

    /**
     * The finding-taxi bar is shown before the first reply, and again whenever the screen comes
     * back while the ride is open or forwarded. showDriverPicture hides it as soon as a prefix
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.mapManager.onStart();
        if (this.taxiStatusResponse == null
                || this.taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_OPEN)
                || this.taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_FORWARDED)) {
            showFindingTaxiProgressBar();
        }
    }

    /**
     * Cancels the picture download and the bar animation. Status polling keeps its own schedule
     * here and is stopped only in onDestroyView or by the dialogs.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelUpdatingDriverPicture();
        hideFindingTaxiProgressBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopUpdatingCallStatus();
        // Stops polling with the view, since the loop and its callbacks write to this fragment's
        // views.
        getView().setOnKeyListener(null);
    }

    /**
     * Sends one status request and, on reply, redraws the screen for the ride status. The request
     * runs only while polling is active, and createTaxiStatusRequest sends and clears any queued
     * driver message.
     */
    private void getTaxiStatus() {
        if (!this.isUpdateStopped) {
            progressBar.setVisibility(View.VISIBLE);
            TaxiStatusRequest taxiStatusRequest = createTaxiStatusRequest();
            TaxifoneServiceClientFactory.create().status(taxiStatusRequest, new OriginalServiceResultHandler() {
                @Override
                public void onSucess(Object response) {
                    // A reply that arrives after polling was stopped, for example while a dialog
                    // is open, is ignored, and the progress spinner stays as it is.
                    if (CallStatusFragment.this.isUpdateStopped) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    updateFindingTaxiProgressTextView();

                    taxiStatusResponse = (TaxiStatusResponse) response;

                    // An authentication error sends the user to the login screen and finishes this
                    // activity instead of redrawing.
                    if (taxiStatusResponse.isStatusAuthenticationError()) {
                        Activity activity = getActivity();
                        Toast.makeText(activity, R.string.auth_error_log_in_again, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        // These run for every status, before the status branches below, so title,
                        // picture, notes, prefix, model, cooperative and any server message always
                        // follow the latest reply.
                        showTitle();
                        showDriverPicture();
                        showObservation();
                        showPrefix();
                        showModel();
                        showCoop();
                        showMessage();

                        // The ride code is shown by default. The open branch hides it again, so it
                        // shows for every status except open.
                        codeTextView.setText(taxiStatusResponse.getCode());
                        codeLayout.setVisibility(View.VISIBLE);

                        destinationEditText.setText(taxiStatusResponse.getDestination());

                        // Open: no vehicle yet. Only the passenger marker, the cancel area and,
                        // when a contact exists, the call button are shown.
                        if (taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_OPEN)) {
                            codeLayout.setVisibility(View.GONE);
                            boardingEstimationLayout.setVisibility(View.GONE);
                            layoutCancel.setVisibility(View.VISIBLE);
                            layoutRating.setVisibility(View.GONE);

                            showPassenger();
                            showCallButton();
                        } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_FORWARDED)) {
                            layoutCancel.setVisibility(View.VISIBLE);
                            alreadyEmbarkedButton.setVisibility(View.VISIBLE);
                            ratingButton.setVisibility(View.GONE);
                            layoutRating.setVisibility(View.GONE);
                            showPassenger();
                            showTaxi();
                            calculateTaxiArrivalTimeAndShow();
                            showCallButton();
                        } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_STARTED)) {
                            boardingEstimationLayout.setVisibility(View.GONE);
                            layoutCancel.setVisibility(View.VISIBLE);
                            alreadyEmbarkedButton.setVisibility(View.GONE);
                            ratingButton.setVisibility(View.VISIBLE);
                            layoutRating.setVisibility(View.GONE);
                            showTaxi();

                            String destination = taxiStatusResponse.getDestination();
                            String destinationLat = taxiStatusResponse.getLatDestination();
                            String destinationLng = taxiStatusResponse.getLngDestination();
                            if (!StringUtils.isNullOrEmpty(destination)
                                    && !StringUtils.isNullOrEmpty(destinationLat)
                                    && !StringUtils.isNullOrEmpty(destinationLng)) {
                                showDestination(destinationLat, destinationLng);
                                // Example: the first reply gives "-23.5,-46.6" for the
                                // destination. The last value is null, so an estimate is requested
                                // and both strings are stored. Later replies with the same
                                // destination and the same taxi position make no new request.
                                String currentDestinationLatLngStr = String.format("%s,%s", destinationLat, destinationLng);
                                String currentTaxiLatLngStr = String.format("%s,%s", taxiStatusResponse.getLatTaxi(), taxiStatusResponse.getLngTaxi());
                                if (latLngStrHasChanged(lastDestinationLatLngStr, currentDestinationLatLngStr)
                                        || latLngStrHasChanged(lastTaxiLatLngStr, currentTaxiLatLngStr)) {
                                    calculateTimeToDestinationAndShow();
                                    lastDestinationLatLngStr = currentDestinationLatLngStr;
                                    lastTaxiLatLngStr = currentTaxiLatLngStr;
                                }
                            } else {
                                // With no usable destination, the passenger marker is removed from
                                // the map.
                                mapManager.hidePassenger();
                            }
                        } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_RATE)) {
                            boardingEstimationLayout.setVisibility(View.GONE);
                            showRating();

                            String destinationLat = taxiStatusResponse.getLatDestination();
                            String destinationLng = taxiStatusResponse.getLngDestination();
                            if (StringUtils.isNullOrEmpty(destinationLat)
                                    || StringUtils.isNullOrEmpty(destinationLng)) {
                                showPassenger();
                                mapManager.hideTaxi();
                            } else {
                                timeToDestinationLayout.setVisibility(View.GONE);
                                showDestination(destinationLat, destinationLng);
                                // The taxi marker is hidden on a fresh Handler 500 ms after the
                                // destination is drawn, instead of at once.
                                new Handler().postDelayed(() -> mapManager.hideTaxi(), 500);
                            }
                        } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_CANCELED)) {
                            stopUpdatingCallStatus();
                            findingTaxiProgressLayout.setVisibility(View.GONE);
                            layoutCancel.setVisibility(View.GONE);
                            layoutRating.setVisibility(View.GONE);
                            multipleRatingButton.setVisibility(View.GONE);
                            closeButton.setVisibility(View.VISIBLE);
                        } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase(TaxiStatusResponse.RIDE_STATUS_CLOSE)) {
                            stopUpdatingCallStatus();
                            getActivity().runOnUiThread(() -> goToHome());
                        }
                    }
                }

                @Override
                public void onFailure(String error) {
                    try {
                        if (CallStatusFragment.this.isUpdateStopped) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showToastLong(getActivity(),
                                getResources().getString(R.string.msg_service_unavailable));
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                }
            });
        }
    }

    /**
     * Returns true when there is no previous value, so the first reply always counts as a change.
     * Otherwise it compares the two strings exactly.
     */
    private boolean latLngStrHasChanged(String lastLatLngStr, String currentLatLngStr) {
        return StringUtils.isNullOrEmpty(lastLatLngStr) ||
                !lastLatLngStr.equals(currentLatLngStr);
    }

    /**
     * Because && binds tighter than ||, the button is hidden when there is no reply, or when there
     * is no prefix and the cooperative lacks a name or a phone. It shows once a driver prefix is
     * set, or when both cooperative name and phone are present. Each call sets a new listener.
     */
    private void showCallButton() {
        if (this.taxiStatusResponse == null
                || StringUtils.isNullOrEmpty(this.taxiStatusResponse.getPrefix())
                && (StringUtils.isNullOrEmpty(this.taxiStatusResponse.getNomeCooperativa())
                || StringUtils.isNullOrEmpty(this.taxiStatusResponse.getPhoneCooperativa()))) {
            this.callDriverButton.setVisibility(View.GONE);
        } else {
            this.callDriverButton.setVisibility(View.VISIBLE);
            this.callDriverButton.setOnClickListener(new ShowMessagesOnClickListener());
        }
    }

    /**
     * Nothing is drawn when the reply is missing or the coordinates do not parse. The marker keeps
     * its last position.
     */
    private void showPassenger() {
        if (this.taxiStatusResponse != null) {
            LatLng latLngPassenger =
                    parseLatLng(this.taxiStatusResponse.getLatPassenger(),
                            this.taxiStatusResponse.getLngPassenger());
            if (latLngPassenger != null) {
                this.mapManager.showPassenger(latLngPassenger);
            }
        }

    }

    private void showTaxi() {
        if (this.taxiStatusResponse != null) {
            LatLng latLngTaxi =
                    parseLatLng(this.taxiStatusResponse.getLatTaxi(),
                            this.taxiStatusResponse.getLngTaxi());
            if (latLngTaxi != null) {
                this.mapManager.showTaxi(latLngTaxi, this.taxiStatusResponse.getRideStatus());
            }
        }
    }

    /**
     * The parsed position is passed on even when parsing failed; the callers check that both
     * strings are non-empty first.
     */
    private void showDestination(String lat, String lng) {
        LatLng latLng = parseLatLng(lat, lng);
        mapManager.showDestination(latLng);
    }

    /**
     * With no prefix, the picture is hidden, reset to the placeholder, and any download is
     * cancelled. With a prefix, a new fetch starts when the prefix differs from the one last
     * fetched, and the finding-taxi bar is hidden because a vehicle is assigned.
     */
    private void showDriverPicture() {
        driverPictureImageView.setVisibility(View.VISIBLE);

        String prefix = taxiStatusResponse == null ? null : this.taxiStatusResponse.getPrefix();

        if (StringUtils.isNullOrEmpty(prefix)) {
            driverPictureImageView.setVisibility(View.GONE);
            driverPictureImageView.setImageResource(R.drawable.ic_person_gray_120px);
            this.driverPictureGotten = false;
            lastPrefix = null;
            cancelUpdatingDriverPicture();
        } else {
            if (!prefix.equals(lastPrefix) || driverPictureImageView.getVisibility() == View.GONE && !driverPictureGotten) {
                updateDriverPicture(prefix, taxiStatusResponse.getCode());
                lastPrefix = prefix;
            }
            hideFindingTaxiProgressBar();
        }

    }

    private void showObservation() {
        String obs = this.taxiStatusResponse == null ? null : this.taxiStatusResponse.getObs();
        if (StringUtils.isNullOrEmpty(obs)) {
            this.textObs.setVisibility(View.GONE);
        } else {
            this.textObs.setVisibility(View.VISIBLE);
            this.textObs.setText(obs);
        }
    }

    private void showPrefix() {
        String prefix = this.taxiStatusResponse == null ? null : this.taxiStatusResponse.getPrefix();
        if (StringUtils.isNullOrEmpty(prefix)) {
            prefixLayout.setVisibility(View.GONE);
        } else {
            prefixLayout.setVisibility(View.VISIBLE);
            prefixTextView.setText(prefix);
        }
    }

    private void showModel() {
        String model = this.taxiStatusResponse == null ? null : this.taxiStatusResponse.getModel();
        if (StringUtils.isNullOrEmpty(model)) {
            modelTextView.setVisibility(View.GONE);
        } else {
            modelTextView.setVisibility(View.VISIBLE);
            modelTextView.setText(model);
        }
    }

    private void showCoop() {
        String coop = this.taxiStatusResponse == null ? null : this.taxiStatusResponse.getCoop();
        if (StringUtils.isNullOrEmpty(coop)) {
            cooperLayout.setVisibility(View.GONE);
        } else {
            cooperLayout.setVisibility(View.VISIBLE);

            textCooper.setText(coop);
        }
    }

    /**
     * A non-empty client message from the server pauses polling, shows a dialog and plays the
     * notification sound. Closing the dialog restarts polling, and any later reply that carries
     * the message again shows it again.
     */
    private void showMessage() {
        if (this.taxiStatusResponse != null) {
            String message = this.taxiStatusResponse.getMsgClient();
            if (!StringUtils.isNullOrEmpty(message)) {
                stopUpdatingCallStatus();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        String title = activity.getResources().getString(R.string.message);
                        String message = taxiStatusResponse.getMsgClient();
                        AppUtils.showSimpleDialog(activity, title, message, activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startUpdatingCallStatus();
                                dialog.cancel();
                            }
                        });
                        playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5);
                    }
                });
            }
        }
    }

    /**
     * Replaces any sound still playing. The player prepares asynchronously and starts itself once
     * ready. Errors are only logged, so a missing sound never interrupts the status flow.
     */
    private void playSound(Uri sound, int streamType) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setDataSource(getContext(), sound);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Log.d(TAG, "erro inesperado", ex);
        }
    }

    /**
     * Estimates the taxi's arrival at the passenger. The coordinates go to the task as parameters:
     * index 0 is the passenger, index 1 the taxi. Missing coordinates leave the last estimate on
     * screen. A null result from the directions service also leaves the layout unchanged.
     */
    private void calculateTaxiArrivalTimeAndShow() {
        if (this.taxiStatusResponse == null) {
            boardingEstimationLayout.setVisibility(View.GONE);
            return;
        }

        Coordinate passengerCoordinate = this.taxiStatusResponse.getPassengerCoordinate();
        Coordinate taxiCoordinate = this.taxiStatusResponse.getTaxiCoordinate();

        if (passengerCoordinate == null || taxiCoordinate == null) {
            return;
        }

        getActivity().runOnUiThread(() ->
                new AsyncTask<Coordinate, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Coordinate... coordinates) {
                        String mapType = config.getMapType();
                        String mapKey = config.getMapKey();
                        DirectionsService directionsService = new DirectionsService();
                        return directionsService.estimateTimeInMinutes(
                                DirectionsService.toLatLng(coordinates[0]),
                                DirectionsService.toLatLng(coordinates[1]),
                                mapType, mapKey);
                    }

                    @Override
                    protected void onPostExecute(Integer minutes) {
                        if (minutes != null) {
                            try {
                                String estimationText = String.format("%d %s", minutes, getResources().getString(R.string.minutes));
                                boardingEstimationLayout.setVisibility(View.VISIBLE);
                                boardingEstimationTextView.setText(estimationText);
                            } catch (Exception e) {
                                Log.e(TAG, "erro ao estimar tempo", e);
                            }
                        }
                    }
                }.execute(passengerCoordinate, taxiCoordinate));
    }

    /**
     * Estimates the time from the taxi to the destination and shows the arrival clock time.
     * getTaxiStatus calls it only when a coordinate string has changed, so it runs once per move,
     * not once per poll.
     */
    private void calculateTimeToDestinationAndShow() {
        Coordinate taxiCoordinate = this.taxiStatusResponse.getTaxiCoordinate();
        Coordinate destinationCoordinate = this.taxiStatusResponse.getDestinationCoordinate();
        if (taxiCoordinate == null || destinationCoordinate == null) {
            return;
        }

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                String mapType = config.getMapType();
                String mapKey = config.getMapKey();
                DirectionsService directionsService = new DirectionsService();
                return directionsService.estimateTimeInMinutes(
                        DirectionsService.toLatLng(taxiCoordinate),
                        DirectionsService.toLatLng(destinationCoordinate),
                        mapType, mapKey);
            }

            @Override
            protected void onPostExecute(Integer timeInMinutes) {
                // A null result means the estimate failed. A toast is shown and the previous text
                // stays.
                if (timeInMinutes == null) {
                    Toast.makeText(getActivity(),
                            "Não foi possível calcular tempo até destino.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // Example: at 14:50 with 25 minutes, the calendar moves to 15:15 and the label
                    // reads "15:15 h (em 25 mins)". The clock uses the device time zone.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, timeInMinutes);
                    Date arrivalDate = calendar.getTime();
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String arrivalString = format.format(arrivalDate);
                    timeToDestinationTextView.setText(
                            String.format(new Locale("pt", "BR"), "%s h (em %d mins)", arrivalString, timeInMinutes));
                    timeToDestinationLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                    Toast.makeText(getActivity(),
                            "Não foi possível calcular tempo até destino.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Any earlier download is cancelled first, so only the latest prefix can set the image. The
     * fetch runs off the main thread and errors are logged and turned into a null response.
     */
    private void updateDriverPicture(String prefix, String rideCode) {
        cancelUpdatingDriverPicture();
        updateDriverPictureAsyncTask = new AsyncTask<Void, Void, DriverPictureResponse>() {

            @Override
            protected DriverPictureResponse doInBackground(Void... params) {
                DriverPictureResponse response = null;
                try {
                    response = TaxifoneServiceClientFactory.create().driverPicture(prefix, rideCode);
                } catch (Exception e) {
                    Log.e(LogUtil.getTag(CallStatusFragment.class), "erro ao obter imagem de motorista", e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(DriverPictureResponse response) {
                // driverPictureGotten is set on any successful response, even one with an empty
                // image. In that case the image view keeps whatever it showed before.
                if (response != null && response.isSuccess()) {
                    CallStatusFragment.this.driverPictureGotten = true;

                    String encodedImage = response.getImage();
                    if (!StringUtils.isNullOrEmpty(encodedImage)) {
                        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        driverPictureImageView.setImageBitmap(bitmap);
                        driverPictureImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();
    }

    /**
     * cancel(true) may interrupt the running fetch. The field is cleared so a second call does
     * nothing.
     */
    private void cancelUpdatingDriverPicture() {
        if (updateDriverPictureAsyncTask != null) {
            updateDriverPictureAsyncTask.cancel(true);
            updateDriverPictureAsyncTask = null;
        }
    }

    /**
     * Case-insensitive substring match against the localized "type message" text, so a config
     * entry containing that phrase opens the free-text input.
     */
    private boolean sendMessageIsItemTypeMessage(String item) {
        return item.toLowerCase().contains(getString(R.string.type_message).toLowerCase());
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must end it. OK queues the typed
     * text for the next status request; both buttons restart polling at once.
     */
    private void sendMessageShowMessageInputDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_edittext, null);
        final EditText dialogEditText = view.findViewById(R.id.editText);
        new AlertDialog.Builder(getContext()).setCancelable(false).setTitle(R.string.type_message).setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    driverMessage = dialogEditText.getText().toString();
                    startUpdatingCallStatus();
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> startUpdatingCallStatus()).show();
    }

    /**
     * Builds a tracking link from the company code and the ride code, shortens it with a URL
     * shortening service, and opens the system share sheet. Both codes must parse as integers. The
     * hash uses integer division, for example 12 * 1000 / 13 = 923.
     */
    private void shareRide() {
        String companyCode = this.getString(R.string.company_code);
        Integer companyCodeInteger = Integer.parseInt(companyCode);
        Integer codQru = Integer.parseInt(this.taxiStatusResponse.getCode());
        Integer hash = companyCodeInteger * codQru / 13;

        String rideUrl = String.format("https://company-host.example/taxifone/pedido/rota?companycode=%s&qruid=%s&hash=%s",
                companyCode, this.taxiStatusResponse.getCode(), hash);

        new ProgressDialogAsyncTask<String>(this.getActivity(), "Carregando...") {

            @Override
            protected String doInBackground() {
                try {
                    String url = "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY";
                    String requestBody = "{\"longUrl\":\"" + rideUrl + "\"}";
                    HttpRequest httpRequest = HttpRequest.post(url).contentType("application/json").send(requestBody);
                    // Any non-OK reply or exception yields null, which onSuccess turns into a
                    // toast instead of a share.
                    if (httpRequest.ok()) {
                        return httpRequest.body();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
                return null;
            }

            @Override
            protected void onSuccess(String result) {
                try {
                    if (result == null) {
                        Toast.makeText(getContext(), R.string.share_route_shortening_error, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject jsonObject = new JSONObject(result);
                        // The shortened link is read from the "id" field of the JSON reply.
                        String shortenedUrl = jsonObject.getString("id");
                        String text = getString(R.string.follow_my_route, shortenedUrl);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(sendIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
            }

        }.execute();
    }

    /**
     * Without CALL_PHONE, the number is kept and the permission is requested.
     * onRequestPermissionsResult calls this method again once it is granted. A null phone does
     * nothing.
     */
    private void callPhone(String phone) {
        if (phone != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                phoneToCall = phone;
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * A denied request, or an empty result array, just drops the call. phoneToCall keeps the
     * number until the next request overwrites it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CALL_PHONE: {
                // Se a requisicao foi cancelada, o array de permissoes fica vazio
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone(phoneToCall);
                }
                break;
            }
        }
    }

    /**
     * One tick of the polling loop. The second check on isUpdateStopped matters because
     * getTaxiStatus can lead to a stop. An open status with a server message, or a canceled
     * status, stops polling, and then no repost is made.
     */
    class UpdateCallStatusRunnable implements Runnable {
        @Override
        public void run() {
            if (!CallStatusFragment.this.isUpdateStopped) {
                CallStatusFragment.this.getTaxiStatus();
                if (!CallStatusFragment.this.isUpdateStopped) {
                    CallStatusFragment.this.handler.postDelayed(this, UPDATE_POSITION);
                }
            }
        }
    }

    /**
     * Offers three cancel reasons. The second depends on whether a driver prefix is set ("driver
     * late" or "no driver available"). The text of the chosen reason is sent as is. Polling keeps
     * running while this dialog is open.
     */
    private void cancelCall() {
        final List<String> cancelReasonList = new ArrayList<>();
        cancelReasonList.add(getString(R.string.request_cancel_reason_dont_need_anymore));
        if (this.taxiStatusResponse != null && !StringUtils.isNullOrEmpty(this.taxiStatusResponse.getPrefix())) {
            cancelReasonList.add(getString(R.string.request_cancel_reason_driver_late));
        } else {
            cancelReasonList.add(getString(R.string.request_cancel_reason_no_driver_available));
        }
        cancelReasonList.add(getString(R.string.request_cancel_reason_others));

        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.request_cancel_reason).
                setItems(cancelReasonList.toArray(new String[0]), (dialog, which) -> {
                    dialog.dismiss();

                    TaxiCancelRequest request = new TaxiCancelRequest();
                    request.setVersion("201");
                    request.setCompanyId(loginRequest.getCompanyid());
                    request.setRe(loginRequest.getRe());
                    request.setMobile(loginRequest.getMobile());
                    request.setCode(taxiStatusResponse.getCode());
                    request.setReason(cancelReasonList.get(which));

                    TaxifoneServiceClientFactory.create().cancel(request, new OriginalServiceResultHandler() {
                        @Override
                        public void onSucess(Object response) {
                            // The answer can arrive after the user has left the screen; the
                            // detached fragment then leaves it alone.
                            if (getActivity() == null)
                                return;
                            TaxiCancelResponse taxiCancelResponse = (TaxiCancelResponse) response;
                            // A status of "1" confirms the cancel, and the screen closes with a
                            // toast that includes the ride code.
                            if (taxiCancelResponse.getStatus().equals("1")) {
                                String message = String.format(getResources()
                                                .getString(R.string.request_cancel_success),
                                        taxiStatusResponse.getCode());
                                AppUtils.showToastLong(getActivity(), message);
                                goToHome();
                            } else {
                                AppUtils.showToastLong(getActivity(), taxiCancelResponse.getError());
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            if (getActivity() == null)
                                return;
                            String message = String.format(getResources()
                                            .getString(R.string.request_cancel_error),
                                    error);
                            AppUtils.showToastLong(getActivity(), message);
                        }
                    });
                }).setNegativeButton(getResources().getString(R.string.go_back), null).show();
    }

    /**
     * Inline rating with a single star bar. The float rating is truncated, so 3.5 becomes "3", and
     * 0 asks for a score instead of sending.
     */
    private void ratingCall() {
        final String rating = Integer.toString((int) ratingBar.getRating());
        if (rating.equals("0")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.rating_select_score), "OK");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(String.format(getResources().getString(R.string.rating_confirmation), rating));

            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    RatingRequest request = new RatingRequest();

                    request.setVersion("201");
                    request.setCompanyId(loginRequest.getCompanyid());
                    request.setRe(loginRequest.getRe());
                    request.setMobile(loginRequest.getMobile());

                    request.setRating(rating);
                    request.setObs(textComment.getText().toString());
                    request.setCode(taxiStatusResponse.getCode());

                    // Atualiza servidor com a avaliação
                    TaxifoneServiceClientFactory.create().rating(request, new OriginalServiceResultHandler() {
                        @Override
                        public void onSucess(Object response) {
                            // As for the cancel, a detached fragment leaves the answer alone.
                            if (getActivity() == null)
                                return;
                            RatingResponse ratingResponse = (RatingResponse) response;
                            // Same success rule as the dialog rating: "1" closes the screen,
                            // anything else shows the server error.
                            if (ratingResponse.getStatus().equals("1")) {
                                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.rating_success));
                                goToHome();
                            } else {
                                AppUtils.showToastLong(getActivity(), ratingResponse.getError());
                            }
                        }
                        @Override
                        public void onFailure(String error) {
                            if (getActivity() == null)
                                return;
                            AppUtils.showToastLong(getActivity(),
                                    String.format(getResources().getString(R.string.rating_error),
                                            error));
                        }
                    });
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns null when either string is null or not a number. Double.parseDouble throws in both
     * cases and the catch turns that into null, so callers only need a null check.
     */
    private LatLng parseLatLng(String lat, String lng) {
        LatLng result = null;
        try {
            double dlat = Double.parseDouble(lat);
            double dlng = Double.parseDouble(lng);
            result = new LatLng(dlat, dlng);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads the account from preferences on every poll instead of using the field. The queued
     * driver message is copied into the request and then cleared, so a failed request does not
     * resend it.
     */
    private TaxiStatusRequest createTaxiStatusRequest() {
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        TaxiStatusRequest request = new TaxiStatusRequest();
        request.setVersion("201");
        request.setCompanyId(loginRequest.getCompanyid());
        request.setName(loginRequest.getName());
        request.setRe(loginRequest.getRe());
        request.setMobile(loginRequest.getMobile());
        request.setMsgDriver(driverMessage);
        driverMessage = null;
        return request;
    }

    public double distanceBetween(LatLng l1, LatLng l2) {
        double a1 = l1.latitude;
        double a2 = l2.latitude;
        double b1 = l1.longitude;
        double b2 = l2.longitude;
        double dLat = Math.toRadians(a2 - a1);
        double dLon = Math.toRadians(b2 - b1);
        double a = Math.sin(dLat / 2.0D) * Math.sin(dLat / 2.0D) + Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * Math.sin(dLon / 2.0D) * Math.sin(dLon / 2.0D);
        double c = 2.0D * Math.asin(Math.sqrt(a));
        return 6366000.0D * c;
    }

    private LatLng centerBetween(LatLng l1, LatLng l2) {
        double dlat = l2.latitude - l1.latitude;
        double dlng = l2.longitude - l1.longitude;
        dlat *= 0.5;
        dlng *= 0.5;
        dlat += l1.latitude;
        dlng += l1.longitude;
        LatLng meio = new LatLng(dlat, dlng);
        return meio;
    }

    private int zoomMap(double lcDistanciaMetros) {
        int zoom = 16;
        if (lcDistanciaMetros > 500000.0D) {
            zoom = 6;
        } else if (lcDistanciaMetros > 100000.0D) {
            zoom = 8;
        } else if (lcDistanciaMetros > 50000.0D) {
            zoom = 9;
        } else if (lcDistanciaMetros > 10000.0D) {
            zoom = 11;
        } else if (lcDistanciaMetros > 5000.0D) {
            zoom = 12;
        } else if (lcDistanciaMetros > 2000.0D) {
            zoom = 14;
        } else if (lcDistanciaMetros > 500.0D) {
            zoom = 15;
        } else {
            zoom = 16;
        }
        return zoom;
    }

    /**
     * Marks the configuration for a forced update before finishing the activity, so the next
     * screen reloads it.
     */
    private void goToHome() {
        (new ConfigTracker(getActivity())).setForceConfigUpdate(true);
        getActivity().finish();
    }

    /**
     * A server-supplied title wins. Otherwise the status picks a fixed label by exact,
     * case-sensitive match, and an empty status or an unknown one keeps the default request title.
     */
    private void showTitle() {
        String title = getString(R.string.request);

        if (this.taxiStatusResponse != null) {
            if (!StringUtils.isNullOrEmpty(this.taxiStatusResponse.getTitle())) {
                title = this.taxiStatusResponse.getTitle();
            } else if (!StringUtils.isNullOrEmpty(this.taxiStatusResponse.getRideStatus())) {
                String status = this.taxiStatusResponse.getRideStatus();
                if (status.equals(TaxiStatusResponse.RIDE_STATUS_OPEN)) {
                    title = "Localizando Veículo";
                } else if (status.equals(TaxiStatusResponse.RIDE_STATUS_FORWARDED)) {
                    title = "Veículo a Caminho";
                } else if (status.equals(TaxiStatusResponse.RIDE_STATUS_STARTED)) {
                    title = "Veículo a Caminho";
                } else if (status.equals(TaxiStatusResponse.RIDE_STATUS_RATE)) {
                    title = "Avaliar";
                } else if (status.equals(TaxiStatusResponse.RIDE_STATUS_FINISHED)) {
                    title = "Corrida Finalizada";
                } else if (status.equals(TaxiStatusResponse.RIDE_STATUS_CANCELED)) {
                    title = "Corrida Cancelada";
                } else if (status.equals(TaxiStatusResponse.RIDE_STATUS_CLOSE)) {
                    title = "Corrida Finalizada";
                }
            }
        }

        getActivity().setTitle(title);
    }

    /**
     * Advances the bar by one each second. At max (60) it wraps to 0, so a full cycle takes 61
     * ticks. It reposts itself until hideFindingTaxiProgressBar removes it.
     */
    private Runnable findingTaxiProgressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = CallStatusFragment.this.findingTaxiProgressBar.getProgress();
            if (progress < CallStatusFragment.this.findingTaxiProgressBar.getMax()) {
                progress++;
            } else {
                progress = 0;
            }
            CallStatusFragment.this.findingTaxiProgressBar.setProgress(progress);
            CallStatusFragment.this.handler.postDelayed(CallStatusFragment.this.findingTaxiProgressRunnable, 1000);

        }
    };

    /**
     * Pauses polling and opens the address search seeded with the current destination text. The
     * map starts at the destination when it parses, otherwise at the passenger, otherwise at the
     * search screen's own default.
     */
    private void selectDestination() {
        stopUpdatingCallStatus();
        Address baseAddress = new Address(Locale.getDefault());
        baseAddress.setThoroughfare(this.destinationEditText.getText().toString());
        Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
        intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, baseAddress);

        if (taxiStatusResponse != null) {
            LatLng baseLatLng = null;

            LatLng latLngDestination = parseLatLng(
                    this.taxiStatusResponse.getLatDestination(),
                    this.taxiStatusResponse.getLngDestination());

            if (latLngDestination != null) {
                baseLatLng = latLngDestination;
            } else {
                LatLng latLngPassenger =
                        parseLatLng(this.taxiStatusResponse.getLatPassenger(),
                                this.taxiStatusResponse.getLngPassenger());

                if (latLngPassenger != null) {
                    baseLatLng = latLngPassenger;
                }
            }

            if (baseLatLng != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, baseLatLng);
            }
        }

        startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
    }

    /**
     * Sends the new destination on an IO thread and handles the reply on the main thread. Success
     * with a server message shows it and restarts polling on OK. Success without a message
     * restarts polling at once. Failures show an error dialog whose OK restarts polling.
     */
    private void changeDestination(Address address) {
        Function<String, Void> handleError = (message) -> {
            // An error reaching a screen already left is not shown.
            if (getActivity() == null)
                return null;
            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.attention)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> startUpdatingCallStatus()).show();
            return null;
        };

        Observable.fromCallable(() ->
                TaxifoneServiceClientFactory.create().changeDestination(
                        taxiStatusResponse.getCode(), address, loginRequest))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        if (response != null && response.isStatusSuccess()) {
                            if (!StringUtils.isNullOrEmpty(response.getMsg())) {
                                new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.attention)
                                        .setMessage(response.getMsg())
                                        .setPositiveButton(android.R.string.ok,
                                                (dialogInterface, i) -> startUpdatingCallStatus()).show();
                            } else {
                                startUpdatingCallStatus();
                            }
                        } else {
                            // A null response gets the generic error text; otherwise the server's
                            // own error is shown.
                            handleError.apply(response == null ? getString(R.string.change_destination_error)
                                    : response.getError());
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "erro inesperado", ex);
                    }
                }, throwable -> {
                    handleError.apply(getString(R.string.change_destination_error));
                });
    }

}
