/*
 * Application subclass holding process-wide state in static fields. onCreate stores the
 * application context and initializes PreferencesUtils, whose setters do nothing and whose getters
 * return defaults until then. It starts the Facebook SDK only when the Facebook app id string is
 * non-empty. The static getters read the stored context, so they work as intended only after
 * onCreate; getLanguage and getVersionNameWithoutDots return an empty string without it. The
 * nested State class holds flags and API call counters shared with other code, such as the status
 * request the config tracker sends.
 */
package br.com.renrabex.taxifonecliente;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.util.EnvironmentUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class TaxifoneClientApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before PreferencesUtils.initialize and before any static getter, all of
        // which read this context.
        context = getApplicationContext();
        PreferencesUtils.initialize(context);

        if (!StringUtils.isNullOrEmpty(context.getResources().getString(R.string.facebook_app_id))) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        }
    }

    private static Context context;

    private static Boolean isDebuggable;


    public static Context getContext() {
        return context;
    }

    /**
     * Computed from the context on the first call, then cached for the life of the process.
     */
    public static boolean isDebuggable() {
        if (isDebuggable == null) {
            isDebuggable = EnvironmentUtil.isDebuggable(context);
        }
        return isDebuggable;
    }

    public static String getLanguage() {
        return context == null ? "" :
            context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Example: versionName "2.3.1" becomes "231"; if the package lookup fails, an empty string is
     * returned.
     */
    public static String getVersionNameWithoutDots() {
        if (context == null) {
            return "";
        }
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("APP", "erro ao obter package info", e);
        }

        return versionName.replaceAll("\\.", "");
    }

    public static boolean isFacebookEnabled() {
        return !context.getResources().getString(R.string.facebook_app_id).equals("0");
    }

    private static String currentState;

    public static String getCurrentState() {
        return currentState;
    }

    public static void setCurrentState(String currentState) {
        TaxifoneClientApplication.currentState = currentState;
    }

    public static class State {
        public static class NewRequest {
            public static boolean cleanData;
        }

        /**
         * Quantidade de chamadas ao place autocomplete, enviada na atualização de status.
         */
        public static long placeAutocompleteCalls;

        /**
         * Quantidade de chamadas ao serviço GeocodeWithKey, enviada na atualização de status.
         */
        public static long geocodeWithKeyCalls;

        /**
         * Quantidade de chamadas ao serviço GeocodeWithoutKey, enviada na atualização de status.
         */
        public static long geocodeWithoutKeyCalls;

        /**
         * Quantidade de buscas ao Foursquare, enviada na atualização de status.
         */
        public static long foursquareVenuesSearchCalls;
    }

    private static boolean loginDoneInCurrentSession;

    public static boolean getLoginDoneInCurrentSession() {
        return loginDoneInCurrentSession;
    }

    public static void setLoginDoneInCurrentSession(boolean loginDoneInCurrentSession) {
        TaxifoneClientApplication.loginDoneInCurrentSession = loginDoneInCurrentSession;
    }

    public static boolean splashScreenActivityShown;
}
