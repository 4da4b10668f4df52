/*
 * Builds the config request from login data and persists the ConfigResponse returned by the
 * server. Both save methods stamp the config with the current time before storing it. Only the
 * complete save also records the last-complete-update time, so partial saves leave that marker at
 * the last full refresh.
 */
package br.com.renrabex.taxifonecliente.service;

import android.support.annotation.NonNull;

import br.com.zenrodex.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.util.Date;

public class ConfigService {

	public long getConfigUpdateInterval() {
		// 120000 ms (2 minutes) in debuggable builds, otherwise 3600000 ms (1 hour).
		return TaxifoneClientApplication.isDebuggable() ? 120000l : 3600000l;
	}

	public ConfigRequest createConfigRequest(LoginResponse loginResponse) {
		ConfigRequest request = new ConfigRequest();
		request.setCompanyId(loginResponse.getCompanyid());
		request.setRe(loginResponse.getRe());
		request.setMobile(loginResponse.getMobile());
		return request;
	}

	public void saveConfig(@NonNull ConfigResponse config) {
		Date currentDate = new Date();
		config.setLastUpdateDate(currentDate);
		Preferences.setConfigResponse(config);
		// Uses the same instant as the config's lastUpdateDate, so the two timestamps agree.
		PreferencesUtils.setLong(Preferences.LAST_COMPLETE_CONFIG_UPDATE_TIME, currentDate.getTime());
	}

	/**
	 * Does not touch LAST_COMPLETE_CONFIG_UPDATE_TIME, so an interval check based on it still sees
	 * the last full save.
	 */
	public void saveConfigPartial(@NonNull ConfigResponse config) {
		Date currentDate = new Date();
		config.setLastUpdateDate(currentDate);
		Preferences.setConfigResponse(config);
	}

}
