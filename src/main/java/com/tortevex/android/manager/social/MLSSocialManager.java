/*
 * Talks to a social-feed REST service for the signed-in user. It loads and caches which providers
 * (Facebook, Twitter, LinkedIn) are connected, fetches the feed and single-item details, and sends
 * like, unlike, retweet, comment, publish, connect-notice and disconnect requests. Every request
 * is wrapped in HttpRequestParts and sent through the inherited executeAuthRequestWithRetry, and
 * the private parse methods turn the JSON reply into model objects. The connection map and the
 * feed count live in fields that are written through to the store manager, so login should run
 * before feed, and logout clears both.
 */
package com.tortevex.android.manager.social;

import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.util.LolayPair;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.ui.MLPGlobals;
import com.tortevex.android.ui.MLPUtility;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.codehaus.jackson.JsonNode;

public class MLSSocialManager extends MLSBaseManager {

		private static final String MLSSocialManagerSocialStatusUri = "/api/rest/oauth/social/connectionstatus";

		/**
		 * Formatted with the provider string first and the item id second, in that order;
		 * feedDetail fills it from provider.stringValue() and the item id.
		 */
		private static final String MLSSocialManagerSocialFeedItemUri = "/api/rest/oauth/social/feed/item/%1$s/%2$s";

		private static final String MLSSocialManagerSocialFeedItemCommentUri = "/api/rest/oauth/social/feed/item/comment";

		/**
		 * Both placeholders are positional: provider string, then item id. The unlike path below
		 * uses the same order.
		 */
		private static final String MLSSocialManagerSocialLikeUri = "/api/rest/oauth/social/feed/item/like/%s/%s";

		private static final String MLSSocialManagerSocialUnlikeUri = "/api/rest/oauth/social/feed/item/unlike/%s/%s";

		/**
		 * Only the tweet id is substituted, because the provider is fixed in the path.
		 */
		private static final String MLSSocialManagerSocialRetweetUri = "/api/rest/oauth/social/feed/item/retweet/twitter/%s";

		private static final String MLSSocialManagerSocialDisconnectUri = "/api/rest/oauth/social/disconnect/%s";
		private static final String MLSSocialManagerSocialConnectedUri = "/api/rest/oauth/social/notifyconnected/%s";

		public static final String MLSSocialManagerSocialFeedUri = "/api/rest/oauth/social/feed";

		private static final String MLSSocialManagerSocialPublishUri = "/api/rest/oauth/social/feed/publish";
		/**
		 * The JSON keys parseConnections looks up, in order. Each key is also mapped to an
		 * MLSSocialType inside parseConnection, so a new provider needs an entry in both places.
		 */
		private static final String[] providers = {"facebook", "twitter", "linkedin"};

		private static final String TAG = MLSSocialManager.class.getSimpleName();

		/**
		 * Null means not yet loaded or cleared by logout. The getter then falls back to the store,
		 * and the setter writes through to it.
		 */
		private Map<MLSSocialType, MLSSocialConnection> subjectConnections;
		/**
		 * Zero doubles as "not loaded", so the getter goes back to the store whenever the count is
		 * 0.
		 */
		private int subjectFeedCount = 0;

		public MLSSocialManager(String baseUrl, boolean simulation, String clientId, String clientSecret, MLSLoginManager loginManager,
				MLSProfileManager profileManager, LolayErrorManager errorManager, MLSStoreManager storeManager) {
			super(baseUrl, simulation, clientId, clientSecret, loginManager, profileManager, errorManager, storeManager);
		}
		
		/**
		 * Lazy load: the first call with a null field copies the store's map into the field, and
		 * later calls return the cached reference.
		 */
		public Map<MLSSocialType, MLSSocialConnection> getSubjectConnections() {
			if (subjectConnections == null) {
				subjectConnections = storeManager.getSocialConnections();
			}
			return subjectConnections;
		}

