/*
 * Wraps three subscription endpoints on top of MLSBaseManager: fetching pricing, fetching stored
 * billing info and submitting a purchase. Each method builds request parts and passes them with a
 * relative URI to the inherited executeAuthRequestWithRetry. It then maps the returned JsonNode
 * onto a model class with the shared mapper. An IOException from mapping is logged and rethrown as
 * a LolayException with the generic error code, so callers only need to handle LolayException.
 */
package com.tortevex.android.manager.subscription;

import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.store.MLSStoreManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.codehaus.jackson.JsonNode;

public class MLSSubscriptionManager extends MLSBaseManager {
	
	private static final String TAG = MLSSubscriptionManager.class.getSimpleName();

	private static final String UserPricingResourceUri = "/api/rest/oauth/user/pricing";
	private static final String UserSubPurchaseUri = "/api/rest/oauth/user/sub/purchase";
	private static final String UserSubBillingInfoUri = "/api/rest/oauth/user/sub/billinginfo";	
	
	public MLSSubscriptionManager(String baseUrl, boolean isSimulation,
			String clientId, String clientSecret, MLSLoginManager loginManager,
			MLSProfileManager profileManager, LolayErrorManager errorManager,
			MLSStoreManager storeManager) {
		super(baseUrl, isSimulation, clientId, clientSecret, loginManager,
				profileManager, errorManager, storeManager);
	}

	public MLSPricingResource pricingResource(MLSPathwayType pathway) throws LolayException {

		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("fromSearchEngine", "false");
		
		// A null pathway falls back to "direct", so callers may omit it.
		String pathwayString = "direct";				
		if (null != pathway) {
			pathwayString = pathway.getStringValue();
		}
		params.put("pathway", pathwayString);
		
		params.put("recordPageView", "true");
		try {
			// Both flags go out as the strings "false" and "true", not as booleans, in a POST
			// built by jsonRequestPartsWithParams.
			JsonNode jsonParsed = executeAuthRequestWithRetry(UserPricingResourceUri, jsonRequestPartsWithParams(new HttpPost(), params));
			MLSPricingResource pricingResource = mapper.readValue(jsonParsed, MLSPricingResource.class);
			return pricingResource; 
		} catch (IOException e) {
			Log.e(TAG, "Error retrieving user pricing resource", e);
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}		
	
	}
	
	public MLSBillingInfo getUserSubBillingInfo() throws LolayException  {

		// This is a plain GET: every part other than the method is passed as null.
		JsonNode jsonParsed = executeAuthRequestWithRetry(UserSubBillingInfoUri, new HttpRequestParts(new HttpGet(), null, null, null));					
		MLSBillingInfo billingInfo = null;
		// A null response is not treated as an error. The method then returns null, so callers
		// must check the result before reading it.
		if (null != jsonParsed) {
			try {
				billingInfo = mapper.readValue(jsonParsed, MLSBillingInfo.class);
			} catch (IOException e) {
				Log.e(TAG, "Error saving user billing info", e);
				throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
			} 			
		}	
		
		return billingInfo;
	}	
	
	public MLSSubscriptionResponse subscribe(MLSSubscriptionRequest request) throws LolayException {
		
		try {
			// The request is serialized with the same mapper before it is sent. A serialization
			// IOException lands in the same catch as a mapping failure.
			JsonNode jsonParsed = executeAuthRequestWithRetry(UserSubPurchaseUri, jsonRequestPartsWithJsonString(new HttpPost(), mapper.writeValueAsString(request))); 
			MLSSubscriptionResponse response = mapper.readValue(jsonParsed, MLSSubscriptionResponse.class);		
			return response;
		} catch (IOException e) {
			Log.e(TAG, String.format("Error performing credit card purchase user: ", request.toString()), e);
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}		
		
	}
	
}
