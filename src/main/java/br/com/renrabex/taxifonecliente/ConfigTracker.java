/*
 * Polls the server for the customer's status and configuration on a repeating cycle tied to an
 * Activity. startTracking runs a TrackConfigAsyncTask. Its background step refreshes the
 * ConfigResponse cached in Preferences, first with a partial status update and then, when due,
 * with a complete update. Its UI-thread step then opens the call status screen, shows a server
 * message dialog, or calls scheduleNewExecution. scheduleNewExecution sleeps on a plain thread and
 * then starts the next task on the UI thread, but only if isStopped and isShowingMessage are both
 * still false after the sleep.
 */
package br.com.renrabex.taxifonecliente;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.zenrodex.commons.utils.AppUtils;
import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class ConfigTracker {

    public static final String TAG = MapFragment.class.getName();

    /**
     * Host activity, used to get back to the UI thread, to launch CallStatusActivity, to show the
     * message dialog and, when it is a HomeActivity, to update its menu button.
     */
    private Activity activity;

    /**
     * Task of the latest round, kept so stopTracking can cancel it; each round creates a new task
     * because an AsyncTask can be executed only once.
     */
    private TrackConfigAsyncTask currentAsyncTask;

    /**
     * Set by stopTracking or when a call in progress is found; once true, a sleeping scheduler
     * thread will not start another round, and nothing in this class resets it.
     */
    private boolean isStopped;

    private long timeBetweenUpdates;

    /**
     * 1000 * 60 = 60000 ms, the age the cached config must reach before a partial update contacts
     * the server, and also the scheduler's fallback wait.
     */
    private static final long TIME_BETWEEN_UPDATES = 1000 * 60l; //1 minuto

    /**
     * True while the server message dialog is open; it makes the background step skip the update
     * and blocks rescheduling until the dialog's close button clears it.
     */
    private boolean isShowingMessage;

    /**
     * Callback to execute when the configuration has been updated.
     */
    private Callback<Void, Void> onUpdateConfigListener;

    public ConfigTracker(Activity activity) {
        this.activity = activity;
        if (TaxifoneClientApplication.isDebuggable()) {
            this.timeBetweenUpdates = TIME_BETWEEN_UPDATES;
        } else {
            this.timeBetweenUpdates = TIME_BETWEEN_UPDATES;
        }
    }

    /**
     * Inicia a verificação de configurações.
     * Quando não há pedido em andamento verifica periodicamente se há novas configurações ou mensagens.
     */
    public void startTracking() {
        // Runs a round at once, without the wait that scheduleNewExecution applies;
        // AsyncTask.execute must be called on the UI thread.
        currentAsyncTask = new TrackConfigAsyncTask();
        currentAsyncTask.execute((Void[]) null);
    }

    /**
     * Waits until the cached config reaches timeBetweenUpdates of age, then starts a round.
     * Example: with 60000 ms and a last update 20000 ms ago it waits 40000 ms; if the config is
     * already 60000 ms old or more, the difference is zero or negative and it waits a full 60000
     * ms instead.
     */
    private void scheduleNewExecution() {
        if (!isShowingMessage) {
            long milisSinceLastConfigUpdate = milisSinceLastConfigUpdate();
            final long milisUntilNextConfigUpdate = this.timeBetweenUpdates - milisSinceLastConfigUpdate;
            final long waitTime = milisUntilNextConfigUpdate <= 0 ? this.timeBetweenUpdates : milisUntilNextConfigUpdate;
            Log.d(LogUtil.getTag(getClass()), "agendando nova verificação para " + (waitTime / 1000d) + "(s)");

            // The sleep runs on its own thread so the UI thread is not blocked; the new task is
            // handed back through runOnUiThread because it must be executed there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (waitTime > 0) {
                            Thread.sleep(waitTime);
                        }
                    } catch (InterruptedException e) {
                        //ignora
                    }

                    // The flags are checked again after the sleep because stopTracking or a dialog
                    // may have set them in the meantime; an interrupted sleep also ends up here.
                    if (!isStopped && !isShowingMessage) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentAsyncTask = new TrackConfigAsyncTask();
                                currentAsyncTask.execute((Void[]) null);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Age in ms of the cached ConfigResponse, from its lastUpdateDate to the device clock; neither
     * the cached config nor its date is checked for null.
     */
    private long milisSinceLastConfigUpdate() {
        //calcula tempo desde a última atualização
        ConfigResponse config = Preferences.getConfigResponse();
        Date lastUpdateDate = config.getLastUpdateDate();
        Date now = new Date();
        return now.getTime() - lastUpdateDate.getTime();
    }

    /**
     * Persisted flag that makes the next partial update call the server whatever the config's age;
     * executePartialConfigUpdate clears it on each run.
     */
    public boolean getForceConfigUpdate() {
        return Preferences.getForceConfigUpdate();
    }

    public void setForceConfigUpdate(boolean isForceConfigUpdate) {
        Preferences.setForceConfigUpdate(isForceConfigUpdate);
    }

    private ConfigResponse updateConfig() {
        // The partial update always runs first, which clears the force flag and notifies the
        // listener. When a complete update is due, its result replaces the partial one; when it
        // fails (null), the partial one is kept.
        ConfigResponse configResponse = executePartialConfigUpdate();

        if (shouldExecuteCompleteConfigUpdate()) {
            ConfigResponse completeConfigResponse = executeCompleteConfigUpdate();
            if (completeConfigResponse != null) {
                configResponse = completeConfigResponse;
            }
        }

        return configResponse;
    }

    /**
     * Fetches and saves the full config only when a complete update time is stored (non-zero) and
     * is older than ConfigService's interval. Otherwise, or on any exception, it returns null so
     * updateConfig keeps the partial result.
     */
    private ConfigResponse executeCompleteConfigUpdate() {
        try {


            ConfigService configService = new ConfigService();
            long lastConfigUpdateTime = PreferencesUtils.getLong(Preferences.LAST_COMPLETE_CONFIG_UPDATE_TIME);

            if (lastConfigUpdateTime != 0 && new Date().getTime() - lastConfigUpdateTime > configService.getConfigUpdateInterval()) {

                Log.d(TAG, "atualizando config");
                // The request is built from the login response stored in Preferences.user.
                ConfigRequest configRequest = configService.createConfigRequest(Preferences.user.getLoginResponse());

                ConfigResponse response = TaxifoneServiceClientFactory.create()
                    .configSync(configRequest);

                if (response != null) {
                    configService.saveConfig(response);
                    Log.d(TAG, "config atualizado");
                }
                return response;
            }
        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro ao atualizar config", e);
        }
        return null;
    }

    /**
     * Refreshes only the status fields of the cached config. The server is called when the force
     * flag is set or the config is older than timeBetweenUpdates; otherwise the cached object is
     * returned untouched. Example: 30 s since the last update with no force flag means no call; 61
     * s means a call.
     */
    private ConfigResponse executePartialConfigUpdate() {
        //calcula tempo desde a última atualização
        long milisSinceLastConfigUpdate = milisSinceLastConfigUpdate();
        double secondsSinceLastConfigUpdate = milisSinceLastConfigUpdate / 1000d;

        // The flag is read here, before it is cleared below, so each forced request is consumed by
        // exactly one update.
        boolean isUseExistingResponse = getForceConfigUpdate()
            || milisSinceLastConfigUpdate > timeBetweenUpdates
            ? false : true;

        // Cleared whether or not the server call succeeds, so a failed forced update is not
        // retried through the flag.
        setForceConfigUpdate(false);

        ConfigResponse configResponse = Preferences.getConfigResponse();

        if (isUseExistingResponse) {
            //não se passou tempo suficiente
            Log.d(LogUtil.getTag(getClass()), "configurações foram atualizadas há "
                + secondsSinceLastConfigUpdate + "(s), retornando configurações existentes");
        } else {
            //se passou tempo suficiente, busca status
            TaxifoneServiceClient serviceClient = TaxifoneServiceClientFactory.create();
            LoginRequest loginRequest = Preferences.user.getLoginRequest();

            // Identifies the customer by the stored login request fields and reports the API call
            // counters kept in TaxifoneClientApplication.State.
            CurrentStatusRequest request =
                new CurrentStatusRequest(loginRequest.getCompanyid(), loginRequest.getRe(), loginRequest.getMobile());
            request.setPlaceAutocompleteCallCount(TaxifoneClientApplication.State.placeAutocompleteCalls);
            request.setGeocodeWithKeyCallCount(TaxifoneClientApplication.State.geocodeWithKeyCalls);
            request.setGeocodeWithoutKeyCallCount(TaxifoneClientApplication.State.geocodeWithoutKeyCalls);
            request.setFoursquareVenuesSearchCallCount(TaxifoneClientApplication.State.foursquareVenuesSearchCalls);

            LatLng lastLatLng = MapFragment.getLastLatLng();

            // The customer position is sent only when the map has recorded one.
            if (lastLatLng != null) {
                request.setCustomerLat(lastLatLng.latitude);
                request.setCustomerLng(lastLatLng.longitude);
            }

            // On success the in-progress flag, scheduled count and client message are copied into
            // the cached config and persisted with saveConfigPartial; on an exception the cached
            // config is returned unchanged.
            try {
                CurrentStatusResponse currentStatusResponse = serviceClient.currentStatus(request);

                //atualiza config response
                configResponse.setTemPedidoEmAndamento(currentStatusResponse.getTemPedidoEmAndamento());
                configResponse.setQtdePedidosAgendados(currentStatusResponse.getQtdePedidosAgendados());
                configResponse.setMsgClient(currentStatusResponse.getMsgClient());

                new ConfigService().saveConfigPartial(configResponse);
            } catch (Exception e) {
                Log.e(LogUtil.getTag(getClass()), "erro ao atualizar config", e);
            }
        }

        // Runs on the AsyncTask's background thread after every partial update, whether or not the
        // server was called.
        if (onUpdateConfigListener != null) {
            onUpdateConfigListener.execute(null);
        }
        return configResponse;
    }

    /**
     * True only when a complete update time has been stored (non-zero) and more time than
     * ConfigService's interval has passed since it.
     */
    private boolean shouldExecuteCompleteConfigUpdate() {
        long lastConfigUpdateTime = PreferencesUtils.getLong(Preferences.LAST_COMPLETE_CONFIG_UPDATE_TIME);

        return (lastConfigUpdateTime != 0 && new Date().getTime() - lastConfigUpdateTime > new ConfigService().getConfigUpdateInterval());
    }

    private void showCallStatusScreen() {
        Intent intent = new Intent(this.activity, CallStatusActivity.class);
        this.activity.startActivity(intent);
    }

    /**
     * One polling round: updateConfig runs in the background, and the result is acted on in
     * onPostExecute on the UI thread.
     */
    class TrackConfigAsyncTask extends AsyncTask<Void, Void, ConfigResponse> {

        @Override
        protected ConfigResponse doInBackground(Void... params) {
            // While a dialog is open no update is done, and the null result leads to no
            // rescheduling because onPostExecute checks the same flag.
            return isShowingMessage ? null : updateConfig();
        }

        @Override
        protected void onPostExecute(ConfigResponse configResponse) {
            // A cancelled task or an open dialog ends the round without scheduling another.
            if (!isCancelled() && !isShowingMessage) {
                // Without a config only the next round is scheduled.
                if (configResponse == null) {
                    scheduleNewExecution();
                } else {

                    //atualiza info de qtde de agendados no menu

                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).updateMenuButton(configResponse.getQtdePedidosAgendadosAsInt());
                    }

                    String message = configResponse.getMsgClient();
                    // A call in progress takes priority over any message: the status screen opens
                    // and polling ends, since isStopped is set and nothing is scheduled.
                    if (configResponse.isTemPedidoEmAndamento()) {
                        Log.d(LogUtil.getTag(getClass()), "há corrida em andamento, exibindo acompanhar");
                        showCallStatusScreen();
                        isStopped = true;
                    } else if (!StringUtils.isNullOrEmpty(message)) {
                        // Set before the dialog is shown so that a round already sleeping will not
                        // start; polling resumes only from the close button.
                        isShowingMessage = true;
                        AppUtils.showSimpleDialog(activity,
                            activity.getResources().getString(R.string.message),
                            message,
                            activity.getResources().getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Must be cleared before scheduleNewExecution, which does
                                    // nothing while the flag is set.
                                    isShowingMessage = false;
                                    scheduleNewExecution();
                                    dialog.cancel();
                                }
                            });
                        Uri notification = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(activity, notification);
                        // A device without a notification sound gives no ringtone.
                        if (r != null) {
                            r.play();
                        }
                    } else {
                        Log.d(LogUtil.getTag(getClass()), "não há corrida em andamento");
                        scheduleNewExecution();
                    }
                }
            }
        }
    }

    /**
     * Para a verificação de configurações.
     */
    public void stopTracking() {
        // isStopped stops a sleeping scheduler thread from starting a round; cancel(false) does
        // not interrupt an update already running, but a cancelled AsyncTask does not pass its
        // result to onPostExecute.
        this.isStopped = true;
        if (currentAsyncTask != null) {
            currentAsyncTask.cancel(false);
        }
    }

    public boolean isStopped() {
        return isStopped;
    }

    public long getTimeBetweenUpdates() {
        return timeBetweenUpdates;
    }

    /**
     * The listener is called from the background thread, so it must not touch views directly.
     */
    public void setOnUpdateConfigListener(Callback<Void, Void> onUpdateConfigListener) {
        this.onUpdateConfigListener = onUpdateConfigListener;
    }
}
