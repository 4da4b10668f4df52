/*
 * Unit tests for PriceCalculator that run without Android. A helper fills a calculator with the
 * flag-drop, a per-km rate for each flag, the distance, factor, price table, discount, minimum and
 * flag hours, then calls calculate before getCost is used. getCost takes a moment and whether to
 * apply the discount. The weekday and hour of that moment choose the flag, which decides the
 * per-km rate or price-table column. With the base numbers, flag 1 gives 5 + 10 × 2 = 25 and flag
 * 2 gives 5 + 10 × 3 = 35.
 */
package br.com.renrabex.taxifonecliente.service;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import br.com.renrabex.taxifonecliente.remote.model.PriceTableItem;

import static org.junit.Assert.assertEquals;

public class PriceCalculatorTest {

    /** Monday 3 June 2024 at the given time; day 6 is that Saturday, 7 that Sunday. */
    static Date at(int dayOfJune, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so boundaries such as 21:59 against 22:00 are
        // exact.
        c.clear();
        c.set(2024, Calendar.JUNE, dayOfJune, hour, minute);
        return c.getTime();
    }

    /** Flag-drop 5, 2.00/km in flag 1 and 3.00/km in flag 2, 10 km, factor 1, company hours as the config gives them. */
    static PriceCalculator calculator(String discount, Double minimum, List<PriceTableItem> table) throws Exception {
        PriceCalculator calculator = new PriceCalculator();
        calculator.setPriceStart(5);
        calculator.setPriceKmB1(2);
        calculator.setPriceKmB2(3);
        calculator.setDistanceInKm(10);
        calculator.setRateFactor(1);
        calculator.setPriceTable(table);
        calculator.setHasDiscount(discount != null);
        calculator.setDiscountValueString(discount);
        calculator.setCostMin(minimum);
        calculator.setB1StartTime("06:00");
        calculator.setB2StartTime("22:00");
        calculator.setB1StartTimeSaturday("06:00");
        calculator.setB1EndTimeSaturday("14:00");
        // The hours are changed after calculate later in the tests and getCost follows them, so
        // the flag is chosen when getCost runs.
        calculator.calculate();
        return calculator;
    }

    @Test
    public void flagOneRunsOnWeekdaysUntilFlagTwoStartsOnSaturdaysInItsWindowAndNeverOnSundays() throws Exception {
        PriceCalculator calculator = calculator(null, null, Collections.<PriceTableItem>emptyList());

        // Day 3 is a Monday, so day 4 is the Tuesday, day 8 the Saturday and day 9 the Sunday.
        // Flag 1 starts at 06:00 inclusive.
        assertEquals(25.0, calculator.getCost(at(3, 6, 0), false), 1e-9);
        assertEquals(25.0, calculator.getCost(at(3, 21, 59), false), 1e-9);
        // 22:00 itself is already flag 2.
        assertEquals(35.0, calculator.getCost(at(3, 22, 0), false), 1e-9);
        // 05:59 falls before the flag 1 start, so it is flag 2.
        assertEquals(35.0, calculator.getCost(at(3, 5, 59), false), 1e-9);
        // The Saturday window's end of 14:00 is inclusive, while 14:01 is flag 2.
        assertEquals(25.0, calculator.getCost(at(8, 14, 0), false), 1e-9);
        assertEquals(35.0, calculator.getCost(at(8, 14, 1), false), 1e-9);
        // On Sunday, 12:00 is flag 2 even though it lies inside the Saturday window's hours.
        assertEquals(35.0, calculator.getCost(at(9, 12, 0), false), 1e-9);

        // without Saturday hours the whole Saturday is flag 2; without weekday hours flag 1 runs 6:00-20:00
        calculator.setB1StartTimeSaturday((String) null);
        calculator.setB1EndTimeSaturday((String) null);
        calculator.setB1StartTime((String) null);
        calculator.setB2StartTime((String) null);
        assertEquals(35.0, calculator.getCost(at(8, 10, 0), false), 1e-9);
        assertEquals(35.0, calculator.getCost(at(3, 20, 0), false), 1e-9);
        assertEquals(25.0, calculator.getCost(at(3, 19, 59), false), 1e-9);

        // flag 1 from 20:00 to 6:00: the small hours after a weekday evening are still flag 1
        calculator.setB1StartTime("20:00");
        calculator.setB2StartTime("06:00");
        // On Tuesday at 02:00 it is still flag 1, because the 20:00–06:00 window wraps past
        // midnight; 06:00 ends it.
        assertEquals(25.0, calculator.getCost(at(4, 2, 0), false), 1e-9);
        assertEquals(35.0, calculator.getCost(at(4, 6, 0), false), 1e-9);
    }

