/*
 * Splash screen that MLPMainActivity starts with request code 12 and also finishes from there. It
 * only inflates its layout, logs a page view on each resume, and sets the window's pixel format
 * once it is attached.
 */
package com.tortevex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.lolay.android.log.LolayLog;

public class MLPSplashscreenActivity extends MLPBaseActivity {

	private static final String TAG = MLPSplashscreenActivity.class.getSimpleName();
	
    public static Intent createStartActivityIntent(Context context) {
    	
    	// Built from the application context.
    	Intent intent = new Intent(context.getApplicationContext(), MLPSplashscreenActivity.class);

		return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		LolayLog.d(TAG, "onResume", "enter");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_splashscreen);
	}

	@Override
	protected void onResume() {
		
		LolayLog.d(TAG, "onResume", "enter");

		super.onResume();

		getMLPApplication().getTracker().logPage("Android: Splash");
	}		
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	    Window window = getWindow();
	    // Uses a 32-bit RGBA window format; this is set once the window is attached.
	    window.setFormat(PixelFormat.RGBA_8888);	    
	}
	
	
}
