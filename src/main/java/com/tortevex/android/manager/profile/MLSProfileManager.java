/*
 * Calls the profile, wvyp, wsfy, teaser and new-people-count REST paths through the inherited
 * executeAuthRequestWithRetry. It turns the JSON replies into MLSProfile, MLSSearchResponse,
 * contact-info and MLSTeaserWsfy objects. login fetches the signed-in user's profile and then
 * three counts, and writes each into both a field here and the MLSStoreManager; logout resets all
 * four the same way. The count getters fall back to the store only when their field holds 0 (or,
 * for the new-people count, MLPGlobals.INTEGER_UNKNOWN). Count lookups swallow LolayException and
 * yield 0, while profile, search and save calls pass it on to the caller.
 */
package com.tortevex.android.manager.profile;

import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.manager.search.MLSSearchResponse;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.ui.MLPGlobals;
import com.tortevex.android.ui.MLPUtility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.codehaus.jackson.JsonNode;

public class MLSProfileManager extends MLSBaseManager {
    private static final String TAG = MLSProfileManager.class.getSimpleName();

    private static final String MLSProfileManagerSubjectProfileUri = "/api/rest/oauth/profile/mylife";
    /**
     * The %d in these templates takes a long user id through String.format; objectProfile picks
     * between the mylife and adl templates by profile type.
     */
    private static final String MLSProfileManagerObjectProfileUri = "/api/rest/oauth/profile/mylife/%d";
    private static final String MLSProfileManagerObjectProfileCadillacUri = "/api/rest/oauth/profile/adl/%d";
    
    private static final String MLSProfileManagerProfileGeneralInfo = "/api/rest/oauth/user/profile/generalinfo";
    private static final String MLSProfileManagerProfileHomeContactInfo = "/api/rest/oauth/user/profile/placeslived";
    private static final String MLSProfileManagerProfileWorkContactInfo = "/api/rest/oauth/user/profile/placesworked";

    private static final String MLSProfileManagerSubjectWvypCountUri = "/api/rest/oauth/wvyp/count";
    private static final String MLSProfileManagerObjectWvypCountUri = "/api/rest/oauth/wvyp/count/%d";

    private static final String MLSProfileManagerSubjectWvypUri = "/api/rest/oauth/wvyp/search";
    private static final String MLSProfileManagerObjectWvypUri = "/api/rest/oauth/wvyp/search/%d";

    private static final String MLSProfileManagerObjectWsfyCountUri = "/api/rest/oauth/wsfy/count";

    private static final String MLSProfileManagerObjectWsfyUri = "/api/rest/oauth/wsfy/search";
    
    private static final String MLSProfileManagerSearchPeopleNewCountUri = "/api/rest/oauth/search/people/new/count";
    
    private static final String MLSProfileManagerTeaserWsfyUri = "/api/rest/oauth/teaser/wsfy";

    /**
     * Cached signed-in user state. Each setter below writes through to storeManager, and the
     * getters reload from the store when the field still holds its empty value.
     */
    private MLSProfile subjectProfileValue;
    private int subjectWsfyCountValue;
    private int subjectWvypCountValue;
    /**
     * Shares its name with the searchPeopleNewCount() method; the call inside login reaches the
     * network method, not this field.
     */
    private int searchPeopleNewCount;

    
    /**
     * Passes null for the base manager's sixth argument and hands the store manager on last; the
     * code below reaches it as the inherited storeManager field.
     */
    public MLSProfileManager(String serviceRoot, boolean oauthSimulation, String consumerKey, String consumerSecret,
            MLSStoreManager storeManager, MLSLoginManager loginManager, LolayErrorManager errorManager) {
        super(serviceRoot, oauthSimulation, consumerKey, consumerSecret, loginManager, null, errorManager, storeManager);
    }

    /**
     * Returns the signed-in user's wvyp count from the reply's "count" member. A LolayException or
     * a null reply is logged and gives 0, so a caller sees the same value for a failure as for a
     * real zero.
     */
    public int subjectWvypCount() {
        Log.d(TAG, "enter subjectWvypCount");
        HttpGet getMethod = new HttpGet();
        JsonNode jsonNode = null;
        int count = 0;
        try {
            jsonNode = executeAuthRequestWithRetry(MLSProfileManagerSubjectWvypCountUri,
                    new HttpRequestParts(getMethod, null, null, null));
        }
        catch (LolayException e) {
            Log.e(TAG, "Error retrieving subject WVYP count ", e);
            return count;
        }
        if (jsonNode == null) {
            Log.e(TAG, "Error retrieving subject WVYP count, null JSON received");
        } else {
            count = MLPUtility.nullSafeGetIntValue(jsonNode.get("count"));
        }
        return count;
    }

