/*
 * Wraps Android's Geocoder for reverse lookup, which returns at most one address per coordinate,
 * and for text lookup, which returns up to maxResults addresses. A null result or any exception
 * turns into an empty list, so these two lookups never return null. Place-id lookup returns null
 * for every id.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleTaxifoneGeocoder extends TaxifoneGeocoder {

    private Geocoder geocoder;

    public GoogleTaxifoneGeocoder(Context context, LatLng currentLatLng) {
        super(currentLatLng);

        // Locale.getDefault means the addresses come back in the device's language.
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    public List<Address> findFromLocation(Double latitude, Double longitude) {
        List<Address> addressList;
        try {
            // If latitude or longitude is null, the unboxing throws inside the try. That exception
            // is caught below and an empty list is returned.
            addressList = geocoder.getFromLocation(latitude, longitude, 1);
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
        } catch (Exception ex) {
            // Geocoder may throw an IOException when the platform's geocoding service is
            // unavailable. This is logged like any other exception.
            Log.e(LogUtil.getTag(getClass()), "erro inesperado ao pesquisar endereço", ex);
            addressList = new ArrayList<>();
        }
        return addressList;
    }

    @Override
    public List<Address> findFromLocationName(String pesquisa, int maxResults) {
        List<Address> addressList;
        try {
            addressList = geocoder.getFromLocationName(pesquisa, maxResults);
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
        } catch (Exception ex) {
            Log.e(LogUtil.getTag(getClass()), "erro inesperado ao pesquisar endereço", ex);
            addressList = new ArrayList<>();
        }
        return addressList;
    }

    @Override
    public Address findFromPlaceId(String placeId) {
        // Callers must handle null here, because no place-id lookup is done.
        return null;
    }
}
