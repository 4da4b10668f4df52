/*
 * Holds the preference keys, account type and PIN status codes, and flags shared across the app.
 * It also caches the current sub-locality in the static bairro field and in preferences.
 * getAddressFromSharedPreference returns a stored address list only when both the stored week
 * number and the stored locality match the current ones.
 */
package br.com.renrabex.taxifonecliente.local;

import android.location.Address;
import android.util.Log;

import br.com.zenrodex.commons.utils.PreferencesUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {

	public static final  boolean salvarAeroportoERodoviariaPorSemana=true;
	public static final  String PREF_ACCOUNT_TYPE = "account_type";
	public static final  int ACCCOUNT_COMPANY = 1;
	public static final  int ACCCOUNT_PERSON = 2;
	public static final  String PREF_ACCOUNT = "account";
	public static final  String PREF_ACCOUNT_STATUS = "account_status";
	public static final  int STATUS_PIN_NOT_CHECKED = 1;
	public static final  int STATUS_PIN_CHECKED = 2;
	public static final  String PREF_PIN = "pin";
	public static final  String PREF_FAVORITES = "favorites";
	public static final  String PREF_LOGIN_RESPONSE = "login_response";
	public static final  String PREF_AERORODO = "aerorodo";
	public static final  String PREF_AERORODO_WEEKNUMBER = "aerorodo_weeknumber";
	public static final  String PREF_AERORODO_LOCALITY = "aerorodo_locality";

	public static final  String PREF_CONFIG = "config";
	public static final  String VERSION = "201";
    public static boolean resetCompany =false;


	public static final boolean AutoFitText= true;

	public static  String bairro;

	/**
	 * Reads the sub-locality of the first address only. An empty list serializes to "[]", so
	 * getJSONObject(0) throws a JSONException, which is caught and logged. In that case bairro and
	 * the preference are left unchanged.
	 */
	public static void saveAtualLocationBairro(List<Address> results){
		try {
			Gson g = new Gson();
			JSONArray arry = new JSONArray(g.toJson(results));
			Log.i("getBairro",arry.toString());
			// Gson serializes Address's private fields under their own names, which is why the key
			// is mSubLocality. A null sub-locality is left out by Gson's default settings, so
			// getString throws a JSONException and the value is not saved.
			bairro  = arry.getJSONObject(0).getString("mSubLocality");
			PreferencesUtils.setString(PREF_AERORODO_LOCALITY, bairro);
		} catch (JSONException e) {
			Log.e("getbairro",e.toString());
		}
	}
	/**
	 * Same as the list version, but for one address serialized as a JSON object.
	 */
	public static void saveAtualLocationBairro(Address results){
		try {
			Gson g = new Gson();
			JSONObject arry = new JSONObject(g.toJson(results));
			Log.i("getBairro",arry.toString());
			bairro  = arry.getString("mSubLocality");
			PreferencesUtils.setString(PREF_AERORODO_LOCALITY, bairro);
		} catch (JSONException e) {
			Log.e("getbairro",e.toString());
		}
	}

    /**
     * Returns the cached list only when the stored week equals the current week of the year and
     * Locality equals the stored locality. For example, with week 12 stored and the current date
     * in week 13, it returns null.
     */
    public static List<Address>getAddressFromSharedPreference(String Locality){
		List<Address> addressInSharedPreferenceToCurrentLocality=null;
		try{
			Calendar cal = Calendar.getInstance();
			int week= cal.get(Calendar.WEEK_OF_YEAR);
			int week_number = PreferencesUtils.getInt(PREF_AERORODO_WEEKNUMBER);
			if( week == week_number ){
				String LocalityInSharedPreference=PreferencesUtils.getString(PREF_AERORODO_LOCALITY);
				if (Locality.equals(LocalityInSharedPreference)){
                    // Pegando a lista que esta salva.
                    Type listAddress = new TypeToken<ArrayList<Address>>() {}.getType();
                    // The stored JSON is read back as an ArrayList of Address using a TypeToken,
                    // since the generic type cannot be passed as a plain class.
                    addressInSharedPreferenceToCurrentLocality = new Gson().fromJson(PreferencesUtils.getString(PREF_AERORODO), listAddress);
				}
            }
			return addressInSharedPreferenceToCurrentLocality;
		}
		catch(Exception e){
			// Any failure, for example a null Locality at equals or JSON that cannot be parsed,
			// returns null because the list was not yet assigned.
			return addressInSharedPreferenceToCurrentLocality;
		}

	}

}
