/*
 * Turns a trip distance and tariff settings into two costs, B1 and B2, and then picks one of them
 * for a given moment. Callers set the fields through the setters, call calculate(), and only then
 * call getCost or formatResult. calculate() fills costB1 and costB2, either from a price-table row
 * or from a start price plus a per-km rate, and may also fill the discounted pair. isB1 uses the
 * day of the week and the configured time windows to decide which of the two costs applies.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.PriceTableItem;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PriceCalculator {

    private static final String TAG = PriceCalculator.class.getSimpleName();

    /**
     * Added to both distance formulas, and also the lowest value a discounted cost may fall to.
     */
    public double priceStart;
    private double priceKmB1;
    private double priceKmB2;
    private double distanceInKm;
    private double rateFactor;
    private boolean hasDiscount;
    private String discountValueString;

    private Date b1StartTime;
    private Date b2StartTime;
    private Date b1StartTimeSaturday;
    private Date b1EndTimeSaturday;

    /**
     * Stay null until applyDiscount gives them a value, and getCost and formatResult read null as
     * meaning no discount.
     */
    private Double costB1WithDiscount = null;
    private Double costB2WithDiscount = null;

    private double costB1;
    private double costB2;
    /**
     * A null value means getCost applies no minimum.
     */
    private Double costMin;

    private List<PriceTableItem> priceTableItems;

    /**
     * The table is used only when it has rows and the distance is at most 100 km; otherwise the
     * formula is used. The discount step runs afterwards and only when the parsed amount is
     * positive, so "0%", an unparsable string such as "10,5%", or an empty string leaves the
     * discounted costs untouched.
     */
    public void calculate() {
        if (priceTableItems.size() > 0 && distanceInKm <= 100) {
            calculatePriceWithPriceTable();
        } else {
            calculatePriceNormal();
        }

        if (hasDiscount && !StringUtils.isNullOrEmpty(discountValueString) && parseDiscountValue(discountValueString) > 0) {
            applyDiscount();
        }
    }

    /**
     * Example: start 5.00, 10 km at 2.50 per km and a factor of 1.2 gives (5 + 25) * 1.2 = 36.00.
     */
    private void calculatePriceNormal() {
        costB1 = priceStart + (distanceInKm * priceKmB1);
        costB1 = applyRateFactor(costB1, rateFactor);

        costB2 = priceStart + (distanceInKm * priceKmB2);
        costB2 = applyRateFactor(costB2, rateFactor);
    }

    /**
     * The distance is rounded to the nearest whole km and matched against item.km, so 12.4 km
     * finds row 12 and 12.5 km finds row 13. The first matching row wins. Its b1 and b2 values are
     * used as they are, without the start price or the rate factor; when no row matches, the
     * formula is used instead.
     */
    private void calculatePriceWithPriceTable() {
        PriceTableItem priceTableItem = null;

        long distanceInKmRounded = Math.round(distanceInKm);

        for (PriceTableItem item: priceTableItems) {
            if (item.km == distanceInKmRounded) {
                priceTableItem = item;
                break;
            }
        }

        if (priceTableItem == null) {
            calculatePriceNormal();
        } else {
            costB1 = priceTableItem.b1;
            costB2 = priceTableItem.b2;
        }
    }

    /**
     * With "10%" the factor is 0.9, so 36.00 becomes 32.40. With "R$5", 36.00 becomes 31.00, but a
     * cost of 9.00 leaves 4.00, which is not above 5, so it becomes 0 and is then raised to
     * priceStart. A string with neither symbol, or one that fails to parse, leaves both fields as
     * they were; a parse error is only logged.
     */
    private void applyDiscount() {
        try {
            if (this.discountValueString.contains("%")) {
                String discountValueStringClean = this.discountValueString.replace("%", "");
                double discountFactor = 1 - Double.parseDouble(discountValueStringClean) / 100;

                costB1WithDiscount = this.costB1 * discountFactor;
                costB2WithDiscount = this.costB2 * discountFactor;
            } else if (this.discountValueString.contains("R$")) {
                String discountValueStringClean = this.discountValueString.replace("R$", "");
                double discountValue = Double.parseDouble(discountValueStringClean);

                costB1WithDiscount = costB1 - discountValue > 5 ? costB1 - discountValue : 0;
                costB2WithDiscount = costB2 - discountValue > 5 ? costB2 - discountValue : 0;
            }

        } catch(Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        // Both results are raised to at least priceStart, so a discount never goes below the start
        // price.
        if (costB1WithDiscount != null && costB2WithDiscount != null) {
            costB1WithDiscount = costB1WithDiscount < priceStart ? priceStart : costB1WithDiscount;
            costB2WithDiscount = costB2WithDiscount < priceStart ? priceStart : costB2WithDiscount;
        }

    }

    private double applyRateFactor(double cost, double rateFactor) {
        return cost * rateFactor;
    }

    public String formatResult(Date baseDate) throws Exception {
        Double cost;
        Double costWithDiscount;
        StringBuilder builder = new StringBuilder();
        // Picks the B1 or B2 pair for baseDate; the discounted line is shown only when the flag is
        // on and that pair has a discounted value.
        boolean isB1 = isB1(baseDate);

        if (isB1) {
            cost = this.costB1;
            costWithDiscount = this.costB1WithDiscount;
        } else {
            cost = this.costB2;
            costWithDiscount = this.costB2WithDiscount;
        }

        if (this.hasDiscount && costWithDiscount != null) {
            builder.append("Sem desconto: ")
                   .append(formatCurrency(cost))
                   .append("\n")
                   .append("Com desconto: ")
                   .append(formatCurrency(costWithDiscount));
        } else {
            builder.append("Valor: ")
                    .append(formatCurrency(cost));
        }

        return builder.toString();
    }

    /**
     * If costMin is set, the chosen cost is raised to it: a cost of 8.50 with a minimum of 10.00
     * returns 10.00.
     */
    public Double getCost(Date currentTime, boolean applyDiscount) throws Exception {
        Double cost;
        if (isB1(currentTime)) {
            cost = applyDiscount && costB1WithDiscount != null ? costB1WithDiscount : costB1;
        } else {
            cost = applyDiscount && costB2WithDiscount != null ? costB2WithDiscount : costB2;
        }

        if (costMin == null) {
            return cost;
        } else {
            return cost > costMin ? cost : costMin;
        }
    }

    /**
     * The pt-BR locale uses a comma as the decimal separator, so 32.4 prints as "R$32,40".
     */
    private String formatCurrency(double value) {
        return String.format(new Locale("pt", "BR"), "R$%.2f", value);
    }

    private double roundUp(double x, double factor) {
        return Math.ceil(x / factor) * factor;
    }

    private double roundUp(double value) {
        return Math.ceil(value);
    }

    /**
     * Strips both symbols before parsing; null, empty or unparsable input gives 0.
     */
    private double parseDiscountValue(String discountValueString) {
        double discountValue;

        try {
            discountValueString = StringUtils.isNullOrEmpty(discountValueString) ? "0" : discountValueString;
            discountValueString = discountValueString.replace("%", "").replace("R$", "");
            discountValue = Double.parseDouble(discountValueString);

        } catch (Exception e) {
           discountValue = 0;
        }

        return discountValue;
    }

    /**
     * Returns the day of `date` at the hour and minute of `baseHourAndMinute`, with seconds and
     * milliseconds set to zero.
     */
    private Date createDateCopyingHourAndMinute(Date baseHourAndMinute, Date date) {
        Calendar calendarHourAndMinute = Calendar.getInstance();
        calendarHourAndMinute.setTime(baseHourAndMinute);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, calendarHourAndMinute.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendarHourAndMinute.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private boolean isDateHourAndMinuteEqualTo(Date date, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.get(Calendar.HOUR_OF_DAY) == hourOfDay && calendar.get(Calendar.MINUTE) == minute;
    }

    private boolean isB1(Date baseDate) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);

        boolean isB1 = true;
        // Sunday always takes B2.
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            isB1 = false;

        } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {

            Date b1StartDate = createDateCopyingHourAndMinute(this.b1StartTimeSaturday, baseDate);
            Date b1EndDate = createDateCopyingHourAndMinute(this.b1EndTimeSaturday, baseDate);

            if (isDateHourAndMinuteEqualTo(b1StartDate, 0, 0) && isDateHourAndMinuteEqualTo(b1EndDate, 0, 0)) {
                // both Saturday times at 00:00: no B1 period on Saturday
                isB1 = false;

            } else {
                // On Saturday the window is inclusive at both ends and lies within the same day.
                isB1 = baseDate.getTime() >= b1StartDate.getTime() && baseDate.getTime() <= b1EndDate.getTime();
            }

        } else {

            Calendar b1StartHour = Calendar.getInstance();
            b1StartHour.setTime(b1StartTime);

            Calendar b2StartHour = Calendar.getInstance();
            b2StartHour.setTime(b2StartTime);

            Date b1StartDate, b1EndDate;
            // When both times come from parseTimeString they fall on the same base day, so this
            // compares the time of day. With 6:00 and 20:00 the window runs from 06:00 to
            // 19:59:59.999, so 05:00 and 20:00 are B2.
            if (b1StartTime.before(b2StartTime)) {
                calendar.setTime(baseDate);
                calendar.set(Calendar.HOUR_OF_DAY, b1StartHour.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, b1StartHour.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                b1StartDate = calendar.getTime();

                calendar.setTime(baseDate);
                calendar.set(Calendar.HOUR_OF_DAY, b2StartHour.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, b2StartHour.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MILLISECOND, -1);
                b1EndDate = calendar.getTime();

            } else {
                // Overnight window. With B1 at 22:00 and B2 at 6:00, 03:00 on Tuesday is before
                // 22:00, so the window starts on Monday at 22:00 and ends on Tuesday at
                // 05:59:59.999, and the time counts as B1.
                calendar.setTime(baseDate);
                calendar.set(Calendar.HOUR_OF_DAY, b1StartHour.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, b1StartHour.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Before today's B1 start the time still belongs to the window that began on the
                // day before.
                if (baseDate.before(calendar.getTime())) {
                    calendar.add(Calendar.DATE, -1);
                }
                b1StartDate = calendar.getTime();

                calendar.setTime(b1StartDate);
                // When B1 does not start before B2, the window ends 1 ms before the B2 time on the
                // day after it starts.
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, b2StartHour.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, b2StartHour.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MILLISECOND, -1);
                b1EndDate = calendar.getTime();
            }
            isB1 = baseDate.getTime() >= b1StartDate.getTime() && baseDate.getTime() <= b1EndDate.getTime();

        }

        return isB1;
    }

    /**
     * The pattern is "HH:mm"; a null string falls back to the given default, and a malformed one
     * throws ParseException.
     */
    private Date parseTimeString(String timeString, String defaultTime) throws ParseException {
        String timeStr = timeString == null ? defaultTime : timeString;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.parse(timeStr);
    }

    public void setB1StartTime(String b1StartTime) throws ParseException {
        this.b1StartTime = parseTimeString(b1StartTime, "6:00");
    }

    public void setB2StartTime(String b2StartTime) throws ParseException {
        this.b2StartTime = parseTimeString(b2StartTime, "20:00");
    }

    public void setB1StartTimeSaturday(String b1StartTimeSaturday) throws ParseException {
        this.b1StartTimeSaturday = parseTimeString(b1StartTimeSaturday, "0:00");
    }

    public void setB1EndTimeSaturday(String b1EndTimeSaturday) throws ParseException {
        this.b1EndTimeSaturday = parseTimeString(b1EndTimeSaturday, "0:00");
    }

    /**
     * For a Portuguese locale the dot becomes a comma, so "7.5%" shows as "7,5%"; a missing value
     * gives "".
     */
    public String formatDiscountValue(Locale locale) {
        return StringUtils.isNullOrEmpty(discountValueString) ? "" :
                locale.getLanguage().equals(new Locale("pt").getLanguage()) ? discountValueString.replace(".", ",") : discountValueString;
    }

    public void setPriceStart(double priceStart) {
        this.priceStart = priceStart;
    }

    public void setPriceKmB1(double priceKmB1) {
        this.priceKmB1 = priceKmB1;
    }

    public void setPriceKmB2(double priceKmB2) {
        this.priceKmB2 = priceKmB2;
    }

    public void setDistanceInKm(double distanceInKm) {
        this.distanceInKm = distanceInKm;
    }

    public void setRateFactor(double rateFactor) {
        this.rateFactor = rateFactor;
    }

    public boolean isHasDiscount() {
        return hasDiscount;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    public void setDiscountValueString(String discountValueString) {
        this.discountValueString = discountValueString;
    }

    public void setB1StartTime(Date b1StartTime) {
        this.b1StartTime = b1StartTime;
    }

    public void setB2StartTime(Date b2StartTime) {
        this.b2StartTime = b2StartTime;
    }

    public void setB1StartTimeSaturday(Date b1StartTimeSaturday) {
        this.b1StartTimeSaturday = b1StartTimeSaturday;
    }

    public void setB1EndTimeSaturday(Date b1EndTimeSaturday) {
        this.b1EndTimeSaturday = b1EndTimeSaturday;
    }

    public void setCostMin(Double costMin) {
        this.costMin = costMin;
    }

    public void setPriceTable(List<PriceTableItem> priceTableItems) {
        this.priceTableItems = priceTableItems;
    }

}
