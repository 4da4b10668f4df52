/*
 * Checks FavoriteAddressRepository through a fresh instance at every step, so what one instance
 * adds must be seen by the next. Adding under an existing name replaces that entry, and removing
 * the only entry leaves the list empty. listWithPreLoaded puts the favourites from the config's
 * JSON ahead of stored ones without storing them. The config for that case is set through
 * Preferences.setConfigResponse.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.location.Address;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressRepositoryTest {

    @Test
    public void storeKeepsTheAddressReplacesBySameNameAndRemoves() {
        Address origin = new Address(Locale.getDefault());
        origin.setThoroughfare("Rua do Rosário");
        origin.setSubLocality("Centro");
        origin.setSubAdminArea("Betim");
        origin.setAdminArea("MG");
        origin.setLatitude(-19.9661);
        origin.setLongitude(-44.1990);
        Bundle extras = new Bundle(); // an origin picked from favourites carries these
        extras.putSerializable("EXTRA_FAVORITE_ADDRESS_NAME", "Trabalho");
        origin.setExtras(extras);

        new FavoriteAddressRepository().addFavorite(new FavoriteAddress("Trabalho", origin, "150"));
        FavoriteAddress edited = new FavoriteAddress("Trabalho", origin, "150");
        edited.setReference("Sala 2");
        // The second add uses the same name, "Trabalho", so it replaces the first entry: one row
        // remains, carrying the new reference.
        new FavoriteAddressRepository().addFavorite(edited);

        List<FavoriteAddress> stored = new FavoriteAddressRepository().list();
        assertEquals(1, stored.size());
        assertEquals("Sala 2", stored.get(0).getReference());
        assertEquals("150", stored.get(0).getAddressNumber());
        // City and state come back in subAdminArea and adminArea, and the latitude in the Address
        // itself.
        assertEquals("Betim", stored.get(0).getAddress().getSubAdminArea());
        assertEquals("MG", stored.get(0).getAddress().getAdminArea());
        assertEquals(-19.9661, stored.get(0).getAddress().getLatitude(), 1e-9);

        FavoriteAddressRepository repository = new FavoriteAddressRepository();
        // removeFavorite is given the object that list returned.
        repository.removeFavorite(repository.list().get(0));
        assertTrue(new FavoriteAddressRepository().list().isEmpty());
    }

    @Test
    public void preloadedFavouritesFromTheConfigComeFirstAndAreNotStored() {
        ConfigResponse config = new ConfigResponse();
        config.setFavoritos("[{\"nome\": \"Rodoviária\", \"logradouro\": \"Avenida Governador Valadares\", \"numero\": \"900\","
                + " \"bairro\": \"Centro\", \"cidade\": \"Betim\", \"estado\": \"MG\", \"cep\": \"32600-000\", \"latitude\": -19.968, \"longitude\": -44.198},"
                + " {\"nome\": \"Sem CEP\", \"logradouro\": \"Rua do Rosário\", \"numero\": \"150\", \"bairro\": \"Centro\", \"cidade\": \"Betim\", \"estado\": \"MG\","
                + " \"latitude\": -19.966, \"longitude\": -44.199}]"); // the second lacks its postcode, so it is left out
        // listWithPreLoaded reads the preloaded favourites from the config stored here.
        Preferences.setConfigResponse(config);
        new FavoriteAddressRepository().addFavorite(new FavoriteAddress("Casa", new Address(Locale.getDefault()), "1"));

        List<FavoriteAddress> all = new FavoriteAddressRepository().listWithPreLoaded();
        // One preloaded entry plus the stored "Casa" gives 2, with the preloaded one at index 0.
        assertEquals(2, all.size());
        assertEquals("Rodoviária", all.get(0).getName());
        assertEquals("Betim", all.get(0).getAddress().getSubAdminArea());
        // The JSON longitude is mapped onto the Address longitude.
        assertEquals(-44.198, all.get(0).getAddress().getLongitude(), 1e-9);
        // list still holds only "Casa", so the preloaded entries were not written to storage.
        assertEquals(1, new FavoriteAddressRepository().list().size());
    }
}
