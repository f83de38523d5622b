package com.tortevex.android.manager.login;

import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.manager.store.MLSStoreManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.codehaus.jackson.JsonNode;

/**
 * This manager provides authentication functionality to log into the service,
 * refresh tokens, and to maintain a registry of the current login.
 */
public class MLSLoginManager extends MLSBaseManager {
    private static final String TAG = MLSLoginManager.class.getSimpleName();

    public static final String MLSLoginManagerAuthorizeUri = "/api/oauth/authorize";
    public static final String MLSLoginManagerRegistrationUri = "/api/rest/secure/register";

    /**
     * This is an in-memory cache of the login. Null means either not yet loaded from the store or
     * logged out.
     */
    MLSLogin currentLoginValue;

    /**
     * Create the login manager using the specified information
     * 
     * @param baseUrl
     *            The base url used for requests
     * @param simulation
     *            True to simulate requests, false to perform them over the network
     * @param clientId
     *            The client id for the current client
     * @param clientSecret
     *            The client secret used to verify this client
     * @param storeManager
     *            An instance of a store manager used for persisting data
     * @param errorManager
     *            An instance of an error manager used for dealing with errors that propagate up through this manager or its subordinates
     */
    public MLSLoginManager(String baseUrl, boolean simulation, String clientId, String clientSecret, MLSStoreManager storeManager, LolayErrorManager errorManager) {
        // No login or profile manager is supplied, because login() sends its request before any
        // login exists.
        super(baseUrl, simulation, clientId, clientSecret, null, null, errorManager, storeManager);
    }

    public MLSLogin getCurrentLoginValue() {
        return currentLoginValue;
    }

    public void setCurrentLoginValue(MLSLogin currentLoginValue) {
        this.currentLoginValue = currentLoginValue;
    }

    public MLSStoreManager getStoreManager() {
        return storeManager;
    }
    public void setStoreManager(MLSStoreManager storeManager) {
        this.storeManager = storeManager;
    }

    /**
     * @return The current login for this manager, or null if not yet logged in
     */
    public MLSLogin getCurrentLogin() {
        // The login is loaded lazily from the store on first access. If the store has none, the
        // value stays null and the store is asked again on every call.
        if (getCurrentLoginValue() == null) {
            setCurrentLoginValue(storeManager.getLogin());
        }
        return getCurrentLoginValue();
    }

    /**
     * Sets the current login provided to this service and persists it in the store manager.
     * 
     * @param login
     *            The login to set
     */
    public void setCurrentLogin(MLSLogin login) {
        // The memory value and the stored value are updated together so that getCurrentLogin
        // returns the same login after a restart.
        setCurrentLoginValue(login);
        storeManager.setLogin(login);
    }

    /**
     * Refreshes the token for the current user
     * 
     * @throws LolayException
     */
    public void refresh() throws LolayException {
        Log.d(TAG, "enter");
        // Fail with NotLoggedIn before building the request, since the refresh token comes from
        // the current login.
        if (getCurrentLogin() == null) {
            throw errorManager.createException(MLSErrorType.NotLoggedIn.getCode());
        }

        HttpPost method = new HttpPost();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("grant_type", "refresh_token");
        params.put("client_id", getClientId());
        params.put("client_secret", getClientSecret());
        params.put("refresh_token", getCurrentLogin().getRefreshToken());

        HttpRequestParts requestParts = new HttpRequestParts(method, null, params, null);
        // This uses the plain request path rather than an authenticated one, since the access
        // token may already be expired.
        JsonNode jsonParsed = executeRequest(MLSLoginManagerAuthorizeUri, requestParts);

        MLSLogin login = parseLogin(jsonParsed);
        // The parsed response replaces the whole login, including its refresh token, both in
        // memory and in the store.
        setCurrentLogin(login);
    }

    /**
     * Logs the user out by clearing the current login value
     */
    public void logout() {
        Log.d(TAG, "enter");
        setCurrentLogin(null);
        storeManager.setLogin(null);
        // Stored search requests are cleared along with the login, so none carry over into the
        // next session.
        storeManager.clearSearchRequests();
    }

