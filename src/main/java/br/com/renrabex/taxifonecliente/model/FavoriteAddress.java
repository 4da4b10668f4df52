package br.com.renrabex.taxifonecliente.model;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A favorite address stored with Gson under the "favorites" preference. The Address itself is
 * transient: Gson would have to walk into its Bundle extras, so the fields the app reads are kept
 * as plain values and the Address is rebuilt from them on first use. Two favorites are equal when
 * their names are equal, so saving under an existing name replaces it.
 */
public class FavoriteAddress {

	private String name;
	private String addressNumber;
	private String reference;

	private String featureName;
	private String thoroughfare;
	private String subThoroughfare;
	private String subLocality;
	private String locality;
	private String subAdminArea;
	private String adminArea;
	private String postalCode;
	private String countryCode;
	private String countryName;
	private List<String> addressLines;
	private boolean hasLatitude;
	private double latitude;
	private boolean hasLongitude;
	private double longitude;

	private transient Address address;

	public FavoriteAddress(String name, Address address, String addressNumber) {
		this.name = name;
		this.addressNumber = addressNumber;
		this.address = address;
		if (address != null) {
			featureName = address.getFeatureName();
			thoroughfare = address.getThoroughfare();
			subThoroughfare = address.getSubThoroughfare();
			subLocality = address.getSubLocality();
			locality = address.getLocality();
			subAdminArea = address.getSubAdminArea();
			adminArea = address.getAdminArea();
			postalCode = address.getPostalCode();
			countryCode = address.getCountryCode();
			countryName = address.getCountryName();
			addressLines = new ArrayList<>();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addressLines.add(address.getAddressLine(i));
			}
			hasLatitude = address.hasLatitude();
			if (hasLatitude) {
				latitude = address.getLatitude();
			}
			hasLongitude = address.hasLongitude();
			if (hasLongitude) {
				longitude = address.getLongitude();
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the same Address on every call, so extras set on it by a caller stay with it while
	 * this object lives. They are not stored.
	 */
	public Address getAddress() {
		if (address == null) {
			address = new Address(Locale.getDefault());
			address.setFeatureName(featureName);
			address.setThoroughfare(thoroughfare);
			address.setSubThoroughfare(subThoroughfare);
			address.setSubLocality(subLocality);
			address.setLocality(locality);
			address.setSubAdminArea(subAdminArea);
			address.setAdminArea(adminArea);
			address.setPostalCode(postalCode);
			address.setCountryCode(countryCode);
			address.setCountryName(countryName);
			if (addressLines != null) {
				for (int i = 0; i < addressLines.size(); i++) {
					address.setAddressLine(i, addressLines.get(i));
				}
			}
			if (hasLatitude) {
				address.setLatitude(latitude);
			}
			if (hasLongitude) {
				address.setLongitude(longitude);
			}
		}
		return address;
	}

	public String getAddressNumber() {
		return addressNumber;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FavoriteAddress)) {
			return false;
		}
		FavoriteAddress other = (FavoriteAddress) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
