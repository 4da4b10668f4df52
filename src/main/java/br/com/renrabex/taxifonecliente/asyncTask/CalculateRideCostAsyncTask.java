/*
 * Estimates the cost of a taxi ride, and of a motorcycle ride when the config enables it, behind a
 * blocking progress dialog. The caller chains the setters before execute, because doInBackground
 * reads the fields: origin, destination or a ready distance and time, the dialog flags and an
 * optional callback. In the background the route is fetched if its distance and time are not
 * already known. calculate then builds a PriceCalculator per vehicle from config or server rates,
 * and the dialog text is assembled. On the UI thread onPostExecute dismisses the progress dialog
 * and, on success, opens the result dialogs and runs the callback, which can read the getters.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class CalculateRideCostAsyncTask extends AsyncTask<Void, Void, Void> {

    private final static String TAG = CalculateRideCostAsyncTask.class.getSimpleName();

    private Context context;

    /**
     * Set to true only at the end of a complete estimate; an early return, a failed rate lookup or
     * an exception before that leaves it false, so no dialog or callback follows.
     */
    private boolean isSuccess;

    private ProgressDialog carregandoProgressDialog;

    private Address originAddress;

    private LatLng destination;

    /**
     * When it holds both distance and time, the directions request is skipped.
     */
    private DistanceAndTime distanceAndTime;

    /**
     * Server rates for the origin's city and state; a caller can preset it to skip the request.
     */
    private ValorBandeiradaResponse valorBandeiradaResponse;

    private ConfigResponse config;

    private boolean showCityWithoutValuesDialog;

    private boolean showEstimationDialog;

    private String estimationMessage;

    private CharSequence estimationDialogTitle;

    /**
     * Rewritten by each calculate call, and read by ignoreCityWithoutValues after the task ends.
     */
    private boolean isUsingRateFromConfig;

    private PriceCalculator carCalculator;

    private PriceCalculator motorcycleCalculator;

    private OnSuccess onSuccess;

    /**
     * Runs on the UI thread right after showDialogs, and only when isSuccess is true.
     */
    public interface OnSuccess {
        void execute(CalculateRideCostAsyncTask task);
    }

    public CalculateRideCostAsyncTask(Context context, ConfigResponse config) {
        this.context = context;
        this.config = config;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so the user can't close it while the task runs; onPostExecute or
        // onCancelled closes it.
        carregandoProgressDialog = new ProgressDialog(context, 0);
        carregandoProgressDialog.setCancelable(false);
        carregandoProgressDialog.setTitle(context.getResources().getString(R.string.wait));
        carregandoProgressDialog.setMessage(context.getResources().getString(R.string.calculating));
        carregandoProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            // The route request runs unless both distance and time are present; it needs
            // originAddress and destination to have been set.
            if (distanceAndTime == null || distanceAndTime.distanceInKm == null || distanceAndTime.timeInMinutes == null){
                LatLng originLatLng = new LatLng(originAddress.getLatitude(), originAddress.getLongitude());

                // route distanceAndTime
                DirectionsService directionsService = new DirectionsService();
                distanceAndTime = directionsService.calculateDistanceAndTimeGoogle(originLatLng, destination);
            }


            // A null route leaves isSuccess false with no toast, so the task ends with no message.
            if (distanceAndTime != null) {

                // cost calculation
                carCalculator = calculate(config, CarType.CAR);

                // calculate returns null when it needs server rates and can't get them; it has
                // already set isSuccess false and shown a toast.
                if (carCalculator != null) {

                    // The tariff start times always come from config, whichever source supplied
                    // the prices.
                    carCalculator.setB1StartTime(config.getTarifaBandeira1Inicio());
                    carCalculator.setB2StartTime(config.getTarifaBandeira2Inicio());
                    carCalculator.setB1StartTimeSaturday(config.getTarifaBandeira1InicioSabado());
                    carCalculator.setB1EndTimeSaturday(config.getTarifaBandeira1FimSabado());

                    // estimationMessage
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                    // At most one decimal and no trailing zero: 12.34 km formats as 12.3 and 5.0
                    // as 5, using the default locale's decimal separator.
                    df.applyPattern("#.#");

                    String distanceInKmString = df.format(distanceAndTime.distanceInKm);

                    StringBuilder estimationMessage = new StringBuilder();

                    estimationMessage.append("Trajeto: ").append(distanceInKmString).append(" km\n");
                    estimationMessage.append("Tempo: ").append(distanceAndTime.timeInMinutes).append(" min\n");

                    // One shared instant, so the car and motorcycle results are formatted against
                    // the same moment.
                    Date baseTime = new Date();

                    if (config.isMotoTaxi()) {

                        motorcycleCalculator = calculate(config, CarType.MOTORCICLE);

                        // Returning here leaves isSuccess false, although carCalculator was
                        // already built and stays readable through its getter.
                        if (motorcycleCalculator == null) {
                            return null;

                        } else {

                            motorcycleCalculator.setB1StartTime(config.getTarifaBandeira1Inicio());
                            motorcycleCalculator.setB2StartTime(config.getTarifaBandeira2Inicio());
                            motorcycleCalculator.setB1StartTimeSaturday(config.getTarifaBandeira1InicioSabado());
                            motorcycleCalculator.setB1EndTimeSaturday(config.getTarifaBandeira1FimSabado());

                            estimationMessage.append("\n").append("Táxi:\n").append(carCalculator.formatResult(baseTime)).append("\n\n");
                            estimationMessage.append("Moto-Táxi:\n").append(motorcycleCalculator.formatResult(baseTime));
                        }

                    } else {
                        estimationMessage.append("\n\n").append(carCalculator.formatResult(baseTime));
                    }

                    // The config's tariff message is used when it is not empty; otherwise a
                    // default warning string closes the text.
                    String tarifaMsg = StringUtils.notEmptyOrElse(config.getTarifaMsg(), context.getString(R.string.ride_cost_warning));
                    estimationMessage.append("\n\n").append(tarifaMsg);

                    isSuccess = true;
                    this.estimationMessage = estimationMessage.toString();
                }
            }


        }  catch (Exception e) {
            // Any exception is logged and reported by a toast posted from the worker thread;
            // isSuccess is set only after every step that could throw, so it stays false.
            Log.e("app", "erro inesperado", e);
            ToastUtil.showWithMainThread("Não foi possível calcular estimativa.", context);
        }

        return null;
    }

    enum CarType {CAR, MOTORCICLE}

    /**
     * Starts from the config rates, with null read as 0. Server rates replace them unless the
     * origin is a standard city and the car rates are all present. That test checks the car rates
     * even for the motorcycle. Returns null when the server rates are needed but can't be had.
     */
    private PriceCalculator calculate(ConfigResponse config, CarType carType) throws Exception {

        double priceStart = 0;
        double priceKmB1 = 0;
        double priceKmB2 = 0;

        if (carType == CarType.CAR) {

            priceStart = LangUtil.valueOrElse(config.getTarifaBandeirada(), 0.0D);
            priceKmB1 = LangUtil.valueOrElse(config.getTarifaKmB1(), 0.0D);
            priceKmB2 = LangUtil.valueOrElse(config.getTarifaKmB2(), 0.0D);

        } else if (carType == CarType.MOTORCICLE) {

            priceStart = LangUtil.valueOrElse(config.getTarifaMotoBandeirada(), 0.0D);
            priceKmB1 = LangUtil.valueOrElse(config.getTarifaMotoKmB1(), 0.0D);
            priceKmB2 = LangUtil.valueOrElse(config.getTarifaMotoKmB2(), 0.0D);
        }

        isUsingRateFromConfig = AddressService.isStandardCity(originAddress, config) &&
                config.getTarifaBandeirada() != null &&
                config.getTarifaKmB1() != null &&
                config.getTarifaKmB2() != null;

        if (!isUsingRateFromConfig) {

            // Fetched at most once per task: the motorcycle call reuses the response from the car
            // call, and a preset response avoids the request entirely.
            if (valorBandeiradaResponse == null) {
                valorBandeiradaResponse = TaxifoneServiceClientFactory.create().valorBandeirada(
                        originAddress.getSubAdminArea(), originAddress.getAdminArea());
            }

            // Resets isSuccess and posts the toast from the worker thread, so the caller only
            // needs to check for null.
            if (valorBandeiradaResponse == null || valorBandeiradaResponse.isErro()) {
                isSuccess = false;
                ToastUtil.showWithMainThread("Não foi possível obter valores para cálculo de estimativa.", context);
                return null;
            } else {
                if (carType == CarType.CAR) {
                    priceStart = LangUtil.valueOrElse(valorBandeiradaResponse.getValorBandeirada(), 0.0D);
                    priceKmB1 = LangUtil.valueOrElse(valorBandeiradaResponse.getValorKmB1(), 0.0D);
                    priceKmB2 = LangUtil.valueOrElse(valorBandeiradaResponse.getValorKmB2(), 0.0D);

                } else if (carType == CarType.MOTORCICLE) {
                    priceStart = LangUtil.valueOrElse(valorBandeiradaResponse.getValorMotoBandeirada(), 0.0D);
                    priceKmB1 = LangUtil.valueOrElse(valorBandeiradaResponse.getValorMotoKmB1(), 0.0D);
                    priceKmB2 = LangUtil.valueOrElse(valorBandeiradaResponse.getValorMotoKmB2(), 0.0D);
                }
            }

        }

        PriceCalculator calculator = new PriceCalculator();
        calculator.setDistanceInKm(distanceAndTime.distanceInKm);
        calculator.setPriceStart(priceStart);
        calculator.setPriceKmB1(priceKmB1);
        calculator.setPriceKmB2(priceKmB2);
        // Rate factor, price table, discount and minimum cost always come from config, even when
        // the base prices come from the server.
        calculator.setRateFactor(LangUtil.valueOrElse(config.getTarifaFator(), 0.0));
        calculator.setPriceTable(config.getPriceTableItems());
        calculator.setHasDiscount(config.hasDiscount());
        calculator.setDiscountValueString(config.getDescontoValor());
        calculator.setCostMin(config.getRideCostMin());

        calculator.calculate();

        return calculator;
    }

    /**
     * Lowers a price by a percentage: 100 with rate 10 gives 100 × (1 − 0.1) = 90; a negative rate
     * raises it.
     */
    private double applyRateFactor(double ridePrice, double rate) {
        return ridePrice * (1D - (rate / 100D));
    }

    /**
     * Rounds up to the next multiple of threshold: 12.3 with threshold 0.5 gives ceil(24.6) = 25,
     * and 25 × 0.5 = 12.5.
     */
    private double roundUp(double value, double threshold) {
        return Math.ceil(value / threshold) * threshold;
    }

    private double roundUp(double value) {
        return Math.ceil(value);
    }

    /**
     * Whole reais with half-up rounding, so 12.5 becomes R$13.
     */
    private String formatCurrency(double value) {
        return String.format(new Locale("pt", "BR"), "R$%.0f", value);
    }


    /**
     * Closes the progress dialog on cancellation, because onPostExecute skips everything when the
     * task is cancelled.
     */
    @Override
    protected void onCancelled() {
        if (carregandoProgressDialog != null && carregandoProgressDialog.isShowing()) {
            carregandoProgressDialog.dismiss();
        }
    }

    /**
     * True when the config rates were used or the server response's temCadastro() is true;
     * otherwise showDialogs opens the city warning first.
     */
    public boolean ignoreCityWithoutValues(){
        return isUsingRateFromConfig || (valorBandeiradaResponse != null && valorBandeiradaResponse.temCadastro());
    }

    @Override
    protected void onPostExecute(Void param) {

        if (!isCancelled()) {

            if (carregandoProgressDialog.isShowing()) {
                carregandoProgressDialog.dismiss();
            }

            if (isSuccess) {

                showDialogs();

                if (onSuccess != null){
                    onSuccess.execute(this);
                }
            }
        }
    }

    /**
     * When the city warning is chosen but its flag is off, neither dialog appears, since the
     * estimate is then opened only from the warning's OK button.
     */
    public void showDialogs(){
        if (isSuccess) {
            if (ignoreCityWithoutValues()) {
                showEstimation();
            } else {
                showCityWithoutValues();
            }
        }
    }

    private void showCityWithoutValues() {
        if (showCityWithoutValuesDialog) {
            // Not cancelable, so the only way out is OK, which then opens the estimate dialog.
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage("Não possuímos valores exatos para a cidade " +
                            originAddress.getSubAdminArea() +
                            ". Serão utilizados valores da capital do estado (" + originAddress.getAdminArea() + ").")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        showEstimation();
                    })
                    .show();
        }
    }

    private void showEstimation() {

        if (showEstimationDialog) {
            // A null or empty title falls back to the attention string; OK only closes the dialog.
            new AlertDialog.Builder(context)
                    .setTitle(StringUtils.isNullOrEmpty(estimationDialogTitle)
                            ? context.getString(R.string.attention)
                            : estimationDialogTitle)
                    .setMessage(estimationMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Required before execute: it supplies the route start, the standard-city check and the city
     * and state for the server rate lookup.
     */
    public CalculateRideCostAsyncTask setOriginAddress(Address originAddress) {
        this.originAddress = originAddress;
        return this;
    }

    public CalculateRideCostAsyncTask setDestination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    /**
     * A null address leaves any earlier destination unchanged.
     */
    public CalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress) {
        if (destinationAddress != null){
            setDestination(new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }
        return this;
    }

    public CalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog) {
        this.showCityWithoutValuesDialog = showCityWithoutValuesDialog;
        return this;
    }

    public CalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog) {
        this.showEstimationDialog = showEstimationDialog;
        return this;
    }

    public CalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public CalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime) {
        this.distanceAndTime = distanceAndTime;
        return this;
    }

    /**
     * If either value is null, doInBackground fetches the route anyway.
     */
    public CalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes) {
        this.distanceAndTime = new DistanceAndTime(distanceInKm, timeInMinutes, false);
        return this;
    }

    /**
     * Presetting skips the server lookup, for example by passing the response that an earlier task
     * returns from getValorBandeiradaResponse.
     */
    public CalculateRideCostAsyncTask setValorBandeiradaResponse(ValorBandeiradaResponse valorBandeiradaResponse) {
        this.valorBandeiradaResponse = valorBandeiradaResponse;
        return this;
    }

    public CalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence estimationDialogTitle) {
        this.estimationDialogTitle = estimationDialogTitle;
        return this;
    }

    /**
     * These getters hold values from the background run and are read after it, such as in
     * OnSuccess; carCalculator can be set even when isSuccess is false.
     */
    public DistanceAndTime getDistanceAndTime() {
        return distanceAndTime;
    }

    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return valorBandeiradaResponse;
    }

    public PriceCalculator getCarCalculator() {
        return carCalculator;
    }

    public PriceCalculator getMotorcycleCalculator() {
        return motorcycleCalculator;
    }

    public String getEstimationMessage() {
        return estimationMessage;
    }
}
