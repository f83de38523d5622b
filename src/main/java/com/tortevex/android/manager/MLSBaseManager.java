/*
 * Sends HTTP requests to a configured base URL and turns the responses into Jackson JSON trees,
 * and gives subclasses protected helpers to build requests and read values out of parsed trees.
 * The public execute methods all lead into executeBaseRequest. That method either loads a
 * simulated JSON asset or sends a real request: it adds an installation-id header plus signed
 * headers (secure) or an OAuth token (auth), sends through makeSynchronousHttpRequest, maps status
 * codes to error-manager exceptions and parses the body. makeSynchronousHttpRequest encodes
 * parameters, applies timeouts, retries once after an SSL shutdown failure and unwraps gzip
 * bodies. One static ObjectMapper serves every instance, and the pooled HttpClient is made in the
 * constructor and shut down by terminate.
 */
package com.tortevex.android.manager;

import android.content.Context;
import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.jackson.PairMixIn;
import com.lolay.android.log.LolayLog;
import com.lolay.android.util.LolayPair;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.ui.MLPUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Holds the base URL, the simulation switch, the client credentials and the collaborating
 * managers. The login and profile managers may be null: only auth requests need the login manager,
 * and refreshLogin allows for a null profile manager.
 */
public class MLSBaseManager {

    private static final String TAG = "MLSBaseManager";

    private String baseUrl;
    /**
     * When true, executeBaseRequest reads bundled JSON assets in place of the network and sets no
     * headers, status checks or retries.
     */
    private boolean simulation;
    /**
     * Used only for secure requests, where it opens the signature header and its paired secret
     * keys the HMAC.
     */
    private String clientId;
    private String clientSecret;

    /**
     * Builds most exceptions thrown here and supplies the Context used to open simulation assets.
     */
    protected LolayErrorManager errorManager;
    protected MLSProfileManager profileManager;
    /**
     * Only auth requests need this; if it is null such a request fails with a Generic error before
     * anything is sent.
     */
    protected MLSLoginManager loginManager;
    /**
     * Supplies the installation id that executeBaseRequest puts on every non-simulated request, so
     * it must be non-null whenever simulation is off.
     */
    protected MLSStoreManager storeManager;

    /**
     * Static, so every instance shares it; each constructor re-applies the same settings to this
     * one mapper.
     */
    protected static ObjectMapper mapper = new ObjectMapper();

    /**
     * The pooled client used by every request method; its params object is also rewritten with
     * timeouts on each request.
     */
    protected HttpClient httpClient;

    /**
     * Connection timeout in milliseconds (20 s), used when a caller gives no timeouts.
     */
    private static int DEFAULT_CONNECT_TIMEOUT_MILLIS = 20000;
    /**
     * Socket read timeout in milliseconds (60 s), used when a caller gives no timeouts.
     */
    private static int DEFAULT_READ_TIMEOUT_MILLIS = 60000;

    public MLSBaseManager(String baseUrl, boolean simulation,
                          String clientId, String clientSecret,
                          MLSLoginManager loginManager,
                          MLSProfileManager profileManager,
                          LolayErrorManager errorManager,
                          MLSStoreManager storeManager) {
        this.baseUrl = baseUrl;
        this.simulation = simulation;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.loginManager = loginManager;
        this.profileManager = profileManager;
        this.errorManager = errorManager;
        this.storeManager = storeManager;
        // Ignoring unknown fields lets responses gain properties without breaking parsing, and
        // empty beans serialize as {} instead of failing.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        // Null fields are left out of serialized bodies, so a null map value in
        // jsonRequestPartsWithParams is not sent at all.
        mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // The mix-in is added for both serialization and deserialization so pair values use the
        // same JSON form in both directions.
        mapper.getSerializationConfig().addMixInAnnotations(LolayPair.class, PairMixIn.class);
        mapper.getDeserializationConfig().addMixInAnnotations(LolayPair.class, PairMixIn.class);

        // The client is built last, after the fields are set; every request from this instance
        // goes through this one client.
        this.httpClient = this.getHttpClient("mylife-android-app");
    }

