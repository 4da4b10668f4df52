package br.com.renrabex.taxifonecliente.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 *  Get a string from a JSONObject. Always try/catch 
	 *  so when no attribute is found, defaultVal is returned.
	 */
	public static String getString(JSONObject obj, String key, String defaultVal) {
		String val = null;
		try {
			// Any failure, including a null obj or a missing key, falls through to defaultVal.
			val = obj.getString(key);
		} catch (Exception e) {}
		
		if (val == null) {
			val = defaultVal;
		}
		
		return val;
	}
	
	/**
	 *  Get a string from a JSONObject. Always try/catch 
	 *  so when no attribute is found, null is returned.
	 */
	public static String getString(JSONObject obj, String key) {
		return getString(obj, key, null);
	}
	
	/**
	 *  Get a JSONArray from a JSONObject. Always try/catch 
	 *  so when no attribute is found, empty array is returned.
	 */
	public static JSONArray getJSONArray(JSONObject obj, String key) {
		JSONArray val = null;
		try {
			// A missing key, a non-array value or a null obj all yield a new empty array, so
			// callers can iterate without a null check.
			val = obj.getJSONArray(key);
		} catch (Exception e) {}
		
		if (val == null) {
			val = new JSONArray();
		}
		
		return val;
	}
	
}
