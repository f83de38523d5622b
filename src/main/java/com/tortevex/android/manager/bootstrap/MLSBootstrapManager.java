/*
 * Runs the two launch-time calls and keeps the config they return. store sends the device
 * identifiers as a JSON body. config fetches the config, parses it with the base manager's mapper
 * and writes it to both the volatile field and the store manager. getCurrentConfig reads that
 * field and, while it is still null, fills it from the store, so a config saved by an earlier
 * launch is served before any fetch. Both calls go through executeSecureRequest, which is given
 * the exact body string it signs.
 */
package com.tortevex.android.manager.bootstrap;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.ui.MLPApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonNode;

/**
 * Registers this installation with the service and fetches the app configuration. Both calls run
 * at launch, before any login, so they are signed with the client id and secret instead of OAuth.
 */
public class MLSBootstrapManager extends MLSBaseManager {
	private static final String TAG = MLSBootstrapManager.class.getSimpleName();

	private static final String MLSBootstrapManagerStoreUri = "/api/rest/secure/bootstrap/store";
	private static final String MLSBootstrapManagerConfigUri = "/api/rest/secure/bootstrap/config";

	/**
	 * Read only by store, for the appVersion entry.
	 */
	private MLPApplication application;

	/**
	 * In-memory copy of the config. Null means not yet loaded from the store or fetched.
	 */
	private volatile MLSConfig currentConfigValue;

	/**
	 * Passes the client id and secret up so the base manager can sign these calls; application
	 * supplies the version that store reports.
	 */
	public MLSBootstrapManager(String baseUrl, boolean simulation, String clientId, String clientSecret, MLSLoginManager loginManager, MLSProfileManager profileManager, LolayErrorManager errorManager, MLSStoreManager storeManager, MLPApplication application) {
		super(baseUrl, simulation, clientId, clientSecret, loginManager, profileManager, errorManager, storeManager);
		this.application = application;
	}

	/**
	 * Records this device with the service. Any of the identifiers may be null; they are then sent
	 * as JSON null.
	 */
	public void store(String deviceId, String androidId, String androidSerial) throws LolayException {
		LolayLog.d(TAG, "store", "enter deviceId=%s,androidId=%s,androidSerial=%s", deviceId, androidId, androidSerial);
		// One entry per key below. A null identifier stays in the map, so the JSON carries that
		// key with a null value.
		Map<String, Object> params = new HashMap<String, Object>(6);
		// The install id comes from the store manager and is sent in its string form.
		params.put("installId", storeManager.getInstallId().toString());
		params.put("deviceId", deviceId);
		params.put("androidId", androidId);
		params.put("androidSerial", androidSerial);
		params.put("platform", "android");
		params.put("appVersion", application.getAppVersion());

		String bodyString;
		try {
			// The map is serialized once, here; a serialization failure surfaces as an
			// InvalidContent error before any request is made.
			bodyString = mapper.writeValueAsString(params);
		} catch (IOException e) {
			throw errorManager.createException(MLSErrorType.InvalidContent.getCode());
		}

		// The same string is sent and signed.
		executeSecureRequest(MLSBootstrapManagerStoreUri, jsonRequestPartsWithJsonString(new HttpPost(), bodyString), bodyString);
	}

	/**
	 * Fetches the config, keeps it as the current one and saves it in the store, so the next
	 * launch has it before this call returns.
	 */
	public MLSConfig config(MLPApplication application) throws LolayException {
		LolayLog.d(TAG, "config", "enter appVersion=%d", application.getAppVersion());
		// A bare GET with no body, params or content type; the path is passed to
		// executeSecureRequest separately.
		HttpRequestParts requestParts = new HttpRequestParts(new HttpGet(), null, null, null);
		// A GET has no body, so the signature covers an empty content string.
		JsonNode jsonParsed = executeSecureRequest(MLSBootstrapManagerConfigUri, requestParts, "");
		// A null parse result is treated as a failure, so callers never receive a null config from
		// this method.
		if (jsonParsed == null) {
			throw errorManager.createException(MLSErrorType.Generic.getCode(), "No config returned by the server");
		}

		MLSConfig config;
		try {
			// MLSConfig's annotation ignores unknown keys, so only malformed values for known
			// fields reach the catch below.
			config = mapper.readValue(jsonParsed, MLSConfig.class);
		} catch (IOException e) {
			// The raw JSON is logged to show what failed to parse, and the exception message is
			// passed on to the error manager.
			LolayLog.e(TAG, "config", "Error parsing config %s", jsonParsed);
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}

		// The field is set before the store write, so getCurrentConfig sees the new config even
		// while it is being saved; the same object is also returned.
		currentConfigValue = config;
		storeManager.setConfig(config);
		return config;
	}

	/**
	 * The last fetched config, else the one saved by an earlier launch. Null until the first fetch
	 * has ever succeeded.
	 */
	public MLSConfig getCurrentConfig() {
		// When the store has no config either, the field stays null and the store is read again on
		// the next call.
		if (currentConfigValue == null) {
			currentConfigValue = storeManager.getConfig();
		}
		return currentConfigValue;
	}
}
