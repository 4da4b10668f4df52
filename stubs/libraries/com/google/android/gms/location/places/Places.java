// Stand-in for Google Play services Places (not served here): the Places API handle for GoogleApiClient and its GeoDataApi (which answers no data; see GeoDataApi).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api<?> GEO_DATA_API = new Api<Object>("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
