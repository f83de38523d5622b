/*
 * Fetches photos for display and uploads a new profile photo. photo checks the store manager's
 * cache first, falls back to a plain GET through executeForHttpResponse, decodes the body with
 * BitmapFactory and caches the result. Every failure path becomes a LolayException from the error
 * manager. savePhoto compresses the bitmap to JPEG in memory and posts it through
 * executeAuthRequestWithRetry on the user's photo path.
 */
package com.tortevex.android.manager.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.HttpRequestParts;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.store.MLSStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Downloads photos from absolute URLs, caching them on the device through the store manager, and
 * uploads the signed-in user's profile photo.
 */
public class MLSPhotoManager extends MLSBaseManager {
	private static final String TAG = MLSPhotoManager.class.getSimpleName();

	/**
	 * The %d is filled with the usernum, as in .../photo/123.
	 */
	private static final String MLSPhotoManagerSavePhotoUri = "/api/rest/oauth/user/profile/photo/%d";

	/**
	 * JPEG quality of uploaded photos.
	 */
	private static final int UPLOAD_QUALITY = 90;

	/**
	 * profileManager is also passed as null.
	 */
	public MLSPhotoManager(String baseUrl, boolean simulation, MLSStoreManager storeManager, LolayErrorManager errorManager, MLSLoginManager loginManager) {
		// No client id or secret: downloads are plain and the upload uses the login's token.
		super(baseUrl, simulation, null, null, loginManager, null, errorManager, storeManager);
	}

	/**
	 * Returns a new Bitmap on every call, so the caller may recycle it. A cached copy is used when
	 * the store has one; otherwise the URL is fetched as is, with no headers added.
	 */
	public Bitmap photo(URI uri) throws LolayException {
		LolayLog.v(TAG, "photo", "enter uri=%s", uri);
		Bitmap bitmap = storeManager.getPhoto(uri);
		if (bitmap != null) {
			return bitmap;
		}

		// The URI is already absolute, so it is passed as a URI rather than as a path on the base
		// URL.
		HttpResponse response = executeForHttpResponse(uri, new HttpRequestParts(new HttpGet(), null, null, null));
		HttpEntity entity = response.getEntity();
		try {
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, becomes a Server error; the
			// finally block still releases the connection.
			if (status != 200) {
				throw errorManager.createException(MLSErrorType.Server.getCode(),
						String.format("Status %d retrieving photo %s", status, uri));
			}
			// On a 200 with no entity, bitmap stays null and the decode check below raises the
			// error.
			if (entity != null) {
				InputStream content = entity.getContent();
				try {
					// decodeStream returns null, rather than throwing, for data it cannot decode.
					bitmap = BitmapFactory.decodeStream(content);
				} finally {
					// Closed in its own finally so the stream is released even when decoding
					// fails.
					content.close();
				}
			}
		} catch (IOException e) {
			LolayLog.e(TAG, "photo", "Error reading photo %s", uri);
			throw errorManager.createException(MLSErrorType.Generic.getCode(), e.getMessage());
		} finally {
			// Consuming the entity hands the pooled connection back.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					// Nothing more to release
				}
			}
		}

		// Covers both an empty response and undecodable data; nothing is cached in either case.
		if (bitmap == null) {
			throw errorManager.createException(MLSErrorType.Generic.getCode(),
					String.format("Could not decode photo %s", uri));
		}
		// The store writes a scaled copy, so the bitmap returned here stays the caller's own.
		storeManager.setPhoto(bitmap, uri);
		return bitmap;
	}

	/**
	 * Uploads the photo as the profile photo of usernum, as raw JPEG bytes. The new photo URLs
	 * arrive with the next profile fetch.
	 */
	public void savePhoto(long usernum, Bitmap photo) throws LolayException {
		LolayLog.d(TAG, "savePhoto", "enter usernum=%d,width=%d,height=%d", usernum, photo.getWidth(), photo.getHeight());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole JPEG is held in memory before upload, at quality 90 on the 0 to 100 scale; the
		// bitmap itself is left unchanged.
		photo.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out);

		// The content type is set explicitly because the entity carries only bytes.
		HttpRequestParts requestParts = new HttpRequestParts(new HttpPost(), new ByteArrayEntity(out.toByteArray()), null, "image/jpeg");
		executeAuthRequestWithRetry(String.format(MLSPhotoManagerSavePhotoUri, usernum), requestParts);
	}
}