		/**
		 * Keeps the field and the store in step. Passing null clears both, which is how logout
		 * forgets the connections.
		 */
		private void setSubjectConnections(Map<MLSSocialType, MLSSocialConnection> subjectConnections) {
			this.subjectConnections = subjectConnections;
			storeManager.setSocialConnections(subjectConnections);
		}
		
		/**
		 * Because zero means "unknown", a feed that really had 0 items makes every call read the
		 * store again. That read returns the 0 stored by setSubjectFeedCount, so the result stays
		 * the same.
		 */
		public int getSubjectFeedCount() {
			if (subjectFeedCount == 0) {
				subjectFeedCount = storeManager.getSocialFeedCount();
			}
			return subjectFeedCount;
		}

		private void setSubjectFeedCount(int subjectFeedCount) {
			this.subjectFeedCount = subjectFeedCount;
			storeManager.setSocialFeedCount(subjectFeedCount);
		}

		/**
		 * Reads the field directly rather than through getSubjectConnections, so it returns false
		 * until login or the getter has filled the field. An empty map also gives false, since no
		 * connection sets exit.
		 */
		public boolean getSubjectConnectionsSomethingConnected() {
			boolean exit = false;
			if (subjectConnections != null) {
				for (MLSSocialConnection connection : subjectConnections.values()) {
					if (connection.isConnected()) {
						exit = true;
						break;
					}
				}
				LolayLog.d(TAG, "getSubjectConnectionsSomethingConnected", exit ? "exit true" : "exit false");
			} else {
				LolayLog.d(TAG, "getSubjectConnectionsSomethingConnected", "exit false");
			}
			return exit;
		}

		/**
		 * A null map gives false, but an empty map gives true because the loop never runs to clear
		 * exit. The loop stops at the first provider that is not connected.
		 */
		public boolean getSubjectConnectionsAllConnected() {
			boolean exit = false;
			if (subjectConnections != null) {
				exit = true;
				for (MLSSocialConnection connection : subjectConnections.values()) {
					exit = exit && connection.isConnected();
					if (!exit) {
						break;
					}
				}
				LolayLog.d(TAG, "getSubjectConnectionsAllConnected", "exit %s", String.valueOf(exit));
			} else {
				LolayLog.d(TAG, "getSubjectConnectionsAllConnected", "exit false");
			}
			return exit;
		}

		/**
		 * Goes through the lazy getter, so it can trigger the store load. It returns null both
		 * when nothing is loaded and when the type has no entry.
		 */
		public MLSSocialConnection getSubjectConnectionType(MLSSocialType type) {
			Map<MLSSocialType, MLSSocialConnection> connections = getSubjectConnections();
			return connections != null ? connections.get(type) : null;
		}

		/**
		 * A missing connection counts as not connected rather than raising an error.
		 */
		public boolean getSubjectConnectionsTypeConnected(MLSSocialType type) {
			boolean exit = false;
			MLSSocialConnection connection = getSubjectConnectionType(type);
			if (connection != null) {
				exit = connection.isConnected();
			}
			return exit;
		}

