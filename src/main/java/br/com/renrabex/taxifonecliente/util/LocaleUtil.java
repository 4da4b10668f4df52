package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Locale of the app's resources, used to format prices, distances and times.
 */
public class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * Returns the locale the context's resources are configured with, or the JVM default when
     * there is no context (e.g. a fragment already detached).
     */
    public static Locale getCurrent(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
