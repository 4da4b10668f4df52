/*
 * Abstract map layer for the call status screen, with one implementation picked by provider name.
 * Subclasses move the camera and show or hide the taxi, passenger and destination markers. The
 * constructor reads the fragment's activity when it runs, so the fragment must already be
 * attached.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

public abstract class CallStatusMapManager {
	protected Activity activity;
	protected CallStatusFragment callStatusFragment;
		
	public CallStatusMapManager(CallStatusFragment callStatusFragment){
		this.callStatusFragment = callStatusFragment;
		this.activity = callStatusFragment.getActivity();
	}
	
	public abstract void onCreateView();
	
	public abstract void onStart();
	
	public abstract void goToLocation(LatLng latLngLocation, int zoomLevel);
	
	public abstract void showTaxi(LatLng latLngLocation, String rideStatus);
	
	public abstract void hideTaxi();
	
	public abstract void showPassenger(LatLng latLngLocation);
	
	public abstract void hidePassenger();
	
	public abstract void showDestination(LatLng latLngLocation);
	
	public abstract void clearMap();
	
	public static CallStatusMapManager create(CallStatusFragment callStatusFragment, String mapProvider){
		CallStatusMapManager mapManager = null;
		
		// Picks by exact name: "native" gives the native manager, "google" a web manager for
		// Google, and any other value a web manager set to "bing"; a null name throws
		// NullPointerException.
		if(mapProvider.equals("native")){
			mapManager = new NativeCallStatusMapManager(callStatusFragment);
		} else if(mapProvider.equals("google")){
			mapManager = new WebCallStatusMapManager(callStatusFragment, mapProvider);
		} else{
			mapManager = new WebCallStatusMapManager(callStatusFragment, "bing");
		}
		
		return mapManager;
	}
}