		/**
		 * Builds one provider's connection from the status reply. Jackson's findValue searches the
		 * whole tree for the first field with that name, not just the top level. A connected
		 * provider whose identity is missing yields null, so parseConnections leaves it out of the
		 * map. A disconnected one keeps only its type and the addUrl used to connect it.
		 */
		private MLSSocialConnection parseConnection(JsonNode jsonParsed, String key) {
			MLSSocialConnection connection = null;
			JsonNode connectionParsed = jsonParsed.findValue(key);
			if (connectionParsed == null) {
				connection = null;
			} else {
				MLSSocialType type = MLSSocialType.UNKNOWN;
				if ("facebook".equals(key)) {
					type = MLSSocialType.FACEBOOK;
				} else if ("twitter".equals(key)) {
					type = MLSSocialType.TWITTER;
				} else if ("linkedin".equals(key)) {
					type = MLSSocialType.LINKED_IN;
				}

				boolean isConnected = booleanForParsed(connectionParsed, "isConnected");
				
				if (isConnected) {
					JsonNode identityParsed = connectionParsed.findValue("identity");
					if (identityParsed == null) {
						LolayLog.w(TAG, "parseConnection", "identity was not found, returning null");
					} else {
						String id = stringForParsed(identityParsed, "providerUID");
						URI profileUrl = uriForParsed(identityParsed, "profileURL");
						String profileNickname = stringForParsed(identityParsed, "nickname");
						URI profileThumbnail = uriForParsed(identityParsed, "thumbnailURL");
						// When the thumbnail is absent, the full photo URL stands in for it.
						if (profileThumbnail == null) {
							profileThumbnail = uriForParsed(identityParsed, "photoURL");
						}

						String profileLocation = stringForParsed(identityParsed, "city");
						// The location takes the first non-empty value from city, then state, then
						// country. For example, an empty city and a state of "CA" give "CA".
						if (profileLocation == null || profileLocation.length() == 0) {
							profileLocation = stringForParsed(identityParsed, "state");
						}
						if (profileLocation == null || profileLocation.length() == 0) {
							profileLocation = stringForParsed(identityParsed, "country");
						}

						connection = new MLSSocialConnection(type, id, profileUrl, profileNickname, profileThumbnail, profileLocation);
					}
				} else {
					URI addUrl = uriForParsed(connectionParsed, "addUrl");
					connection = new MLSSocialConnection(type, addUrl);
				}
			}
			return connection;
		}

		/**
		 * Returns null for a null reply. Otherwise the map is keyed by each parsed connection's
		 * own type, and a provider missing from the reply simply has no entry.
		 */
		private Map<MLSSocialType, MLSSocialConnection> parseConnections(JsonNode jsonParsed) {
			Map<MLSSocialType, MLSSocialConnection> connections = null;
			if (jsonParsed == null) {
				connections = null;
			} else {
				connections = new HashMap<MLSSocialType, MLSSocialConnection>(3);
				for (String key : providers) {
					MLSSocialConnection connection = parseConnection(jsonParsed, key);
					if (connection != null) {
						connections.put(connection.getType(), connection);
					}
				}
			}
			return connections;
		}

		/**
		 * Fetches fresh status from the server but does not touch the cached field or the store;
		 * login is what stores the result.
		 */
		public Map<MLSSocialType, MLSSocialConnection> connections() throws LolayException {
			LolayLog.v(TAG, "connections", "enter");

			Map<MLSSocialType, MLSSocialConnection> connections = null;

			HttpRequestBase method = new HttpGet();
			HttpRequestParts requestParts = new HttpRequestParts(method, null, null, null);
			JsonNode jsonParsed = executeAuthRequestWithRetry(MLSSocialManagerSocialStatusUri, requestParts);
			connections = parseConnections(jsonParsed);

			return connections;
		}

		/**
		 * Tells the server that the given provider has just been connected. The reply is ignored
		 * and errors surface as LolayException from the request helper.
		 */
		public void connected(MLSSocialType type) throws LolayException {			
			LolayLog.v(TAG, "connected", "enter type=%s", type);

			HttpRequestBase method = new HttpGet();
			HttpRequestParts requestParts = new HttpRequestParts(method, null, null, null);
			executeAuthRequestWithRetry(String.format(MLSSocialManagerSocialConnectedUri, type.stringValue()), requestParts);
		}
		
		/**
		 * Asks the server to drop the given provider. The cached connection map is not changed
		 * here; a later login or connections call reflects the new state.
		 */
		public void disconnect(MLSSocialType type) throws LolayException {
			LolayLog.v(TAG, "disconnect", "enter type=%s", type);

			HttpRequestBase method = new HttpGet();
			HttpRequestParts requestParts = new HttpRequestParts(method, null, null, null);
			executeAuthRequestWithRetry(String.format(MLSSocialManagerSocialDisconnectUri, type.stringValue()), requestParts);
		}

