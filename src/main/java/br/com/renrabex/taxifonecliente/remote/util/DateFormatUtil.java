/*
 * Converts dates to and from the compact "yyyyMMddHHmm" text form and formats them for display as
 * "dd/MM/yyyy HH:mm", using shared static SimpleDateFormat instances.
 */
package br.com.renrabex.taxifonecliente.remote.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatter.
 */
public class DateFormatUtil {
    private static final DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    private static final DateFormat dfHuman = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    public static Date strToDate(String sDate) {
        Date date = null;
        try {
            // Text that does not fit the pattern throws ParseException, which is swallowed, so the
            // caller gets null instead of an exception.
            date = df.parse(sDate);
        } catch (ParseException e) {
        }

        return date;
    }

    public static String dateToStr(Date date) {
        return df.format(date);
    }

    public static String dateToStrHuman(Date date) {
        return dfHuman.format(date);
    }
}
