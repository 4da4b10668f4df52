package br.com.renrabex.taxifonecliente.util;

/**
 * Small null-handling helpers.
 */
public class LangUtil {

    private LangUtil() {
    }

    /**
     * Returns value, or orElse when value is null.
     */
    public static <T> T valueOrElse(T value, T orElse) {
        return value != null ? value : orElse;
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
}
