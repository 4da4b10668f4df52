package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

/**
 * 
 * Classe base para criação de gerenciadores de mapa.
 * Possui template methods que são preenchidos de acordo com o gerenciador.
 * 
 *
 */

public abstract class AddressSelectionMapManager {	
	protected Activity activity;
	protected MapFragment mapFragment;
	/**
	 * Construtor padrão.
	 * Inicia a Activity e o MapFragment 
	 * 
	 * @param mapFragment
	 */
	public AddressSelectionMapManager(MapFragment mapFragment){
		this.mapFragment = mapFragment;	
		// The activity is captured once at construction, so the fragment should already be
		// attached.
		this.activity = mapFragment.getActivity();		
	}

	/* Template methods */
	public abstract void getDataForRadarAndExecute();
	/**
	 * Subclasses implement these hooks; create picks which subclass runs them.
	 */
	public abstract void showTaxis(String taxis);
	public abstract void onCreateView();	
	public abstract void showOrigin(LatLng latLng);
	public abstract void showOrigin(LatLng latLng, boolean skipGeocode);
	public abstract void showOriginAndDestination(LatLng originLatLng,LatLng destinationLatLng);
	public abstract int getZoom();
	public abstract boolean isMapLoaded();
	public abstract void zoomIn();
	public abstract void zoomOut();
	public abstract void onStart();	
	
	
	/**
	 * Método Factory, irá retornar SOMENTE o gerenciador correto de mapa.
	 * Caso o tipo de mapa não seja "native" nem "google", o gerenciador
	 * padrão (bing) será retornado pela função.
	 * 
	 * @param mapFragment
	 * Fragment que irá renderizar o Mapa
	 * @param mapType
	 * Identificador de quem será o renderizador do mapa
	 * 
	 * @return preenchido de acordo com o tipo de mapa
	 */
	public static AddressSelectionMapManager create(MapFragment mapFragment, String mapType){
		
	// mapType must not be null. Matching is exact and case-sensitive, so any other value, such as
	// "Google", falls through to the bing manager.
	if(mapType.equals("native")){
			
		return new NativeAddressSelectionMapManager(mapFragment);
			
	}else if(mapType.equals("google")){
			
			// Passes mapType through unchanged, which here is always "google".
			return new WebAddressSelectionMapManager(mapFragment,mapType);
						
		}else{
			
			return new WebAddressSelectionMapManager(mapFragment,"bing");
			
		}
		
	}	
	
}