    @Test
    public void theFormulaAppliesTheRateFactorAndAPriceTableRowForTheRoundedKmReplacesIt() throws Exception {
        PriceCalculator factor = new PriceCalculator();
        factor.setPriceStart(5);
        factor.setPriceKmB1(2);
        factor.setPriceKmB2(3);
        factor.setDistanceInKm(10);
        // The factor multiplies the whole fare, flag-drop included: (5 + 10 × 2) × 1.2 = 30, not 5
        // + 20 × 1.2 = 29.
        factor.setRateFactor(1.2);
        factor.setPriceTable(Collections.<PriceTableItem>emptyList());
        factor.setB1StartTime("06:00");
        factor.setB2StartTime("22:00");
        // No discount, minimum or Saturday hours are set here.
        factor.calculate();
        assertEquals(30.0, factor.getCost(at(3, 10, 0), false), 1e-9);

        List<PriceTableItem> table = new ArrayList<>();
        PriceTableItem row = new PriceTableItem();
        row.km = 10;
        row.b1 = 20;
        row.b2 = 24;
        table.add(row);
        PriceCalculator withRow = calculator(null, null, table);
        // In flag 1, the row's b1 is the whole price, so the fare is 20 rather than the formula's
        // 25.
        assertEquals(20.0, withRow.getCost(at(3, 10, 0), false), 1e-9);
        // At 23:00 the fare is flag 2, so the row's b2 value of 24 applies.
        assertEquals(24.0, withRow.getCost(at(3, 23, 0), false), 1e-9);

        // The same row object is still in the table, so changing its km affects the next
        // calculator: 11 does not match 10 km, and the formula gives 25.
        row.km = 11; // no row for 10 km: the formula
        assertEquals(25.0, calculator(null, null, table).getCost(at(3, 10, 0), false), 1e-9);
    }

    @Test
    public void aDiscountInPercentOrReaisKeepsAtLeastTheFlagDropAndTheMinimumIsTheLowestPrice() throws Exception {
        List<PriceTableItem> none = Collections.emptyList();
        // 10% off 25 gives 22.5, but only when the discount argument is true.
        assertEquals(22.5, calculator("10%", null, none).getCost(at(3, 10, 0), true), 1e-9);
        assertEquals(25.0, calculator("10%", null, none).getCost(at(3, 10, 0), false), 1e-9);
        // An "R$" value is taken off in reais: 25 − 3 = 22.
        assertEquals(22.0, calculator("R$3", null, none).getCost(at(3, 10, 0), true), 1e-9);
        // 25 - 20 leaves 5 or less: the flag-drop
        assertEquals(5.0, calculator("R$20", null, none).getCost(at(3, 10, 0), true), 1e-9);
        // A discount of R$0 leaves the fare at 25.
        assertEquals(25.0, calculator("R$0", null, none).getCost(at(3, 10, 0), true), 1e-9);

        // The minimum of 30 raises the discounted 22.5 to 30.
        assertEquals(30.0, calculator("10%", 30.0, none).getCost(at(3, 10, 0), true), 1e-9);
        // The minimum never lowers a fare: the flag 2 fare of 35 stays 35.
        assertEquals(35.0, calculator(null, 30.0, none).getCost(at(3, 23, 0), false), 1e-9);
    }
}
