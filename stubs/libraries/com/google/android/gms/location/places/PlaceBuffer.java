// Stand-in for Google Play services Places (not served here): the places answered by a GeoDataApi call, with the call's Status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies the given places; release only sets a flag, after which getCount gives zero, iteration is
 * empty and get throws.
 */
public final class PlaceBuffer implements DataBuffer<Place>, Result {

    private final Status status;
    private final List<Place> places;
    private boolean released;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<Place>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return released ? 0 : places.size();
    }

    @Override
    public Place get(int position) {
        if (released) {
            throw new IllegalStateException("buffer already released");
        }
        return places.get(position);
    }

    @Override
    public Iterator<Place> iterator() {
        return places.subList(0, getCount()).iterator();
    }

    @Override
    public void release() {
        released = true;
    }
}
