package br.com.zenrodex.commons.utils;

import android.location.Location;

public class GPSUtils {
    /**
     * One minute in milliseconds (60,000). A reading at least this much newer always wins, and one
     * at least this much older always loses, whatever its accuracy.
     */
    private static final int TIME = 1000 * 60;

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A null candidate never replaces anything, and any candidate replaces a null current fix.
        if (location == null) {
            return false;
        }

        if (currentBestLocation == null) {
            return true;
        }

        boolean isSignificantlyNewer = location.getTime() - currentBestLocation.getTime() > TIME;

        boolean isSignificantlyOlder = location.getTime() - currentBestLocation.getTime() < -TIME;

        boolean isNewer = location.getTime() - currentBestLocation.getTime() > 0;

        if (isSignificantlyNewer) {
            return true;
        }

        if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a negative delta means the new reading is tighter.
        // The int cast truncates, so 10.9 against 10.2 gives 0 and the two count as equally
        // accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

        boolean isLessAccurate = accuracyDelta > 0;

        boolean isMoreAccurate = accuracyDelta < 0;

        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(
                location.getProvider(), currentBestLocation.getProvider()
        );

        if (isMoreAccurate) {
            return true;
        }

        if (isNewer && !isLessAccurate) {
            return true;
        }

        // A newer reading from the same provider is still accepted when it is up to 200 m less
        // accurate.
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }
}