    /**
     * Register a new user account
     * 
     * @param email
     * @param password
     * @param firstName
     * @param lastName
     * @param pathway
     * @param zip
     * @param male
     * @param birthday
     * @param maidenName
     * @param searches
     * @param omnitureVisitorId
     * @throws LolayException
     */
    public void registration(String email, String password, String firstName, String lastName, MLSPathwayType pathway, String zip, boolean male, Date birthday, String maidenName, List<MLSSearchRequest> searches, String omnitureVisitorId) throws LolayException {
        // Only the password length is logged, never the password itself. Both password and
        // birthday are dereferenced below, so neither may be null.
        Log.d(TAG,
                String.format("enter email=%s,password.length=%d,firstName=%s,lastName=%s,pathway=%s,zip=%s,male=%b,birthdate=%s,maidenname=%s,omnitureId=%s", email, password.length(), firstName, lastName, pathway, zip, male, birthday, maidenName, omnitureVisitorId));

        HttpPost method = new HttpPost();

        Map<String, Object> params = new HashMap<String, Object>(11);
        params.put("email", email);
        params.put("password", password);
        // There is only one password argument, so the same value is sent as the confirmation
        // field.
        params.put("verifyPassword", password);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("pathway", pathway.getStringValue());
        params.put("zip", zip);
        // Gender is sent as a single letter, "m" or "f".
        params.put("gender", male ? "m" : "f");

        // A null maidenName is still put in the map and is written as a JSON null.
        params.put("maidenname", maidenName);
        Calendar c = Calendar.getInstance();
        c.setTime(birthday);
        params.put("birthdayYear", String.format("%d", c.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so add 1. For March, get returns 2 and "3" is sent.
        params.put("birthdayMonth", String.format("%d", c.get(Calendar.MONTH) + 1));
        params.put("birthdayDay", String.format("%d", c.get(Calendar.DAY_OF_MONTH)));

        // When there is no visitor id, the key is left out entirely rather than sent as null.
        if (omnitureVisitorId != null) {
            params.put("omnitureVisitorId", omnitureVisitorId);
        }

        // Only the first search request is sent; any later entries in the list are ignored.
        if (searches != null && !searches.isEmpty()) {
            MLSSearchRequest searchRequest = searches.get(0);
            Map<String, Object> searchParams = new HashMap<String, Object>(6);
            searchParams.put("firstname", searchRequest.getFirstName());
            searchParams.put("lastname", searchRequest.getLastName());
            searchParams.put("age", searchRequest.getAge());
            searchParams.put("searchReason", searchRequest.getSearchReason());
            // The city is sent under the key "location".
            searchParams.put("location", searchRequest.getCity());
            searchParams.put("state", searchRequest.getState());
            params.put("search", searchParams);
        }
        HttpEntity body;
        String bodyString = null;
        try {
            // bodyString is passed to executeSecureRequest alongside the entity, so both must come
            // from this one serialization.
            bodyString = mapper.writeValueAsString(params);
            body = new ByteArrayEntity(bodyString.getBytes("UTF-8"));
        } catch (IOException e) {
            // A JSON or encoding failure here is reported as InvalidContent, not Generic.
            throw errorManager.createException(MLSErrorType.InvalidContent.getCode());
        }

        HttpRequestParts requestParts = new HttpRequestParts(method, body, null, "application/json");
        executeSecureRequest(MLSLoginManagerRegistrationUri, requestParts, bodyString);
    }

    private MLSLogin parseLogin(JsonNode jsonParsed) throws LolayException {
        MLSLogin login = null;
        try {
            login = mapper.readValue(jsonParsed, MLSLogin.class);
            // Expiration is counted from the time the response is parsed. For example, expires_in
            // 3600 gives one hour after parsing.
            Date expiration = secondsFromNow(login.getExpiresIn());
            login.setExpiration(expiration);
        } catch (IOException e) {
            e.printStackTrace();
            // Any mapping failure becomes a Generic error that carries the parser message.
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        return login;
    }

    private Date secondsFromNow(int seconds) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }

    /**
     * Performs a login with the provided credentials and logs the current user in.
     * 
     * @param email
     *            The email for the user
     * @param password
     *            The plain-text password for the user
     * @throws LolayException
     */
    public void login(String email, String password) throws LolayException {
        Log.d(TAG, "enter");
        HttpPost method = new HttpPost();

        Map<String, Object> params = new HashMap<String, Object>();
        // This is the password grant. The email is sent as "username", with "type" set to
        // "username".
        params.put("grant_type", "password");
        params.put("type", "username");
        params.put("client_id", getClientId());
        params.put("client_secret", getClientSecret());
        params.put("username", email);
        params.put("password", password);

        HttpRequestParts requestParts = new HttpRequestParts(method, null, params, null);
        JsonNode jsonParsed = executeRequest(MLSLoginManagerAuthorizeUri, requestParts);

        MLSLogin login = parseLogin(jsonParsed);
        setCurrentLogin(login);
        storeManager.setLogin(getCurrentLogin());
        // As in logout, stored search requests are cleared so none carry over from a previous
        // session.
        storeManager.clearSearchRequests();
    }
}
