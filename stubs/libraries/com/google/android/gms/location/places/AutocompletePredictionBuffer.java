// Stand-in for Google Play services Places (not served here): the suggestions answered by a GeoDataApi autocomplete call, with the call's Status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies the given predictions; release only sets a flag, after which getCount gives zero,
 * iteration is empty and get throws.
 */
public final class AutocompletePredictionBuffer implements DataBuffer<AutocompletePrediction>, Result {

    private final Status status;
    private final List<AutocompletePrediction> predictions;
    private boolean released;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = new ArrayList<AutocompletePrediction>(predictions);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return released ? 0 : predictions.size();
    }

    @Override
    public AutocompletePrediction get(int position) {
        if (released) {
            throw new IllegalStateException("buffer already released");
        }
        return predictions.get(position);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.subList(0, getCount()).iterator();
    }

    @Override
    public void release() {
        released = true;
    }
}
