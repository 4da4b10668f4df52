/*
 * Finds the foreground activity by reflection into Android's internal ActivityThread. It reads the
 * process's activity records and returns the activity of the first record whose paused flag is
 * false. Reflective failures are caught and logged, and the method then returns null instead of
 * throwing.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Activity helpers.
 */
public class ActivityUtils {

    private static final String TAG = "ActivityUtils";

    private ActivityUtils() {
    }

    /**
     * Returns the activity currently in the foreground (the one the process's ActivityThread holds
     * as not paused), or null when there is none or it cannot be determined.
     */
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            // currentActivityThread is static, so invoke takes null as the receiver.
            Object activityThread = currentActivityThread.invoke(null);
            if (activityThread == null) {
                return null;
            }
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            // mActivities is private, so access must be enabled before reading it.
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            // Iteration order of the map decides which record wins when several are unpaused; only
            // the first one found is returned.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // A record without a paused or activity field throws NoSuchFieldException, which
                // the catch below handles.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            // Logged at warning level, then control falls through to return null.
            Log.w(TAG, "Could not determine the current activity", e);
        }
        return null;
    }
}
