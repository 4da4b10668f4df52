/*
 * Geocoding base class: subclasses supply lookup by coordinates, by place id and by free text. The
 * static factories read the stored configuration and, in the shown code, always build a
 * GoogleWebTaxifoneGeocoder, since the final overload ignores mapType. The base class adds a
 * component-joining search and a sort by distance from currentLatLng; when that position is null,
 * results keep the order they arrived in.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class TaxifoneGeocoder {

    /**
     * Reference point for sort; it may be null.
     */
    protected LatLng currentLatLng;

    public TaxifoneGeocoder(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
    }

    public static TaxifoneGeocoder create(Context context) {
        return create(null, context);
    }

    public static TaxifoneGeocoder create(LatLng currentLatLng, Context context) {
        // Reads the object stored under the "config" preference key and takes the Google geocode
        // key from it; create(Context) passes a null position, so its results are not sorted.
        ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        return create(config.getMapType(), config.getGeocodeKeyGoogle(), currentLatLng, context);
    }

    public static TaxifoneGeocoder create(String key, LatLng currentLatLng, Context context) {
        return create(null, key, currentLatLng, context);
    }

    public static TaxifoneGeocoder create(String mapType, String key, LatLng currentLatLng, Context context) {
        return new GoogleWebTaxifoneGeocoder(key, currentLatLng);
    }

    public abstract List<Address> findFromLocation(Double latitude, Double longitude);

    public abstract Address findFromPlaceId(String placeId);

    public abstract List<Address> findFromLocationName(String query, int maxResults);

    /**
     * Null components are skipped and the rest are joined with ", ". For example, ("Rua A", null,
     * "Centro") becomes "Rua A, Centro".
     */
    public List<Address> findFromLocationComponents(int maxResults, String ... components) {
        List<String> locationNameList = new ArrayList<>();

        for (String component: components) {
            if (component != null) {
                locationNameList.add(component);
            }
        }

        String locationName = TextUtils.join(", ", locationNameList);

        return findFromLocationName(locationName, maxResults);
    }

    public List<Address> findFromLocationNameAndSort(String locationName, int maxResults) {
        List<Address> addresses = findFromLocationName(locationName, maxResults);
        sort(addresses);
        return addresses;
    }

    /**
     * Sorts the list in place by ascending straight-line distance in meters, using
     * Location.distanceTo, so the list passed in must be mutable.
     */
    private void sort(List<Address> addresses) {
        if (currentLatLng != null) {
            final Location currentLocation = new Location("l0");
            currentLocation.setLatitude(currentLatLng.latitude);
            currentLocation.setLongitude(currentLatLng.longitude);

            Collections.sort(addresses, new Comparator<Address>() {
                @Override
                public int compare(Address lhs, Address rhs) {
                    Location l1 = new Location("l1");
                    l1.setLatitude(lhs.getLatitude());
                    l1.setLongitude(lhs.getLongitude());
                    Float distanceL1 = l1.distanceTo(currentLocation);

                    Location l2 = new Location("l2");
                    l2.setLatitude(rhs.getLatitude());
                    l2.setLongitude(rhs.getLongitude());
                    Float distanceL2 = l2.distanceTo(currentLocation);

                    return distanceL1.compareTo(distanceL2);
                }
            });
        }
    }
}
