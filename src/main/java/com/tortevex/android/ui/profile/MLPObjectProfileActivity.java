/*
 * Shows another member's profile. The starting data is a search result passed in the launching
 * intent; for MyLife or Cadillac profile types, a background task then adds the full profile, a
 * photo and two counts. onCreate binds the views and disables the message and contact buttons when
 * the viewed user is the signed-in user, or the contact button when the user is already a contact.
 * It then fills the screen through populateWithSearchProfile. GetObjectProfileTask later stores
 * the full profile and counts in the profile, wsfy and wvyp fields and calls populateWithProfile;
 * the row handlers and contact buttons read those fields afterwards. AddContactTask adds the
 * contact off the main thread and disables the add button on success.
 */
package com.tortevex.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.mail.MLSMailContact;
import com.tortevex.android.manager.mail.MLSMailContactsResponse;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.ui.GetThumbnailImageTask;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.mail.MLPMailComposeActivity;
import com.tortevex.android.ui.wsfy.MLPWsfyActivity;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MLPObjectProfileActivity extends MLPBaseActivity {

    /**
     * Intent extra key used by createStartActivityIntent, read by onCreate and overwritten by
     * populateWithProfile.
     */
    private static final String SEARCH_PROFILE_EXTRA = "search_profile";
    private static final String TAG = "MLPObjectProfile";

    private View btnSendMessage;
    private View btnAddToContacts;
    private View btnViewWebProfile;
    private View linearLayoutWhoSSearchingFor;

    private TextView tvLocation;
    private TextView tvHometown;
    private TextView tvMemberSince;
    private TextView tvWsfName;
    private TextView tvWsfyCount;
    private TextView tvPeopleSearchedFor;
    private TextView tvWvypCount;
    private TextView tvPeopleViewed;
    private TextView tvNameAge;

    private ImageView imgProfilePhoto;
    private ImageView logoImage;

    /**
     * Full profile. It stays null until GetObjectProfileTask succeeds, which can only happen for
     * MyLife or Cadillac types; getMailContact falls back to objectSearchProfile while it is null.
     */
    private MLSProfile profile;
    private MLSSearchProfile objectSearchProfile;
    private Button sendMessageButton;
    private Button addToContactsButton;
    /**
     * Counts delivered by GetObjectProfileTask and forwarded to the wsfy screen; both are null
     * until that task completes.
     */
    private Integer wvyp;
    private Integer wsfy;

    /**
     * Builds the intent on the application context. A null searchProfile adds no extra, so the
     * started activity finishes in onCreate without showing anything.
     */
    public static Intent createStartActivityIntent(Context ctx, MLSSearchProfile searchProfile) {
        Intent intent = new Intent(ctx.getApplicationContext(),
                MLPObjectProfileActivity.class);
        if (searchProfile != null) {
            intent.putExtra(SEARCH_PROFILE_EXTRA, searchProfile);
        }
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mlp_object_profile);

        // Without the extra the activity finishes at once, and no views are bound.
        objectSearchProfile = (MLSSearchProfile) getIntent().getSerializableExtra(SEARCH_PROFILE_EXTRA);
        if (objectSearchProfile == null) {
            finish();
        } else {
            tvLocation = (TextView) findViewById(R.id.tvLocationLabel);
            tvNameAge = (TextView) findViewById(R.id.tvNameAge);
            tvHometown = (TextView) findViewById(R.id.tvHometownLabel);
            tvMemberSince = (TextView) findViewById(R.id.tvMemberSinceLabel);

            imgProfilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
            logoImage = (ImageView) findViewById(R.id.logo_image);

            // Only these three source strings show a logo; any other value, or null, leaves the
            // logo as the layout defines it.
            if (objectSearchProfile.getSource() != null) {
		if (objectSearchProfile.getSource().equals("linkedin")) {
                    logoImage.setVisibility(View.VISIBLE);
                    logoImage.setImageResource(R.drawable.mlp_linkedin_small);
                } else if (objectSearchProfile.getSource().equals("facebook")) {
                    logoImage.setVisibility(View.VISIBLE);
                    logoImage.setImageResource(R.drawable.mlp_facebook_small);
                } else if (objectSearchProfile.getSource().equals("myspace")) {
                    logoImage.setVisibility(View.VISIBLE);
                    logoImage.setImageResource(R.drawable.mlp_myspace_small);
                } 
            }
    
            btnSendMessage = findViewById(R.id.btnSendMessage);
            btnAddToContacts = findViewById(R.id.btnAddToContacts);
            btnViewWebProfile = findViewById(R.id.btnViewWebProfile);

            linearLayoutWhoSSearchingFor = findViewById(R.id.linearLayoutWhoSSearchingFor);

            tvWsfName = (TextView) findViewById(R.id.tvWsfName);
            tvWsfyCount = (TextView) findViewById(R.id.tvWsfyCount);
            tvPeopleSearchedFor = (TextView) findViewById(R.id.tvPeopleSearchedFor);
            tvWvypCount = (TextView) findViewById(R.id.tvWvypCount);
            tvPeopleViewed = (TextView) findViewById(R.id.tvPeopleViewed);

            // These are the same views as btnSendMessage and btnAddToContacts, cast to Button for
            // toggleSubmitButton and setEnabled.
            sendMessageButton = (Button) findViewById(R.id.btnSendMessage);
            addToContactsButton = (Button) findViewById(R.id.btnAddToContacts);

            // Viewing one's own profile disables both actions, comparing the signed-in user id
            // with the search profile's user id.
            long subjectUserId = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();
            if (subjectUserId == objectSearchProfile.getUserId()) {
                toggleSubmitButton(sendMessageButton, false);
                toggleSubmitButton(addToContactsButton, false);
            }

            // The user may have already added this contact as a friend. Check and disable add to contacts button if so
            MLSMailContactsResponse subjectContacts = null;
            try {
                // This runs on the main thread during onCreate. A failure is only logged, and the
                // add button then stays enabled as though no contact matched.
                subjectContacts = getMLPApplication().getMailManager().subjectRecipients();
            } catch (LolayException e) {
                Log.w(TAG, "An exception occurred while retrieving subject contacts.", e);
            }

            if (subjectContacts != null && subjectContacts.getContacts() != null) {
                for (MLSMailContact contact : subjectContacts.getContacts()) {
                    // The match compares the contact's usernum with getReunionId, whereas the
                    // own-profile check above uses getUserId.
                    if (contact.getUsernum() == objectSearchProfile.getReunionId()) {
                        // Yes, this is already a contact. Disable add contacts button.
                        addToContactsButton.setEnabled(false);
                        break;
                    }
                }
            }

            // Fills the views from the search result first, so the screen has content before any
            // background task returns.
            populateWithSearchProfile(objectSearchProfile);

            MLSProfileType profileType = objectSearchProfile.getProfileType();
            LolayLog.d(TAG, "onCreate","ProfileType from search profile: %s", profileType);
            if (objectSearchProfile.getThumbnail() != null) {
                // Loads the thumbnail into the photo view; populateWithProfile may later replace
                // it with the medium-size photo.
                addTaskAndExecute(new GetThumbnailImageTask(this, imgProfilePhoto), objectSearchProfile.getThumbnail());
            }

            // Only these two types have a full profile to fetch. Other profiles keep the search
            // view, with the web profile button when a URL exists.
            if ( profileType == MLSProfileType.MyLife || profileType == MLSProfileType.Cadillac ) {
                LolayLog.d(TAG, "onCreate", "Launching GetObjectProfileTask to retrieve full profile for %s", objectSearchProfile);
                // Launch task to populate rest of the data from the object profile.
                addTaskAndExecute(new GetObjectProfileTask(this),objectSearchProfile);
            }

            // The title uses the search profile's name; setTitle in the populate methods does not
            // replace this text.
            setTitleText(objectSearchProfile.getFullName());
            setTitleTextVisibility(View.VISIBLE);
            setTitleBackButtonVisibility(View.VISIBLE);
        }
    }

    protected void onResume() {
        super.onResume();
         // Logs a page view on every resume, including returns from the wsfy and compose screens.
         getMLPApplication().getTracker().logPage("Android: Profile");
    } 

    /**
     * Called from GetObjectProfileTask.onPostExecute with the fetched data. Its first step
     * replaces the launching intent's extra with the full profile.
     */
    private void populateWithProfile(MLSProfile profile, Bitmap userPhoto, int wsfyCount, int wvypCount) {
        getIntent().putExtra(SEARCH_PROFILE_EXTRA, profile);
        String fullName = profile.getFullName();

        String firstName = profile.getFirstName();
        setTitle(fullName);
        tvLocation.setText(getLocationText(profile.getCityState()));
        tvNameAge.setText(profile.getFullNameAge());
        tvHometown.setText(getHometownText(profile.getHomeCityState()));

        // A missing creation date still goes through getMemberSinceText with null, the same call
        // the search view makes.
        if (profile.getDateCreated() != null) {
            tvMemberSince.setText(getMemberSinceText(MLPUtility.formatMdYYYY(profile.getDateCreated())));
        } else {
            tvMemberSince.setText(getMemberSinceText(null));
        }

        // A null photo (fetch failed or no medium URL) keeps whatever the thumbnail task loaded.
        if (userPhoto != null) {
            imgProfilePhoto.setImageBitmap(userPhoto);
        }

        MLSProfileType profileType = profile.getProfileType();
        LolayLog.d(TAG, "populateWithProfile","ProfileType from full profile: %s", profileType);
        // Other is only logged here, and the views keep what populateWithSearchProfile set.
        if (MLSProfileType.Other == profileType) {
            Log.w(getTag(), "Something went wrong, not expecting Other profile type here");
        } else if (profileType == MLSProfileType.MyLife || profileType == MLSProfileType.Cadillac) {
            btnAddToContacts.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            linearLayoutWhoSSearchingFor.setVisibility(View.VISIBLE);
            btnViewWebProfile.setVisibility(View.GONE);

            String whoSearched = getResources().getString(R.string.wsfName, firstName);
            tvWsfName.setText(whoSearched);
            tvWsfyCount.setText(String.valueOf(wsfyCount));

            String peopleSearched = getResources().getString(R.string.peopleSearchedFor, firstName);
            tvPeopleSearchedFor.setText(peopleSearched);
            tvWvypCount.setText(String.valueOf(wvypCount));

            String peopleViewed = getResources().getString(R.string.peopleViewed, firstName);
            tvPeopleViewed.setText(peopleViewed);

        }
    }

    /**
     * A search result carries no hometown or creation date, so those helpers receive null.
     */
    private void populateWithSearchProfile(MLSSearchProfile profile) {
        String fullName = profile.getFullName();
        String firstName = profile.getFirstName();
        setTitle(fullName);

        tvLocation.setText(getLocationText(profile.getCityState()));
        tvHometown.setText(getHometownText(null));

        tvMemberSince.setText(getMemberSinceText(null));
        tvNameAge.setText(profile.getFullNameAge());

        MLSProfileType profileType = profile.getProfileType();
        // Other profiles get no messaging, contact or searching section. The web profile button
        // appears only when the profile has a URL.
        if (MLSProfileType.Other == profileType) {
            btnAddToContacts.setVisibility(View.GONE);
            btnSendMessage.setVisibility(View.GONE);
            linearLayoutWhoSSearchingFor.setVisibility(View.GONE);

            final URI url = profile.getUrl();
            if (url != null) {
                btnViewWebProfile.setVisibility(View.VISIBLE);
                btnViewWebProfile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Hands the URL to the system with ACTION_VIEW, converting java.net.URI to
                        // android.net.Uri through its string form.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url.toString());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            } else {
                btnViewWebProfile.setVisibility(View.GONE);
            }
        }

        // Shows the message and contact buttons but keeps the searching section hidden until
        // populateWithProfile has counts to show.
        if (profileType == MLSProfileType.MyLife || profileType == MLSProfileType.Cadillac) {
            btnAddToContacts.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnViewWebProfile.setVisibility(View.GONE);
            linearLayoutWhoSSearchingFor.setVisibility(View.GONE);
        }
    }

    /**
     * Layout click handler for the searched-for row; opens the wsfy screen in wsfy mode.
     */
    public void wsfyRowPressed(View view) {
        startWsfyAcvitityForObject(false);
    }

    /**
     * Layout click handler for the viewed-profile row; opens the same screen in wvyp mode.
     */
    public void wvypRowPressed(View view) {
        startWsfyAcvitityForObject(true);
    }

    /**
     * Fetches the full profile, photo and counts in the background and returns them in a map keyed
     * by the constants below. An error is placed under EXCEPTION instead of being thrown, so
     * onPostExecute can report it on the main thread.
     */
    private class GetObjectProfileTask extends LolayAsyncTask<MLSSearchProfile,Void,Map<String,Object>> {

        private static final String PROFILE = "profile";
        private static final String EXCEPTION = "exception";
        private static final String WSFY = "wsfy";
        private static final String WVYP = "wvyp";
        private static final String PHOTO = "photo";

        /**
         * Checked in both phases. When the reference is cleared, doInBackground returns an empty
         * map and onPostExecute does nothing.
         */
        private WeakReference<MLPObjectProfileActivity> activityReference = null;

        public GetObjectProfileTask(MLPObjectProfileActivity activity) {
            activityReference = new WeakReference<MLPObjectProfileActivity>(activity);
        }

        @Override
        protected Map<String,Object> doInBackground(MLSSearchProfile... arguments) {
            Log.d(TAG, String.format("GetObjectProfileTask.doInBackground: enter arguments=%s", arguments != null ? arguments.toString() : arguments));
            // Capacity 5 matches the five possible keys.
            Map<String,Object> result = new HashMap<String,Object>(5);

            MLPBaseActivity activity = activityReference.get();
            if (activity != null) {
                // Only the first argument is read; onCreate always passes exactly one search
                // profile.
                MLSSearchProfile searchProfile = arguments[0];
                long userId = searchProfile.getUserId();
                MLSProfileType profileType = searchProfile.getProfileType();

                try {
                    // First get profile
                    MLSProfile profile = getMLPApplication().getProfileManager().objectProfile(userId,profileType);
                    // A null profile becomes a server-type LolayException with a user-facing
                    // message. It is returned alone, so no photo or counts are fetched.
                    if(profile == null) {
                        LolayException lolayException = getMLPApplication().getErrorManager().createException(
                                MLSErrorType.Server.getCode(),
                                "This profile is currently unavailable. Please sign up to view other MyLife profiles.");
                        result.put(EXCEPTION,lolayException);
                        return result;
                    }

                    result.put(PROFILE,profile);

                    if (profile.getPhoto() != null) {
                        URI mediaUri = profile.getPhoto().getMediumUrl();
                        if (mediaUri != null) {
                            // A photo failure is only logged. PHOTO is then absent, the post step
                            // reads null, and the thumbnail remains.
                            try {
                                Bitmap photo = getMLPApplication().getPhotoManager().photo(profile.getPhoto().getMediumUrl());
                                result.put(PHOTO, photo);
                            } catch (LolayException e) {
                                LolayLog.e(TAG, "GetObjectProfileTask.doInBackground", "Error retrieving object profile photo at url: %s", profile.getPhoto().getMediumUrl());
                            }
	                }
                    }

                    // Now get other data
                    result.put(WSFY,getMLPApplication().getProfileManager().objectWsfyCountWithProfile(profile));
                    // The wsfy count is computed from the full profile and the wvyp count from its
                    // user id. A failure in either jumps to the catch below, leaving PROFILE (and
                    // maybe PHOTO) in the map beside EXCEPTION.
                    result.put(WVYP,getMLPApplication().getProfileManager().objectWvypCountWithUserId(profile.getUserId()));
                } catch (LolayException e) {
                    // Any LolayException from the profile or count calls is logged and stored, not
                    // rethrown.
                    Log.e(getTag(),String.format("Error retrieving object profile for %d of type %s ",userId,profileType),e);
                    result.put(EXCEPTION,e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String,Object> result) {
            Log.d(TAG,String.format("GetObjectProfileTask.onPostExecute: enter result=%s",result));
            super.onPostExecute(result);

            MLPObjectProfileActivity activity = activityReference.get();
            if (activity != null) {
                // EXCEPTION takes priority: when present, only handleException runs and the other
                // entries are ignored.
                Exception e = (Exception) result.get(EXCEPTION);
                if (e != null) {
                    handleException(e);
                } else {
                    // Stores the results on the activity before populating, so the row handlers
                    // and contact buttons afterwards use the full data.
                    activity.profile = (MLSProfile)result.get(PROFILE);
		    
		    Bitmap photo = (Bitmap)result.get(PHOTO);

                    activity.wsfy = (Integer)result.get(WSFY);
                    activity.wvyp = (Integer)result.get(WVYP);
                    activity.populateWithProfile(profile,photo,wsfy,wvyp);
                }
            }
        }
    }

    /**
     * Passes the current fields as they stand. Before GetObjectProfileTask completes, or for
     * non-MyLife types, profile and the counts are still null.
     */
    private void startWsfyAcvitityForObject(boolean wvypMode) {
        Intent intent = MLPWsfyActivity.createStartActivityIntent(this,profile,wsfy,wvyp,wvypMode);
        startActivity(intent);
    }

    /**
     * Layout click handler. The owner is the signed-in user; the contact is built from whichever
     * profile is available, then added in the background.
     */
    public void addContactPressed(View v) {
        long ownerUsernum = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();
        MLSMailContact contact = getMailContact(ownerUsernum, profile, objectSearchProfile);
        addTaskAndExecute(new AddContactTask(this), contact);
    }

    /**
     * Prefers the full profile when it has loaded and otherwise uses the search result. Both
     * branches take the id from getUserId.
     */
    private MLSMailContact getMailContact(long ownerUsernum, MLSProfile profile, MLSSearchProfile searchProfile) {
        MLSMailContact contact = null;

        if (profile != null) {
            contact = new MLSMailContact(ownerUsernum, profile.getUserId(), profile.getFirstName(), profile.getLastName());
        } else {
            contact = new MLSMailContact(ownerUsernum, searchProfile.getUserId(), searchProfile.getFirstName(), searchProfile.getLastName());
        }
        return contact;
    }

    /**
     * Layout click handler that only opens the compose screen for this contact; nothing is sent
     * from here.
     */
    public void sendMessagePressed(View v) {
        long ownerUsernum = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();
        MLSMailContact contact = getMailContact(ownerUsernum, profile, objectSearchProfile);
        Intent intent = MLPMailComposeActivity.createStartActivityIntent(this, contact);
        startActivity(intent);
    }

    /**
     * Adds a contact in the background. A failure is kept in the field e, because doInBackground
     * cannot touch the UI, and is reported in onPostExecute.
     */
    private class AddContactTask extends LolayAsyncTask<MLSMailContact, Void, Void> {

        private WeakReference<MLPBaseActivity> activityWeakRef;
        private LolayException e;

        public AddContactTask(MLPBaseActivity activity) {
            activityWeakRef = new WeakReference<MLPBaseActivity>(activity);
        }

        @Override
        protected Void doInBackground(MLSMailContact... mlsMailContacts) {
            MLSMailContact contact = mlsMailContacts[0];
            try {
                // Only the first contact passed is added; addContactPressed always passes one.
                getMLPApplication().getMailManager().addContact(contact);
            } catch (LolayException e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            final MLPBaseActivity activity = activityWeakRef.get();
	    // On error the base activity's handleException reports it. On success a toast is shown and
	    // the add button is disabled, so the same contact is not added twice.
	    if (e != null) {
	        activity.handleException(e);
	    } else {
	        // Display toast successful message
	        Toast.makeText(activity,
                        activity.getString(R.string.add_contact_successful), Toast.LENGTH_LONG).show();

                // After a successful add contact call, disable the button so that the user doesn't send a command to add a contact more than once
                btnAddToContacts.setEnabled(false);
	    }
        }

    }

}
