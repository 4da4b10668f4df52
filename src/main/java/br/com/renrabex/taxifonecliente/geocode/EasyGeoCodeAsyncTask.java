/*
 * Searches addresses by place name on a background thread and reports to an
 * EasyGeoCodeResultHandle, calling onPreExecute before the search and onPostExecute with a success
 * flag and the list afterwards. doInBackground repeats the TaxifoneGeocoder lookup until it
 * returns a non-empty list or the retry limit is reached. It then orders the hits by distance from
 * the LatLng given to the constructor. The list is kept in a field so the background step can pass
 * it to onPostExecute.
 */
package br.com.renrabex.taxifonecliente.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EasyGeoCodeAsyncTask extends AsyncTask<String, Void, Boolean> {
    private EasyGeoCodeResultHandle handle;
    /**
     * Maximum number of addresses requested from each geocoder lookup.
     */
    private static final int SEARCH_RESULTS = 100;
    /**
     * responseCount runs from 0 through this value, so at most four lookups are made.
     */
    private static final int RESPONSE_LIMIT = 3;
    private TaxifoneGeocoder geocoder;
    private List<Address> addressList;
    private LatLng currentLatLng;

    public EasyGeoCodeAsyncTask(Context context, EasyGeoCodeResultHandle handle, LatLng currentLatLng) {
        this.handle = handle;
        this.currentLatLng = currentLatLng;
        // With a null context the geocoder stays null, so every attempt gives null and the task
        // reports false.
        if (context != null) {
            this.geocoder = TaxifoneGeocoder.create(currentLatLng, context);
        }
    }

    protected void onPreExecute() {
        handle.onPreExecute();
    }

    protected Boolean doInBackground(String... query) {
        int responseCount = 0;
        addressList = null;
        boolean success = true;

        // Trace: results found on the first attempt stop the loop with success still true. Four
        // empty attempts (counts 0 to 3) reach the check at count 3, which sets success to false
        // and breaks.
        while (addressList == null && responseCount <= RESPONSE_LIMIT) {
            if (geocoder != null) {
                addressList = geocoder.findFromLocationNameAndSort(query[0], SEARCH_RESULTS);
                if (addressList.isEmpty()) {
                    addressList = null;
                } else {
                    sort(addressList);
                }
            } else {
                addressList = null;
            }

            // Only the final attempt overwrites success, so an earlier non-empty result returns
            // true.
            if (responseCount == RESPONSE_LIMIT) {
                success = addressList != null;
                break;
            }
            responseCount++;
        }

        return success;
    }

    private void sort(List<Address> addressList) {
        // Without a current position the list keeps the order the geocoder returned.
        if (this.currentLatLng != null) {

            Location currentLocation = new Location("l0");
            currentLocation.setLatitude(this.currentLatLng.latitude);
            currentLocation.setLongitude(this.currentLatLng.longitude);

            Collections.sort(addressList, new Comparator<Address>() {
                @Override
                public int compare(Address address, Address address2) {
                    Location l1 = new Location("l1");
                    l1.setLatitude(address.getLatitude());
                    l1.setLongitude(address.getLongitude());

                    // distanceTo gives the distance in metres as a float, so compareTo sorts the
                    // list nearest first.
                    Float val1 = l1.distanceTo(currentLocation);

                    Location l2 = new Location("l2");
                    l2.setLatitude(address2.getLatitude());
                    l2.setLongitude(address2.getLongitude());

                    Float val2 = l2.distanceTo(currentLocation);

                    return val1.compareTo(val2);
                }
            });
        }
    }

    protected void onPostExecute(Boolean success) {
        handle.onPostExecute(success, addressList);
    }

    public interface EasyGeoCodeResultHandle {
        void onPreExecute();

        void onPostExecute(Boolean success, List<Address> addressList);
    }
}
