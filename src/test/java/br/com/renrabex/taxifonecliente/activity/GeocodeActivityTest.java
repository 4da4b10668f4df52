/*
 * Checks that the address-typing screen geocodes a street, a number and a city, and hands the
 * chosen match back to its caller as an Address extra under RESULT_OK.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeocodeActivityTest {

    @Test
    public void typedAddressIsGeocodedAndHandedBack() {
        // The services start and the splash screen runs first, and its next started activity is
        // only awaited, so the app's start-up work is done before geocoding.
        AppTestSupport.startStandins();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTestSupport.nextStartedActivity(20000);

        // The screen is opened with a base position in EXTRA_IN_BASE_LATLNG, as a caller passes
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeocodeActivity.class)
                .putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, new LatLng(-19.9678, -44.1983));
        Activity geocode = Robolectric.buildActivity(GeocodeActivity.class, intent).setup().get();
        ((EditText) geocode.findViewById(R.id.location_search_edit_text)).setText("Avenida Amazonas");
        ((EditText) geocode.findViewById(R.id.numberEditText)).setText("500");
        ((EditText) geocode.findViewById(R.id.cityEditText)).setText("Betim");
        geocode.findViewById(R.id.searchButton).performClick();
        // Results fill the standard android.R.id.list. Clicking the matching row is what sets the
        // result read below.
        AddressSearchActivityTest.clickRow(geocode.findViewById(android.R.id.list), "Amazonas, 500");

        assertEquals(Activity.RESULT_OK, shadowOf(geocode).getResultCode());
        Address address = shadowOf(geocode).getResultIntent().getParcelableExtra("address");
        assertEquals("500", address.getSubThoroughfare());
        // Centro was never typed. The sublocality comes from the geocoding answer, which shows the
        // returned Address is the looked-up one and not one built from the fields.
        assertEquals("Centro", address.getSubLocality());
    }
}
