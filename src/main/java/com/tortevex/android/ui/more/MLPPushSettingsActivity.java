/*
 * Lets the user switch push notifications on or off with two radio buttons, applying each change
 * to the push library at once. The buttons start from the push library's current enabled state.
 */
package com.tortevex.android.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.urbanairship.push.PushManager;

public class MLPPushSettingsActivity extends MLPBaseActivity {

	private static final String TAG = MLPPushSettingsActivity.class.getSimpleName();

    private RadioButton enabledRadioButton;
    private RadioButton disabledRadioButton;
    private RadioGroup radioGroup;

    /**
     * Only MLPMoreActivity can build the start intent, using its application context.
     */
    public static Intent createStartActivityIntent(MLPMoreActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), MLPPushSettingsActivity.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mlp_push_settings);
		
		setTitleText(R.string.mlp_push_settings);
        setTitleTextVisibility(View.VISIBLE);
        setTitleBackButtonVisibility(View.VISIBLE);

        radioGroup = (RadioGroup) findViewById(R.id.push_settings_radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the enabled button disables push.
                if (checkedId == R.id.enabled) {
                    PushManager.enablePush();
                }

                else {
                    PushManager.disablePush();
                }
            }
        });

        enabledRadioButton = (RadioButton) findViewById(R.id.enabled);
        disabledRadioButton = (RadioButton) findViewById(R.id.disabled);

        // The listener is attached before this, so checking the starting button fires it once and
        // re-applies the current state.
        if (PushManager.shared().getPreferences().isPushEnabled()) {
            enabledRadioButton.setChecked(true);
        }
        else {
            disabledRadioButton.setChecked(true);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		getMLPApplication().getTracker().logPage("Android: Push Settings");
	}
	
	@Override
	public void onTitleButton1Clicked(View view) {
		Log.d(TAG, "onTitleButton1Clicked: enter");
		
		// Leaves with RESULT_CANCELED; push changes already applied by the listener stay in
		// effect.
		setResult(Activity.RESULT_CANCELED);
		finish();
    }
}