    /**
     * Loads the signed-in user's whole profile, tags it MyLife, and caches and stores it. It then
     * fetches the wsfy, wvyp and new-people counts in that order. Only the profile fetch can make
     * login throw, because the three count calls catch their own errors and store 0. A parse
     * IOException becomes a Generic LolayException carrying the parser's message.
     */
    public void login() throws LolayException {
        // First Get the whole Profile
        HttpGet getProfileMethod = new HttpGet();
        try {
            JsonNode jsonNode = executeAuthRequestWithRetry(MLSProfileManagerSubjectProfileUri,
                    new HttpRequestParts(getProfileMethod, null, null, null));
            MLSProfile subjectProfile = mapper.readValue(jsonNode, MLSProfile.class);
            subjectProfile.setProfileType(MLSProfileType.MyLife);
            Log.d(TAG, String.format("Got subject profile: %s", subjectProfile.toString()));
            setSubjectProfile(subjectProfile);
            // The wsfy count is built from the id, names and age of the profile just parsed, so
            // the profile must be in hand before this call.
            setSubjectWsfyCount(objectWsfyCountWithProfile(subjectProfile));
            setSubjectWvypCount(subjectWvypCount());
            setSearchPeopleNewCount(searchPeopleNewCount());

        }
        catch (IOException e) {
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }

    }

    /**
     * Takes the id, first and last name and age straight from the profile; a null profile throws
     * NullPointerException on the first getter.
     */
    public int objectWsfyCountWithProfile(MLSProfile profile) {
        return objectWsfyCountWithUserId(profile.getUserId(), profile.getFirstName(), profile.getLastName(),
                profile.getAge());
    }

    /**
     * Fetches another user's profile. Unknown and Other are refused before any request, so only
     * MyLife and Cadillac reach the request. A null reply returns null rather than throwing, and
     * the parsed profile is tagged with the requested type whatever the JSON holds. A null
     * profileType throws NullPointerException at the log line.
     */
    public MLSProfile objectProfile(long userId, MLSProfileType profileType) throws LolayException {
        Log.d(TAG, String.format("enter userId=%d,profileType=%s", userId, profileType.toString()));
        if (profileType == MLSProfileType.Unknown || profileType == MLSProfileType.Other) {
            throw errorManager.createException(MLSErrorType.Generic.getCode(), "Unknown Profile Type",
                    "The profile type was unknown/other and therefore we don't know how to retrieve it, why did you ask for it?!");
        }
        // MyLife takes the mylife template and Cadillac the adl one; for example userId 42 with
        // Cadillac gives "/api/rest/oauth/profile/adl/42".
        String uri = String
                .format(profileType == MLSProfileType.MyLife ? MLSProfileManagerObjectProfileUri : MLSProfileManagerObjectProfileCadillacUri,
                        userId);
        JsonNode jsonNode = executeAuthRequestWithRetry(uri, new HttpRequestParts(new HttpGet(), null, null, null));
        MLSProfile profile = null;
        if (jsonNode != null) {
            try {
                profile = mapper.readValue(jsonNode, MLSProfile.class);
                profile.setProfileType(profileType);
            }
            catch (IOException e) {
                Log.e(TAG, "Error parsing object profile", e);
                throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
            }
        }
        return profile;
    }

    /**
     * Turns any LolayException from objectWsfyCountWithUserIdCheck into a logged error and a 0
     * result; callers that must see the failure call the Check variant directly.
     */
    public int objectWsfyCountWithUserId(long userId, String firstName, String lastName, int age) {
        int count = 0;
        try {
            count = objectWsfyCountWithUserIdCheck(userId, firstName, lastName, age);
        }
        catch (LolayException e) {
            Log.e(TAG, "Error retrieving object WSFY count", e);
        }
        return count;
    }

