/*
 * Loads one thumbnail bitmap for a URI through the activity's application photo manager and shows
 * it in an ImageView. doInBackground stores either the bitmap or the caught exception in a map
 * under fixed keys, and onPostExecute reads that map to log the error or display the image. The
 * activity and view are held weakly, so if either has been collected the load is skipped or the
 * result dropped.
 */
package com.tortevex.android.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class GetThumbnailImageTask extends LolayAsyncTask<URI, Void, Map<String, Object>> {

  private static final String TAG = "GetThumbnailImageTask";

  private static final String BITMAP = "bitmap";

  private static final String EXCEPTION = "exception";

  /**
   * Weak references let the activity and view be garbage-collected while the task is still
   * running.
   */
  private WeakReference<MLPBaseActivity> activityReference = null;
  private WeakReference<ImageView> viewReference;

  public GetThumbnailImageTask(MLPBaseActivity activity, ImageView view) {
    this.activityReference = new WeakReference<MLPBaseActivity>(activity);
    this.viewReference = new WeakReference<ImageView>(view);
  }

  @Override
  protected Map<String, Object> doInBackground(URI... thumbnails) {
    Log.d(TAG, String.format("GetObjectThumbnailTask.doInBackground: enter arguments=%s", (thumbnails!=null?thumbnails.toString():thumbnails)));

    // Stays empty when the activity or view is gone or the URI is null, so onPostExecute finds
    // neither key and does nothing.
    Map<String, Object> results = new HashMap<String, Object>(2);
    MLPBaseActivity activity = this.activityReference.get();
    if (activity != null && viewReference.get() != null) {
      // Only the first URI is loaded; any further arguments are ignored.
      URI thumbnail = thumbnails[0];
      if (thumbnail != null) {
        try {
          Bitmap bitmap = activity.getMLPApplication().getPhotoManager().photo(thumbnail);
          results.put(BITMAP, bitmap);
        } catch (LolayException e) {
          Log.e(TAG, String.format("Error retrieving object thumbnail from %s.", (thumbnail!=null?thumbnail.toString():"null")), e);
          results.put(EXCEPTION, e);
        }
      }
    }

    return results;
  }

  @Override
  protected void onPostExecute(Map<String, Object> results) {
    Log.d(TAG, String.format("GetObjectThumbnailTask.onPostExecute: enter result=%s", results));
    super.onPostExecute(results);

    MLPBaseActivity activity = this.activityReference.get();
    if (activity != null) {
      // A stored exception takes precedence, so a bitmap is applied only when no error was
      // recorded.
      Exception exception = (Exception) results.get(EXCEPTION);
      if (exception != null) {
        LolayLog.e(TAG, "onPostExecute", "Error retrieving thumbnail", exception);
      } else {
        ImageView view = viewReference.get();
        Bitmap bitmap = (Bitmap) results.get(BITMAP);
        if (view != null && bitmap != null) {
          view.setImageBitmap(bitmap);
          // The view is made visible only once a bitmap has actually been set.
          view.setVisibility(View.VISIBLE);
        }
      }
    }

  }

}
