/*
 * Sends HTTP GET requests for named service methods to a list of hosts. The host list and port
 * come from a per-company properties file downloaded from a config server and cached in the
 * default SharedPreferences. requestUrl first refreshes that cache when no current host is stored
 * or the stored app version differs. It then walks the host list starting at the host that last
 * answered, trying each host up to three times with a one-second pause between tries. The first
 * failure re-fetches the config once until resetState; if the hosts or port changed, a
 * ConfigHasChangedException restarts the walk on the new hosts. If every host fails, the config is
 * fetched again and the walk is repeated only when unknown hosts appear; otherwise a
 * RuntimeException is thrown.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.EnvironmentUtil;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.zenrodex.commons.utils.PreferencesUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TaxifoneServiceRequest {

	/**
	 * Preference keys: the comma-separated host list, the host to try first, the shared port, and
	 * the versionCode that last wrote the config.
	 */
	private static final String SERVICE_HOSTS_PREFS_KEY = "taxifoneService.hosts";
	private static final String SERVICE_HOSTS_CURRENT_PREFS_KEY = "taxifoneService.hosts.current";
	private static final String SERVICE_HOSTS_PORT_PREFS_KEY = "taxifoneService.hosts.port";
	private static final String SERVICE_HOSTS_APP_VERSION_PREFS_KEY = "taxifoneService.hosts.appVersion";
	
	/**
	 * Porta padrão a ser utilizada para construção da url para requisição remota.
	 */
	private static final String SERVICE_HOSTS_DEFAULT_PORT = "8887";

	/**
	 * Milliseconds slept after every failed attempt, including the last attempt on a host.
	 */
	private static final int TIME_BETWEEN_ATTEMPTS = 1000;
	/**
	 * Attempts per host inside tryToRequestUrlUpToMaxAttempts before moving to the next host.
	 */
	private static final int REQUEST_ATTEMPTS = 3;
	
	/**
	 * Base of the config URL; getConfigStreamWith appends "company_<companyCode>.properties".
	 */
	private static final String CONFIG_URL = "http://config.example/config/";

	private static final String TAG = TaxifoneServiceRequest.class.getSimpleName();
	
	/**
	 * Tempo, em milisegundos, para timeout de requisição remota.
	 */
	private final int timeout;

	/**
	 * Contexto de execução.
	 */
	private final Context context;

	/**
	 * Código da empresa.
	 */
	private final String companyCode;
	
	/**
	 * Versão da aplicação.
	 */
	private final String versionCode;

	/**
	 * Starts false and becomes true after the first config re-fetch triggered by a failed request,
	 * so later failures don't fetch again until resetState clears it.
	 */
	private boolean isConfigUpdated;

	
	
	
	public TaxifoneServiceRequest(String companyCode, int timeout,
			Context context, String versionCode) {
		super();
		this.companyCode = companyCode;
		this.timeout = timeout;
		this.context = context;
		this.versionCode = versionCode;
	}
	
	
	/**
	 * Reseta o estado do objeto.
	 * Sua finalidade é garantir que a atualização de configurações seja verificada novamente.
	 */
	public void resetState() {
		isConfigUpdated = false;
	}
	

	/**
	 * Realiza requisição de informação ao servidor remoto.
	 * @param serviceMethod Método de serviço a ser requisitado.
	 * @param params Parâmetros de consulta do serviço.
	 * @return Informações recebidas do serviço remoto.
	 */
	public String requestUrl(final String serviceMethod, final Map<String, Object> params) {
		// Makes sure the hosts preferences exist before getServiceHostsList reads them; it calls
		// replaceAll on the stored string and would throw on null.
		updateConfigIfNeeded();

		if (EnvironmentUtil.isDebuggable(this.context)) {
		}
		
		// A null result means every host used up all of its attempts.
		String requestResult = requestUrlOnCurrentServiceHosts(serviceMethod, params);

		if (requestResult == null) {
			// The old list is kept to compare with the refreshed one. Example: old [a,b] and new
			// [b] throws; new [b,c] walks the new list from b, which updateConfig made current.
			List<String> oldHosts = getServiceHostsList();
			updateConfig(fetchConfig());
			List<String> newHosts = getServiceHostsList();
			
			if (oldHosts.containsAll(newHosts)) {
				throw new RuntimeException("não foi possível obter resposta do serviço; método: " + serviceMethod);
			}
			else {
				requestResult = requestUrlOnCurrentServiceHosts(serviceMethod, params);
			}
		}

		return requestResult;
	}

	@SuppressWarnings({ "unused", "serial" })
	private Properties fakeConfig() {
		Properties configs = new Properties();
		
		configs.put("hostsPref", "localhost");
		configs.put("portPrefClient", "8888");
		
		return configs;
	}

	@SuppressWarnings("unused")
	private void changeServiceHostsPrefsToTestConfigReloading() {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEditor.putString(SERVICE_HOSTS_CURRENT_PREFS_KEY, "backup-host.example");
		prefsEditor.putString(SERVICE_HOSTS_PREFS_KEY, "main-host.example,backup-host.example");
		prefsEditor.commit();
	}
	
	/**
	 * Realiza uma tentativa de requisição atômica de informação ao serviço remoto. Essa tentativa é feita sobre o
	 * estado de configuração atual, logo, se esse estado não estiver atualizado não há possibilidade da requisição ser
	 * bem sucedida.
	 * 
	 * @param serviceMethod Método de serviço a ser requisitado.
	 * @param params Parâmetros de consulta do serviço.
	 * @return Informações recebidas do serviço remoto em sucesso da requisição, caso contrário, <code>null</code>.
	 */
	private String requestUrlOnCurrentServiceHosts(final String serviceMethod, final Map<String, Object> params) {
		try {
			String currentServiceHost = getCurrentServiceHost();
			// Rotates the list so the stored current host is tried first.
			List<String> hostList = queueServiceHosts(currentServiceHost);

			for (String serviceHost : hostList) {
				String result =
						tryToRequestUrlUpToMaxAttempts(serviceHost, serviceMethod, params);
				
				if (result != null) {
					// Storing the host that answered makes the next request start there.
					saveCurrentServiceHost(serviceHost);
					return result;
				}
			}
		}
		catch (ConfigHasChangedException e) {
			Log.d(LogUtil.getTag(getClass()), "configurações mudaram; tentando novamente com novas configurações");
			// The recursive call re-reads the hosts and current host that updateConfig just
			// rewrote. isConfigUpdated is already true, so the recursive call cannot throw this
			// exception again.
			return requestUrlOnCurrentServiceHosts(serviceMethod, params);
		}
		
		return null;
	}

	/**
	 * Reordena uma lista de hosts para deixar o {@code firstHost} na 1ª posição da lista, mantendo a ordem circular
	 * dos demais hosts.
	 * @param firstHost Host a ser colocado na 1ª posição da lista.
	 * @return Lista de hosts reordenada.
	 */
	private List<String> queueServiceHosts(final String firstHost) {
		List<String> serviceHostsList = getServiceHostsList();

		// The list comes back unchanged when it has one host or when the current host isn't in it,
		// for example after the list changed or when no current host is stored.
		if (serviceHostsList.size() == 1 || !serviceHostsList.contains(firstHost)) {
			return serviceHostsList;
		}

		String[] queuedServiceHostsArray = new String[serviceHostsList.size()];
		int firstHostIndex = serviceHostsList.indexOf(firstHost);

		if (firstHostIndex == 0) {
			return serviceHostsList;
		}

		// Example: for [a,b,c,d] with firstHost c at index 2, the offset is 2, so c and d move to
		// slots 0 and 1 and a and b move to 2 and 3, giving [c,d,a,b].
		int lastServiceHostNewIndex = serviceHostsList.size() - firstHostIndex;

		for (int i = 0; i < serviceHostsList.size(); i++) {
			if (i < firstHostIndex) {
				queuedServiceHostsArray[i + lastServiceHostNewIndex] = serviceHostsList.get(i);
			}
			else {
				queuedServiceHostsArray[i - firstHostIndex] = serviceHostsList.get(i);
			}
		}

		// Arrays.asList returns a fixed-size list backed by the array.
		return Arrays.asList(queuedServiceHostsArray);
	}

	
	/**
	 * Tenta requisitar a url construída a partir da composição dos parâmetros até obter sucesso, sob controle de um
	 * limite de tentativas de requisições.
	 * @param serviceHost Endereço do host remoto.
	 * @param serviceMethod Método de serviço a ser requisitado.
	 * @param params Parâmetros de consulta do serviço.
	 * @return Informações recebidas do serviço remoto em sucesso da requisição, caso contrário, <code>null</code>.
	 */
	protected String tryToRequestUrlUpToMaxAttempts(String serviceHost, final String serviceMethod, final Map<String, Object> params) {
		// Counts failures only; a success returns at once.
		int attempts = 0;
		
		do {
		    String hostMethodPrefix;
		    String serviceHostPort;

		    // callStatus and rating use the port from the stored ConfigResponse, falling back to
		    // the shared port when that port is null or empty.
		    if (serviceMethod.equals("callStatus") || serviceMethod.equals("rating")) {
                serviceHostPort = getServiceHostPortCallStatus();
			    if (serviceHostPort == null || serviceHostPort.isEmpty()) {
                    serviceHostPort = getServiceHostPort();
                }

            }
		    else if (serviceMethod.equals("radar")) {
		        // radar may also replace the host with the stored radar address. Reassigning the
		        // parameter doesn't change which host the caller saves on success.
		        String serviceHostRadar = getServiceHostRadar();
                if (serviceHostRadar != null && !serviceHostRadar.isEmpty()) {
                    serviceHost = serviceHostRadar;
                }
                serviceHostPort = getServiceHostPortRadar();
                if (serviceHostPort == null || serviceHostPort.isEmpty()) {
                    serviceHostPort = getServiceHostPort();
                }
            }
            else {
                serviceHostPort = getServiceHostPort();
            }
            // The port and host are re-read on each attempt, so preference changes between
            // attempts take effect.
            hostMethodPrefix = "http://" + serviceHost + ":" + serviceHostPort + "/" + serviceMethod;

        	// Each attempt builds a new client whose connect and read timeouts both equal timeout
        	// in milliseconds; the finally block shuts it down.
        	HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient client = new DefaultHttpClient(httpParameters);
			// An empty params map gives an empty query, so the URL ends in "?".
			HttpGet request = new HttpGet(hostMethodPrefix + "?" + toQueryString(params));

			Log.d(LogUtil.getTag(getClass()), "realizando requisição: " + hostMethodPrefix + "?"
					+ toQueryString(params));

			try {
				HttpResponse httpResponse = client.execute(request);
				HttpEntity entity = httpResponse.getEntity();
				BufferedReader reader = null;
				
				// The charset is parsed from Content-Type, for example "text/html; charset=UTF-8"
				// gives "UTF-8". A missing header or malformed item is swallowed and leaves null,
				// so the platform default charset is used.
				String charset = null;
				try {
					String contentType = httpResponse.getEntity().getContentType().getValue();
					for (String item : contentType.split(";")) {
						if (item.trim().startsWith("charset")) {
							charset = item.split("=")[1].trim();
						}
					}
				}
				catch(Exception e) {
				}
				
				if (charset != null) {
					reader = new BufferedReader(new InputStreamReader(entity.getContent(), charset));
				}
				else {
					reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				}

				StringBuilder buffer = new StringBuilder();
				String line;

				// Each line is prefixed with a newline and trim later removes the leading one.
				// Original line terminators become "\n".
				while ((line = reader.readLine()) != null) {
					buffer.append("\n");
					buffer.append(line);
				}

				String result = buffer.toString().trim();
				int statusCode = httpResponse.getStatusLine().getStatusCode();

				// The body is read before the status check so the error message for a non-200
				// status can include it. The exception thrown is caught below and counted as a
				// failed attempt.
				if (statusCode != 200) {
					throw new RuntimeException("status HTTP: " + statusCode
							+ "; resposta: " + result);
				}
				else {
					return result;
				}
			}
			catch (Exception e) {
				Log.e(LogUtil.getTag(getClass()), "erro ao realizar requisição: " + request.toString(), e);

				// Runs only on the first failure of a host, and only once until resetState. If
				// fetchConfig throws here, that exception leaves the method and stops the walk.
				if (attempts == 0 && !isConfigUpdated) {
					Properties newConfig = fetchConfig();
					isConfigUpdated = true;
					
					if (configHasChanged(newConfig)) {
						updateConfig(newConfig);
						// Leaves the retry loop and is caught in requestUrlOnCurrentServiceHosts,
						// which restarts with the new hosts.
						throw new ConfigHasChangedException();
					}
					else {
						Log.d(LogUtil.getTag(getClass()), "configurações não mudaram; continuando...");
					}
				}

				attempts++;
				try {
					Log.d(LogUtil.getTag(getClass()), "tentativas de realizar requisição: " + attempts
							+ "; aguardando " + TIME_BETWEEN_ATTEMPTS + " (ms) para nova tentativa");
					// The pause also happens after the final failed attempt, before null is
					// returned.
					Thread.sleep(TIME_BETWEEN_ATTEMPTS);
				}
				catch (InterruptedException ie) {
					Log.e(TAG, "erro ao requisitar serviço: " + serviceMethod, ie);
					// Interruption aborts the whole request rather than moving on to the next
					// host.
					throw new RuntimeException("erro ao requisitar serviço: " + serviceMethod, ie);
				}
			}
			finally {
				// Runs after success, failure and thrown exceptions alike, releasing the client's
				// connections.
				client.getConnectionManager().shutdown();
			}
		}
		while (attempts < REQUEST_ATTEMPTS);

		return null;
	}


	private boolean configHasChanged(Properties newConfig) {
		// Compares the stored raw hosts string with the raw config value, so a difference only in
		// spaces also counts as a change.
		return !getServiceHostsString().equals(getServiceHostsFromConfig(newConfig))
				|| !getServiceHostPort().equals(getServiceHostsPortFromConfig(newConfig));
	}

	/**
	 * Converte a lista de parâmetros em uma string de query para a url de requisição.
	 * @param params Parâmetros de consulta do serviço.
	 * @return Query da requisição originada da lista de parâmetros.
	 */
	public static String toQueryString(final Map<String, Object> params) {
		// Null values are skipped, keys are left as they are and values are URI-encoded; order
		// follows the map's iteration. Example: {a=1, b="x y"} gives "a=1&b=x%20y".
		List<String> paramsList = new ArrayList<String>();
		
		for (String key : params.keySet()) {
			String param;
			Object paramValue = params.get(key);

			if (paramValue != null) {
				param = key + "=" + Uri.encode(params.get(key).toString());
				paramsList.add(param);
			}
		}

		return TextUtils.join("&", paramsList);
	}

	private InputStream getConfigStreamWith(String user, String password)
	{
		String url = CONFIG_URL + "company_" + this.companyCode + ".properties";
		InputStream stream = null;
		Log.d(LogUtil.getTag(this.getClass()), "obtendo arquivo de configuração: " + url);
		HttpRequest hr = HttpRequest.get(url);
		int httpStatus;
		// Basic authentication is sent only when both user and password are non-empty.
		if (user != null && !user.isEmpty() && password != null && !password.isEmpty())
			httpStatus = hr.basic(user, password).code();
		else
			httpStatus = hr.code();
		// The whole body is buffered in memory. Any other status returns null, which fetchConfig
		// turns into a RuntimeException.
		if (httpStatus == 200)
		{
			stream = new ByteArrayInputStream(hr.bytes());
		}
		else
		{
			Log.d(LogUtil.getTag(this.getClass()), "erro ao obter arquivo de configuração");
		}
		return stream;
	}
	
	private void updateConfig(Properties config)
	{
		String serviceHost = getServiceHostsFromConfig(config);
		// The first listed host becomes current, so the next walk starts from the top of the new
		// list.
		String mainServiceHost = serviceHost.split(",")[0];
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEditor.putString(SERVICE_HOSTS_CURRENT_PREFS_KEY, mainServiceHost);
		prefsEditor.putString(SERVICE_HOSTS_PREFS_KEY, serviceHost);

		String serviceHostPort = getServiceHostsPortFromConfig(config);

		// A missing or empty port keeps the previously stored port, or the default from
		// getServiceHostPort.
		if (serviceHostPort != null && serviceHostPort.length() > 0) {
			prefsEditor.putString(SERVICE_HOSTS_PORT_PREFS_KEY, serviceHostPort);
		}

		// Storing the version lets updateConfigIfNeeded skip fetching until versionCode changes.
		prefsEditor.putString(SERVICE_HOSTS_APP_VERSION_PREFS_KEY, this.versionCode);

		prefsEditor.commit();
	}
	
	/**
	 * Unchecked signal used only to carry control from the retry loop back to the host walk after
	 * the config was rewritten.
	 */
	@SuppressWarnings("serial")
	class ConfigHasChangedException extends RuntimeException {
	}
	
	/**
	 * Never returns null: a failed download or parse throws a RuntimeException instead.
	 */
	private Properties fetchConfig()
	{
		InputStream stream = getConfigStreamWith("CONFIG_USER", "CONFIG_PASSWORD");
		if (stream != null)
		{
			Properties configs = new Properties();
			try
			{
				configs.load(stream);
			}
			catch (Exception e)
			{
				throw new RuntimeException("erro ao ler properties", e);
			}
			
			return configs;
		}
		else
		{
			throw new RuntimeException("erro ao ler properties");
		}
	}

	private String getServiceHostsFromConfig(Properties config) {
		return config.getProperty("hostsPref");
	}

	private String getServiceHostsPortFromConfig(Properties config) {
		return config.getProperty("portPrefClient");
	}
	
	private void updateConfigIfNeeded() {
		String serviceHost = getCurrentServiceHost();
		String lastHostUpdateAppVersion = getLastHostUpdateAppVersion();

		// Fetches when nothing is stored yet or when the app version differs from the one that
		// last wrote the config.
		if (serviceHost == null || !this.versionCode.equals(lastHostUpdateAppVersion)) {
			updateConfig(fetchConfig());
		}
	}

	public String getCurrentServiceHost() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				SERVICE_HOSTS_CURRENT_PREFS_KEY, null);
	}

	public String getLastHostUpdateAppVersion() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				SERVICE_HOSTS_APP_VERSION_PREFS_KEY, null);
	}

	public String getServiceHostsString() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				SERVICE_HOSTS_PREFS_KEY, null);
	}

	public List<String> getServiceHostsList() {
		// Whitespace is removed before splitting, so "a, b" gives [a, b].
		return Arrays.asList(getServiceHostsString().replaceAll("\\s", "").split(","));
	}

	
	/**
	 * Falls back to "8887" when no port was ever stored.
	 */
	public String getServiceHostPort() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				SERVICE_HOSTS_PORT_PREFS_KEY, SERVICE_HOSTS_DEFAULT_PORT);
	}

	public String getServiceHostPortCallStatus() {
	    // Initialized before every read; ConfigResponse is read from the object stored under
	    // "config", and a missing object gives null.
	    PreferencesUtils.initialize(this.context);
        ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);
		return configResponse == null ? null : configResponse.getCallStatusPort();
	}

	public String getServiceHostRadar() {
        PreferencesUtils.initialize(this.context);
        ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);
        return configResponse == null ? null : configResponse.getRadarIp();
    }

    public String getServiceHostPortRadar() {
        PreferencesUtils.initialize(this.context);
        ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);
        return configResponse == null ? null : configResponse.getRadarPort();
    }

	/**
	 * Called after a successful request so the next walk begins with this host.
	 */
	public void saveCurrentServiceHost(final String currentHost) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEditor.putString(SERVICE_HOSTS_CURRENT_PREFS_KEY, currentHost);
		prefsEditor.commit();
	}

}
