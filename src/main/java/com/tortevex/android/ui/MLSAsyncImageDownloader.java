/*
 * Loads images for ImageViews in the background through MLSPhotoManager. download puts a
 * PlaceholderDrawable into the view that holds a weak reference to a new BitmapDownloaderTask,
 * then runs the task through the activity. When the task ends, it sets the image only if the
 * view's drawable still points at that task, so a view reused for a later URL ignores older
 * downloads. A downloaded bitmap is scaled to fit 128×128 or copied, and the original is recycled;
 * on a LolayException the placeholder bitmap is shown instead.
 */
package com.tortevex.android.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.photo.MLSPhotoManager;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Async image downloader. Shows a placeholder in the ImageView until the image has been loaded in the background.
 */
public class MLSAsyncImageDownloader {

	private static final String TAG = "MLSAsyncImageDownloader";

	private MLSPhotoManager photoManager;

	/**
	 * One bitmap shared by every request; it is shown on failure and is never recycled.
	 */
	private Bitmap placeHolderBitmap;

	public MLSAsyncImageDownloader(MLSPhotoManager photoManager, Bitmap placeHolderBitmap) {

		this.photoManager = photoManager;
		this.placeHolderBitmap = placeHolderBitmap;
	}

	/**
	 * A null URL sets the placeholder bitmap directly. That replaces any PlaceholderDrawable, so
	 * an earlier task still running for this view no longer matches and will not overwrite it.
	 */
	public void download(URI url, ImageView imageView, MLPBaseActivity activity) {

		if (url == null) {
			imageView.setImageBitmap(placeHolderBitmap);
		}
		else {
			BitmapDownloaderTask task = new BitmapDownloaderTask(this, imageView);
			// The weak task reference in this drawable is how onPostExecute later recognizes
			// itself as the view's latest request.
			PlaceholderDrawable placeholderDrawable = new PlaceholderDrawable(task, placeHolderBitmap);
			imageView.setImageDrawable(placeholderDrawable);
			
			try {
				// The URL and placeholder become params[0] and params[1] of doInBackground. If
				// execution is rejected, the view keeps showing the placeholder drawable.
				activity.addTaskAndExecute(task, url, placeHolderBitmap);
			}
			catch (RejectedExecutionException e) {
				Log.e(TAG, "Rejected execution of download:", e);
			}
		}
	}
	
