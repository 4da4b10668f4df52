/*
 * Checks AddressService.isOriginOrDestinationValid: an address passes only when both subAdminArea
 * (the city) and adminArea (the state) are set, while a null address or a null or empty field
 * fails.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddressServiceTest {

    private static Address address(String city, String state) {
        Address a = new Address(Locale.getDefault());
        a.setThoroughfare("Rua do Rosário");
        // The locality is set in every case, so the cases differ only in subAdminArea and
        // adminArea.
        a.setLocality("Betim"); // not the field the app keeps the city in
        a.setSubAdminArea(city);
        a.setAdminArea(state);
        return a;
    }

    @Test
    public void anAddressIsValidOnlyWithItsCityAndState() {
        assertTrue(AddressService.isOriginOrDestinationValid(address("Betim", "MG")));
        assertFalse(AddressService.isOriginOrDestinationValid(address(null, "MG")));
        // An empty state fails just as a null city does.
        assertFalse(AddressService.isOriginOrDestinationValid(address("Betim", "")));
        assertFalse(AddressService.isOriginOrDestinationValid(null));
    }
}
