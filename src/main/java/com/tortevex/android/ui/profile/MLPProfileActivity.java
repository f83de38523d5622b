package com.tortevex.android.ui.profile;

import android.os.Bundle;

import com.tortevex.android.ui.MLPBaseActivity;

/**
 * Defers to the base class only; no layout is set here.
 */
public class MLPProfileActivity extends MLPBaseActivity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