		/**
		 * Only Twitter items are sent. For any other type the method returns without a request.
		 */
		public void retweet(MLSSocialFeedItem item) throws LolayException {
			if (item.getType() == MLSSocialType.TWITTER) {
				HttpRequestBase method = new HttpGet();
				HttpRequestParts requestParts = new HttpRequestParts(method, null, null, null);
				executeAuthRequestWithRetry(String.format(MLSSocialManagerSocialRetweetUri, item.getId()), requestParts);				
			}
		}

		public void like(MLSSocialFeedItem item) throws LolayException {
			HttpRequestBase method = new HttpGet();
			HttpRequestParts requestParts = new HttpRequestParts(method, null, null, null);
			executeAuthRequestWithRetry(String.format(MLSSocialManagerSocialLikeUri, item.getType().stringValue(), item.getId()), requestParts);				
		}

		public void unlike(MLSSocialFeedItem item) throws LolayException {
			HttpRequestBase method = new HttpGet();
			HttpRequestParts requestParts = new HttpRequestParts(method, null, null, null);
			executeAuthRequestWithRetry(String.format(MLSSocialManagerSocialUnlikeUri, item.getType().stringValue(), item.getId()), requestParts);				
		}

		/**
		 * Sends the comment as a JSON body built by jsonRequestPartsWithParams. The provider and
		 * feed id identify the target item on the server.
		 */
		public void comment(MLSSocialFeedItem item, String comment) throws LolayException {
			HttpRequestBase method = new HttpPost();

			Map<String, Object> params = new HashMap<String, Object>(3);
			params.put("comment", comment);
			params.put("provider", item.getType().stringValue());
			params.put("feedId", item.getId());

			HttpRequestParts requestParts = this.jsonRequestPartsWithParams(method, params);

			executeAuthRequestWithRetry(MLSSocialManagerSocialFeedItemCommentUri, requestParts);	
		}

		/**
		 * A null node gives a null person. Missing fields are left to stringForParsed and
		 * uriForParsed to resolve.
		 */
		private MLSSocialPerson parsePerson(JsonNode jsonParsed) {
			MLSSocialPerson person = null;
			if (jsonParsed != null) {
				String id = stringForParsed(jsonParsed, "id");
				String name = stringForParsed(jsonParsed, "name");
				URI thumbnail = uriForParsed(jsonParsed, "thumbnail");
				URI profile = uriForParsed(jsonParsed, "profile");

				person = new MLSSocialPerson(id, name, thumbnail, profile);
			}
			return person;
		}

		private MLSSocialComment parseComment(JsonNode jsonParsed) {
			MLSSocialComment comment = null;
			if (jsonParsed != null) {
				String text = stringForParsed(jsonParsed, "comment");
				MLSSocialPerson from = parsePerson(jsonParsed.get("from"));
				comment = new MLSSocialComment(text, from);
			}
			return comment;
		}

		/**
		 * A null node gives a null list and an empty array gives an empty list. Entries for which
		 * parseComment returns null are skipped, so the list can be shorter than the array.
		 */
		private List<MLSSocialComment> parseComments(JsonNode jsonParsed) {
			List<MLSSocialComment> comments = null;
			if (jsonParsed != null) {
				comments = new ArrayList<MLSSocialComment>(jsonParsed.size());
				Iterator<JsonNode> commentsParsed = jsonParsed.getElements();
				while (commentsParsed.hasNext()) {
					JsonNode commentParsed = commentsParsed.next();
					MLSSocialComment comment = parseComment(commentParsed);
					if (comment != null) {
						comments.add(comment);
					}
				}				
			}
			return comments;
		}

