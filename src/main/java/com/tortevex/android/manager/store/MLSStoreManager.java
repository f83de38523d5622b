/*
 * Persists app state for one install. Serializable objects go through LolayPreferences into a
 * private SharedPreferences file: login, profile, install id, config, search history and social
 * connections. Counters, a flag and a date are written with an Editor and committed synchronously.
 * Photo thumbnails are cached as PNG files in the app cache directory, scaled so the longer side
 * is at most 128 pixels, and they expire four hours after the file was written. reset removes the
 * login, profile, search, social and three counter keys plus the cache files, and keeps install
 * id, config, launch count, social feed count, quick tour flag and upgrade date.
 */
package com.tortevex.android.manager.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.util.LolayPreferences;
import com.tortevex.android.manager.MLSBaseManager;
import com.tortevex.android.manager.bootstrap.MLSConfig;
import com.tortevex.android.manager.login.MLSLogin;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.manager.social.MLSSocialConnection;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MLSStoreManager extends MLSBaseManager {
	// Constants
	private static final String TAG = MLSStoreManager.class.getSimpleName();
	private static final String loginKey = "login";
	private static final String profileKey = "profile";
	private static final String installIdKey = "installId";
	private static final String configKey = "config";
	private static final String socialConnectionsKey = "socialConnections";
	private static final String searchRequestsKey = "searchRequests";
	private static final String launchCountKey = "launchCount";
	private static final String socialFeedCountKey = "socialFeedCount";
	private static final String wsfyCountKey = "wsfyCount";
	private static final String wvypCountKey = "wvypCount";
	private static final String quickTourDismissedKey = "quickTourDismissed";
	private static final String upgradeRemindMeLaterDateKey = "upgradeRemindMeLaterDate";
	private static final String searchPeopleNewCountKey = "searchPeopleNewCount";
	/**
	 * Four hours in milliseconds (1000 * 60 * 60 * 4 = 14,400,000); a cached photo older than this
	 * is deleted when it is read.
	 */
	private static final long TIME_TO_LIVE_MILLIS = (1000 * 60 * 60 * 4);
	/**
	 * Longest side, in pixels, a cached photo may have after bitmapToBytes scales it.
	 */
	private static final int THUMBNAIL_MAX_SIZE = 128;

	// Instance variables
	private SharedPreferences preferences;
	private MLPApplication application;

	public MLSStoreManager(MLPApplication application, LolayErrorManager errorHandler) {
		super(null, false, null, null, null, null, errorHandler, null);
		this.application = application;
		preferences = application.getSharedPreferences("MLPApplication", Context.MODE_PRIVATE);
	}
	
	// Actions
	
	public void reset(){
		Log.d(TAG, "reset: enter");
		Editor editor = preferences.edit();
		editor.remove(loginKey); 
		editor.remove(profileKey); 
		editor.remove(searchRequestsKey);
		editor.remove(socialConnectionsKey);
		editor.remove(wsfyCountKey);
		editor.remove(wvypCountKey);
		editor.remove(searchPeopleNewCountKey);
		// commit() blocks until the removals are written, so a read right after reset already sees
		// the keys gone.
		editor.commit();
		File cacheDir = application.getCacheDir();
		File[] files = cacheDir.listFiles();
		// Every direct child of the cache directory is deleted, not only photos; delete's boolean
		// result is ignored, so a non-empty subdirectory simply stays.
		for (File file: files) {
			file.delete();
		}
	}
	
	// Login
	public MLSLogin getLogin(){
		return (MLSLogin) LolayPreferences.getObject(preferences, loginKey);
	}
	
	public void setLogin(MLSLogin login) {
		LolayPreferences.setObject(preferences, login, loginKey);
	}

	// Profile
	public MLSProfile getProfile() {
		return (MLSProfile) LolayPreferences.getObject(preferences, profileKey);
	}

	public void setProfile(MLSProfile profile) {
		LolayPreferences.setObject(preferences, profile, profileKey);
	}

	// InstallId
	public UUID getInstallId(){
		// Not removed by reset, so the install id outlives the login and profile data.
		return (UUID) LolayPreferences.getObject(preferences, installIdKey);
	}
	
	public void setInstallId(UUID installId) {
		LolayPreferences.setObject(preferences, installId, installIdKey);
	}
	
	/**
	 * Returns the cached bitmap for the URI, or null when no file exists, when the file has
	 * expired (it is deleted first), or when decoding fails; photoUri must be non-null because it
	 * is logged and turned into the file name.
	 */
	public Bitmap getPhoto(URI photoUri){
		Log.d(TAG, String.format("getPhoto: Entering, uri = %s", photoUri.toString()));
		String filename = photoFilePath(photoUri);
		File cacheFile = new File(application.getCacheDir(), filename);
		Bitmap bitmap = null;
		if (cacheFile.exists()) {
			// Expiry is checked before decoding, so a stale image is never returned even once.
			if (isOlderThanTimeToLive(cacheFile.lastModified())) {
				Log.d(TAG, "getPhoto, photo file older than 4 hours, deleting it.");
				cacheFile.delete();
				return null;
			}
			try {
				bitmap = decodeImage(cacheFile);
			} catch (OutOfMemoryError e1) {
				try {
					Log.w(TAG, "Out of memory decoding image; attempting to cleanup and retry...", e1);
					System.gc();
					bitmap = decodeImage(cacheFile);
				} catch (OutOfMemoryError e2) {
					Log.e(TAG, "Out of memory decoding image; giving up and returning null!", e2);
				} catch (IOException e2) {
					Log.d(TAG, "Could not decode thumbnail image.", e2);
				}	
			} catch (IOException e) {
				Log.d(TAG, "Could not decode thumbnail image.", e);
			}
		} 
		if (bitmap != null) {
			Log.d(TAG, "getPhoto: Successfully converted cached file to Bitmap, returning...");
		}
		return bitmap;
	}

	/**
	 * True when more than TIME_TO_LIVE_MILLIS have passed; for example, a file modified five hours
	 * ago gives 18,000,000 > 14,400,000, so it counts as expired.
	 */
	private boolean isOlderThanTimeToLive(long lastModifiedTime) {
		return (System.currentTimeMillis() - lastModifiedTime) > TIME_TO_LIVE_MILLIS;
	}
	
	/**
	 * Closes the stream even when decoding throws; BitmapFactory gives null for data it cannot
	 * decode, and that null is passed on to the caller.
	 */
	private Bitmap decodeImage(File cacheFile) throws IOException {
		Bitmap bitmap;
		FileInputStream imageStream =  new FileInputStream(cacheFile);
		try {
			bitmap = BitmapFactory.decodeStream(imageStream);
		} finally {
			imageStream.close();
		}
		return bitmap;
	}

	/**
	 * Writes only when no file exists yet for this URI, so an existing entry is never refreshed
	 * here; it is replaced only after getPhoto deletes it as expired or reset clears the cache.
	 */
	public void setPhoto(Bitmap bitmap, URI photoUri){
		Log.d(TAG, String.format("setPhoto: enter uri=%s", photoUri.toString()));
		String filename = photoFilePath(photoUri);
		File cacheDir = application.getCacheDir();
		File file = new File(cacheDir, filename);
		if (!file.exists()) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// A null bitmap yields an empty byte array, which still creates a file, and
				// getPhoto later decodes that file to null.
				out.write(bitmapToBytes(bitmap));
				out.close();
				Log.d(TAG, String.format("setPhoto: Successfully saved file to %s", filename));
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, String.format("setPhoto: Failed to save photo to file because of %s", e.getMessage()));
			} finally {
				if (out != null) {
					try {
						// Reached mainly when write fails; after the successful close in the try
						// block, closing again has no effect.
						out.close();
					} catch (IOException e) {
						// Ignore any error
					}
				}
			}
		} else {
			Log.d(TAG, String.format("setPhoto: file %s already exists", filename));
		}
	}

	// Resize a bitmap and return it as a byte array for savings to disk
	// If we scale the bitmap, we only reduce the size from the greater of width/height to THUMBNAIL_MAX_SIZE,
	//   and scale the lesser side proportionately so the aspect ratio is maintained
	private byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (bitmap != null) {
		
			if (bitmap.getWidth() > THUMBNAIL_MAX_SIZE || bitmap.getHeight() > THUMBNAIL_MAX_SIZE) {
				int desiredWidth;
				int desiredHeight;
				// Worked cases: 400x200 gives ratio 2.0 and a 128x64 result; 200x400 gives ratio
				// 0.5 and 64x128; a square image takes the else branch and becomes 128x128.
				float ratio = (0f + bitmap.getWidth()) / bitmap.getHeight();
				if (ratio > 1) {
					desiredWidth = THUMBNAIL_MAX_SIZE;
					desiredHeight = (int) (THUMBNAIL_MAX_SIZE / ratio);
				} else  {
					desiredHeight = THUMBNAIL_MAX_SIZE;
					desiredWidth = (int) (THUMBNAIL_MAX_SIZE * ratio);
				}
	
				// Guards very thin images: 1000x5 gives ratio 200 and height (int) 0.64 = 0, so
				// such a bitmap is saved unscaled.
				if (desiredWidth > 0 && desiredHeight > 0) {
					bitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
				}
			}	
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
		return baos.toByteArray();	
	}

	private String photoFilePath(URI photoUri) {
		String uri = photoUri.toString();
		String filename = 
				uri.replace(":", "_").
					replace("/", "_").
						replace("?", "_").
							replace("=", "_");
		String filePath = String.format("%s.png", filename);
		Log.d(TAG, String.format("photoFilePath: Desired filePath is %s", filePath));
		return filePath;
	}

	public MLSConfig getConfig() {
		return (MLSConfig) LolayPreferences.getObject(preferences, configKey);
	}

	public void setConfig(MLSConfig config) {
		LolayPreferences.setObject(preferences, config, configKey);
	}

	public int getLaunchCount() {
    	// Defaults to 0 when no launch count has been saved.
    	return preferences.getInt(launchCountKey, 0);
	}

	public void setLaunchCount(int launchCount) {
		Log.d(TAG, String.format("setLaunchCount: enter launchCount=%d", launchCount));
		Editor editor = preferences.edit();
		editor.putInt(launchCountKey, launchCount);
		editor.commit();
	}

	/**
	 * Keeps history most recent first with no duplicates: a stored request that is equal by
	 * equals() is removed, the new one is put at index 0, and the whole list is saved again; for
	 * example, [B, A] plus A becomes [A, B].
	 */
	public void addSearchRequest(MLSSearchRequest searchRequest) {
		Log.d(TAG, String.format("addSearchRequest: enter request=%s", searchRequest));
		@SuppressWarnings("unchecked")
		List<MLSSearchRequest> searchRequests = (List<MLSSearchRequest>) LolayPreferences.getObject(preferences, searchRequestsKey);
		if (searchRequests == null) {
			searchRequests = new ArrayList<MLSSearchRequest>(1);
		} else if (searchRequests.contains(searchRequest)) {
			searchRequests.remove(searchRequests.indexOf(searchRequest));
		}
		searchRequests.add(0, searchRequest);
		LolayPreferences.setObject(preferences, (Serializable) searchRequests, searchRequestsKey);
	}
	
	public void clearSearchRequests() {
		LolayPreferences.setObject(preferences, null, searchRequestsKey);
	}
	
	@SuppressWarnings("unchecked")
	public List<MLSSearchRequest> getSearchRequests() {
		Log.d(TAG, "getSearchRequests: enter");
		List<MLSSearchRequest> searchRequests = (List<MLSSearchRequest>) LolayPreferences.getObject(preferences, searchRequestsKey);
		if (searchRequests == null) {
			// Collections.emptyList() is immutable, so when nothing is stored callers must not add
			// to the returned list.
			searchRequests = Collections.emptyList();
		}
		return searchRequests;
	}
	
	@SuppressWarnings("unchecked")
	public Map<MLSSocialType,MLSSocialConnection> getSocialConnections() {
		// Unlike getSearchRequests there is no empty default here, so callers get whatever
		// getObject returns, including null.
		Map<MLSSocialType, MLSSocialConnection> connections = (Map<MLSSocialType, MLSSocialConnection>) LolayPreferences.getObject(preferences, socialConnectionsKey);
		return connections;
	}

	public void setSocialConnections(Map<MLSSocialType, MLSSocialConnection> socialConnections) {
		// The cast needs a Serializable map implementation such as HashMap; any other map throws
		// ClassCastException here.
		LolayPreferences.setObject(preferences, (Serializable) socialConnections, socialConnectionsKey);
	}
	
	/**
	 * Not cleared by reset, unlike the wsfy, wvyp and search-people counters.
	 */
	public void setSocialFeedCount(int socialFeedCount) {
		Editor editor = preferences.edit();
		editor.putInt(socialFeedCountKey, socialFeedCount);
		editor.commit();
	}

	public int getSocialFeedCount() {
		return preferences.getInt(socialFeedCountKey, 0);
	}

	public int getWsfyCount() {
		return preferences.getInt(wsfyCountKey, 0);
	}

	public void saveWsfyCount(int subjectWsfyCount) {
		Editor editor = preferences.edit();
		editor.putInt(wsfyCountKey, subjectWsfyCount);
		editor.commit();
	}

	public int getWvypCount() {
		return preferences.getInt(wvypCountKey, 0);
	}

	public void saveWvypCount(int subjectWvypCount) {
		Editor editor = preferences.edit();
		editor.putInt(wvypCountKey, subjectWvypCount);
		editor.commit();
	}

	public boolean getQuickTourDismissed() {
		return preferences.getBoolean(quickTourDismissedKey, false);
	}

	public void saveQuickTourDismissed(boolean quicktourDismissed) {
		Editor editor = preferences.edit();
		editor.putBoolean(quickTourDismissedKey, quicktourDismissed);
		editor.commit();
	}

	public Date getUpgradeRemindMeLaterDate() {
		// With no saved date the default 0 gives the epoch, which is earlier than any real
		// reminder date.
		long dateMillis = preferences.getLong(upgradeRemindMeLaterDateKey, 0);
		return new Date(dateMillis);
	}

	public void saveUpgradeRemindMeLaterDate(Date date) {
		Editor editor = preferences.edit();
		// date must be non-null, since getTime() is called on it.
		editor.putLong(upgradeRemindMeLaterDateKey, date.getTime());
		editor.commit();
	}
	public int getSearchPeopleNewCount() {
		return preferences.getInt(searchPeopleNewCountKey, 0);
	}

	public void saveSearchPeopleNewCount(int searchPeopleNewCount) {
		Editor editor = preferences.edit();
		editor.putInt(searchPeopleNewCountKey, searchPeopleNewCount);
		editor.commit();
	}
}
