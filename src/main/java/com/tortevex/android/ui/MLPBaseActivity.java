/*
 * Shared base activity for the app's screens, built on the application object returned by
 * getMLPApplication. On resume it compares the app version with the bootstrap config and raises a
 * forced or an optional upgrade dialog, and it ties a title-bar progress view to the progress
 * manager from resume until destroy. It also provides helpers that subclasses call: a date picker
 * bound to a text field, title-bar setters, a terms link, a camera-or-gallery chooser, bitmap
 * downscaling, state spinners and relative timestamps. The date flow shares the mYear/mMonth/mDay
 * fields: setUpDatePickerTriggerAndReceiver must run before the picker opens, since onCreateDialog
 * and onPrepareDialog both read them.
 */
package com.tortevex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.ui.LolayBaseActivity;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.bootstrap.MLSConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class MLPBaseActivity extends LolayBaseActivity {

	/**
	 * Target size in pixels for the longest side in decodeCapturedImage; because the scale
	 * exponent is rounded, a decoded side can still exceed it (a 700 px image gets scale 1 and
	 * stays 700).
	 */
	public static final int IMAGE_MAX_SIZE = 512;

	/**
	 * Always this base class's name; getTag returns the runtime subclass name instead.
	 */
	private static final String TAG = MLPBaseActivity.class.getSimpleName();

	/**
	 * Set by the Camera branch of createPhotoSourceDialog before the capture intent starts, so the
	 * result handler can later pass it to decodeCapturedImage.
	 */
	protected Uri photoFileUri;

	/**
	 * Dialog id for subclasses; onCreateDialog here has no case for it, so a subclass must build
	 * it, e.g. with createPhotoSourceDialog.
	 */
	protected static final int PHOTO_SOURCE_DIALOG = 4;

	/**
	 * Ids for the managed upgrade dialogs shown from onResume; they must stay distinct from
	 * DATE_DIALOG_ID and from ids used by subclasses.
	 */
	private static final int UPGRADE_REQUIRED_DIALOG = 6;
	private static final int UPGRADE_SUGGESTED_DIALOG = 7;

	static final int DATE_DIALOG_ID = 1;

	/**
	 * The field that receives the picked date; set by setUpAsDateReceiver and dereferenced without
	 * a null check in mDateSetListener.
	 */
	TextView mDateChangeReceiver;

	/**
	 * Current picker state; mMonth is 0-based as in Calendar, and all three seed the picker in
	 * onCreateDialog and onPrepareDialog.
	 */
	int			mYear;
	int			mMonth;
	int			mDay;

	/**
	 * Stores the picked date back into the fields so the next opening starts from it, then writes
	 * it as M/d/yyyy, the same pattern fromStringToDate parses; month index 0, day 5 becomes
	 * "1/5/" followed by the year.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					mDateChangeReceiver.setText(new StringBuilder()
							// Month is 0 based, January = 0
							.append(monthOfYear + 1).append("/")
							.append(dayOfMonth).append("/")
							.append(year));
				}
			};

	/**
	 * The cast assumes the manifest declares MLPApplication as the application class; otherwise it
	 * throws ClassCastException.
	 */
	public MLPApplication getMLPApplication() {
		return (MLPApplication)getApplication();
	}

	protected String getTag() {
		return getClass().getSimpleName();
	}

	/**
	 * Managed dialogs are built once per id and then reused, so per-show state belongs in
	 * onPrepareDialog. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Log.d(TAG, String.format("onCreateDialog: id=%s", id));
		AlertDialog dialog = null;

		switch (id) {

		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;

		case UPGRADE_REQUIRED_DIALOG:
			dialog = createUpgradeRequiredDialog();
			break;

		case UPGRADE_SUGGESTED_DIALOG:
			dialog = createUpgradeSuggestedDialog();
			break;
		}
		return dialog;

	}

	/**
	 * Forced upgrade: the dialog cannot be cancelled, and its dismiss listener shows it again
	 * unless the activity is finishing, so it reappears after the store is opened and the user
	 * returns.
	 */
	private AlertDialog createUpgradeRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your version of MyLife is too old and you must upgrade to continue using this app.")
		.setCancelable(false)
		.setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MLSConfig config = getMLPApplication().getBootstrapManager().getCurrentConfig();
				Uri appStoreURL = null;
				// With no config the URI stays null and the ACTION_VIEW intent carries no data.
				if (config != null) {
					appStoreURL = Uri.parse(config.getStoreURL().toString());
				}
				Intent browse = new Intent( Intent.ACTION_VIEW, appStoreURL);
				startActivity(browse);
			}
		});

		AlertDialog dialog = builder.create();
		// Button clicks also dismiss the dialog, so this listener runs after "Upgrade Now" too.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!MLPBaseActivity.this.isFinishing()) {
					MLPBaseActivity.this.showDialog(UPGRADE_REQUIRED_DIALOG);
				}
			}
		});
		return dialog;
	}

	/**
	 * Optional upgrade: both buttons dismiss the dialog, and the dismiss listener saves a remind
	 * date one day ahead, so every choice postpones the prompt by a day.
	 */
	private AlertDialog createUpgradeSuggestedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("A newer version of MyLife is available. Please, upgrade now.")
		.setCancelable(false)
		.setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MLSConfig config = getMLPApplication().getBootstrapManager().getCurrentConfig();
				Uri appStoreURL = null;
				if (config != null) {
					appStoreURL = Uri.parse(config.getStoreURL().toString());
				}
				Intent browse = new Intent( Intent.ACTION_VIEW, appStoreURL);
				startActivity(browse);
			}
		})
		.setNegativeButton("Remind Me Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Duplicates the dismiss listener's save; both write the same next-day time.
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DATE, 1);
				getMLPApplication().getStoreManager().saveUpgradeRemindMeLaterDate(tomorrow.getTime());
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DATE, 1);
				getMLPApplication().getStoreManager().saveUpgradeRemindMeLaterDate(tomorrow.getTime());
			}
		});
		return dialog;
	}

	/**
	 * Runs before each showing of a managed dialog, so the reused date picker is moved to the
	 * current fields instead of keeping the date from its first creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		super.onPrepareDialog(id, dialog);
		Log.d(TAG, String.format("onCreateDialog: id=%s", id));
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	/**
	 * Entry point for a date field; it seeds the fields from initialDate and wires trigger and
	 * receiver, which may be the same view. Call it before the trigger can be clicked or focused.
	 */
	protected void setUpDatePickerTriggerAndReceiver(View trigger, TextView receiver, Calendar initialDate) {
		mYear  = initialDate.get(Calendar.YEAR);
		mMonth = initialDate.get(Calendar.MONTH);
		mDay   = initialDate.get(Calendar.DAY_OF_MONTH);

		setUpDatePickerTrigger(trigger);
		setUpAsDateReceiver(receiver);
	}

	/**
	 * TYPE_NULL keeps the soft keyboard from opening for the receiver, so the date comes only from
	 * the picker.
	 */
	private void setUpAsDateReceiver(TextView receiver) {
		mDateChangeReceiver = receiver;
		receiver.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * Click and focus gain both open the picker, so tabbing into the field opens it as well as
	 * tapping.
	 */
	private void setUpDatePickerTrigger(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(DATE_DIALOG_ID);
			}
		});


		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(DATE_DIALOG_ID);
				}
			}
		});

		//Consume all key events so the date can only be set through the picker.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return true;
			}
		});
	}

	public void comingSoon(View view) {
		Toast.makeText(this, "Coming Soon!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only logs and delegates; subclasses set their own content view after calling super.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate: enter");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Registers the title progress view with the progress manager (visible while work is in
	 * progress, invisible otherwise) on each resume; onDestroy removes it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getMLPApplication().getProgressManager().manageVisibilityOnProgressChanged(this, R.id.mlp_title_progress, View.VISIBLE, View.INVISIBLE);
		final int appVersion = getMLPApplication().getAppVersion();
		Log.d(TAG, "app version is " + appVersion);
		// Without a config, no version check happens.
		MLSConfig currentConfig = getMLPApplication().getBootstrapManager().getCurrentConfig();
		if (currentConfig != null) {
			final int minVersion     = currentConfig.getMinimumVersion();
			final int curVersion = currentConfig.getCurrentVersion();
			Log.d(TAG, "minimum version is " + minVersion);
			Log.d(TAG, "current version is " + curVersion);
			// The required check wins: with minimum 5, current 7 and app 4, only the forced dialog
			// is shown; with app 6, the optional one is shown if the saved remind date has passed.
			if (minVersion > appVersion) {
				showDialog(UPGRADE_REQUIRED_DIALOG);
			}
			else if (curVersion > appVersion) {
				// The saved remind date is compared directly, so the store manager must return a
				// non-null Date here.
				if (new Date().after(getMLPApplication().getStoreManager().getUpgradeRemindMeLaterDate())) {
					showDialog(UPGRADE_SUGGESTED_DIALOG);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		LolayLog.v(TAG, "onDestroy", "enter");

		// Matches the registration in onResume so the progress manager drops this activity when it
		// is destroyed.
		getMLPApplication().getProgressManager().unmanageVisibilityOnProgressChanged(this, R.id.mlp_title_progress);
		super.onDestroy();
	}

	/**
	 * Logged in means the login manager holds a current login; SavePhotoTask checks this before
	 * saving.
	 */
	protected boolean isLoggedIn() {
		return getMLPApplication().getLoginManager().getCurrentLogin() != null;
	}

	/**
	 * A null view or a missing input service makes this a no-op.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Turns each underlined range of the disclaimer string resource into a link that opens the
	 * terms URL in MLPWebActivity with request code 14.
	 */
	protected void setUpTOS() {

		CharSequence  disclaimer = getResources().getText(R.string.disclaimer);

		TextView textViewTOS = (TextView)findViewById(R.id.textViewTOS);
		SpannableStringBuilder builder  = new SpannableStringBuilder(disclaimer);
		// Underline spans come from markup in the string resource; with none, the loop adds no
		// links.
		UnderlineSpan[] underlines = builder.getSpans(0, builder.length(), UnderlineSpan.class);
		URI termsUrl = null;
		final MLSConfig config = getMLPApplication().getBootstrapManager().getCurrentConfig();
		if (config != null) {
			termsUrl = config.getTermsUrl();
		}
		// Without a config or terms URL, the text view is left with its layout text and gets no
		// movement method.
		if (termsUrl != null) {

			for (final UnderlineSpan span : underlines) {

				final URI uri = termsUrl;
				int startIndex = builder.getSpanStart(span);
				int endIndex   = builder.getSpanEnd(span);
				int flags      = builder.getSpanFlags(span);
				ClickableSpan myActivityLauncher = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						startActivityForResult(MLPWebActivity.createStartActivityIntent(MLPBaseActivity.this, uri, "Terms and Conditions"), 14);
					}
				};
				// The clickable span reuses the underline's range and flags; the underline span
				// stays, so the link keeps its underline.
				builder.setSpan(myActivityLauncher, startIndex, endIndex, flags);
			}
			textViewTOS.setText(builder);
			// LinkMovementMethod is required for a ClickableSpan inside a TextView to receive
			// taps.
			textViewTOS.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Sets both flags so the view neither looks enabled nor responds to clicks.
	 */
	protected void toggleSubmitButton(View submitButton, boolean enable) {
		submitButton.setClickable(enable);
		submitButton.setEnabled(enable);
	}

	/**
	 * Title-bar setters look views up in the current layout and only log when an id is missing, so
	 * screens without a title bar are tolerated.
	 */
	private void setTitleButtonVisibility(int id, int visibility) {
		ViewGroup layout = (ViewGroup)findViewById(id);
		if (layout != null) {
			layout.setVisibility(visibility);
		}
		else {
			Log.w(TAG, String.format("setTitleButtonVisibility: Could not find view=%s", id));
		}
	}

	protected void setTitleLogoVisibility(int visibility) {
		Button logoButton = (Button)findViewById(R.id.mlp_title_button);
		if (logoButton != null) {
			logoButton.setVisibility(visibility);
		}
		else {
			Log.w(TAG, String.format("setTitleLogoVisibility: Could not find title logo."));
		}
	}

	protected void setTitleButton1Visibility(int visibility) {
		setTitleButtonVisibility(R.id.mlp_title_button1_layout, visibility);
	}

	protected void setTitleButton2Visibility(int visibility) {
		setTitleButtonVisibility(R.id.mlp_title_button2_layout, visibility);
	}

	protected void setTitleBackButtonVisibility(int visibility) {
		setTitleButtonVisibility(R.id.mlp_title_back_button_layout, visibility);
	}

	/**
	 * Two overloads: a literal string or a string resource id.
	 */
	private void setTitleButtonText(int id, String text) {
		Button button = (Button)findViewById(id);
		if (button != null) {
			button.setText(text);
		}
		else {
			Log.w(TAG, String.format("setTitleButtonText(String): Could not find view=%s", id));
		}
	}

	protected void setTitleButton1Text(String text) {
		setTitleButtonText(R.id.mlp_title_button1, text);
	}

	protected void setTitleButton2Text(String text) {
		setTitleButtonText(R.id.mlp_title_button2, text);
	}

	protected void setTitleBackButtonText(String text) {
		setTitleButtonText(R.id.mlp_title_back_button, text);
	}

	private void setTitleButtonText(int viewId, int textId) {
		Button button = (Button)findViewById(viewId);
		if (button != null) {
			button.setText(textId);
		}
		else {
			Log.w(TAG, String.format("setTitleButtonText(int): Could not find view=%s", viewId));
		}
	}

	protected void setTitleButton1Text(int id) {
		setTitleButtonText(R.id.mlp_title_button1, id);
	}

	protected void setTitleButton2Text(int id) {
		setTitleButtonText(R.id.mlp_title_button2, id);
	}

	protected void setTitleBackButtonText(int id) {
		setTitleButtonText(R.id.mlp_title_back_button, id);
	}

	/**
	 * Setting title text also hides the logo button, so text and logo are not shown together.
	 */
	protected void setTitleText(String text) {
		TextView view = (TextView)findViewById(R.id.mlp_title_text);
		if (view != null) {
			view.setText(text);
		}
		else {
			Log.w(TAG, "setTitleText(String): Could not find mlp_title_text");
		}
		Button button = (Button)findViewById(R.id.mlp_title_button);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		else {
			Log.w(TAG, "setTitleText(String): Could not find mlp_title_button");
		}
	}

	protected void setTitleText(int id) {
		TextView view = (TextView)findViewById(R.id.mlp_title_text);
		if (view != null) {
			view.setText(id);
		}
		else {
			Log.w(TAG, "setTitleText(int): Could not find mlp_title_text");
		}
		Button button = (Button)findViewById(R.id.mlp_title_button);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		else {
			Log.w(TAG, "setTitleText(int): Could not find mlp_title_button");
		}
	}

	protected void setTitleTextVisibility(int visibility) {
		TextView view = (TextView)findViewById(R.id.mlp_title_text);
		if (view != null) {
			view.setVisibility(visibility);
		}
		else {
			Log.w(TAG, "setTitleTextVisibility: Could not find mlp_title_text");
		}
	}

	protected void setTitleButtonClickable(boolean clickable) {
		Button button = (Button)findViewById(R.id.mlp_title_button);
		if (button != null) {
			button.setClickable(clickable);
		}
		else {
			Log.w(TAG, "setTitleTextVisibility: Could not find mlp_title_button");
		}
	}


	/**
	 * If you want to handle title button1 clicks, override this method.
	 */
	public void onTitleButton1Clicked(View view) {
		Log.d(TAG, "onTitleButton1Clicked: enter");
	}

	/**
	 * If you want to handle title button2 clicks, override this method.
	 */
	public void onTitleButton2Clicked(View view) {
		Log.d(TAG, "onTitleButton2Clicked: enter");
	}

	/**
	 * Handles title back button clicks by finishing with RESULT_CANCELED.
	 * Override this method to handle title back button clicks differently.
	 */
	public void onTitleBackButtonClicked(View view) {
		Log.d(TAG, "onTitleBackButtonClicked: enter");
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Only delegates; camera results come back to whatever activity was passed to
	 * createPhotoSourceDialog, and subclasses handle them here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Errors are routed to the application object, which receives this activity as context.
	 */
	public void handleException(Exception exception) {
		getMLPApplication().handleException(this, exception);
	}

	/**
	 * The activity argument receives the result, which can differ from this one; both choices use
	 * request code 17, so the code alone does not tell the handler which source was picked.
	 */
	protected Dialog createPhotoSourceDialog(final Activity activity) {

		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Please choose a photo source:")
		.setCancelable(true)
		.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				// The photo goes to a subfolder of the shared public Pictures directory, named by
				// capture time as IMG_yyyyMMdd_HHmmss.jpg.
				final String photoDirectoryName = "MyLifePhoto";
				File photo = null;
				File photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photoDirectoryName);
				if (!photoDirectory.exists()) {
					// A failed mkdirs or createNewFile is only logged; the capture intent is still
					// sent with the file URI.
					if (!photoDirectory.mkdirs()) {
						Log.d(TAG, "failed to create pictures directory.");
					}
				}
				String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String photoFileName = photoDirectory.getPath() + File.separator + "IMG_"+ timestamp + ".jpg";
				photo = new File(photoFileName);
				if (!photo.exists()) {
					try {
						photo.createNewFile();
					} catch (IOException e) {
						Log.d(TAG, "failed to create photo file.", e);
					}
				}

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Stored in the field before the launch so the URI is available when the result
				// returns.
				photoFileUri = Uri.fromFile(photo);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
				activity.startActivityForResult(intent, 17);
			}
		})
		.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, 17);
			}
		});

		dialog = builder.create();

		return dialog;
	}

	/**
	 * Fills the spinner with the application's state pairs, selects selectedState if the adapter
	 * finds an equal pair, and attaches the listener last.
	 */
	protected void setUpStatesSpinner(Spinner spinnerState, String selectedState, AdapterView.OnItemSelectedListener onItemSelectedListener) {
		ArrayAdapter<SpinnerPair<Object>> stateAdapter = new ArrayAdapter<SpinnerPair<Object>>(this, android.R.layout.simple_spinner_item, getMLPApplication().getStates());
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.setAdapter(stateAdapter);
		// Select after setting the adapter, since setAdapter resets the selection
		if (selectedState != null) {
			// The lookup pair uses the state as both parts, so a match depends on SpinnerPair's
			// equality against the stored pairs.
			SpinnerPair<Object> selectedStateSpinnerPair = new SpinnerPair<Object>(selectedState, selectedState);
			final int selectedIndex = stateAdapter.getPosition(selectedStateSpinnerPair);
			if (selectedIndex >= 0) {
				spinnerState.setSelection(selectedIndex);
			}
		}
		// Attached after the selection is set, though a Spinner may still report the initial
		// selection to the listener once it is laid out.
		spinnerState.setOnItemSelectedListener(onItemSelectedListener);
	}

	/**
	 * CLEAR_TOP finishes the activities above MLPMainActivity when it is already in the task,
	 * instead of stacking a second copy.
	 */
	protected void navigateHome() {
		Intent homeIntent = new Intent(this, MLPMainActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);		
	}

	public void onHomePressed(View v) {
		LolayLog.v(TAG, "onHomePressed", "enter");
		navigateHome();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mlp_default, menu);
		return true;
	}

	/**
	 * Only the home item is handled here; other items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LolayLog.v(TAG, "onOptionsItemSelected", "enter");
		boolean handled = false;
		if (item.getItemId() == R.id.mlp_home_item) {
			navigateHome();
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Parses M/d/yyyy in the default time zone, matching the date picker's text; a bad string
	 * throws ParseException.
	 */
	protected Date fromStringToDate(String dateString) throws ParseException {
		final String dateFormatString = "M/d/yyyy";
		DateFormat df = new SimpleDateFormat(dateFormatString);
		df.setTimeZone(TimeZone.getDefault());
		Date date = df.parse(dateString);
		return date;
	}

	/**
	 * Two passes over the same URI: the first reads only the bounds, the second decodes with a
	 * power-of-two sample size. The stream is reopened because the first pass consumes it.
	 */
	protected Bitmap decodeCapturedImage(Uri photoFileUri) throws IOException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream imageInputStream = getContentResolver().openInputStream(photoFileUri);
		BitmapFactory.decodeStream(imageInputStream, null, options);
		imageInputStream.close();

		int scale = 1;
		// The exponent is log base 0.5 of 512/longest side, rounded: 2000 px gives 1.97, so 2 and
		// scale 4 for 500 px; 3000 px gives 2.55, so 3 and scale 8 for 375 px.
		if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) {
			scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		imageInputStream = getContentResolver().openInputStream(photoFileUri);
		// BitmapFactory returns null if the data cannot be decoded, and that null is returned as
		// is.
		Bitmap photo = BitmapFactory.decodeStream(imageInputStream, null, options);
		imageInputStream.close();
		return photo;
	}

	/**
	 * Input filter for postal code fields that allows letters, digits and spaces.
	 */
	public final class PostalCodeInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Returning null keeps the inserted text unchanged; returning "" drops the whole
			// insertion, so pasting "A1B-2C3" inserts nothing, not "A1B2C3".
			CharSequence returnCharSequence = null;
			for (int i = start; i < end; i++) {
				if (!Character.isDigit(source.charAt(i)) && !Character.isLetter(source.charAt(i)) && source.charAt(i) != ' ') {
					returnCharSequence = "";
					break;
				}
			}
			return returnCharSequence;
		}
	}

	protected Spanned getLocationText(String location) {
		return getFormattedText(R.string.location, location);
	}

	protected Spanned getHometownText(String hometown) {
		return getFormattedText(R.string.hometown, hometown);
	}

	protected Spanned getMemberSinceText(String memberSince) {
		return getFormattedText(R.string.memberSince, memberSince);
	}

	/**
	 * A null value becomes an empty string before formatting, and the result is parsed as HTML, so
	 * the format resources may contain markup.
	 */
	private Spanned getFormattedText(int formatStringId, String value) {
		Spanned formattedText = Html.fromHtml(getString(formatStringId, (value == null ? "" : value)));
		return formattedText;
	}

	/**
	 * Turns a past date into a relative label; over three days it returns the default-locale date,
	 * and a null date returns null.
	 */
	public static String getTimestamp(Date createdDate) {
		String returnText = null;
		if (createdDate != null) {
			Date now = new Date();
			// Integer division truncates toward zero: 59 seconds gives 0 minutes, and 30 hours
			// gives 1 day.
			long elapsedMillis = now.getTime() - createdDate.getTime();
			long elapsedMinutes = elapsedMillis / (1000L * 60L);
			long elapsedHours = elapsedMinutes / 60L;
			long elapsedDays = elapsedHours / 24L;
			// Days above 3 use the plain date; 80 hours is 3 days and still gives "3 Days Ago".
			if (elapsedDays > 3L) {
				//older than 3 days: return the date in the default locale format
				DateFormat shortDateFormat = DateFormat.getDateInstance();
				returnText = shortDateFormat.format(createdDate);
			} else {
				// Worked case: 90 minutes gives 1 hour, so "1 Hour Ago"; 30 minutes gives "30
				// Minutes Ago".
				long displayTimestamp = elapsedMinutes;
				String displayUnits;
				if  (elapsedHours >= 24L) {
					//timestamp between 3 days and 1 day, so return the days Ago
					displayTimestamp = elapsedDays;
					if (elapsedDays == 1) {
						displayUnits = "Day"; 
					} else {
						displayUnits = "Days";
					}
				} else if (elapsedMinutes >= 60L) {
					//timestamp between 1 day and 1 hour, so return the hours Ago
					displayTimestamp = elapsedHours;
					if (elapsedHours == 1) {
						displayUnits = "Hour"; 
					} else {
						displayUnits = "Hours";
					}
				} else {
					//timestamp between 1 hour and zero
					if (elapsedMinutes < 0) {
						//date lies in the future, so return null.
						LolayLog.w(TAG, "getTimestamp", "elapsedMinutes is negative for date input %s, returning null", createdDate);
						// Because of truncation, a date up to 59 seconds ahead gives 0 minutes and
						// reads "Just Now"; only one full minute or more ahead reaches this null.
						return null;
					}
					if (elapsedMinutes == 1) {
						displayUnits = "Minute"; 
					} else {
						displayUnits = "Minutes";
					}
				}
				returnText = String.format("%d %s Ago", displayTimestamp, displayUnits);
				// Anything under one minute reads "Just Now".
				if ("0 Minutes Ago".equals(returnText)) {
					returnText = "Just Now";
				}
			}
		}
		return returnText;
	}

	/**
	 * Saves a bitmap through the photo manager off the UI thread, then reports an error or
	 * refreshes the application data on the UI thread.
	 */
	public class SavePhotoTask extends LolayAsyncTask<Void, Void, Boolean> {

		private Bitmap photo;
		private long usernum;
		/**
		 * Set only in the background thread and read in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		private LolayException exception;

		public SavePhotoTask(long usernum, Bitmap photo) {
			this.usernum = usernum;
			this.photo = photo;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			// When no one is logged in, no save is attempted and no exception is recorded.
			if (isLoggedIn()) {
				try {
					getMLPApplication().getPhotoManager().savePhoto(this.usernum, this.photo);
					success = true;
				}
				catch (LolayException e) {
					this.exception = e;
					Log.e(TAG, "could not save photo.", e);
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// The branch depends only on the stored exception, not on success, so a skipped save
			// also leads to the refresh.
			if (this.exception != null) {
				handleException(this.exception);
			}
			else {
				getMLPApplication().refreshAsync(null);
			}
		}
	}

}
