/*
 * Checks the ride-cost estimate task end to end. A helper runs the task on a Robolectric activity
 * with the stored config, waits for its success callback and returns the finished task, whose
 * distance, time and car calculator the tests then inspect. The three cases are an origin priced
 * with its own city's rates, an origin whose state gives no rates (no success callback, only a
 * toast), and a destination with no route, where the distance falls back to a straight line.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.Activity;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.activity.MapActivityTest;
import br.com.renrabex.taxifonecliente.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalculateRideCostAsyncTaskTest {

    static CalculateRideCostAsyncTask estimate(Address origin, LatLng destination) {
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand out the finished task. It stays null until onSuccess fires.
        final CalculateRideCostAsyncTask[] done = new CalculateRideCostAsyncTask[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CalculateRideCostAsyncTask(activity, Preferences.getConfigResponse())
                .setOriginAddress(origin).setDestination(destination)
                .setOnSuccess(task -> done[0] = task)
                .execute();
        // runUntil polls for up to 20000 ms. A failure here means the success callback never ran,
        // which is what happens when no rates are found.
        assertTrue(AppTestSupport.runUntil(() -> done[0] != null, 20000));
        return done[0];
    }

    @Test
    public void anOriginOutsideTheCompanysCityIsPricedWithTheFareLookupRatesOfItsCity() throws Exception {
        AppTestSupport.startStandins();
        MapActivityTest.loginNewPassenger();
        Address contagem = MapActivityTest.geocode("Estação Eldorado");
        Address betim = MapActivityTest.geocode("Rua Minas Gerais, 300, Betim");

        CalculateRideCostAsyncTask task = estimate(contagem, new LatLng(betim.getLatitude(), betim.getLongitude()));

        // The route came from the directions lookup, so distanceInKm is a road distance rather
        // than the straight-line fallback.
        assertFalse(task.getDistanceAndTime().isStraightLine);
        // Contagem's fare table: flag-drop 5.30, 3.20/km in flag 1 (a Monday at 10:00), no factor, 10% app discount
        Calendar monday = Calendar.getInstance();
        monday.clear();
        monday.set(2024, Calendar.JUNE, 3, 10, 0);
        // The expected fare is rebuilt from the distance the task reports, so the check does not
        // depend on the exact route length; for 10 km it would be 5.30 + 32.00 = 37.30.
        double fare = 5.30 + task.getDistanceAndTime().distanceInKm * 3.20;
        assertEquals(fare, task.getCarCalculator().getCost(monday.getTime(), false), 1e-6);
        // Passing true applies the 10% discount, so the 10 km case gives 37.30 × 0.9 = 33.57.
        assertEquals(fare * 0.9, task.getCarCalculator().getCost(monday.getTime(), true), 1e-6);
        assertTrue(task.ignoreCityWithoutValues());
    }

    @Test
    public void anOriginInAStateWithoutFareTablesGivesNoEstimate() throws Exception {
        AppTestSupport.startStandins();
        MapActivityTest.loginNewPassenger();
        Address curitiba = new Address(new Locale("pt", "BR"));
        curitiba.setLatitude(-25.4284);
        curitiba.setLongitude(-49.2733);
        curitiba.setSubAdminArea("Curitiba");
        curitiba.setAdminArea("Paraná");
        final boolean[] succeeded = new boolean[1];

        CalculateRideCostAsyncTask task = new CalculateRideCostAsyncTask(Robolectric.buildActivity(Activity.class).setup().get(),
                Preferences.getConfigResponse()).setOriginAddress(curitiba).setDestination(new LatLng(-25.4411, -49.2769))
                .setOnSuccess(t -> succeeded[0] = true);
        // execute returns at once. The wait below is on the task's status, because onSuccess is
        // expected never to fire.
        task.execute();

        assertTrue(AppTestSupport.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
        assertFalse("no fare without the city's rates", succeeded[0]);
        // The user learns of the missing rates only through this toast text.
        assertEquals("Não foi possível obter valores para cálculo de estimativa.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutARouteTheDistanceIsTheStraightLineTimesTheConfiguredFactor() throws Exception {
        AppTestSupport.startStandins();
        MapActivityTest.loginNewPassenger();
        Address betim = MapActivityTest.geocode("Rua Minas Gerais, 300, Betim");
        LatLng abroad = new LatLng(-34.6037, -58.3816); // no road the directions service knows

        CalculateRideCostAsyncTask task = estimate(betim, abroad);

        float[] meters = new float[1];
        // distanceBetween writes the straight-line metres into element 0.
        Location.distanceBetween(betim.getLatitude(), betim.getLongitude(), abroad.latitude, abroad.longitude, meters);
        assertTrue(task.getDistanceAndTime().isStraightLine);
        // The straight line is stretched by a factor of 1.4, so 1,000,000 m gives 1,000,000 × 1.4
        // / 1000 = 1400 km.
        assertEquals(meters[0] * 1.4 / 1000, task.getDistanceAndTime().distanceInKm, 1e-6);
        // Time is two minutes per adjusted km, truncated to an int: 10.7 km gives 21.4, which
        // becomes 21 minutes.
        assertEquals((int) (meters[0] * 1.4 / 1000 * 2), task.getDistanceAndTime().timeInMinutes.intValue());
    }
}
