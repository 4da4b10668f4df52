/*
 * Manages the user's favorite addresses in a Favorites object that is loaded once from the
 * "favorites" preference when the repository is built and written back after each add or remove.
 * It also builds preset favorites from a JSON array held in the stored "config" ConfigResponse.
 * listWithPreLoaded returns the presets first, then the user's own entries. The presets are
 * rebuilt on every call and are never saved.
 */
package br.com.renrabex.taxifonecliente.repository;

import android.location.Address;
import android.util.Log;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.model.FavoriteAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteAddressRepository {

    private static final String TAG = FavoriteAddressRepository.class.getSimpleName();

    private Favorites favorites;

    public FavoriteAddressRepository() {
        // A read failure or a missing key both leave favorites set to a new empty Favorites, so
        // later methods never see null.
        try {
            favorites = PreferencesUtils.getObject("favorites", Favorites.class);
        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
        }
        if (favorites == null) {
            favorites = new Favorites();
        }
    }

    public void addFavorite(FavoriteAddress favoriteAddress) {
        favorites.addFavorite(favoriteAddress);
        PreferencesUtils.setObject("favorites", favorites);
    }

    public void removeFavorite(FavoriteAddress favoriteAddress) {
        favorites.removeFavorite(favoriteAddress);
        PreferencesUtils.setObject("favorites", favorites);
    }

    public List<FavoriteAddress> list() {
        // Returns Favorites' internal list itself, so a caller's changes affect memory only, until
        // the next add or remove writes them out.
        return favorites.getRecords();
    }

    public List<FavoriteAddress> listWithPreLoaded() {
        List<FavoriteAddress> items = new ArrayList<>();
        items.addAll(listPreLoaded());
        items.addAll(favorites.getRecords());
        return items;
    }

    private List<FavoriteAddress> listPreLoaded() {
        List<FavoriteAddress> items = new ArrayList<>();
        // The config is read from preferences again on each call, so the presets follow the latest
        // stored config.
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        String favoriteString = config.getFavoritos();
        if (!StringUtils.isNullOrEmpty(favoriteString)) {
            try {
                // An element whose address fields fail is skipped by createAddress. A missing
                // "nome" or "numero" throws here, which ends the loop but keeps the presets
                // already added.
                JSONArray favoriteArray = new JSONArray(favoriteString);
                for (int i = 0; i < favoriteArray.length(); i++) {
                    JSONObject favoriteObject = favoriteArray.getJSONObject(i);
                    Address address = createAddress(favoriteObject);
                    if(address != null) {
                        String name = favoriteObject.getString("nome");
                        // "numero" is read a second time: it is both the address's subThoroughfare
                        // and the separate number given to FavoriteAddress.
                        String numero = favoriteObject.getString("numero");
                        items.add(new FavoriteAddress(name, address, numero));
                    }
                }

            } catch (Exception e) {
                Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favoritos", e);
            }
        }
        return items;
    }

    private Address createAddress(JSONObject obj) {
        Address address = null;
        try {
            // Any missing key or non-numeric coordinate returns null instead of a partly filled
            // Address. The country name is always set to "Brasil".
            address = new Address(Locale.getDefault());
            address.setThoroughfare(obj.getString("logradouro"));
            address.setSubThoroughfare(obj.getString("numero"));
            address.setSubLocality(obj.getString("bairro"));
            address.setSubAdminArea(obj.getString("cidade"));
            address.setAdminArea(obj.getString("estado"));
            address.setCountryName("Brasil");
            address.setPostalCode(obj.getString("cep"));
            address.setLatitude(obj.getDouble("latitude"));
            address.setLongitude(obj.getDouble("longitude"));
        } catch (Exception e) {
            Log.e(LogUtil.getTag(FavoriteAddressRepository.class), "erro ao ler favorito", e);
            address = null;
        }
        return address;
    }


}