		/**
		 * Same shape as parseComments: each element of the likes array is parsed as a person, and
		 * the list is sized to the array.
		 */
		private List<MLSSocialPerson> parseLikes(JsonNode jsonParsed) {
			List<MLSSocialPerson> likes = null;
			if (jsonParsed != null) {
				likes = new ArrayList<MLSSocialPerson>(jsonParsed.size());
				Iterator<JsonNode> likesParsed = jsonParsed.getElements();
				while (likesParsed.hasNext()) {
					JsonNode likeParsed = likesParsed.next();
					MLSSocialPerson like = parsePerson(likeParsed);
					if (like != null) {
						likes.add(like);
					}
				}
			}
			return likes;
		}

		/**
		 * The target url falls back from linkBack to vidUrl and then to the picture. As a result,
		 * a picture with no links still yields a url equal to the picture. Null is returned only
		 * when picture, title, description and every url source are all missing.
		 */
		private MLSSocialFeedSharedItem parseSharedItem(JsonNode jsonParsed) {

			URI picture = uriForParsed(jsonParsed, "picUrl");
			String title = stringForParsed(jsonParsed, "title");
			String text = stringForParsed(jsonParsed, "description");
			URI url = uriForParsed(jsonParsed, "linkBack");

			// Without a link back, fall back to the video URL, then to the picture.
			if (url == null) {
				url = uriForParsed(jsonParsed, "vidUrl");
			}
			if (url == null) {
				url = picture;
			}

			MLSSocialFeedSharedItem sharedItem = null;

			if ((picture != null) || (title != null) || (text != null) || (url != null)) {
				sharedItem = new MLSSocialFeedSharedItem(picture, title, text, url);
			}

			return sharedItem;
		}

		/**
		 * Turns one feed entry into a model object. A JSON null element yields null, which
		 * parseItems skips. LinkedIn entries become MLSSocialFeedDetail carrying their likes and
		 * comments arrays. Other types become a plain MLSSocialFeedItem, and their likes and
		 * comments stay counts only.
		 */
		private MLSSocialFeedItem parseItem(JsonNode jsonParsed) {
			MLSSocialFeedItem item = null;

			if (jsonParsed != null && !jsonParsed.isNull()) {
				String typeString = stringForParsed(jsonParsed, "type");
				MLSSocialType type = MLSSocialType.fromStringValue(typeString);

				String id = stringForParsed(jsonParsed, "id");
				String userMessage = stringForParsed(jsonParsed, "userMessage");

				MLSSocialPerson from = parsePerson(jsonParsed.get("from"));

				boolean canLike = booleanForParsed(jsonParsed, "canLike");
				boolean canComment = booleanForParsed(jsonParsed, "canComment");
				int likesCount = intForParsed(jsonParsed, "likesCount");
				int commentsCount = intForParsed(jsonParsed, "commentsCount");

				Date createdDate = null;
				// The created value is read as epoch milliseconds. The helper returns
				// MLPGlobals.LONG_UNKNOWN when it cannot produce a value, and in that case
				// createdDate stays null.
				long createdTimeMillis = MLPUtility.nullSafeGetLongValue(jsonParsed.get("created"));

				if (createdTimeMillis != MLPGlobals.LONG_UNKNOWN) {
					// The calendar's time zone does not change the instant: getTime returns the
					// same point in time as the millis that were set. The zone only affects
					// calendar field values.
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("PST"));					
					calendar.setTimeInMillis(createdTimeMillis);
					createdDate = calendar.getTime();
				}

				MLSSocialFeedSharedItem sharedItem = parseSharedItem(jsonParsed);
				URI url = uriForParsed(jsonParsed, "url");

				if (MLSSocialType.LINKED_IN.equals(type)) {

					JsonNode commentsParsed = jsonParsed.get("comments");
					List<MLSSocialComment> comments  = parseComments(commentsParsed);

					JsonNode likesParsed = jsonParsed.get("likes");
					List<MLSSocialPerson> likes = parseLikes(likesParsed);

					item = new MLSSocialFeedDetail(type, id, userMessage, from, canLike, canComment, 
							likesCount, commentsCount, likes, comments, url, sharedItem, createdDate);
				} else {					
					item = new MLSSocialFeedItem(type, id, userMessage, from, canLike, canComment, 
							likesCount, commentsCount, url, sharedItem, createdDate);
				}
			}

