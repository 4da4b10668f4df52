package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request whose keys are put one by one. They are added after the base keys.
 */
public class GenericRequest extends AndroidRequest {

	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public GenericRequest(){}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = super.getParams();

		params.putAll(values);

		return params;
	}
}