    /**
     * Posts usernum, firstname, lastname and age as JSON built by jsonRequestPartsWithParams and
     * returns the reply's "count" member. Request errors reach the caller as LolayException.
     */
    public int objectWsfyCountWithUserIdCheck(long userId, String firstName, String lastName, int age)
            throws LolayException {
        Log.d(TAG, String.format("enter objectWsfyCountWithUserId userId=%d,firstName=%s,lastName=%s,age=%d", userId,
                firstName, lastName, age));
        Map<String, Object> params;
        params = new HashMap<String, Object>(4);
        params.put("usernum", userId);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("age", age);
        HttpRequestParts parts = jsonRequestPartsWithParams(new HttpPost(), params);
        JsonNode jsonNode = executeAuthRequestWithRetry(MLSProfileManagerObjectWsfyCountUri, parts);
        return MLPUtility.nullSafeGetIntValue(jsonNode.get("count"));
    }

    /**
     * Appends the id to the wvyp count path, so userId 7 gives "/api/rest/oauth/wvyp/count/7". A
     * LolayException is logged and the method returns 0.
     */
    public int objectWvypCountWithUserId(long userId) {
        Log.d(TAG, String.format("enter objectWvypCountWithUserId userId=%d", userId));
        String uri = String.format(MLSProfileManagerObjectWvypCountUri, userId);
        int count = 0;
        try {
            JsonNode jsonNode = executeAuthRequestWithRetry(uri, new HttpRequestParts(new HttpGet(), null, null, null));
            count = MLPUtility.nullSafeGetIntValue(jsonNode.get("count"));
        }
        catch (LolayException e) {
            Log.e(TAG, "Error retrieving object WVYP count", e);
        }
        return count;
    }

