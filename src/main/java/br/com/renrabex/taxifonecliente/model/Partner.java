/*
 * Reads a JSON array of partner records, each with a name, city, state and phone, and can group
 * them by state. partnersByState runs parsePartners and buckets its result, so the two share the
 * same behavior on empty input and on failure.
 */
package br.com.renrabex.taxifonecliente.model;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Partner {
	private String name;
	private String city;
	private String state;
	private String phone;

	/**
	 * Null or empty input gives an empty list. Every record needs all four keys, since getString
	 * throws on a missing one; the first bad record ends parsing, and only the partners read
	 * before it are returned.
	 */
	public static List<Partner> parsePartners(String partnersJson) {
		List<Partner> partners = new ArrayList<Partner>();
		if (partnersJson != null && partnersJson.length() != 0) {
			try {
				JSONArray partnersArray = new JSONArray(partnersJson);
				for (int i = 0; i < partnersArray.length(); i++) {
					JSONObject partnerObj = partnersArray.getJSONObject(i);
					Partner partner = new Partner();
					partner.setName(partnerObj.getString("nome"));
					partner.setCity(partnerObj.getString("cidade"));
					partner.setState(partnerObj.getString("estado"));
					partner.setPhone(partnerObj.getString("telefone"));
					partners.add(partner);
				}
			} catch (Exception e) {
				Log.e(LogUtil.getTag(Company.class), "erro ao desserializar empresas", e);
			}
		}
		return partners;
	}
	
	/**
	 * LinkedHashMap keeps the states in the order they first appear, and each bucket keeps input
	 * order. Example: partners in SP, RJ, SP give keys SP then RJ, with SP holding the first and
	 * third partners.
	 */
	public static LinkedHashMap<String, List<Partner>> partnersByState(String partnersJson) {
		LinkedHashMap<String, List<Partner>> partnerMap = new LinkedHashMap<String, List<Partner>>();
		if (partnersJson != null && partnersJson.length() != 0) {
			List<Partner> partnerList = parsePartners(partnersJson);
			for (Partner partner : partnerList) {
				String state = partner.getState();
				List<Partner> partnerByStateList = partnerMap.get(state);
				// The first partner seen for a state creates its bucket.
				if(partnerByStateList == null) {
					partnerByStateList = new ArrayList<Partner>();
					partnerMap.put(state, partnerByStateList);
				}
				partnerByStateList.add(partner);
			}
		}
		return partnerMap;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}
