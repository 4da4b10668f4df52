/*
 * Keeps the three common parameters and gives them out in two forms: RequestParams for the async
 * HTTP client, and an ordered map that subclasses extend by overriding getParams and calling it
 * first. version and language stay null until set.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every request: device, version and language go with every call.
 */
public class AndroidRequest implements Serializable {

	private String device = "Android";

	private String version;

	private String language;

	public AndroidRequest(){}

	/**
	 * Holds only the three base keys; entries that subclasses add through getParams are not in it,
	 * nor in requestParamsToString.
	 */
	public RequestParams getRequestParams() {
		RequestParams rp = new RequestParams();

		rp.put("device", getDevice());
		rp.put("version", getVersion());
		rp.put("language", getLanguage());

		return rp;
	}

	/**
	 * A new map on each call, so callers may add to it.
	 */
	public Map<String, Object> getParams() {
		// Insertion order keeps the base keys first.
		Map<String, Object> params = new LinkedHashMap<String, Object>();

		params.put("device", getDevice());
		params.put("version", getVersion());
		params.put("language", getLanguage());

		return params;
	}

	public String requestParamsToString() {
		return getRequestParams().toString();
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