    /**
     * Posts the same four person fields as the count call plus pageno and pagesize, maps the reply
     * onto MLSSearchResponse and tags each returned profile MyLife. page and pageSize go to the
     * server unchanged, with no range check here.
     */
    public MLSSearchResponse objectWsfyWithUserId(long userId, String firstName, String lastName, int age, int page,
            int pageSize) throws LolayException {
        Log.d(TAG, String.format(
                "enter userId=%d,firstName=%s,lastName=%s,age=%d,page=%d,pageSize=%d", userId,
                firstName, lastName, age, page, pageSize));
        Map<String, Object> params;
        params = new HashMap<String, Object>(6);
        params.put("usernum", userId);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("age", age);
        params.put("pageno", page);
        params.put("pagesize", pageSize);
        HttpRequestParts parts = jsonRequestPartsWithParams(new HttpPost(), params);
        JsonNode jsonNode = executeAuthRequestWithRetry(MLSProfileManagerObjectWsfyUri, parts);
        MLSSearchResponse searchResponse;
        try {
            searchResponse = mapper.readValue(jsonNode, MLSSearchResponse.class);
        }
        catch (IOException e) {
            Log.d(TAG, "Error parsing MLSSearchProfile from JSON", e);
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        // Sets the type after mapping, so whatever type parsing left on each result is replaced by
        // MyLife.
        setAllSearchProfileToMyLifeType(searchResponse);
        return searchResponse;
    }

    /**
     * Unpacks the profile into objectWsfyWithUserId; the profile must not be null.
     */
    public MLSSearchResponse objectWsfyWithProfile(MLSProfile profile, int page, int pageSize) throws LolayException {
        return objectWsfyWithUserId(profile.getUserId(), profile.getFirstName(), profile.getLastName(),
                profile.getAge(), page, pageSize);
    }

    /**
     * Uses the wvyp search path with the id appended. Unlike objectWvypCountWithUserId, it lets
     * request and parse errors reach the caller as LolayException.
     */
    public MLSSearchResponse objectWvypWithUserId(long userId) throws LolayException {
        Log.d(TAG, String.format("enter objectWvypWithUserId userId=%d", userId));
        String uri = String.format(MLSProfileManagerObjectWvypUri, userId);
        JsonNode jsonNode = executeAuthRequestWithRetry(uri, new HttpRequestParts(new HttpGet(), null, null, null));
        MLSSearchResponse searchResponse;
        try {
            searchResponse = mapper.readValue(jsonNode, MLSSearchResponse.class);
        }
        catch (IOException e) {
            Log.d(TAG, "Error parsing MLSSearchProfile from JSON", e);
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        setAllSearchProfileToMyLifeType(searchResponse);
        return searchResponse;
    }

    /**
     * Fetches the signed-in user's own wvyp list. The path carries no user id, unlike
     * objectWvypWithUserId; the mapping and MyLife tagging are the same.
     */
    public MLSSearchResponse subjectWvyp() throws LolayException {
        Log.d(TAG, "enter");
        JsonNode jsonNode = executeAuthRequestWithRetry(MLSProfileManagerSubjectWvypUri,
                new HttpRequestParts(new HttpGet(), null, null, null));
        MLSSearchResponse searchResponse;
        try {
            searchResponse = mapper.readValue(jsonNode, MLSSearchResponse.class);
        }
        catch (IOException e) {
            Log.d(TAG, "Error parsing MLSSearchProfile from JSON", e);
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        setAllSearchProfileToMyLifeType(searchResponse);
        return searchResponse;
    }

    /**
     * Leaves a null response or null profile list untouched. Otherwise it changes each entry in
     * place, so the caller's own response object carries the new type.
     */
    private void setAllSearchProfileToMyLifeType(MLSSearchResponse searchResponse) {
        if (searchResponse != null && searchResponse.getProfiles() != null) {
            for (MLSSearchProfile profile : searchResponse.getProfiles()) {
                profile.setProfileType(MLSProfileType.MyLife);
            }
        }
    }

    /**
     * Clears the profile and the three counts, both in the fields and in the store.
     */
    public void logout() {
        setSubjectProfile(null);
        setSubjectWsfyCount(0);
        setSubjectWvypCount(0);
        setSearchPeopleNewCount(0);
    }

    /**
     * A null field is filled from storeManager.getProfile(); once the field is non-null, the store
     * is not read again. getSubjectProfileValue returns the field alone and can give null before
     * anything is loaded.
     */
    public MLSProfile getSubjectProfile() {
        if (subjectProfileValue == null) {
            subjectProfileValue = storeManager.getProfile();
        }
        return subjectProfileValue;
    }

    /**
     * Null is allowed here and is passed on to storeManager.setProfile, as logout does.
     */
    public void setSubjectProfile(MLSProfile subjectProfile) {
        subjectProfileValue = subjectProfile;
        storeManager.setProfile(subjectProfile);
    }

    public MLSProfile getSubjectProfileValue() {
        return subjectProfileValue;
    }

    public MLSProfileHomeContactInfo getProfileHomeContactInfo() throws LolayException {
        MLSProfileHomeContactInfo[] homeContactInfoList = null;
        HttpGet getMethod = new HttpGet();
        try {
            JsonNode homeContactJsonNode = executeAuthRequestWithRetry(MLSProfileManagerProfileHomeContactInfo,
                    new HttpRequestParts(getMethod, null, null, null));
            // findValue returns the first "items" member found anywhere in the reply tree,
            // including nested objects. Only the first array entry is returned, and an empty array
            // gives null.
            homeContactInfoList = mapper.readValue(homeContactJsonNode.findValue("items"),
                    MLSProfileHomeContactInfo[].class);
            // just get the first one.
        }
        catch (IOException e) {
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }

        return homeContactInfoList.length != 0 ? homeContactInfoList[0] : null;
    }

    /**
     * Same flow as getProfileHomeContactInfo, but for the placesworked path and mapped onto
     * MLSProfileWorkContactInfo.
     */
    public MLSProfileWorkContactInfo getProfileWorkContactInfo() throws LolayException {
        MLSProfileWorkContactInfo[] workContactInfoList = null;
        HttpGet getMethod = new HttpGet();
        try {
            JsonNode workContactJsonNode = executeAuthRequestWithRetry(MLSProfileManagerProfileWorkContactInfo,
                    new HttpRequestParts(getMethod, null, null, null));
            workContactInfoList = mapper.readValue(workContactJsonNode.findValue("items"),
                    MLSProfileWorkContactInfo[].class);
            // just get the first one.
        }
        catch (IOException e) {
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        return workContactInfoList.length != 0 ? workContactInfoList[0] : null;
    }

    public MLSStoreManager getStoreManager() {
        return storeManager;
    }

    /**
     * This accessor and the three below read or write the field only and never touch the store,
     * unlike getSubjectWsfyCount and setSubjectWsfyCount.
     */
    public int getSubjectWsfyCountValue() {
        return subjectWsfyCountValue;
    }

    public void setSubjectWsfyCountValue(int subjectWsfyCountValue) {
        this.subjectWsfyCountValue = subjectWsfyCountValue;
    }

    public int getSubjectWvypCountValue() {
        return subjectWvypCountValue;
    }

    public void setSubjectWvypCountValue(int subjectWvypCountValue) {
        this.subjectWvypCountValue = subjectWvypCountValue;
    }

    /**
     * Treats 0 as not yet loaded and reloads from storeManager.getWsfyCount(), so a real count of
     * 0 causes a store read on every call.
     */
    public int getSubjectWsfyCount() {
        if (subjectWsfyCountValue == 0) {
            subjectWsfyCountValue = storeManager.getWsfyCount();
        }
        return subjectWsfyCountValue;
    }

    /**
     * Keeps the field and the store in step; logout uses it with 0.
     */
    public void setSubjectWsfyCount(int subjectWsfyCount) {
        this.subjectWsfyCountValue = subjectWsfyCount;
        storeManager.saveWsfyCount(subjectWsfyCount);
    }

    /**
     * Same 0-means-reload rule as getSubjectWsfyCount, backed by storeManager.getWvypCount().
     */
    public int getSubjectWvypCount() {
        if (subjectWvypCountValue == 0) {
            subjectWvypCountValue = storeManager.getWvypCount();
        }
        return subjectWvypCountValue;
    }

    public void setSubjectWvypCount(int subjectWvypCount) {
        this.subjectWvypCountValue = subjectWvypCount;
        storeManager.saveWvypCount(subjectWvypCount);
    }

    /**
     * Builds a JSON body with id, profileId, names, maiden name, home town and state, gender, and
     * the birth date split into year, month and day strings, then PUTs it to generalinfo. The
     * reply is not read. An IOException inside the try becomes an InvalidContent LolayException
     * with no message.
     */
    public void saveGeneralInfo(String userId, String profileId, String firstName, String lastName, String homeTown,
            String homeTownState, boolean male, Date birthDate, String maidenName) throws LolayException {
        Log.d(TAG, String.format(
                "enter userId=%s, profileId=%s, firstName=%s,lastName=%s,homeTown=%s,homeTownState=%s,male=%b,birthdate=%s,maidenname=%s",
                userId, profileId, firstName, lastName, homeTown, homeTownState, male, birthDate, maidenName));
        HttpPut putMethod = new HttpPut();
        Map<String, Object> body = new HashMap<String, Object>(10);
        body.put("id", userId);
        body.put("profileId", profileId);
        body.put("firstname", firstName);
        body.put("lastname", lastName);
        body.put("maidenname", maidenName);
        body.put("homeTown", homeTown);
        body.put("homeTownState", homeTownState);
        // Gender is sent as "m" when male is true and "f" otherwise.
        body.put("gender", male ? "m" : "f");
        Calendar cal = Calendar.getInstance();
        // birthDate must not be null, since setTime reads it. Calendar.getInstance() uses the
        // default time zone, which decides the day fields.
        cal.setTime(birthDate);
        body.put("birthdayYear", String.format("%d", cal.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so a March birthDate gives 2 here and is sent as "3".
        body.put("birthdayMonth", String.format("%d", cal.get(Calendar.MONTH) + 1));
        body.put("birthdayDay", String.format("%d", cal.get(Calendar.DAY_OF_MONTH)));
        try {
            String bodyString = mapper.writeValueAsString(body);
            // The body is sent as UTF-8 bytes and labelled application/json through the
            // content-type slot of HttpRequestParts.
            HttpEntity entity = new ByteArrayEntity(bodyString.getBytes("UTF-8"));
            HttpRequestParts parts = new HttpRequestParts(putMethod, entity, null, "application/json");
            executeAuthRequestWithRetry(MLSProfileManagerProfileGeneralInfo, parts);
        }
        catch (IOException e) {
            throw errorManager.createException(MLSErrorType.InvalidContent.getCode());
        }
    }

    /**
     * Wraps the single entry in a one-element "items" array, the same shape
     * getProfileHomeContactInfo reads, and PUTs it to the placeslived path.
     */
    public void saveProfileHomeContactInfo(MLSProfileHomeContactInfo mlsProfileHomeContactInfo) throws LolayException {
        HashMap<String,Object> body = new HashMap<String,Object>();
        body.put("items", new MLSProfileHomeContactInfo[] { mlsProfileHomeContactInfo });
        saveMap(body, MLSProfileManagerProfileHomeContactInfo);

    }

    /**
     * Same one-element "items" wrapping as the home version, sent to the placesworked path.
     */
    public void saveProfileWorkContactInfo(MLSProfileWorkContactInfo workContactInfo) throws LolayException {
        HashMap<String,Object> body = new HashMap<String,Object>();
        body.put("items", new MLSProfileWorkContactInfo[] { workContactInfo });
        saveMap(body, MLSProfileManagerProfileWorkContactInfo);
    }

    @SuppressWarnings("rawtypes")
    private void saveMap(Map params, String serviceUri) throws LolayException {
        HttpPut putMethod = new HttpPut();
        try {
            String bodyString = mapper.writeValueAsString(params);
            LolayLog.v(TAG, "saveMap", "body=%s", bodyString);
            HttpEntity entity = new ByteArrayEntity(bodyString.getBytes("UTF-8"));
            HttpRequestParts parts = new HttpRequestParts(putMethod, entity, null, "application/json");
            executeAuthRequestWithRetry(serviceUri, parts);
        }
        catch (IOException e) {
            throw errorManager.createException(MLSErrorType.InvalidContent.getCode());
        }
    }

    /**
     * Posts first and last name, and age only when it is not MLPGlobals.INTEGER_UNKNOWN, so an
     * unknown age is left out of the JSON rather than sent as the marker. No user id is sent,
     * unlike objectWsfyWithUserId. Parse errors come back as a Generic LolayException.
     */
    public MLSTeaserWsfy objectWsfyTeaser(String firstName, String lastName, int age) throws LolayException {
        Map<String, Object> params;
        params = new HashMap<String, Object>(3);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        if (age != MLPGlobals.INTEGER_UNKNOWN) {
            params.put("age", age);
        }
        HttpRequestParts parts = jsonRequestPartsWithParams(new HttpPost(), params);
        JsonNode jsonNode = executeAuthRequestWithRetry(MLSProfileManagerTeaserWsfyUri, parts);
        MLSTeaserWsfy teaserWsfy = null;
        try {
            teaserWsfy = mapper.readValue(jsonNode, MLSTeaserWsfy.class);
        }
        catch (IOException e) {
            Log.d(TAG, "Error parsing MLSTeaserWsfy from JSON", e);
            throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
        }
        return teaserWsfy;
    }

    /**
     * Uses the same pattern as subjectWvypCount: a LolayException or a null reply is logged and
     * gives 0; otherwise the method returns the reply's "count" member.
     */
    public int searchPeopleNewCount() {
        int count = 0;
        JsonNode jsonNode = null;
        try {
            jsonNode = executeAuthRequestWithRetry(MLSProfileManagerSearchPeopleNewCountUri, new HttpRequestParts(
                    new HttpGet(), null, null, null));
        }
        catch (LolayException e) {
            Log.e(TAG, "Error retrieving search people new count ", e);
            return count;
        }
        if (jsonNode == null) {
            Log.e(TAG, "Error retrieving search people new count, null JSON received");
        } else {
            count = MLPUtility.nullSafeGetIntValue(jsonNode.get("count"));
        }
        return count;
    }

    /**
     * Writes through to the store so getSearchPeopleNewCount can recover the value later.
     */
    public void setSearchPeopleNewCount(int searchPeopleNewCount) {
        this.searchPeopleNewCount = searchPeopleNewCount;
        storeManager.saveSearchPeopleNewCount(searchPeopleNewCount);
    }

    /**
     * Both 0 and the INTEGER_UNKNOWN marker count as not known, and either one triggers a reload
     * from the store.
     */
    public int getSearchPeopleNewCount() {
        if (searchPeopleNewCount == 0 || searchPeopleNewCount == MLPGlobals.INTEGER_UNKNOWN) {
            searchPeopleNewCount = storeManager.getSearchPeopleNewCount();
        }
        return searchPeopleNewCount;
    }
}
