/*
 * Runs people searches and reads search history against REST endpoints, building on the request
 * helpers and shared state of MLSBaseManager. Each call checks the login manager first. A search
 * without a valid login goes to the secure endpoint and is saved through the store manager. A
 * search with a valid login goes through the authenticated call with retry. History works the same
 * way: with a login it pages through the server, and without one it pages through the locally
 * stored searches. Request bodies are written as UTF-8 JSON, and JSON replies are mapped into
 * response objects. IOExceptions become errors of the Generic type.
 */
package com.tortevex.android.manager.search;

import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.ui.MLPUtility;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.codehaus.jackson.JsonNode;

public class MLSSearchManager extends MLSBaseManager {

    private static final String TAG = MLSSearchManager.class.getSimpleName();

    private static final String MLSSearchManagerSearchUri = "/api/rest/oauth/search/people";
    private static final String MLSSearchManagerSecureSearchUri = "/api/rest/secure/search/people";
    /**
     * The %d is filled with the search ID, so ID 42 gives ".../new/search/42".
     */
    private static final String MLSSearchManagerSearchUpdatesUri = "/api/rest/oauth/search/people/new/search/%d";
    private static final String MLSSearchManagerHistoryUri = "/api/rest/oauth/search/people/history";
    private static final String MLSSearchManagerHistoryUpdatesCountUri = "/api/rest/oauth/search/people/new/count";

    private URI siteUrl;

    public MLSSearchManager(String baseUrl, boolean simulation, String clientId, String clientSecret,
                            MLSLoginManager loginManager, MLSProfileManager profileManager, LolayErrorManager errorManager,
                            MLSStoreManager storeManager, URI siteUrl) {
        super(baseUrl, simulation, clientId, clientSecret, loginManager, profileManager, errorManager, storeManager);
        this.siteUrl = siteUrl;
    }

    // Search

