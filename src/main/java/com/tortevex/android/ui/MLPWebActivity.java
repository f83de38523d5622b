/*
 * Shows one web page in a WebView with JavaScript enabled. Callers put a URI and an optional title
 * into the intent through createStartActivityIntent, and onCreate loads that URI and shows the
 * title in the title bar. A WebViewClient keeps link clicks in the same view and changes the app's
 * shared progress count as pages start, finish or fail. The title bar's back button is always
 * shown.
 */
package com.tortevex.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lolay.android.log.LolayLog;

import java.net.URI;

/**
 * Shows a web page.
 */
public class MLPWebActivity extends MLPBaseActivity {

	private static final String TAG = LolayLog.buildTag(MLPWebActivity.class);

	public static final String TARGET_EXTRA = "target";

	public static final String TITLE_EXTRA = "title";

	/**
	 * Each extra is added only when non-null, and onCreate skips the ones that are missing. The
	 * URI is stored as a Serializable and read back with getSerializableExtra.
	 */
	public static Intent createStartActivityIntent(Context context, URI target, String title) {

		Intent intent = new Intent(context.getApplicationContext(), MLPWebActivity.class);

		if (target != null) {
			intent.putExtra(TARGET_EXTRA, target);
		}

		if (title != null) {
			intent.putExtra(TITLE_EXTRA, title);			
		}

		return intent;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
		
		LolayLog.d(TAG, "onCreate", "enter");

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to come first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); // Progress indicator in the title bar.
        setContentView(R.layout.mlp_web);
        
        WebView webView = (WebView)findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
        	
        	URI target = (URI)intent.getSerializableExtra(TARGET_EXTRA);
        	if (target != null) {
        	    // toASCIIString percent-encodes any non-ASCII characters, so the WebView gets a
        	    // pure-ASCII URL.
        	    webView.loadUrl(target.toASCIIString());        	
            }
        	
        	String title = intent.getStringExtra(TITLE_EXTRA);
        	if (title != null) {
        		setTitleText(title);
        		setTitleTextVisibility(View.VISIBLE);
        	}
        	
            // onPageStarted increments the shared progress count, and onPageFinished and
            // onReceivedError each decrement it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	
                	LolayLog.d(TAG, "shouldOverrideUrlLoading", "enter url=%s", url);
                    
                    getMLPApplication().getProgressManager().decrementCount();                    
                	
                	view.loadUrl(url);
                    // Loading the URL here and returning true keeps the navigation in this WebView
                    // instead of handing it to another app.
                    return true;
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                	
                	LolayLog.d(TAG, "onPageStarted", "enter");
                	
                	getMLPApplication().getProgressManager().incrementCount();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                	
                	LolayLog.d(TAG, "onPageFinished", "enter");
                	
                	getMLPApplication().getProgressManager().decrementCount();
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                	LolayLog.d(TAG, "onReceivedError", "enter");
                	
                	getMLPApplication().getProgressManager().decrementCount();
                }
            });
        }

        setTitleBackButtonVisibility(View.VISIBLE);
    }

	@Override
	protected void onResume() {
		
		LolayLog.d(TAG, "onResume", "enter");

		super.onResume();
		// A page view is logged on every resume, not only on the first.
		getMLPApplication().getTracker().logPage("Android: Web");
	}
}
