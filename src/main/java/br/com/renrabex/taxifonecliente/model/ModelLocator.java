package br.com.renrabex.taxifonecliente.model;

import android.location.Address;

/**
 * State shared between screens.
 */
public class ModelLocator {

    /**
     * Origin address changed on the call screen (e.g. a new street number), to be re-applied to
     * the map when it resumes; cleared once handled.
     */
    public static Address addressModified;

    private ModelLocator() {
    }
}
