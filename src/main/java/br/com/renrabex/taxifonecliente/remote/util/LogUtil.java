package br.com.renrabex.taxifonecliente.remote.util;

/**
 * Log tags of the app: every tag starts with the same prefix, so the app's lines can be filtered
 * together.
 */
public class LogUtil {

    public static final String PREFIX = "Taxifone";

    private LogUtil() {
    }

    public static String getTag(Class<?> clazz) {
        return PREFIX + "." + clazz.getSimpleName();
    }
}
