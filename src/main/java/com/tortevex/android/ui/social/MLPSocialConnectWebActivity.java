/*
 * Shows a web page for connecting a social network account and watches its navigation for the end
 * of the flow. The start intent carries the page URI and network type as serializable extras.
 * onCreate loads the URI in a JavaScript-enabled WebView and picks the title from the type. When
 * the page navigates to a URL with the app's prefix, a ConnectedTask reports the type as connected
 * off the UI thread. It then starts an application refresh and finishes with OK or CANCELED.
 */
package com.tortevex.android.ui.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;

public class MLPSocialConnectWebActivity extends MLPBaseActivity {
	private static final String TAG = MLPSocialConnectWebActivity.class.getSimpleName();
	public static final String TARGET_EXTRA = "target";
	public static final String TYPE_EXTRA = "type";
    
    /**
     * Null arguments are left out of the intent, so onCreate reads null for them and skips loading
     * the page or setting the title.
     */
    public static Intent createStartActivityIntent(Context context, URI target, MLSSocialType type) {
    		Intent intent = new Intent(context.getApplicationContext(), MLPSocialConnectWebActivity.class);
    		if (target != null) {
    			intent.putExtra(TARGET_EXTRA, target);
    		}
    		if (type != null) {
    			intent.putExtra(TYPE_EXTRA, type);
    		}
    		return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LolayLog.d(TAG, "onCreate", "enter");
        super.onCreate(savedInstanceState);
        
		// Window features must be requested before setContentView; requesting them afterwards
		// makes the platform throw.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.mlp_social_setup_web);
        WebView webView = (WebView) this.findViewById(R.id.mlp_social_setup_web_view);
        WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);

		MLSSocialType type = null;
		Intent intent = this.getIntent();
		if (intent != null) {
			URI target = (URI) this.getIntent().getSerializableExtra(TARGET_EXTRA);
			if (target != null) {
				webView.loadUrl(target.toASCIIString());
			}
			
			type = (MLSSocialType) this.getIntent().getSerializableExtra(TYPE_EXTRA);
			// Stays 0 when the type is missing or unrecognised, and then the title text is never
			// made visible.
			int title = 0;
			if (type != null) {
				if (type.equals(MLSSocialType.FACEBOOK)) {
					title = R.string.facebook;
				} else if (type.equals(MLSSocialType.TWITTER)) {
					title = R.string.twitter;
				} else if (type.equals(MLSSocialType.LINKED_IN)) {
					title = R.string.linkedIn;
				}
			}
			
			if (title != 0) {
				setTitleText(title);
				setTitleTextVisibility(View.VISIBLE);
			}
		}
        
	    setTitleBackButtonVisibility(View.VISIBLE);
	    
	    // Copied into a final local so the anonymous WebViewClient can capture it.
	    final MLSSocialType finalType = type;
	    
        webView.setWebViewClient(new WebViewClient() {
        		@Override
        		public boolean shouldOverrideUrlLoading(WebView view, String url)  
        		{  
        			// The check is a plain prefix match on the URL string. Returning false lets
        			// the WebView load every other URL itself, while true stops navigation to the
        			// matching one.
        			boolean handled = false;  
        			// A redirect to the app's own scheme marks the end of the connect flow
        			if (url.startsWith("mylife")) {  
        				addTaskAndExecute(new ConnectedTask(MLPSocialConnectWebActivity.this), finalType);
        				handled = true;  
        			}  
        			return handled;
        		}
        });
        
    }
    
    @Override
    protected void onResume() {
        LolayLog.d(TAG, "onResume", "enter");
        super.onResume();
        this.getMLPApplication().getTracker().logPage("Android: Social: Web Connect");
    }
    
    private class ConnectedTask extends LolayAsyncTask<MLSSocialType, Void, Exception> {
		private WeakReference<MLPSocialConnectWebActivity> activityReference;
		private WeakReference<MLPApplication> applicationReference;
		
		public ConnectedTask(MLPSocialConnectWebActivity activity) {
			super();
			this.activityReference = new WeakReference<MLPSocialConnectWebActivity>(activity);
			this.applicationReference = new WeakReference<MLPApplication>(activity.getMLPApplication());
		}
		
		@Override
		protected Exception doInBackground(MLSSocialType... params) {
			// This is finalType, which is null when the intent carried no type; then connected is
			// skipped and null is returned, which counts as success.
			MLSSocialType type = params[0];
			
			MLPApplication application = this.applicationReference.get();

			if (type != null && application != null) {
				try {
					application.getSocialManager().connected(type);
				} catch (LolayException e) {
					return e;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception exception) {
			LolayLog.d(TAG, "ConnectedTask.onPostExecute", "enter");
			super.onPostExecute(exception);

			MLPApplication application = this.applicationReference.get();
			// The error is reported, but the refresh and finish below still run, with CANCELED as
			// the result.
			if (exception != null && application != null){
				application.handleException(exception);
			}
			
			MLPSocialConnectWebActivity activity = this.activityReference.get();
			if (activity != null) {
				MLPSocialConnectWebActivity.this.getMLPApplication().refreshAsync(activity);
				activity.setResult(exception == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
				activity.finish();
			}
		}
	}
}
