/*
 * Reverse geocodes a map point in the background and sets the result as the map fragment's origin.
 * Only the first point passed to execute is used, and only the first geocoder result is kept, with
 * its coordinates replaced by the requested point. Non-empty street fields of baseAddress override
 * the geocoded ones. The origin is set on an activity's UI thread; when no address is found,
 * nothing happens.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.Activity;
import android.location.Address;
import android.os.AsyncTask;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.ActivityUtils;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class ReverseGeocodeAndShowAddressTask extends AsyncTask<LatLng, Void, Void> {

    private MapFragment mapFragment;

    private Activity activity;

    private Address baseAddress;

    public ReverseGeocodeAndShowAddressTask(Activity activity, MapFragment mapFragment, Address baseAddress) {
        this.activity = activity;
        this.mapFragment = mapFragment;
        this.baseAddress = baseAddress;
    }

    @Override
    protected Void doInBackground(LatLng... params) {

        LatLng latLngParam = params[0];

        Address addr = null;

        TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(null, TaxifoneClientApplication.getContext());

        List<Address> addrs = geocoder.findFromLocation(latLngParam.latitude, latLngParam.longitude);

        if (addrs != null && !addrs.isEmpty()) {
            addr = addrs.get(0);
            // The requested coordinates overwrite the geocoded ones, so the origin stays exactly
            // where the point was chosen.
            addr.setLatitude(latLngParam.latitude);
            addr.setLongitude(latLngParam.longitude);

            // Each field is copied only when non-empty: a baseAddress with a street but an empty
            // number replaces the geocoded street and keeps the geocoded number.
            if (baseAddress != null){
                if (!StringUtils.isNullOrEmpty(baseAddress.getFeatureName())){
                    addr.setFeatureName(baseAddress.getFeatureName());
                }
                if (!StringUtils.isNullOrEmpty(baseAddress.getThoroughfare())){
                    addr.setThoroughfare(baseAddress.getThoroughfare());
                }
                if (!StringUtils.isNullOrEmpty(baseAddress.getSubThoroughfare())){
                    addr.setSubThoroughfare(baseAddress.getSubThoroughfare());
                }
            }

            // An invalid address only shows a toast and leaves the current origin unchanged. The
            // application context serves when the task was made without an activity.
            if (!AddressService.isOriginOrDestinationValid(addr)) {
                ToastUtil.showWithMainThread(TaxifoneClientApplication.getContext().getString(R.string.address_details_error),
                        TaxifoneClientApplication.getContext());

            } else {

                Activity a = activity;

                //workaround para reuso de asynctask entre telas
                if (a == null)
                    a = ActivityUtils.getCurrentActivity();

                // With no activity available, the result is dropped without any message.
                if (a != null) {

                    final Address addrFinal = addr;

                    // doInBackground runs on a worker thread, so setOrigin is posted to the
                    // activity's UI thread.
                    a.runOnUiThread(() -> {
                        mapFragment.setOrigin(addrFinal);
                    });
                }

            }
        }

        return null;
    }

}
