package br.com.renrabex.taxifonecliente.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

/**
 * String helpers shared by the whole app.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * SHA-1 digest of the UTF-8 bytes of the text, as 40 lower-case hex digits.
     */
    public static String toSha1Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Strips diacritics: "SÃO PAULO" becomes "SAO PAULO". Null stays null.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Compares ignoring case and accents. Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equalsIgnoreCaseAndAccents(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return removeAccents(a).equalsIgnoreCase(removeAccents(b));
    }

    /**
     * The value itself when it is not null or empty, otherwise the alternative.
     */
    public static String notEmptyOrElse(String value, String orElse) {
        return isNullOrEmpty(value) ? orElse : value;
    }

    /**
     * Prepends pad until the text is at least length characters long.
     */
    public static String padLeft(String text, int length, String pad) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.insert(0, pad);
        }
        return padded.toString();
    }

    /**
     * Drops the zeros at the start of the text: "0012" becomes "12". Null stays null.
     */
    public static String removeLeadingZeroes(String text) {
        if (text == null) {
            return null;
        }
        int start = 0;
        while (start < text.length() && text.charAt(start) == '0') {
            start++;
        }
        return text.substring(start);
    }

    /**
     * "" for null, the text itself otherwise.
     */
    public static String stringOrBlank(String text) {
        return text == null ? "" : text;
    }

    /**
     * URL-encodes the text as UTF-8 for a query string value.
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