    /**
     * Each call builds a new, independent client with its own pool; the request methods use only
     * the one made in the constructor.
     */
    public HttpClient getHttpClient(String androidAppName) {
        HttpParams params = new BasicHttpParams();

        // Stale checking is off, so a pooled connection the server has closed is reused without a
        // probe and shows up as an IOException in makeSynchronousHttpRequest.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECT_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_READ_TIMEOUT_MILLIS);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // With redirects off, a 302 reaches executeBaseRequest, where a 302 on a password grant is
        // read as bad credentials.
        HttpClientParams.setRedirecting(params, false);

        HttpProtocolParams.setUserAgent(params, androidAppName);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ConnManagerParams connManagerParams = new ConnManagerParams();
        // Allows up to 20 connections to any one host route and 200 in total across routes.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
            public int getMaxForRoute(HttpRoute httpRoute) {
                return 20;
            }
        });
        ConnManagerParams.setMaxTotalConnections(params, 200);

        // The thread-safe manager lets several threads send through the one client at the same
        // time.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

        return httpClient;
    }

    /**
     * Shutting down the connection manager closes its pooled connections; afterwards this
     * instance's client cannot send requests.
     */
    public void terminate() {
        if (this.httpClient != null) {
            this.httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Unsigned request with no token header, using the default timeouts.
     */
    public JsonNode executeRequest(String serviceUrlPath, HttpRequestParts httpRequestParts)
            throws LolayException {
        Log.d(TAG, String.format("enter uri=%s",
                                 serviceUrlPath));
        return this.executeBaseRequest(serviceUrlPath, httpRequestParts, false /* secure */,
                                       false /* auth */, null /* content */);
    }

    /**
     * The content string is used only to compute the signature; the body actually sent must
     * already be in httpRequestParts.
     */
    public JsonNode executeSecureRequest(String serviceUrlPath, HttpRequestParts httpRequestParts,
                                         String content) throws LolayException {
        return this.executeSecureRequest(serviceUrlPath, httpRequestParts, content,
                DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * Same as the overload above, but with caller-chosen connect and read timeouts in
     * milliseconds.
     */
    public JsonNode executeSecureRequest(String serviceUrlPath, HttpRequestParts httpRequestParts,
                                         String content, int connectTimeout,
                                         int readTimeout) throws LolayException {
        Log.d(TAG, String.format("enter uri=%s",
                serviceUrlPath));
        return this.executeBaseRequest(serviceUrlPath, httpRequestParts, true /* secure */,
                                       false /* auth */, content /* content */,
                                       connectTimeout, readTimeout);
    }

    /**
     * Adds the current access token and, on a 401, refreshes the login and retries once.
     */
    public JsonNode executeAuthRequestWithRetry(String serviceUrlPath,
                                                HttpRequestParts httpRequestParts)
            throws LolayException {
        Log.d(TAG, String.format("enter uri=%s",
                                 serviceUrlPath));
        return this.executeAuthRequestWithRetry(serviceUrlPath, httpRequestParts,
                DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * Same as the overload above, but with caller-chosen connect and read timeouts in
     * milliseconds.
     */
    public JsonNode executeAuthRequestWithRetry(String serviceUrlPath,
            HttpRequestParts httpRequestParts, int connectTimeout,
            int readTimeout)
            throws LolayException {
        Log.d(TAG, String.format("enter uri=%s",
                serviceUrlPath));
        return this.executeBaseRequest(serviceUrlPath, httpRequestParts, false /* secure */,
                                       true /* auth */, null /* content */, connectTimeout, readTimeout);
    }

    /**
     * Fills in the default timeouts for the seven-argument version.
     */
    private JsonNode executeBaseRequest(String serviceUrlPath, HttpRequestParts httpRequestParts,
                                        boolean secure, boolean auth, String content)
            throws LolayException {
        return this.executeBaseRequest(serviceUrlPath, httpRequestParts, secure, auth, content,
                DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * Returns the parsed root node, or null for a 404 or for a response with no entity or a zero
     * content length. 200, 201 and 400 are returned as JSON unless the body has a non-empty
     * "errors" array, and every other status throws.
     */
    private JsonNode executeBaseRequest(String serviceUrlPath, HttpRequestParts httpRequestParts,
                                        boolean secure, boolean auth, String content,
                                        int connectTimeout, int readTimeout)
            throws LolayException {
        Log.d(TAG, String.format(
                        "serviceUrl=%s, HttpRequestParts=%s, secure=%s, " +
                                "auth=%s, content=%s",
                serviceUrlPath, httpRequestParts.toString(), secure,
                auth, content));
        JsonNode jsonResponse = null;
        HttpResponse httpResponse = null;

        // Simulation returns right away, so the install-id header, signing, status handling and
        // the 404 branch below never run for it.
        if (this.simulation) {
            Log.i(TAG, "SIMULATION is *ON* using simulated JSON data");
            // Slashes in the path become underscores, e.g. "/api/x" loads
            // "com/tortevex/simulation/_api_x.json" from the assets; there is no response to read.
            String fileName = "com/tortevex/simulation/"
                    + serviceUrlPath.replace("/", "_") + ".json";
            // The error manager's Context opens the asset, and a missing or malformed file becomes
            // a Generic exception.
            return this.assetToJsonNode(this.errorManager.getContext(), fileName);
        } else {
            // Headers are added to the method object held by the request parts, so they stay on it
            // after this call.
            HttpRequestBase method = httpRequestParts.getMethod();

            // Add Install ID
            method.addHeader("X-MyLife-Installation-Id",
                    this.storeManager.getInstallId().toString());

            // The secure check comes first, so a request flagged both secure and auth would be
            // signed and would get no token.
            if (secure) {
                // Use client/secret keys
                this.addSecureHeadersToMethod(method, serviceUrlPath, content);
            } else if (auth) {
                // Auth requires a login manager
                if (this.loginManager == null) {
                    // Thrown before any header is set, because the token and its refresh both come
                    // from the login manager.
                    throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                            "An auth request requires a login manager to be able " +
                                    "to get access to a token and be able to refresh");
                }
                // We have a MyLife login use it
                if (this.loginManager.getCurrentLogin() == null) {
                    Log.d(TAG, "Not logged in");
                    throw this.errorManager.createException(MLSErrorType.NotLoggedIn.getCode());
                }
                else if (this.loginManager.getCurrentLogin().expired()) {
                    Log.d(TAG, "Login expired, refreshing");
                    this.refreshLogin();
                }

                // Added after any refresh so it holds the current access token.
                this.addAuthHeadersToMethod(method);
            }

            // The loop runs at most twice, because retryRequest is set true only on a 401 during
            // attempt 1 of an auth request.
            boolean retryRequest;
            int requestAttempts = 0;
            do {
                requestAttempts++;
                Log.d(TAG, String.format("Request attempt #%d",
                                         requestAttempts));
                if (requestAttempts > 2) {
                    this.errorManager.createException(MLSErrorType.Generic.getCode(),
                            "Somehow the retry loop was attempted to occur more than twice");
                }

                retryRequest = false;
                // The full URI is rebuilt on each attempt from getUrl, so a setUrl between
                // attempts takes effect.
                URI fullURi = this.appendPathToUri(this.getUrl(), serviceUrlPath);
                httpResponse = this.makeSynchronousHttpRequest(fullURi, httpRequestParts,
                        connectTimeout, readTimeout);

                Log.d(TAG, "Server response status for uri " + serviceUrlPath + ":" +
                        httpResponse.getStatusLine().toString());
                Log.d(TAG, "Server response headers for uri " + serviceUrlPath + ": " +
                        Arrays.toString(httpResponse.getAllHeaders()));

                int responseCode = httpResponse.getStatusLine().getStatusCode();
                // getContentLength returns a negative value when the length is unknown, such as a
                // chunked body. That counts as non-zero below, so such bodies are still
                // type-checked and parsed.
                long responseLength = httpResponse.getEntity() != null ? httpResponse.getEntity().getContentLength() : 0;
                String contentType = null;
                Header contentTypeHdr = httpResponse.getEntity() != null ? httpResponse.getEntity().getContentType() : null;
                if (contentTypeHdr != null) {
                    contentType = contentTypeHdr.getValue();
                }

                LolayLog.d(TAG, "executeBaseRequest", "server response status code: %d",
                           responseCode);
                LolayLog.d(TAG, "executeBaseRequest",
                        "server response content length response entity: %d", responseLength);
                LolayLog.d(TAG, "executeBaseRequest",
                        "server response content type from response entity: %s", contentType);

                // A 302 on a password grant is treated as rejected credentials
                if ("password".equals(httpRequestParts.getParameter("grant_type")) &&
                        responseCode == 302) {
                    // Log the body
                    String responseBody = this.getResponseAsString(httpResponse);
                    // The body is read only for logging; the caller gets InvalidLoginCredentials
                    // whatever the body says.
                    Log.d(TAG, "Server Response: " + responseBody);
                    throw this.errorManager.createException(MLSErrorType.InvalidLoginCredentials.getCode());
                } else if (responseCode == 401) {
                    // Log the body
                    String responseBody = this.getResponseAsString(httpResponse);
                    // Reading the body consumes it, which is why a retry must send a fresh request
                    // and not reuse this response.
                    Log.d(TAG, "Server Response: " + responseBody);

                    // Check for invalid token
                    boolean invalidToken = responseBody.indexOf("invalid_token") >= 0;

                    // Chosen before the retry decision: secure requests get SignatureError, a body
                    // containing "invalid_token" gets InvalidToken, anything else gets
                    // NotLoggedIn. On a first auth attempt it is discarded.
                    LolayException exception;
                    if (secure) {
                        exception = this.errorManager.createException(MLSErrorType.SignatureError.getCode());
                    } else if (invalidToken) {
                        exception = this.errorManager.createException(MLSErrorType.InvalidToken.getCode());
                    } else {
                        exception = this.errorManager.createException(MLSErrorType.NotLoggedIn.getCode());
                    }

                    // Example: attempt 1 returns 401, so the login is refreshed and the loop runs
                    // again. If attempt 2 also returns 401, requestAttempts is 2 and the exception
                    // chosen above is thrown.
                    if (auth && requestAttempts == 1) {
                        Log.d(TAG, "Request was logged out even with token, refreshing");
                        // If the refresh itself fails, its exception propagates after logout, not
                        // the 401-derived one.
                        this.refreshLogin();

                        // Try again
                        Log.d(TAG, "Request was logged out even with token, retrying");
                        // Clear responses and reauth headers
                        jsonResponse = null;
                        // Cleared so nothing from the rejected attempt can leak into the result if
                        // the retry changes path.
                        httpResponse = null;
                        // addAuthHeadersToMethod removes the old Authorization header first, so
                        // the retry sends only the refreshed token.
                        this.addAuthHeadersToMethod(method);
                        retryRequest = true;
                    } else {
                        throw exception;
                    }
                } else if (responseCode == 450) {
                    Log.d(TAG, "Request was denied due to parental controls (age < 14).");
                    // Status 450 always fails, with no retry and no body read.
                    throw this.errorManager.createException(MLSErrorType.RegistrationUnderAge.getCode());
                } else if (responseCode == 200 || responseCode == 201 ||
                        responseCode == 400 || responseCode == 404) {
                    // Non-404 responses with content must be JSON when a content type is given
                    if (responseCode != 404) {
                        // Example: a 200 whose content type is "text/html" throws InvalidContent,
                        // while "application/json; charset=utf-8" passes because only a substring
                        // is checked; a missing content type or an empty body is accepted.
                        if (responseLength != 0) {
                            if (contentType != null
                                    && contentType.indexOf("application/json") < 0) {
                                // Log the body
                                String responseBody = this.getResponseAsString(httpResponse);
                                Log.d(TAG, "Server Response: " + responseBody);
                                throw this.errorManager
                                        .createException(
                                                MLSErrorType.InvalidContent.getCode());
                            }
                        }
                    }

                } else {
                    // Log the body
                    String responseBody = this.getResponseAsString(httpResponse);
                    Log.d(TAG, "Server Response: " + responseBody);
                    // Every remaining status, such as 403, 500 or a 302 outside a password grant,
                    // becomes a Server error after the body is logged.
                    throw this.errorManager.createException(MLSErrorType.Server.getCode());
                }
            } while (retryRequest);
        }

        // Reached only after a real request completed the loop, since simulation has already
        // returned.
        if (httpResponse.getStatusLine().getStatusCode() == 404) {
            Log.w(TAG, "Server returned a 404 for " + serviceUrlPath);
            try {
                // Consuming the 404 body releases the connection back to the pool; a failure here
                // is only logged.
                httpResponse.getEntity().consumeContent();
            } catch (IOException e) {
                Log.d(TAG, "an exception occurred while consuming the content of a 404.", e);
            }
            // A 404 gives null, so callers must treat null as "not found".
            jsonResponse = null;
        } else {
            JsonNode rootNode = null;
            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                try {
                    // A zero length leaves rootNode null, so the method returns null; an unknown
                    // length (negative) is still parsed.
                    if (entity.getContentLength() != 0) {
                        // For a gzip response, getContent is the wrapper set in
                        // makeSynchronousHttpRequest, so the tree is read from the unzipped
                        // stream.
                        rootNode = MLSBaseManager.mapper.readTree(entity.getContent());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read server response", e);
                    // A JSON syntax error is a kind of IOException, so malformed bodies also end
                    // here as Generic errors naming the path.
                    throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                            String.format("Error parsing server response for %s because of %s",
                                    serviceUrlPath, e.getMessage()));
                } finally {
                    try {
                        // Consuming the entity after parsing releases the pooled connection even
                        // when parsing threw.
                        if (entity != null && entity.getContentLength() != 0) {
                            entity.consumeContent();
                        }
                    } catch (IOException e) {
                        // Do nothing, we don't care
                    }
                }
            }

            if (rootNode != null) {
                JsonNode errors = rootNode.get("errors");
                // Example: {"errors":["bad"]} throws Generic with message "bad", but the same body
                // from the social feed path is returned to the caller. An "errors" value that is
                // an object and not an array leaves error null, so the tree is returned.
                if (errors != null && errors.size() > 0 && !serviceUrlPath.equals("/api/rest/oauth/social/feed")) {
                    JsonNode error = null;
                    if (errors.isArray()) {
                        error = errors.get(0);
                    }
                    if (error != null) {
                        // getTextValue is null for non-text elements, so the log may show null
                        // while asText still gives the exception message.
                        Log.e(TAG, String.format("Server returned error %s for %s",
                                error.getTextValue(), serviceUrlPath));
                        throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                                error.asText());
                    }
                }

                // A 400 whose body has no errors array is returned like a success, so callers must
                // inspect the tree themselves.
                jsonResponse = rootNode;
            }

            Log.d(TAG, String.format("Returning server response for uri %s: %s",
                    serviceUrlPath, jsonResponse));
        }

        return jsonResponse;
    }

    /**
     * Returns the raw response with no install-id header, status mapping or JSON parsing; the
     * caller must consume its entity to free the connection.
     */
    public HttpResponse executeForHttpResponse(URI fullUri, HttpRequestParts httpRequestParts)
            throws LolayException {
        return this.makeSynchronousHttpRequest(fullUri, httpRequestParts);
    }

    /**
     * Fills in the default timeouts for the four-argument version.
     */
    private HttpResponse makeSynchronousHttpRequest(URI fullURi, HttpRequestParts httpRequestParts)
            throws LolayException {
        return this.makeSynchronousHttpRequest(fullURi, httpRequestParts, DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * Encodes parameters into the method, sets its URI and timeouts, executes it and unwraps a
     * gzip body; only an I/O failure throws, and every status code is returned to the caller.
     */
    private HttpResponse makeSynchronousHttpRequest(URI fullURi, HttpRequestParts httpRequestParts,
                                                    int connectTimeout, int readTimeout)
            throws LolayException {

        URI finalUri = null;

        HttpRequestBase method = httpRequestParts.getMethod();

        // Content-Type is set only when the parts name one, as jsonRequestPartsWithJsonString does
        // with application/json.
        if (MLPUtility.isNotEmpty(httpRequestParts.getContentType())) {
            method.addHeader("Content-Type", httpRequestParts.getContentType());
        }

        // Accept encoding
        method.addHeader("Accept-Encoding", "gzip");

        // For POST and PUT a preset body wins over params; if both are null, the entity is set to
        // null and nothing is sent.
        if (method instanceof HttpPost ||
                method instanceof HttpPut) {
            // Posts/Puts send either the body or the params encoded as form URL encoded
            HttpEntity newHttpEntity = null;

            if (httpRequestParts.getBody() != null) {
                // Body
                newHttpEntity = httpRequestParts.getBody();

            } else if (httpRequestParts.getParams() != null) {
                // Url encoded param
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // Only String and String[] values are encoded here; other types are skipped
                // without error, unlike the query-string path, which throws. Example: {"id":
                // ["a","b"]} yields id=a&id=b.
                for (Map.Entry<String,Object> param :
                        httpRequestParts.getParams().entrySet()) {
                    Object value = param.getValue();
                    if (value instanceof String) {
                        nvps.add(new BasicNameValuePair(param.getKey(), (String) param
                                .getValue()));
                    } else if (value instanceof String[]) {
                        for (String singleValue : (String[]) value) {
                            nvps.add(new BasicNameValuePair(param.getKey(), singleValue));
                        }
                    }
                }

                try {
                    // Builds an application/x-www-form-urlencoded body in UTF-8.
                    newHttpEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                    // Throw an error
                    throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                            "Failed to create HtmlEntity from input parameters");
                }
            }

            ((HttpEntityEnclosingRequestBase) method).setEntity(newHttpEntity);

            // POST and PUT always use the URI unchanged, since their parameters travel in the
            // body.
            finalUri = fullURi;

        } else if (method instanceof HttpGet ||
                method instanceof HttpDelete) {
            // Gets/Deletes: Query string
            String parameters = this.dictAsUrlEncodedParameters(httpRequestParts.getParams());
            // Example: a URI ending "/api/x" with params a=1 and b=2 becomes ".../api/x?a=1&b=2",
            // given that map order; with no usable params the URI is unchanged.
            if (MLPUtility.isNotEmpty(parameters)) {
                finalUri = this.appendPathToUri(fullURi.toString(), "?" + parameters);
            } else {
                finalUri = fullURi;
            }
        }

        // Set the URi
        method.setURI(finalUri);


        // Set timeouts
        HttpParams params = this.httpClient.getParams();
        // These calls write into the client's own params object, so the values stay for later
        // requests and for other threads until the next request overwrites them.
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        // The method gets that same params object, so its timeouts are the ones just written.
        method.setParams(params);

        // Print request header names only, the values may hold credentials
        List<String> headerNames = new ArrayList<String>();
        // Only names are collected, so signatures and tokens never reach the log.
        for (Header header : method.getAllHeaders()) {
            headerNames.add(header.getName());
        }
        Log.d(TAG, "Request Headers: " + headerNames);

        Log.d(TAG, "Request URI: " + method.getURI().toString());

        HttpResponse httpResponse = null;

        // Disable redirecting
        HttpClientParams.setRedirecting(this.httpClient.getParams(), false);

        try {
            // Status codes are not checked here; any HTTP response, including errors, is returned
            // to the caller.
            httpResponse = this.httpClient.execute(method);

            Log.d(TAG, "Response for URI " + method.getURI().toString() +
                    ": " + httpResponse);
        } catch (IOException e) {
            String requestFailureMessage = String.format(
                    "IOException making HTTP %s request to %s",
                    method.getMethod(), method.getURI().toString());
            Log.e(TAG, requestFailureMessage, e);

            // If the SSL shutdown failed, the server closed the connection. In that case:
            // 1. Remove all expired connections
            // 2. Remove all idle connections in HTTP keep-alive
            // 3. Retry the request once. If it fails again, give up

            String localizedMessage = e.getLocalizedMessage();
            boolean retry = false;
            // Only a message containing "SSL shutdown failed" earns a retry; any other I/O failure
            // aborts at once.
            if (localizedMessage != null && localizedMessage.indexOf("SSL shutdown failed") >= 0) {
                Log.d(TAG, "Looks like server side closed SSL connection, retry one more time");
                retry = true;
            }

            if (retry) {
                try {
                    // Dropping expired connections and those idle for 30 seconds or more makes the
                    // retry likely to open a fresh connection in place of a dead pooled one.
                    this.httpClient.getConnectionManager().closeExpiredConnections();
                    this.httpClient.getConnectionManager().closeIdleConnections
                            (30, TimeUnit.SECONDS);
                    httpResponse = this.httpClient.execute(method);
                } catch (IOException e1) {
                    String retryFailedMessage = String.format(
                        "IOException retrying HTTP %s request to %s",
                        method.getMethod(), method.getURI().toString());
                    Log.e(TAG, retryFailedMessage, e1);
                    // Aborting releases the connection held by the failed method before the error
                    // is thrown.
                    method.abort();
                    throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                            retryFailedMessage);
                }
            } else {
                method.abort();
                throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                        requestFailureMessage);
            }
        }

        // A body the server gzipped, as Accept-Encoding allows, is read unzipped.
        HttpEntity responseEntity = httpResponse.getEntity();
        // The Content-Encoding value is compared without regard to case, so "GZIP" is also
        // unzipped.
        if (responseEntity != null && responseEntity.getContentEncoding() != null
                && "gzip".equalsIgnoreCase(responseEntity.getContentEncoding().getValue())) {
            // HttpEntityWrapper passes getContentLength through to the wrapped entity, so lengths
            // seen later are the compressed sizes; the zero checks still hold.
            httpResponse.setEntity(new HttpEntityWrapper(responseEntity) {
                public InputStream getContent() throws IOException {
                    // Each getContent call opens a new GZIPInputStream over the wrapped stream.
                    return new GZIPInputStream(wrappedEntity.getContent());
                }
            });
        }

        return httpResponse;
    }

    /**
     * Returns null for a null stream. Lines are joined with no separator, so "a\nb" comes back as
     * "ab"; the stream is closed either way.
     */
    private String readStringFromInputStream(InputStream is) throws IOException {
        String result;
        if (is == null) {
            result = null;
        } else {

            BufferedReader bufferedReader = null;
            StringBuffer buffer = new StringBuffer();
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line);
                }
            } finally {

                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            result = buffer.toString();
        }
        return result;
    }

    // Add tokens

    private void addSecureHeadersToMethod(HttpRequestBase method, String uri,
                                          String content) throws LolayException {
        if (this.getClientId() == null || this.getClientSecret() == null) {
            this.errorManager.createException(MLSErrorType.Generic.getCode(),
                    "Secure Misconfiguration: Missing the clientId or clientSecret");
        }

		/*
         * Creating the z-mylife-auth header: build the payload string
		 * (HTTP method)(Request URI)(SHA512 of the content as base64 String)
		 * (Date header with format "EEE, dd MMM yyyy HH:mm:ss z"). For empty
		 * content use a blank string (not Base64 of nothing). Calculate a MAC
		 * signature using the HmacSHA1 method and the client secret on the
		 * payload string and Base64 encode it. The header holds the client ID,
		 * the version (fixed at 1) and the Base64-encoded HMAC. The date header
		 * must also be set in the HTTP request.
		 */

        // *** Date header with format "EEE, dd MMM yyyy HH:mm:ss z" ***
        // Use a locale with timezone as UTC/GMT
        SimpleDateFormat rfc1123DateFormat =
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        // GMT is set so the signed time does not depend on the device's time zone.
        rfc1123DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Strip off any offset starting with a '+'
        String dateHeader = rfc1123DateFormat.format(Calendar.getInstance().getTime());
        // If the zone comes out with an offset such as "GMT+00:00", everything from the '+' is
        // cut, leaving "GMT"; a '+' at position 0 is not cut.
        if (dateHeader.indexOf("+") > 0) {
            dateHeader = dateHeader.substring(0, dateHeader.indexOf("+"));
        }

        // *** (SHA512 Body as base64 String) ***
        String base64 = "";
        // Empty or null content adds nothing to the payload, in place of a hash of an empty
        // string.
        if (MLPUtility.isNotEmpty(content)) {
            base64 = this.computeSHA512Base64(content);
        }

        // *** Build the payload string
        String payloadString = String.format("%s%s%s%s", method.getMethod(),
                uri, base64, dateHeader);

        // HMAC-SHA1 the payload string
        String sha1Signature = this.calculateRFC2104HMAC(payloadString,
                this.getClientSecret());

        // Build the header
        String authHeader = String.format("%s:1:%s", this.getClientId(),
                sha1Signature);

        // Now add the options
        method.addHeader("z-mylife-date", dateHeader);
        // Both headers come from the same dateHeader string, so the date sent always matches the
        // date that was signed.
        method.addHeader("z-mylife-auth", authHeader);
    }

    /**
     * Hashes the bytes of the input in the platform's default charset and returns unchunked
     * Base64, so a 64-byte SHA-512 digest gives 88 characters.
     */
    public String computeSHA512Base64(String input) throws LolayException {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-512");
        }
        catch (NoSuchAlgorithmException e) {
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        md.update(input.getBytes());

        byte byteData[] = md.digest();

        return new String(Base64.encodeBase64(byteData));
    }

    /**
     * Data and key are both turned into bytes with the default charset; the 20-byte HmacSHA1
     * result Base64-encodes to 28 characters.
     */
    public String calculateRFC2104HMAC(String data, String key)
            throws LolayException {
        String HMAC_SHA1_ALGORITHM = "HmacSHA1";

        // get an hmac_sha1 key from the raw key bytes
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(),
                HMAC_SHA1_ALGORITHM);

        // get an hmac_sha1 Mac instance and initialize with the signing key
        Mac mac = null;
        try {
            // A missing algorithm or a key the Mac rejects becomes a Generic error carrying the
            // provider's message.
            mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
        } catch (Exception e) {
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }

        // compute the hmac on input data bytes
        byte[] rawHmac = mac.doFinal(data.getBytes());

        // Base64 encode the raw HMAC bytes
        return new String(Base64.encodeBase64(rawHmac));
    }

    /**
     * Needs a current login: executeBaseRequest checks for one before the first call, and the
     * retry path calls it only after a refresh.
     */
    private void addAuthHeadersToMethod(HttpRequestBase method) {
        // Add a MyLife OAuth "Authorization" header
        // Clear any current auth headers just to be safe
        method.removeHeaders("Authorization");
        String oAuthHeader = String.format("OAuth2 %s",
                this.loginManager
                        .getCurrentLogin()
                        .getAccessToken());
        method.addHeader("Authorization", oAuthHeader);
    }

    /**
     * On a failed refresh the login manager and the profile manager are both logged out, the
     * profile one through the injected instance or through this object when it is itself a profile
     * manager; then the refresh exception is rethrown.
     */
    private void refreshLogin() throws LolayException {
        try {
            this.loginManager.refresh();
        } catch (LolayException e) {
            Log.d(TAG, "Error during refreshLogin");
            this.loginManager.logout();
            if (this.profileManager != null) {
                this.profileManager.logout();
            } else if (this instanceof MLSProfileManager) {
                ((MLSProfileManager)this).logout();
            }
            throw e;
        }
    }

    // URI helpers
    private URI appendPathToUri(String baseUri, String path) throws LolayException {
        URI returnUri = null;
        try {
            returnUri = new URI(baseUri + path);
        } catch (URISyntaxException e) {
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(), String
                    .format("Error constructing full URI from %s and %s",
                            baseUri, path));
        }
        return returnUri;
    }

    /**
     * Used by simulation mode; parse errors report the JSON location, and the asset stream is
     * closed in every case.
     */
    protected JsonNode assetToJsonNode(Context context, String jsonFilePath)
            throws LolayException {
        JsonNode rootNode = null;

        InputStream entityContent = null;

        try {
            entityContent = context.getAssets().open(jsonFilePath);

            // Parser
            rootNode = mapper.readTree(entityContent);

        } catch (JsonProcessingException e) {
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                    String.format("Error parsing JSON from file %s with error %s at JsonLocation %s",
                            jsonFilePath, e.getMessage(), e.getLocation().toString()));

        } catch (IOException e) {
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                    String.format("Error parsing JSON from file %s with error %s",
                            jsonFilePath, e.getMessage()));
        } finally {
            try {
                if (entityContent != null) {
                    entityContent.close();
                }
            } catch (IOException e) {

            }
        }

        return rootNode;
    }

    /**
     * Returns null when the response has no entity; otherwise it reads and closes the body, so the
     * response cannot be read again.
     */
    private String getResponseAsString(HttpResponse response)
            throws LolayException {
        try {
            InputStream is = response.getEntity() != null ? response.getEntity().getContent() : null;
            String bodyString = this
                    .readStringFromInputStream(is);
            return bodyString;
        } catch (IOException e) {
            e.printStackTrace();
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
    }

    /**
     * Package-private. Blank or null array items are skipped, but a single String is encoded even
     * when empty. Example: {"q":"a b","t":["x",""]} gives "q=a+b&t=x" in map order, since
     * URLEncoder turns spaces into '+'. Any other value type throws an unchecked RuntimeException,
     * not a LolayException.
     */
    String dictAsUrlEncodedParameters(Map<String, Object> params) {
        String queryString = "";

        // Only String and String[] values are supported
        if (params != null && params.isEmpty() == false) {
            StringBuilder buffer = new StringBuilder();

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                try {
                    Object value = entry.getValue();
                    if (value instanceof String[]) {
                        for (String singleValue : (String[]) value) {
                            if (singleValue == null || singleValue.trim().length() <= 0) {
                                continue;
                            }
                            buffer.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(
                                    singleValue, "UTF-8"))
                            .append("&");
                        }
                    } else if (value instanceof String) {
                        buffer.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(
                                    (String) value, "UTF-8"))
                            .append("&");
                    } else {
                        throw new RuntimeException("Only String and String[] are allowed for URL " +
                                "parameters, got " + (value != null ? value.getClass().
                                getCanonicalName() + " with value: " + value : "null"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // Skip
                    Log.w(TAG, String.format(
                            "Exception converting key %s with value %s to " +
                                    "query parameter because of %s",
                            entry.getKey(), entry.getValue(), e.getMessage()));
                }
            }

            // Each appended pair ends with '&', so removing the last character leaves clean
            // separators.
            if (buffer.length() > 0) {
                // Remove trailing '&'
                buffer.deleteCharAt(buffer.length() - 1);
            }

            // If every value was skipped, the empty string is returned, which makes the caller
            // keep the URI unchanged.
            if (buffer.length() > 0) {
                queryString = buffer.toString();
                Log.d(TAG, String.format("Request parameters as query string: %s",
                        queryString));
            }
        }

        return queryString;
    }

    // Request Helpers
    protected HttpRequestParts jsonRequestPartsWithParams(HttpRequestBase httpRequest,
        Map<String, Object> paramsAsJsonDict) throws LolayException {
        // Serializing with the shared mapper drops null values and applies the pair mix-in before
        // the string is wrapped as a body.
        String jsonString;
        try {
            jsonString = mapper.writeValueAsString(paramsAsJsonDict);
            return this.jsonRequestPartsWithJsonString(httpRequest, jsonString);
        } catch (IOException e) {
            Log.d(TAG, "Error creating HttpRequestParts", e);
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
    }

    protected HttpRequestParts jsonRequestPartsWithJsonString(HttpRequestBase httpRequest,
                                                           String jsonString)
            throws LolayException {
        ByteArrayEntity postEntity;

        Log.d(TAG, String.format("body=%s",
                jsonString));

        try {
            // UTF-8 bytes are sent, matching the application/json content type set below.
            postEntity = new ByteArrayEntity(jsonString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error creating HttpRequestParts", e);
            throw this.errorManager.createException(MLSErrorType.Generic.getCode(),
                    e.getMessage());
        }

        // Params are null, so a POST or PUT sends this body; on a GET or DELETE the body is
        // ignored and no query string is added.
        return new HttpRequestParts(httpRequest, postEntity, null,
                "application/json");
    }

    //region Getters and Setters
    public String getUrl() {
        return baseUrl;
    }

    /**
     * Takes effect on the next attempt, since executeBaseRequest rebuilds the URI from getUrl
     * every time.
     */
    public void setUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isSimulation() {
        return simulation;
    }

    /**
     * Can be toggled at runtime; it is read at the start of each executeBaseRequest call.
     */
    public void setSimulation(boolean simulation) {
        this.simulation = simulation;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public MLSLoginManager getLoginManager() {
        return loginManager;
    }

    public void setLoginManager(MLSLoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public MLSProfileManager getProfileManager() {
        return profileManager;
    }

    public void setProfileManager(MLSProfileManager profileManager) {
        this.profileManager = profileManager;
    }
    //endregion

    //region Base of JSON to object support
    protected boolean booleanForParsed(JsonNode parsed, String key) {
        boolean value;
        // findValue searches the whole tree and takes the first match anywhere, so
        // {"a":{"flag":true}} gives true for "flag". A missing key gives false.
        JsonNode valueNode = parsed.findValue(key);
        if (valueNode == null) {
            value = false;
        } else {
            value = valueNode.getBooleanValue();
        }
        return value;
    }

    protected URI uriForParsed(JsonNode parsed, String key) {
        URI value = null;
        JsonNode valueNode = parsed.findValue(key);
        if (valueNode != null) {
            String uriString = valueNode.getTextValue();
            // A missing, non-text or empty value gives null; a malformed URI is logged and also
            // gives null.
            if (uriString != null && uriString.length() != 0) {
                try {
                    value = new URI(uriString);
                } catch (URISyntaxException e) {
                    LolayLog.w(TAG, "uriForParsed", e, "key=%s,value=%s had an error",
                            key, uriString );

                }

            }
        }
        return value;
    }

    protected String stringForParsed(JsonNode parsed, String key) {
        String value = null;
        // Unlike the other readers, get looks only at top-level fields, and a non-text node gives
        // null.
        JsonNode valueNode = parsed.get(key);
        if (valueNode != null) {
            value = valueNode.getTextValue();
        }
        return value;
    }

    protected int intForParsed(JsonNode parsed, String key) {
        int value;
        // Searches the whole tree like booleanForParsed; a missing key gives 0.
        JsonNode valueNode = parsed.findValue(key);
        if (valueNode == null) {
            value = 0;
        } else {
            value = valueNode.getIntValue();
        }
        return value;
    }

    protected long longForParsed(JsonNode parsed, String key) {
        long value;
        // Searches the whole tree; a missing key gives 0.
        JsonNode valueNode = parsed.findValue(key);
        if (valueNode == null) {
            value = 0;
        } else {
            value = valueNode.getLongValue();
        }
        return value;
    }

    protected String fullNameForComponents(String firstName, String lastName) {
        // Some people have only one name, so either component may be missing
        String fullName;
        // ("Ann","Lee") gives "Ann Lee", ("Ann","") gives "Ann", and in every other case lastName
        // is returned as is, so ("","Lee") gives "Lee" and (null,null) gives null.
        if (firstName != null && firstName.length() > 0 && lastName != null
                && lastName.length() > 0) {
            fullName = firstName + " " + lastName;
        } else if (firstName != null && firstName.length() > 0) {
            fullName = firstName;
        } else {
            fullName = lastName;
        }
        return fullName;
    }
    //endregion

    protected void clearCookies() {
        // The cast holds because the constructor stores the DefaultHttpClient that getHttpClient
        // returns.
        DefaultHttpClient httpClient = (DefaultHttpClient) this.httpClient;
        // The cookie store belongs to the one shared client, so every later request from this
        // instance goes out without the cleared cookies.
        httpClient.getCookieStore().clear();
    }
}
