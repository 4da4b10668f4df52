package br.com.renrabex.taxifonecliente.remote.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the build the app runs from.
 */
public class EnvironmentUtil {

    private EnvironmentUtil() {
    }

    /**
     * True when the app is a debuggable build (android:debuggable in its manifest).
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
