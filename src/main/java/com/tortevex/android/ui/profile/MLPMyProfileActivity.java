/*
 * Hub screen for the user's own profile. It shows a name-and-age header and opens the general,
 * home and work edit screens, social setup and the public profile view. It also handles changing
 * the profile photo. While resumed, a broadcast receiver listens for Login, Logout and Refresh and
 * re-runs handleItems. handleItems shows the public-profile section only for a logged-in user and
 * redraws the header. A picked or captured photo returns with request code 17, is decoded and is
 * uploaded by the base class's SavePhotoTask.
 */
package com.tortevex.android.ui.profile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.social.MLPSocialSetupActivity;

import java.io.IOException;

public class MLPMyProfileActivity extends MLPBaseActivity {

    private final static String TAG = MLPMyProfileActivity.class.getSimpleName();

    private BroadcastReceiver receiver = null;

    private TextView tvHeader;

    public static Intent createStartActivityIntent(final Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MLPMyProfileActivity.class);
        return intent;
    }

    private void handleItems() {
        if (isLoggedIn()) {
            viewSetVisibility(R.id.mlp_myprofile_edit_public_layout, View.VISIBLE);
        } else {
            viewSetVisibility(R.id.mlp_myprofile_edit_public_layout, View.GONE);
        }

        updateHeader();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "entering...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_profile_myprofile);
        setTitleText(R.string.mlp_my_profile);
        setTitleTextVisibility(View.VISIBLE);
        setTitleBackButtonVisibility(View.VISIBLE);
        updateHeader();
    }

    /**
     * The header is left unchanged when the store has no profile yet; it is redrawn on creation
     * and on every handleItems call.
     */
    private void updateHeader() {
        MLSProfile profile = getMLPApplication().getStoreManager().getProfile();
        if (profile != null) {
            tvHeader = (TextView) findViewById(R.id.tvHeader);
            tvHeader.setText(profile.getFullNameAge());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMLPApplication().getTracker().logPage("Android: My Profile");

        // A new receiver is made on every resume and registered under three filters. The single
        // unregisterReceiver in onPause removes all three, so registering here and unregistering
        // in onPause must stay paired.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleItems();
            }
        };

        registerReceiver(receiver, new IntentFilter("Login"));
        registerReceiver(receiver, new IntentFilter("Logout"));
        registerReceiver(receiver, new IntentFilter("Refresh"));
        // Runs once directly, because broadcasts sent while the screen was paused were not
        // received.
        handleItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        receiver = null;
    }

    public void editGeneralInfoPressed(final View view) {
        Intent intent = new Intent(getApplicationContext(), MLPGeneralInfoActivity.class);
        startActivity(intent);
    }

    public void editHomeInfoPressed(final View view) {
        Intent intent = new Intent(getApplicationContext(), MLPHomeContactInfoActivity.class);
        startActivity(intent);
    }

    public void editWorkInfoPressed(final View view) {
        Intent intent = new Intent(getApplicationContext(), MLPWorkContactInfoActivity.class);
        startActivity(intent);
    }

    public void editProfilePhotoPressed(final View view) {
        // photo source dialog
        showDialog(PHOTO_SOURCE_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Log.d(TAG, String.format("onCreateDialog: id=%s", id));
        Dialog dialog = super.onCreateDialog(id, bundle);
        // The base class gets the first chance to build a dialog; only when it returns null is the
        // photo source dialog built here.
        if (dialog == null) {
            switch (id) {
                case PHOTO_SOURCE_DIALOG:
                    dialog = createPhotoSourceDialog(this);
                    break;
            }
        }
        return dialog;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s", requestCode, resultCode, data));
        // Only code 17 is handled here; every other code, including 16 and 18 started from this
        // screen, goes to the base class.
        switch (requestCode) {
            // image fetched from camera or gallery
            case 17:
                // The camera may answer OK with no data after writing to photoFileUri.
                if (data != null || resultCode == RESULT_OK) {
                    // A gallery result carries a URI in data; when it does not, the image is read
                    // from photoFileUri.
                    Uri returnUri = data != null ? data.getData() : null;
                    if (returnUri == null) {
                        returnUri = photoFileUri;
                    }

                    Bitmap bitmap;
                    try {
                        // If decoding fails, the exception goes to handleException and no upload
                        // starts. The upload is tagged with the subject profile's user id.
                        bitmap = decodeCapturedImage(returnUri);
                        long usernum = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();
                        addTaskAndExecute(new MLPBaseActivity.SavePhotoTask(usernum, bitmap));

                    } catch (IOException e) {
                        Log.e(TAG, "could not find or decode the image's file.", e);
                        handleException(e);
                    }

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSocialSetupClicked(View view) {
        LolayLog.v(TAG, "onSocialSetupClicked", "enter");
        Intent intent = MLPSocialSetupActivity.createStartActivityIntent(this);
        startActivityForResult(intent, 16);
    }

    public void onViewMyPublicProfileClicked(View view) {
        LolayLog.v(TAG, "onViewMyPublicProfileClicked", "enter");
        MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
        if (profile != null) {
            Intent intent = MLPObjectProfileActivity.createStartActivityIntent(this, profile.getSearchProfile());
            startActivityForResult(intent, 18);
        }
    }
}