	/**
	 * Returns null for a null view, for a drawable that is not a placeholder (an image has already
	 * been set), or when the task has been collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof PlaceholderDrawable) {
				PlaceholderDrawable placeholderDrawable = (PlaceholderDrawable)drawable;
				return placeholderDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * A placeholder Drawable that will be attached to the imageView while the download is in progress.
	 * <p>
	 * Contains a reference to the actual download task, which makes sure that only the last started download
	 * process can bind its result, independently of the download finish order.
	 */
	static class PlaceholderDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the drawable does not keep the task alive; once the task is collected,
		 * getBitmapDownloaderTask returns null and no task matches the view.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public PlaceholderDrawable(BitmapDownloaderTask bitmapDownloaderTask, Bitmap placeHolderBitmap) {
			super(placeHolderBitmap);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * The actual Async Task that will asynchronously download the image.
	 * 
	 * @see LolayAsyncTask
	 */
	class BitmapDownloaderTask extends LolayAsyncTask<Object, Void, Map<String, Object>> {
		
		private static final String BITMAP = "bitmap";
		private static final String EXCEPTION = "exception";
		/**
		 * Bounds that a downloaded bitmap is scaled down to fit before it is shown.
		 */
		private static final int DEFAULT_SCALED_WIDTH = 128;
		private static final int DEFAULT_SCALED_HEIGHT = 128;
		
		/**
		 * Weak references let the view and the downloader be collected while a download is still
		 * pending.
		 */
		private final WeakReference<MLSAsyncImageDownloader> imageDownloaderReference;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(MLSAsyncImageDownloader imageDownloader, ImageView imageView) {
			imageDownloaderReference = new WeakReference<MLSAsyncImageDownloader>(imageDownloader);
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Map<String, Object> doInBackground(Object... params) {

			Log.v(TAG,	String.format("BitmapDownloaderTask.doInBackground: enter params=%s", params != null ? params.toString() : null));
			
			// The map stays empty if the downloader was collected; onPostExecute then finds no
			// bitmap and no exception and leaves the view unchanged.
			Map<String, Object> returnValues = new HashMap<String, Object>(2);

			MLSAsyncImageDownloader imageDownloader = imageDownloaderReference.get();
			if (imageDownloader != null) {
				URI uri = (URI) params[0];
				Bitmap placeHolderBitmap = (Bitmap)params[1];
				try {
					Bitmap bitmap = imageDownloader.photoManager.photo(uri);
					returnValues.put(BITMAP, bitmap);
				} catch (LolayException exception) {
					// The placeholder goes in as the bitmap alongside the exception, so the error
					// branch shows it.
					returnValues.put(EXCEPTION, exception);
					returnValues.put(BITMAP, placeHolderBitmap);
				}
				
			}
			return returnValues;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Map<String, Object> returnValues) {

			Log.v(TAG,	String.format("BitmapDownloaderTask.onPostExecute: enter result=%s", returnValues));
			super.onPostExecute(returnValues);
			
	        ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				
		        // Null, or another task, means the view now belongs to a different request.
		        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		        // Change bitmap only if this process is still associated with it
		        
				Bitmap bitmap  = (Bitmap)returnValues.get(BITMAP);
				Exception exception = (Exception)returnValues.get(EXCEPTION);
				
				// This branch has no recycle step, so the shared placeholder bitmap stays usable.
				if (exception != null) {
					Log.e(TAG, "BitmapDownloaderTask.onPostExecute: Could not get image, default used", exception);
					if ((this == bitmapDownloaderTask) && (bitmap != null)) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					}					
				} else {
					try {
						if ((this == bitmapDownloaderTask) && (bitmap != null)) {
							try {
								
								LolayLog.d(TAG, "BitmapDownloaderTask.onPostExecute", "Setting bitmap on imageView");
								
								Bitmap imageBitmap = null;
								int originalWidth = bitmap.getWidth();
								int originalHeight = bitmap.getHeight();
								
								// Example: 512×256 has ratio 2.0, giving 128×64; 200×400 has ratio
								// 0.5, giving 64×128. Bitmaps within 128×128 on both sides are
								// only copied.
								if (originalWidth > DEFAULT_SCALED_WIDTH || originalHeight > DEFAULT_SCALED_HEIGHT) {
									
									int newWidth;
									int newHeight;

									float aspectRatio = (float)originalWidth/(float)originalHeight;
									if (aspectRatio > 1) {
										newWidth = DEFAULT_SCALED_WIDTH;
										newHeight = (int)((float)DEFAULT_SCALED_HEIGHT/aspectRatio);
									}
									else {
										newWidth = (int)((float)DEFAULT_SCALED_WIDTH * aspectRatio);
										newHeight = DEFAULT_SCALED_HEIGHT;  
									}
									
									LolayLog.d(TAG, "BitmapDownloaderTask.onPostExecute", "Scaling bitmap to width of %d and height of %d", newWidth, newHeight);
									
									// An extreme ratio can round one side to zero; for example,
									// 1000×5 gives a height of (int)0.64 = 0, so it falls back to
									// a full-size copy.
									if (newHeight > 0 && newWidth > 0) {
										imageBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
									}
									else {
										imageBitmap = copyBitmap(bitmap);
									}
								}
								else {
									// Copied because the original is recycled in the finally block
									// below.
									imageBitmap = copyBitmap(bitmap);
								}

								if (imageBitmap != null) {
									imageView.setImageBitmap(imageBitmap);
									imageView.setVisibility(View.VISIBLE);
								}
							}
							catch (Exception e) {
								LolayLog.e(TAG, "BitmapDownloaderTask.onPostExecute", "Error setting bitmap on imageView", e);
							}
						}
					}
					finally {
						// The ImageView gets a copy or a scaled bitmap, so the downloaded one can go.
						if (bitmap != null) {
							// This also runs when the task no longer owns the view or scaling
							// threw, so a stale download still frees its bitmap.
							bitmap.recycle();
						}
					}
				}
			}
		}
		
		/**
		 * Returns null for null input. A bitmap whose config is not reported falls back to
		 * ARGB_8888, and the copy is mutable.
		 */
		private Bitmap copyBitmap(Bitmap bitmap) {
			
			Bitmap newBitmap; 
			
			if (bitmap == null) {
				newBitmap = null;
			}
			else {
				
				Bitmap.Config config = bitmap.getConfig();
				if (config == null) {
					config = Bitmap.Config.ARGB_8888;
				}
				newBitmap = bitmap.copy(config, true);
			}
			
			return newBitmap;
		}
		
	}
}
