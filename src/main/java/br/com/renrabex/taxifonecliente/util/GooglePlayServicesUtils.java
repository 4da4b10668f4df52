package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesUtils {
	/** Tag used on log messages. */
	private static String LOG_TAG = GooglePlayServicesUtils.class.getSimpleName();

	/** Request code for the error dialog. */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Activity activity) {
		// Returns true only on SUCCESS. A recoverable problem shows a dialog but still returns
		// false. The dialog's outcome reaches the activity's onActivityResult with request code
		// 9000.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				// An unrecoverable problem is only logged; nothing is shown to the user.
				Log.i(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

}
