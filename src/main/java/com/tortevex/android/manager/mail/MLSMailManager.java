package com.tortevex.android.manager.mail;

import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.ui.MLPUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.codehaus.jackson.JsonNode;

/**
 * MailManager provides all of the functionality relating to our mail system.  Tasks such as sending messages,
 * displaying the inbox and sent messages, and fetching contacts are provided by this class.
 * 
 * Page sizes and page numbers are used throughout this class.  A page size typically dictates the maximum
 * number of objects returned from a request.  Page numbers start at 0 and provide an index that is multiplied
 * by the page size to determine the specific items that should be returned in the page requested.
 */
public class MLSMailManager extends MLSBaseManager {
    private static final String TAG = MLSMailManager.class.getSimpleName();
    
	private static final String MLSMailManagerInboxCountUri = "/api/rest/oauth/messaging/inboxcount";
	private static final String MLSMailManagerInboxUri = "/api/rest/oauth/messaging/inbox";
	private static final String MLSMailManagerMessageUri = "/api/rest/oauth/messaging/message/";
	private static final String MLSMailManagerSentUri = "/api/rest/oauth/messaging/sentmessages";
	private static final String MLSMailManagerSentCountUri = "/api/rest/oauth/messaging/sentmessagecount";
	private static final String MLSMailManagerContactsUri = "/api/rest/oauth/contacts/";
	private static final String MLSMailManagerContactsEntryUri = "/api/rest/oauth/contacts/entry";
	
	/**
	 * These cached counts start at 0. Only inboxCount and sentCount update them, and logout resets
	 * them.
	 */
	private int subjectInboxUnreadCount = 0;
	private int subjectSentCount = 0;
	
	public MLSMailManager(String baseUrl, boolean simulation, String clientId, String clientSecret, MLSLoginManager loginManager, MLSProfileManager profileManager, LolayErrorManager errorManager, MLSStoreManager storeManager) {
		super(baseUrl, simulation, clientId, clientSecret, loginManager, profileManager, errorManager, storeManager);
	}
	
