/*
 * Checks the geocoder that TaxifoneGeocoder.create builds with the application context. A forward
 * lookup of a street text and a reverse lookup of its coordinates both give that street. On a
 * pt-BR locale, a Google key that is refused still yields a street once the config carries a
 * geoportal key. When HTTPS is routed to an unreachable proxy, the reverse lookup returns an empty
 * list. The config is set through Preferences, and the default Locale and the system properties
 * are process-wide.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;

import br.com.renrabex.taxifonecliente.AppTestSupport;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleWebTaxifoneGeocoderTest {

    @Test
    public void appGeocoderReachesTheGeocodingStandinBothWays() {
        AppTestSupport.startStandins();
        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, null, null, RuntimeEnvironment.getApplication());

        // Asks for at most 5 results.
        List<Address> found = geocoder.findFromLocationName("Rua Minas Gerais, 300, Betim", 5);
        assertFalse(found.isEmpty());
        assertEquals("Rua Minas Gerais", found.get(0).getThoroughfare());
        assertEquals("300", found.get(0).getSubThoroughfare());

        // The coordinates of the forward result are fed back into the reverse lookup to complete
        // the round trip.
        Address street = geocoder.findFromLocation(found.get(0).getLatitude(), found.get(0).getLongitude()).get(0);
        assertEquals("Rua Minas Gerais", street.getThoroughfare());
        assertEquals("Betim", street.getSubAdminArea());
    }

    @Test
    public void onABrazilianDeviceARefusedGoogleKeyFallsBackToTheGeoportal() {
        AppTestSupport.startStandins();
        Address found = TaxifoneGeocoder.create(null, null, null, RuntimeEnvironment.getApplication())
                .findFromLocationName("Rua Minas Gerais, 300, Betim", 5).get(0);
        ConfigResponse config = new ConfigResponse();
        // The config carries the key that the geoportal fallback is given.
        config.setMultispectralApiKey("standin-geoportal-ticket");
        Preferences.setConfigResponse(config);
        Locale.setDefault(new Locale("pt", "BR")); // a comma is its decimal separator

        // The second argument is the Google key that, as the test name says, gets refused.
        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, "YOUR_GOOGLE_KEY", null, RuntimeEnvironment.getApplication());
        List<Address> street = geocoder.findFromLocation(found.getLatitude(), found.getLongitude());
        assertFalse(street.isEmpty());
        assertEquals("Rua Minas Gerais", street.get(0).getThoroughfare());
    }

    @Test
    public void withoutANetworkTheReverseLookupFindsNothing() {
        // An empty config is stored, so no fallback key is set.
        Preferences.setConfigResponse(new ConfigResponse());
        // Every HTTPS connection goes through a proxy that is not there, as on a device with no network.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, null, null, RuntimeEnvironment.getApplication());
            assertTrue(geocoder.findFromLocation(-19.9678, -44.1983).isEmpty());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
