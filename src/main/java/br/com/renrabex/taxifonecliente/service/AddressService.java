/*
 * Checks whether a geocoded address is complete and whether its city belongs to the configured
 * tariff cities. Each address is read with its sub-admin area as the city and its admin area as
 * the state.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.List;

public class AddressService {

	public static boolean isStandardCity(Address address, ConfigResponse config) {
		// The address's sub-admin area is passed as the city and its admin area as the state.
		// These are then checked against the config's tariff city list and its single tariff
		// state.
		return isCityInList(address.getSubAdminArea(), address.getAdminArea(), config.getTarifaCidadeList(), config.getTarifaEstado());
	}

	/**
	 * Stops at the first list entry that matches. An empty list yields false.
	 */
	public static boolean isCityInList(String city, String state, List<String> canonicalCityList, String canonicalState) {
		for (int i = 0; i < canonicalCityList.size(); i++) {
			if (isSameCity(city, state, canonicalCityList.get(i), canonicalState)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSameCity(String city, String state, String canonicalCity, String canonicalState) {
		// A city counts as the same only when both the state and the city match. The state is
		// compared first, so the city comparison runs only if the states agree.
		return StringUtils.equalsIgnoreCaseAndAccents(state, canonicalState) && StringUtils.equalsIgnoreCaseAndAccents(city, canonicalCity);
	}

	public static boolean isOriginOrDestinationValid(Address address) {
		// Accepts an address only if it is non-null and both its state (admin area) and city
		// (sub-admin area) are non-empty.
		return address != null && !StringUtils.isNullOrEmpty(address.getAdminArea()) && !StringUtils.isNullOrEmpty(address.getSubAdminArea());
	}
}