	/**
	 * Retrieves the mail box at the specified URL
	 * 
	 * @param urlPath
	 *            The url path to fetch.  This method supports Inbox and Sent Messages
	 * @param pageNo
	 *            The page number to fetch.  (Page numbers start at 0)
	 * @param pageSize
	 *            The number of items to include in a page.  After pagination, this is the typical number of items in any one fetched page
	 * @return The mail response containing the contents of the mail box
	 * @throws LolayException
	 */
	public MLSMailResponse getMailbox(String urlPath, int pageNo, int pageSize) throws LolayException {
        Log.d(TAG, String.format("enter"));
		// Listing a mailbox is a POST because the paging values travel in a JSON body.
		HttpPost method = new HttpPost();

        // Paging values are sent as strings. For example, pageNo 2 with pageSize 20 sends
        // {"pageno":"2","pagesize":"20"}, which asks for items 40 to 59.
        Map<String, String> values = new HashMap<String,String>(2);
        values.put("pageno", String.valueOf(pageNo));
        values.put("pagesize", String.valueOf(pageSize));
		
        String bodyJsonString;
        HttpEntity body;
        try {
            bodyJsonString = mapper.writeValueAsString(values);
			body = new ByteArrayEntity(bodyJsonString.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}
        HttpRequestParts requestParts = new HttpRequestParts(method, body, null, "application/json");
        Log.d(TAG, String.format("body=%s", bodyJsonString));
		// This goes through the authenticated path with retry, so it needs a current login.
		JsonNode jsonParsed = executeAuthRequestWithRetry(urlPath, requestParts);
		MLSMailResponse mailResponse = null;
		try {
			mailResponse = mapper.readValue(jsonParsed, MLSMailResponse.class);
		} catch (IOException e) {
			e.printStackTrace();
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}
		return mailResponse;
	}
	
	/**
	 * Retrieves the current user's inbox
	 * 
	 * @param pageNo
	 *            The page number to fetch (page numbers start at 0)
	 * @param pageSize
	 *            The page size to fetch (typical number of items in a result page)
	 * @return A mail response containing results from the request
	 * @throws LolayException
	 */
    public MLSMailResponse inboxMessages(int pageNo, int pageSize) throws LolayException {
        return getMailbox(MLSMailManagerInboxUri, pageNo, pageSize);
    }
    
    /**
     * Retrieves the current user's sent messages
     * 
     * @param pageNo
     *            The page number to fetch (page numbers start at 0)
     * @param pageSize
     *            The page size to fetch (typical number of items in a result page)
     * @return The response representing the request results
     * @throws LolayException
     */
    public MLSMailResponse sentMessages(int pageNo, int pageSize) throws LolayException {
        return getMailbox(MLSMailManagerSentUri, pageNo, pageSize);
    }
    
    /**
     * Gets the inbox and sent count for the specified url
     * 
     * @param urlPath
     *            The url path to use when fetching counts
     * @return An instance representing the information from the server
     * @throws LolayException
     */
    public MLSMailMessageCount getMailboxCount(String urlPath) throws LolayException {
        Log.d(TAG, String.format("enter"));
		HttpGet method = new HttpGet();
        HttpRequestParts requestParts = new HttpRequestParts(method, null, null, "application/json");
		JsonNode jsonParsed = executeAuthRequestWithRetry(urlPath, requestParts);
		// This default is either replaced by the parsed counts or discarded when an exception is
		// thrown.
		MLSMailMessageCount result = new MLSMailMessageCount(0, 0);
		try {
            int total = MLPUtility.nullSafeGetIntValue(jsonParsed.get("messageCount"));
            int unread = MLPUtility.nullSafeGetIntValue(jsonParsed.get("unreadMessageCount"));
			// The constructor takes unread first and total second, which is the reverse of the
			// order they are read above.
			result = new MLSMailMessageCount(unread, total);
		} catch (Exception e) {
		    LolayLog.e(TAG, "getMailboxCount", "Exception getting message counts at %s", urlPath, e);
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}
		return result;
	}
	
    /**
     * Gets the inbox count from the server, and updates the manager's cache
     * 
     * @return The mail count object retrieved from the server
     * @throws LolayException
     */
	public MLSMailMessageCount inboxCount() throws LolayException {
		MLSMailMessageCount count = getMailboxCount(MLSMailManagerInboxCountUri);
		// Only the unread count is cached from the inbox; the inbox total is not kept.
		subjectInboxUnreadCount = count.getUnread();
		return count;
	}
	
	/**
	 * A convenience method that retrieves the latest inbox unread count and returns it immediately
	 * 
	 * @return The total unread inbox messages the current user has
	 * @throws LolayException
	 */
	public int inboxUnreadCount() throws LolayException {
		return inboxCount().getUnread();
	}
	
	/**
	 * Gets the sent count from the server, and updates the manager's cache
	 * 
	 * @return The mail count object retrieved from the server
	 * @throws LolayException
	 */
	public MLSMailMessageCount sentCount() throws LolayException {
		MLSMailMessageCount count = getMailboxCount(MLSMailManagerSentCountUri);
		// Only the total is cached from the sent box, since sent messages have no meaningful
		// unread count here.
		subjectSentCount = count.getTotal();
		return count;
	}

	/**
	 * A convenience method that retrieves the latest sent count and returns it immediately
	 * 
	 * @return The total sent messages by the current user
	 * @throws LolayException
	 */
	public int sentTotalCount() throws LolayException {
		return sentCount().getTotal();
	}
	
	/**
	 * Returns a cached count of unread items in the user's inbox.  This method does not make a request to the server
	 * 
	 * @return The cached count of inbox unread items
	 */
	public int subjectInboxUnreadCount()  {
		return subjectInboxUnreadCount;
	}
	
	/**
	 * Returns a cached count of sent messages.  This method does not make a request to the server
	 * 
	 * @return The cached count of sent messages
	 */
	public int subjectSentCount() {
		return subjectSentCount;
	}
	
	/**
	 * Fetches a single message using its numeric identifier
	 * 
	 * @param messageId
	 *            The message's numeric identifier
	 * @return The mail message representing the fetched information
	 * @throws LolayException
	 */
	public MLSMailMessage message(long messageId) throws LolayException {
        Log.d(TAG, String.format("enter"));
		HttpGet method = new HttpGet();
		
		// The id is appended directly to the path, for example 42 gives
		// "/api/rest/oauth/messaging/message/42".
		String urlPath = MLSMailManagerMessageUri + messageId;
        HttpRequestParts requestParts = new HttpRequestParts(method, null, null, "application/json");
		JsonNode jsonParsed = executeAuthRequestWithRetry(urlPath, requestParts);
		MLSMailMessage result = null;
		try {
			result = mapper.readValue(jsonParsed, MLSMailMessage.class);
		} catch (IOException e) {
			e.printStackTrace();
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}
		return result;
	}
	
	/**
	 * Sends a message to the specified recipient with the subject, body, and relationship type specified
	 * 
	 * @param senderUsernum
	 *            The user number corresponding to the current user
	 * @param recipientUsernum
	 *            The user number corresponding to the recipient the messages should be sent.  This value should
	 *            correspond to a value returned by a previous call to subjectRecipients()
	 * @param subject
	 *            The subject header for the message
	 * @param body
	 *            The body for the message
	 * @param relationshipType
	 *            The relationship type sent with the message
	 * @throws LolayException
	 */
	public void sendMessage(long senderUsernum, long recipientUsernum, String subject, String body, String relationshipType) throws LolayException {
        Log.d(TAG, String.format("enter"));
		HttpPost method = new HttpPost();

		Map<String, String> data = new HashMap<String, String>(2);
        // User numbers are sent as decimal strings, not JSON numbers.
        data.put("senderId", String.valueOf(senderUsernum));
        data.put("recipientId", String.valueOf(recipientUsernum));
		data.put("subject", subject);
		data.put("body", body);
		data.put("relationshipType", relationshipType);
		
		String bodyString = "";
		HttpEntity bodyEntity;
		try {
			bodyString = mapper.writeValueAsString(data);
			byte[] bodyBytes = bodyString.getBytes("UTF-8");
			bodyEntity = new ByteArrayEntity(bodyBytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}
		
        HttpRequestParts requestParts = new HttpRequestParts(method, bodyEntity, null, "application/json");
        Log.d(TAG, String.format("body=%s", bodyString));
		// The message is posted to the base message path with no id, and the response body is
		// ignored.
		executeAuthRequestWithRetry(MLSMailManagerMessageUri, requestParts);
	}
	
	/**
	 * Deletes an individual message as specified by its numeric identifier
	 * 
	 * @param messageId
	 *            The numeric identifier for the message
	 * @throws LolayException
	 */
	public void deleteMessage(long messageId) throws LolayException {
        Log.d(TAG, String.format("enter"));
		HttpDelete method = new HttpDelete();
		String urlPath = MLSMailManagerMessageUri + messageId;
        // The content type is empty because a delete sends no body.
        HttpRequestParts requestParts = new HttpRequestParts(method, null, null, "");
		executeAuthRequestWithRetry(urlPath, requestParts);
	}
	
	/**
	 * Gets the current user's contacts, which represent possible message recipients
	 * 
	 * @return A mail contacts response object representing the current user's contacts
	 * @throws LolayException
	 */
	public MLSMailContactsResponse subjectRecipients() throws LolayException {
        Log.d(TAG, String.format("enter"));
		HttpGet method = new HttpGet();
        HttpRequestParts requestParts = new HttpRequestParts(method, null, null, "application/json");
		JsonNode jsonParsed = executeAuthRequestWithRetry(MLSMailManagerContactsUri, requestParts);
		MLSMailContactsResponse result = null;
		try {
			result = mapper.readValue(jsonParsed, MLSMailContactsResponse.class);
		} catch (IOException e) {
			e.printStackTrace();
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		}
		return result;
	}
	
	/**
	 * Adds a contact for the current user
	 * 
	 * @param contact
	 *            The contact to add
	 */
	public void addContact(MLSMailContact contact) throws LolayException {
	    String json;
        try {
            json = mapper.writeValueAsString(contact);
        } catch (IOException e) {
            LolayLog.e(TAG, "addContact", "Failed to serialize contact %s to JSON", contact.toString());
            // A serialization failure is logged and then raised as a Generic error.
            throw errorManager.createException(MLSErrorType.Generic.getCode(), null, "Failed to serialize contact %s to JSON", e);
        }
	    HttpRequestParts requestParts = jsonRequestPartsWithJsonString(new HttpPost(), json);
        executeAuthRequestWithRetry(MLSMailManagerContactsEntryUri, requestParts);
	}
	
    /**
     * This only resets the cached counts; it makes no server request.
     */
    public void logout() {
        subjectInboxUnreadCount = 0;
        subjectSentCount = 0;
    }
}