    public MLSSearchResponse searchWithRequest(MLSSearchRequest request, int page, int pageSize) throws LolayException {
        Log.d(TAG, String.format("enter request=%s", request));

        // First method
        HttpPost method = new HttpPost();

        // Second entity
        Map<String, String> values = new HashMap<String, String>(11);
        values.put("firstname", request.getFirstName());
        values.put("lastname", request.getLastName());
        values.put("age", String.valueOf(request.getAge()));
        // The location key is sent only when a city is present. Every other key is put into the
        // map even when its value is null.
        if (MLPUtility.isNotEmpty(request.getCity())) {
        	values.put("location", request.getCity());
        }
        values.put("state", request.getState());
        values.put("searchReason", request.getSearchReason());
        values.put("pageno", String.valueOf(page));
        values.put("pagesize", String.valueOf(pageSize));

        HttpEntity entity;
        String bodyString;
        try {
            // The map is serialized once. The resulting string is both the request body and the
            // extra argument passed to the secure call.
            bodyString = mapper.writeValueAsString(values);
            byte[] body = bodyString.getBytes("UTF-8");
            entity = new ByteArrayEntity(body);

        } catch (IOException e) {
            e.printStackTrace();
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }

        // Third 'at once'
        HttpRequestParts requestParts = new HttpRequestParts(method, entity, null, "application/json");

        // Debug logging
        Log.d(TAG, String.format("body=%s", bodyString));

        JsonNode jsonParsed;
        // A missing or expired login takes the secure endpoint and saves the request locally, so
        // local history can list it later. A valid login uses the OAuth endpoint with retry, and
        // no local copy is saved.
        if (loginManager.getCurrentLogin() == null || loginManager.getCurrentLogin().expired()) {
            // Not logged in
            jsonParsed = executeSecureRequest(MLSSearchManagerSecureSearchUri, requestParts, bodyString);
            storeManager.addSearchRequest(request);
        } else {
            // Logged in
            jsonParsed = executeAuthRequestWithRetry(MLSSearchManagerSearchUri, requestParts);
        }

        try {
            // Both branches produce a JsonNode that is mapped straight into the response type.
            MLSSearchResponse response = mapper.readValue(jsonParsed, MLSSearchResponse.class);
            return response;

        } catch (IOException e) {
            e.printStackTrace();
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
    }

    public MLSSearchResponse searchUpdatesForRequest(MLSSearchRequest request) throws LolayException {
        Log.d(TAG, String.format("enter request=%s", request));

        MLSSearchResponse response;
        // Without a login, or when the request has no server search ID (0 or less), an empty
        // response with count 0 is returned and no call is made. Unlike a search, this check does
        // not look at whether the login has expired.
        if (loginManager.getCurrentLogin() == null || request.getSearchID() <= 0) {
            response = new MLSSearchResponse(0, new MLSSearchProfile[0]);
        	
        } else {
        	HttpGet method = new HttpGet();

        	String uri = String.format(MLSSearchManagerSearchUpdatesUri, request.getSearchID());
        	JsonNode jsonParsed = executeAuthRequestWithRetry(uri, new HttpRequestParts(method, null, null, null));
        	try {
        		response = mapper.readValue(jsonParsed, MLSSearchResponse.class);

        	} catch (IOException e) {
        		e.printStackTrace();
        		throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        	}
        }

        return response;
    }

    public int historyUpdatesCount() throws LolayException {
        Log.d(TAG, "enter");

        // Without a login the count is 0 and the server is not contacted.
        if (loginManager.getCurrentLogin() == null) {
            Log.d(TAG, "Not logged in, so 0");
            return 0;
        } else {
            Log.d(TAG, "Logged in, so getting from server");
            // Logged in
            HttpGet method = new HttpGet();

            JsonNode jsonParsed = executeAuthRequestWithRetry(MLSSearchManagerHistoryUpdatesCountUri, new HttpRequestParts(method, null, null, null));
            // Reads the "count" field of the reply and returns it as an int.
            return MLPUtility.nullSafeGetIntValue(jsonParsed.get("count"));
        }
    }

    public MLSSearchHistoryResponse historyWithPage(int page, int pageSize) throws LolayException {
        Log.d(TAG, String.format("enter page=%d,pageSize=%d", page, pageSize));

        MLSSearchHistoryResponse response = null;
        // A logged-in user pages through history on the server. Anyone else pages through the
        // searches kept by the store manager.
        if (loginManager.getCurrentLogin() != null) {
            Log.d(TAG, "Logged in, so getting from server");
            // Logged in
            // First method
            HttpPost method = new HttpPost();

            // Second entity
            Map<String, Object> values = new HashMap<String, Object>(11);
            // Page number and page size are sent as strings.
            values.put("pageno", String.valueOf(page));
            values.put("pagesize", String.valueOf(pageSize));

            HttpEntity entity;
            String bodyString;
            try {
                bodyString = mapper.writeValueAsString(values);
                byte[] body = bodyString.getBytes("UTF-8");
                entity = new ByteArrayEntity(body);

            } catch (IOException e) {
                e.printStackTrace();
                throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
            }

            // Third 'at once'
            HttpRequestParts requestParts = new HttpRequestParts(method, entity, null, "application/json");

            // Debug logging
            Log.d(TAG, String.format("body=%s", bodyString));
            JsonNode jsonParsed = executeAuthRequestWithRetry(MLSSearchManagerHistoryUri, requestParts);

            try {
                response = mapper.readValue(jsonParsed, MLSSearchHistoryResponse.class);

            } catch (IOException e) {
                e.printStackTrace();
                throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
            }
        } else {
            Log.d(TAG, "Not logged in, so getting local history");
            // Not logged in, get locally

            List<MLSSearchRequest> allRequests = storeManager.getSearchRequests();

            List<MLSSearchRequest> requests = Collections.emptyList();
            if (allRequests != null && allRequests.size() > 0) {
                // Note page starts at 1

                int start = (page - 1) * pageSize;
                // Worked example with 5 stored searches and a page size of 2. Page 2 gives start 2
                // and end 4, which are items 2 and 3. Page 3 gives start 4 and end 6, and end is
                // cut to 5, so only item 4 is returned.
                int end = start + pageSize;
                if (end > allRequests.size() - 1) {
                    end = allRequests.size();
                }
                // A page past the stored searches is empty.
                requests = copyOfRange(allRequests, Math.min(start, end), end);

            }
            // For local history, count is the total number stored, so the list pages on.
            response = new MLSSearchHistoryResponse(allRequests != null ? allRequests.size() : 0, requests);

        }
        // Makes sure callers always get a response object, even when nothing was assigned above.
        if (response == null) {
            response = new MLSSearchHistoryResponse(0, Collections.<MLSSearchRequest> emptyList());
        }

        return response;
    }

    /**
     * Copies the half-open range from start up to end into a new list. end minus start must not be
     * negative, because it is used as the list's starting capacity.
     */
    private List<MLSSearchRequest> copyOfRange(List<MLSSearchRequest> allRequests, int start, int end) {
        Log.d(TAG, String.format("Attempting to get items from start=%d to end=%d of allRequests.length=%d", start, end, allRequests.size()));
        List<MLSSearchRequest> requests = new ArrayList<MLSSearchRequest>(end - start);
        for (int i = start; i < end; i++) {
            requests.add(i - start, allRequests.get(i));
        }
        return requests;
    }

    // Logout

    public void logout() {
    	// Clears the locally stored search requests and the cookies. The login manager is not
    	// touched here.
    	Log.d(TAG, "enter logout");
    	
        storeManager.clearSearchRequests();
        clearCookies();
    }

}
