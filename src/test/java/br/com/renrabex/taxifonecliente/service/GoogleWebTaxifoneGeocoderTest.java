package br.com.renrabex.taxifonecliente.service;

import android.location.Address;

import br.com.renrabex.taxifonecliente.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GoogleWebTaxifoneGeocoderTest {

    @Test
    public void appGeocoderReachesTheGeocodingStandinBothWays() {
        AppTestSupport.startStandins();
        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, null, null, RuntimeEnvironment.getApplication());

        List<Address> found = geocoder.findFromLocationName("Rua Minas Gerais, 300, Betim", 5);
        assertFalse(found.isEmpty());
        assertEquals("Rua Minas Gerais", found.get(0).getThoroughfare());
        assertEquals("300", found.get(0).getSubThoroughfare());

        Address street = geocoder.findFromLocation(found.get(0).getLatitude(), found.get(0).getLongitude()).get(0);
        assertEquals("Rua Minas Gerais", street.getThoroughfare());
        assertEquals("Betim", street.getSubAdminArea());
    }
}