			return item;
		}

		/**
		 * A null items node gives null rather than an empty list. Unparseable or null elements are
		 * dropped and the order of the rest is kept.
		 */
		private List<MLSSocialFeedItem> parseItems(JsonNode jsonParsed) {
			List<MLSSocialFeedItem> items = null;
			if (jsonParsed == null) {
				items = null;
			} else {
				items = new ArrayList<MLSSocialFeedItem>();
				Iterator<JsonNode> jsonItems = jsonParsed.getElements();
				while(jsonItems.hasNext()) {
					JsonNode jsonItem = jsonItems.next();
					MLSSocialFeedItem item = parseItem(jsonItem);
					if (item != null) {
						items.add(item);
					}
				}
			}
			return items;
		}

		/**
		 * Builds the feed result from three parts of the reply. "disconnected" is true when that
		 * array has at least one element. "errors" becomes a list of provider and message pairs,
		 * ordered Facebook, Twitter, LinkedIn. "items" is parsed into feed entries.
		 */
		private MLSSocialFeedResponse parseFeedResponse(JsonNode jsonParsed) {
			// Process disconnected field
			JsonNode jsonDisconnectedItems = jsonParsed.get("disconnected");
			boolean somethingDisconnected = false;
			if (jsonDisconnectedItems == null) {
				somethingDisconnected = false;
			} else {
				// Only whether the array is non-empty matters; the names of the disconnected
				// providers are not kept.
				Iterator<JsonNode> jsonItems = jsonDisconnectedItems.getElements();
				somethingDisconnected = jsonItems.hasNext();
			}

			// Error items
			List<LolayPair<MLSSocialType, String>> errors = new ArrayList<LolayPair<MLSSocialType, String>>(3);
			// Each provider key present under "errors" adds one pair, so the list holds at most
			// three entries. Absent keys add nothing.
			JsonNode errorsNode = jsonParsed.get("errors");
			if (errorsNode != null) {
				// Facebook
				if (errorsNode.has("facebook")) {
					LolayPair<MLSSocialType, String> facebookError = new LolayPair<MLSSocialType, String>(MLSSocialType.FACEBOOK, MLPUtility.nullSafeGetTextValue(errorsNode.get("facebook")));
					errors.add(facebookError);
				}

				// Twitter
				if (errorsNode.has("twitter")) {
					LolayPair<MLSSocialType, String> twitterError = new LolayPair<MLSSocialType, String>(MLSSocialType.TWITTER, MLPUtility.nullSafeGetTextValue(errorsNode.get("twitter")));
					errors.add(twitterError);
				}

				// Linkedin
				if (errorsNode.has("linkedin")) {
					LolayPair<MLSSocialType, String> linkedinError = new LolayPair<MLSSocialType, String>(MLSSocialType.LINKED_IN, MLPUtility.nullSafeGetTextValue(errorsNode.get("linkedin")));
					errors.add(linkedinError);
				}
			}
			// Process entire Feed response
			List<MLSSocialFeedItem> items = parseItems(jsonParsed.get("items"));
			return new MLSSocialFeedResponse(items, somethingDisconnected, errors);
		}

		/**
		 * When no cached connection is connected, it skips the network and returns an empty,
		 * error-free response. Otherwise it posts a JSON body asking for the first page of up to
		 * 40 items. In both cases the stored feed count is set to the number of items returned;
		 * for example, 12 items store 12.
		 */
		public MLSSocialFeedResponse feed() throws LolayException {
			LolayLog.v(TAG, "feed", "enter");
			MLSSocialFeedResponse response;
			// The check uses the cached field only, so after an app restart the feed stays empty
			// until login or getSubjectConnections has loaded the connections.
			if (getSubjectConnectionsSomethingConnected()) {
				Map<String, Object> values = new HashMap<String, Object>(); 

				values.put("pageno", 0);
				values.put("pagesize", 40);
				values.put("debug", Boolean.FALSE);

				HttpEntity entity;
				try {
					// The map is serialised to JSON and encoded as UTF-8 bytes. A serialisation
					// failure becomes a Generic LolayException instead of an IOException.
					byte[] bodyBytes = this.mapper.writeValueAsString(values).getBytes("UTF-8");
					entity = new ByteArrayEntity(bodyBytes);
				} catch (IOException e) {
					throw this.errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
				}

				HttpRequestBase method = new HttpPost();
				// The body is raw JSON bytes, so the content type is given explicitly here rather
				// than through jsonRequestPartsWithParams.
				HttpRequestParts requestParts = new HttpRequestParts(method, entity, null, "application/json");

				JsonNode jsonParsed = executeAuthRequestWithRetry(MLSSocialManagerSocialFeedUri, requestParts);
				Log.d(TAG, jsonParsed.toString());
				
				response = parseFeedResponse(jsonParsed);
				// Records how many items this fetch returned, both in the field and in the store.
				setSubjectFeedCount(response.getItems().size());
			} else {
				LolayLog.d(TAG, "feed", "Nothing connected, so returning an empty list.");
				// The empty list comes from Collections.emptyList() and cannot be modified by
				// callers.
				List<MLSSocialFeedItem> items = Collections.emptyList();
				setSubjectFeedCount(0);
				response = new MLSSocialFeedResponse(items, false, new ArrayList<LolayPair<MLSSocialType, String>>(0));
			}
			return response;
		}

		/**
		 * Posts one message to every provider in types. Title, description and message are added
		 * only when non-null, so absent values are omitted from the JSON rather than sent as null.
		 * The reply's "results" array holds one entry per provider, and the first entry with a
		 * non-zero errorCode is thrown as a LolayException.
		 */
		public void publish(List<MLSSocialType> types, String title, String description, String message) throws LolayException {
			HttpRequestBase method = new HttpPost();
			LolayLog.v(TAG, "post", "enter");
			
			Map<String, Object> values = new HashMap<String, Object>(4);
			// This local list shadows the static providers field inside this method. It holds the
			// string values of the requested types.
			List<String> providers = new ArrayList<String>(3);
			for (MLSSocialType type : types) {
				providers.add(type.stringValue());
			}
			values.put("providers", providers);
			if (description != null) {
				values.put("description", description);
			}
			if (title != null) {
				values.put("title", title);
			}
			if (message != null) {
				values.put("userMessage", message);
			}
			String bodyString;
			HttpEntity entity;
			try {
				bodyString = this.mapper.writeValueAsString(values);
				byte[] bodyBytes = bodyString.getBytes("UTF-8");
				entity = new ByteArrayEntity(bodyBytes);
			} catch (IOException e) {
				throw this.errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
			}
			HttpRequestParts requestParts = new HttpRequestParts(method, entity, null, "application/json");
			
			Log.d(TAG, String.format("body=%s", bodyString));
			
			JsonNode jsonParsed = executeAuthRequestWithRetry(MLSSocialManagerSocialPublishUri, requestParts);

			JsonNode jsonResults = jsonParsed.get("results");

			// Error items
			if (jsonResults != null) {
				Iterator<JsonNode> jsonResultsIterator = jsonResults.getElements();
				while (jsonResultsIterator.hasNext()) {
					JsonNode jsonProviderResult = jsonResultsIterator.next();
					int errorCode = intForParsed(jsonProviderResult, "errorCode");
					// A zero errorCode counts as success for that provider. Entries after the
					// first failure are never examined, so only one error is reported.
					if (errorCode != 0) {
						String errorMessage = stringForParsed(jsonProviderResult, "errorMessage");
						String provider = stringForParsed(jsonProviderResult, "provider");
						// The provider name picks a provider-specific publish error code; for
						// example, "twitter" maps to TwitterPublishError. An unknown or missing
						// provider keeps the Generic code.
						int exceptionCode = MLSErrorType.Generic.getCode();
						if ("facebook".equals(provider)) {
							exceptionCode = MLSErrorType.FacebookPublishError.getCode();
						} else if ("twitter".equals(provider)) {
							exceptionCode = MLSErrorType.TwitterPublishError.getCode();
						} else if ("linkedin".equals(provider)) {
							exceptionCode = MLSErrorType.LinkedInPublishError.getCode();
						}
						throw this.errorManager.createException(exceptionCode, errorMessage);
					}
				}
			}
		}

		/**
		 * Fetches connection status from the server and stores it in both the field and the store.
		 * If the request throws, the previous cache is left as it was.
		 */
		public void login() throws LolayException {
			LolayLog.v(TAG, "login", "enter");
			setSubjectConnections(connections());
		}

		/**
		 * Clears cached connections and the feed count in memory and in the store. No server call
		 * is made.
		 */
		public void logout() {
			LolayLog.v(TAG, "logout", "enter");
			setSubjectConnections(null);
			setSubjectFeedCount(0);
		}

		/**
		 * Parses the single-item reply for feedDetail. Unlike parseItem, it reads the message from
		 * "text" and always builds a detail with likes and comments, whatever the provider type.
		 * The created date is built directly from the long read by longForParsed.
		 */
		private MLSSocialFeedDetail parseDetail(JsonNode jsonParsed) {
			MLSSocialFeedDetail detail = null;

			if (jsonParsed != null && !jsonParsed.isNull()) {
				String typeString = stringForParsed(jsonParsed, "type");
				MLSSocialType type = MLSSocialType.fromStringValue(typeString);

				String id = stringForParsed(jsonParsed, "id");
				String text = stringForParsed(jsonParsed, "text");
				MLSSocialPerson from = parsePerson(jsonParsed.get("from"));

				boolean canLike = booleanForParsed(jsonParsed, "canLike");
				boolean canComment = booleanForParsed(jsonParsed, "canComment");
				int likesCount = intForParsed(jsonParsed, "likesCount");
				int commentsCount = intForParsed(jsonParsed, "commentsCount");
				Date createdDate = new Date(longForParsed(jsonParsed, "created"));

				JsonNode commentsParsed = jsonParsed.get("comments");
				List<MLSSocialComment> comments = parseComments(commentsParsed);

				JsonNode likesParsed = jsonParsed.get("likes");
				List<MLSSocialPerson> likes = parseLikes(likesParsed);

				URI url = uriForParsed(jsonParsed, "url");
				MLSSocialFeedSharedItem sharedItem = parseSharedItem(jsonParsed);

				detail = new MLSSocialFeedDetail(type, id, text, from, canLike, canComment, 
						likesCount, commentsCount, likes, comments, url, sharedItem, createdDate);
			}
			return detail;
		}

		/**
		 * Fetches one item's full detail by provider and id with a GET request. A null or
		 * JSON-null reply yields a null detail from parseDetail rather than an exception.
		 */
		public MLSSocialFeedDetail feedDetail(MLSSocialType provider, String itemId) throws LolayException {

			String url = String.format(MLSSocialManagerSocialFeedItemUri, provider.stringValue(), itemId);        	
			HttpRequestParts requestParts = new HttpRequestParts(new HttpGet(), null, null, null);
			JsonNode jsonParsed = executeAuthRequestWithRetry(url, requestParts);

			MLSSocialFeedDetail detail = parseDetail(jsonParsed);

			return detail;
					
		}
}
