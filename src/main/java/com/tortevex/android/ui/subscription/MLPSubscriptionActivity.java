/*
 * Runs a subscription checkout screen. It shows teaser text chosen by the pathway passed in the
 * intent, loads the price points and any stored billing info in background tasks, collects card
 * fields, and submits a subscription request. Background results land in activity fields
 * (pricingResource, selectedPricePoint, ppgName), which the submit handler and the confirmation
 * rendering read later. The submit button is re-evaluated by toggleSubmitButton whenever a card
 * field, expiry spinner, price point or the one-click box changes. On success the same activity
 * swaps to a confirmation layout, fills it from the response and pricing data, and logs a tracker
 * event. Closing without subscribing logs a cancellation in onDestroy.
 */
package com.tortevex.android.ui.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.tracker.LolayOmnitureTracker;
import com.lolay.android.util.SpinnerPair;
import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.profile.MLSTeaserWsfy;
import com.tortevex.android.manager.profile.MLSTeaserWsfyMember;
import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.manager.subscription.MLSBillingInfo;
import com.tortevex.android.manager.subscription.MLSPricePoint;
import com.tortevex.android.manager.subscription.MLSPricingResource;
import com.tortevex.android.manager.subscription.MLSSubscriptionRequest;
import com.tortevex.android.manager.subscription.MLSSubscriptionResponse;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * Started with the intent from createStartActivityIntent, which sets the extras onCreate reads
 * back. The caller learns the outcome through RESULT_OK from continuePressed or RESULT_CANCELED
 * from limitedAccessPressed.
 */
public class MLPSubscriptionActivity extends MLPBaseActivity {
    private static final String TAG = LolayLog.buildTag(MLPSubscriptionActivity.class);

    /**
     * Extra keys shared by createStartActivityIntent and onCreate. The search profile key is
     * written as the literal "search_profile" in both places rather than through a constant, so
     * both must change together.
     */
    private static final String SEARCH_REQUEST_EXTRA = "search_request";
    private static final String TOTAL_SEARCH_RESULTS_COUNT = "total_results_count";
    private static final String PATHWAY_TYPE = "pathway_type";

    /**
     * Container of the card entry fields. GetUserBillingInfoTask shows or hides it, and the
     * one-click checkbox listener it installs toggles it later.
     */
    private View layoutCcInfo;

    private EditText tbNameOnCard;
    private EditText tbCardNumber;
    private Spinner expirationMonthSpinner;
    private Spinner expirationYearSpinner;
    private EditText tbSecurityCode;
    private EditText tbZip;
    private View btnGetStarted;

    /**
     * Read from the checkbox only when Get Started is pressed. It decides whether the card fields
     * are validated and copied into the request.
     */
    private boolean oneClick = false;

    /**
     * The search context read from the intent extras. It stays null outside the people-search and
     * profile-view pathways, and also when the launcher passed no search object.
     */
    private MLSSearchProfile searchProfile;
    private MLSSearchRequest searchRequest;
    /**
     * Pathway from the intent. It picks the teaser variant and is passed to the pricing lookup and
     * to the subscription request.
     */
    private MLSPathwayType pathway;
    /**
     * Set to true only after a successful result has been rendered. onDestroy checks it to decide
     * whether to log a cancellation.
     */
    private boolean subscribed = false;

    private RadioGroup rgPricePoints;
    private TextView tvLoading;
    /**
     * Price point behind the checked radio button. It is null until GetPricePointsTask adds
     * buttons, and toggleSubmitButton keeps the button disabled while it is null.
     */
    private MLSPricePoint selectedPricePoint;
    /**
     * Price point group name copied from the pricing resource once buttons are rendered, then sent
     * in the subscription request. It stays null when pricing fails or returns no points.
     */
    private String ppgName = null;

    private CheckBox cbOneClick;

    /**
     * Assigned by GetPricePointsTask before any buttons are built. SubscriptionTask reads its
     * chargeback flag and price list when composing the confirmation text.
     */
    public MLSPricingResource pricingResource;

    private TextView tvSubscriptionTeaserTitle;
    private TextView tvSubscriptionTeaser1;
    private TextView tvSubscriptionTeaser2;
    private TextView tvSubscriptionTeaser3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_subscription);

        setTitleText(R.string.mlp_subscription);
        setTitleTextVisibility(View.VISIBLE);
        setTitleBackButtonVisibility(View.VISIBLE);

        tvSubscriptionTeaserTitle = (TextView) findViewById(R.id.tv_subscription_teaser_title);
        tvSubscriptionTeaser1 = (TextView) findViewById(R.id.tv_subscription_teaser_1);
        tvSubscriptionTeaser2 = (TextView) findViewById(R.id.tv_subscription_teaser_2);
        tvSubscriptionTeaser3 = (TextView) findViewById(R.id.tv_subscription_teaser_3);

        // createStartActivityIntent turns a null pathway into Direct. An intent built some other
        // way without this extra yields null here, and then the final else branch shows the direct
        // teasers.
        pathway = (MLSPathwayType) getIntent().getSerializableExtra(PATHWAY_TYPE);
        if (MLSPathwayType.PeopleSearch == pathway
                || MLSPathwayType.ViewCadillacProfile == pathway
                || MLSPathwayType.ViewMemberProfile == pathway
                || MLSPathwayType.ViewWebProfile == pathway) {
            // Either value may be null, because createStartActivityIntent only puts non-null
            // search objects into the intent.
            searchProfile = (MLSSearchProfile) getIntent().getExtras().getSerializable("search_profile");
            searchRequest = (MLSSearchRequest) getIntent().getExtras().getSerializable(SEARCH_REQUEST_EXTRA);

            // Fills the title and the first two teaser lines synchronously. The third line waits
            // for the count task below.
            updateSubscriptionTeasersForPathwayPs();

            // The count task fills the third teaser line, or hides it, and then reveals the teaser
            // layout when it finishes.
            GetObjectWsfyCountTask task = new GetObjectWsfyCountTask(tvSubscriptionTeaser3, (RelativeLayout) findViewById(R.id.layout_subscription_teaser));
            addTaskAndExecute(task, searchProfile, searchRequest);
        } else if (MLSPathwayType.WSFY == pathway) {
            // The whole teaser layout is handed over. The task hides it when the lookup fails, the
            // profile is missing, or no member list comes back.
            GetTeaserWsfyTask task = new GetTeaserWsfyTask(findViewById(R.id.layout_subscription_teaser));
            addTaskAndExecute(task, getMLPApplication().getProfileManager().getSubjectProfile());
        } else {
            updateSubscriptionTeasersForPathwayDirect();
        }

        rgPricePoints = (RadioGroup) findViewById(R.id.rg_price_points);
        tvLoading = (TextView) findViewById(R.id.tv_loading);
        // Price points load independently of the teaser tasks. The activity itself is passed so
        // the task can store the pricing resource and group name on it.
        addTaskAndExecute(new GetPricePointsTask(this, rgPricePoints, tvLoading, (TextView) findViewById(R.id.payment_disclaimer_text), (TextView) findViewById(R.id.payment_disclaimer_text_2), pathway));

        cbOneClick = (CheckBox) findViewById(R.id.cb_one_click);
        layoutCcInfo = findViewById(R.id.layout_cc_info);
        // Decides whether the one-click option with stored billing info is offered, and sets the
        // visibility of the card field container in both outcomes.
        addTaskAndExecute(new GetUserBillingInfoTask(cbOneClick, layoutCcInfo));

        tbNameOnCard = (EditText) findViewById(R.id.tbNameOnCard);
        tbCardNumber = (EditText) findViewById(R.id.tbCardNumber);
        expirationMonthSpinner = (Spinner) findViewById(R.id.expiration_month);
        expirationYearSpinner = (Spinner) findViewById(R.id.expiration_year);
        tbSecurityCode = (EditText) findViewById(R.id.tbSecurityCode);
        tbZip = (EditText) findViewById(R.id.tbZip);
        btnGetStarted = findViewById(R.id.btnGetStarted);

        tbZip.setFilters(new InputFilter[] { new PostalCodeInputFilter() });
        // One listener serves both expiry spinners, so any selection change, or a spinner losing
        // its selection, re-runs the submit check.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                toggleSubmitButton();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                toggleSubmitButton();
            }
        };
        // Spinner items are SpinnerPair values. Both toggleSubmitButton and getStartedPressed read
        // the selected item's first element as the month or year string.
        ArrayAdapter<SpinnerPair<Object>> monthAdapter = new ArrayAdapter<SpinnerPair<Object>>(this, android.R.layout.simple_spinner_item, getMLPApplication().getMonths());
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationMonthSpinner.setAdapter(monthAdapter);
        expirationMonthSpinner.setOnItemSelectedListener(onItemSelectedListener);

        ArrayAdapter<SpinnerPair<Object>> yearAdapter = new ArrayAdapter<SpinnerPair<Object>>(this, android.R.layout.simple_spinner_item, getMLPApplication().getYears());
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationYearSpinner.setAdapter(yearAdapter);
        expirationYearSpinner.setOnItemSelectedListener(onItemSelectedListener);

        // Prefills name and postal code from the subject profile when one is loaded. The text
        // watchers are attached after this, so the prefill does not trigger toggleSubmitButton.
        MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
        if (profile != null) {
            tbNameOnCard.setText(profile.getFullName());
            tbZip.setText(profile.getZip());
        }

        // From here on, edits to the four text fields re-evaluate the submit button.
        addTextChangedListener();
        tbNameOnCard.clearFocus();
        tbCardNumber.clearFocus();
        tbSecurityCode.clearFocus();
        tbZip.clearFocus();

        // Focus moves to the plans heading so that none of the card fields holds focus when the
        // screen opens.
        TextView subscriptionPlansTextView = (TextView) findViewById(R.id.textView5);
        subscriptionPlansTextView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page view is logged on every resume, not only on first creation.
        getMLPApplication().getTracker().logPage("Android: Subscription");
    }

    @Override
    protected void onDestroy() {
        LolayLog.v(TAG, "onDestroy", "enter");
        super.onDestroy();
        // Any exit before a successful result counts as a cancellation, including leaving while
        // the request is still running.
        if (!subscribed) {
            getMLPApplication().getTracker().logEvent("Android: Subscription: Cancelled");
        }
    }

    /**
     * Builds the people-search teasers. The name comes from the search profile, falls back to the
     * search request, and otherwise is an empty string.
     */
    private void updateSubscriptionTeasersForPathwayPs() {
        tvSubscriptionTeaserTitle.setText(getString(R.string.subscription_teaser_title_ps));
        tvSubscriptionTeaserTitle.setVisibility(View.VISIBLE);

        String fullName;
        if (searchProfile != null) {
            fullName = searchProfile.getFullName();
        } else if (searchRequest != null) {
            fullName = searchRequest.getFullName();
        } else {
            fullName = "";
        }

        // The result count defaults to 0 when the extra is absent. Example: with 12 results the
        // resource string receives 12 and the full name, and applyStyleToSubstring then colours
        // the name's text orange.
        String subTeaser = getString(R.string.subscription_teaser_1_ps, getIntent().getExtras().getInt(TOTAL_SEARCH_RESULTS_COUNT), fullName);
        CharSequence formattedSubTeaser = StyleableSpannableStringBuilder.applyStyleToSubstring(subTeaser, fullName, new ForegroundColorSpan(getResources().getColor(R.color.orange_text)));
        tvSubscriptionTeaser1.setText(formattedSubTeaser);

        // The second line reuses the same name and the same orange styling.
        subTeaser = getString(R.string.subscription_teaser_2_ps, fullName);
        formattedSubTeaser = StyleableSpannableStringBuilder.applyStyleToSubstring(subTeaser, fullName, new ForegroundColorSpan(getResources().getColor(R.color.orange_text)));
        tvSubscriptionTeaser2.setText(formattedSubTeaser);
    }

    /**
     * Direct pathway: a fixed title and two lines. The first line is coloured orange, and the
     * second is followed by two spaces and a bold sentence. The third line and all three check
     * images are hidden, and the layout is made visible at once since no task fills it.
     */
    private void updateSubscriptionTeasersForPathwayDirect() {
        tvSubscriptionTeaserTitle.setText(getString(R.string.subscription_teaser_title_direct));
        tvSubscriptionTeaserTitle.setVisibility(View.VISIBLE);

        tvSubscriptionTeaser1.setText(getString(R.string.subscription_teaser_1_direct));
        tvSubscriptionTeaser1.setTextColor(getResources().getColor(R.color.orange_text));

        StyleableSpannableStringBuilder sb = new  StyleableSpannableStringBuilder();
        sb.append(getString(R.string.subscription_teaser_2_direct)).append("  ");
        sb.appendBold(getString(R.string.subscription_teaser_3_direct));
        tvSubscriptionTeaser2.setText(sb);

        tvSubscriptionTeaser3.setVisibility(View.GONE);
        findViewById(R.id.img_teaser_check_3).setVisibility(View.GONE);

        findViewById(R.id.img_teaser_check_1).setVisibility(View.GONE);
        findViewById(R.id.img_teaser_check_2).setVisibility(View.GONE);
        findViewById(R.id.layout_subscription_teaser).setVisibility(View.VISIBLE);
    }

    /**
     * Only afterTextChanged does work. Every edit to a watched field re-evaluates the submit
     * button, whatever the change was.
     */
    private class SubscriptionTextWatchter implements TextWatcher  {
        public SubscriptionTextWatchter() {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            toggleSubmitButton();
        }
    }

    /**
     * One shared watcher instance serves all four text fields. The expiry spinners are covered by
     * the item listener set in onCreate instead.
     */
    private void addTextChangedListener() {
        TextWatcher textWatcher = new SubscriptionTextWatchter();
        tbNameOnCard.addTextChangedListener(textWatcher);
        tbCardNumber.addTextChangedListener(textWatcher);
        tbSecurityCode.addTextChangedListener(textWatcher);
        tbZip.addTextChangedListener(textWatcher);
    }

    /**
     * Builds the launch intent from the application context. Null search objects are left out, so
     * onCreate reads them back as null. The results count is always put, and a null pathway
     * becomes Direct.
     */
    public static Intent createStartActivityIntent(Context context, MLSSearchProfile searchProfile, MLSSearchRequest searchRequest, int totalResultsCount, MLSPathwayType pathwayType) {
        Intent intent = new Intent(context.getApplicationContext(), MLPSubscriptionActivity.class);
        if (searchProfile != null) {
            intent.putExtra("search_profile", searchProfile);
        }
        if (searchRequest != null) {
            intent.putExtra(SEARCH_REQUEST_EXTRA, searchRequest);
        }
        intent.putExtra(TOTAL_SEARCH_RESULTS_COUNT, totalResultsCount);
        intent.putExtra(PATHWAY_TYPE, pathwayType == null ? MLSPathwayType.Direct : pathwayType);

        return intent;
    }

    /**
     * Click handler for Get Started. The button is disabled before validation. If a check fails,
     * the method returns with the button still disabled, and it is enabled again only when a field
     * change, spinner selection, price point choice or one-click toggle runs toggleSubmitButton.
     */
    public void getStartedPressed(View button) {
        btnGetStarted.setClickable(false);
        btnGetStarted.setEnabled(false);
        hideKeyboard(button);
        // The button is enabled only while toggleSubmitButton sees a non-null selectedPricePoint,
        // and that happens once price points have loaded.
        int pricePointId = selectedPricePoint.getId();
        oneClick = cbOneClick.isChecked();
        // The tracker id travels in the request along with the pathway, price point group and
        // price point name.
        String omnitureId = getMLPApplication().getTracker().getTrackerId(LolayOmnitureTracker.class);
        MLSSubscriptionRequest request = new MLSSubscriptionRequest(oneClick, pricePointId, pathway, omnitureId, ppgName, selectedPricePoint.getName());
        // With one-click checked, the request is sent with no card fields set, and the card field
        // checks below are skipped.
        if (!oneClick) {
            String name = tbNameOnCard.getText().toString();
            String cardNumber = tbCardNumber.getText().toString();
            String expirationMonth = ((SpinnerPair<Object>)expirationMonthSpinner.getSelectedItem()).first.toString();
            String expirationYear = ((SpinnerPair<Object>)expirationYearSpinner.getSelectedItem()).first.toString();
            String securityCode = tbSecurityCode.getText().toString();
            // The postal code is upper-cased before validation and before sending, so letters
            // typed in lower case reach the request in upper case.
            String zip = tbZip.getText().toString().toUpperCase();

            // Data validation
            // CC Number
            if (TextUtils.isEmpty(cardNumber) || cardNumber.length() < 15 || cardNumber.length() > 16) {
                // Only the length is tested: 15 or 16 characters pass, so 14 or 17 fail here.
                handleException(getMLPApplication().getErrorManager().createException(MLSErrorType.CreditCardInvalid.getCode()));
                return;
            }
            // CC Expiration
            if (TextUtils.isEmpty(expirationMonth) || TextUtils.isEmpty(expirationYear)) {
                // Month and year come from the spinners, so this fails only when a selected item's
                // first value is empty.
                handleException(getMLPApplication().getErrorManager().createException(MLSErrorType.CreditCardExpirationInvalid.getCode()));
                return;
            }
            // CVV
            if (TextUtils.isEmpty(securityCode) || securityCode.length() < 3 || securityCode.length() > 4) {
                // Three or four characters pass. Two or five fail.
                handleException(getMLPApplication().getErrorManager().createException(MLSErrorType.CreditCardSecurityCodeInvalid.getCode()));
                return;
            }
            // Postal code
            if (TextUtils.isEmpty(zip) || zip.length() < 5 || zip.length() > 7) {
                // Five to seven characters pass after upper-casing. Four or eight fail.
                handleException(getMLPApplication().getErrorManager().createException(MLSErrorType.CreditCardZipCodeInvalid.getCode()));
                return;
            }

            // Card values are copied into the request only after every check has passed.
            request.setCcNameOnCard(name);
            request.setCcNum(cardNumber);
            request.setCcZip(zip);
            request.setCcSecurityCode(securityCode);
            request.setCcExpMonth(expirationMonth);
            request.setCcExpYear(expirationYear);
        }
        // The request runs in SubscriptionTask. On success it swaps this activity's layout to the
        // confirmation view.
        addTaskAndExecute(new SubscriptionTask(), request);
    }

    /**
     * Reports RESULT_CANCELED to the caller and closes the screen.
     */
    public void limitedAccessPressed(View button) {
        LolayLog.d(getTag(), "limitedAccessPressed", "finishing up activity");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Broadcasts an intent with the action "Registration", then returns RESULT_OK and closes.
     */
    public void continuePressed(View button) {
        Log.d(getTag(), "continuePressed, finishing up activity");
        sendBroadcast(new Intent("Registration"));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A price point must be selected, and then either the one-click box is checked or all six card
     * fields are non-empty.
     */
    private void toggleSubmitButton() {
        // Each spinner's selected item is cast to SpinnerPair and its first value tested, the same
        // reading that getStartedPressed uses. The two-argument overload applies the outcome to
        // btnGetStarted.
        if ((cbOneClick.isChecked()
                || (!TextUtils.isEmpty(tbNameOnCard.getText().toString())
                && !TextUtils.isEmpty(tbCardNumber.getText().toString())
                && !TextUtils.isEmpty(((SpinnerPair<Object>) expirationMonthSpinner.getSelectedItem()).first.toString())
                && !TextUtils.isEmpty(((SpinnerPair<Object>) expirationYearSpinner.getSelectedItem()).first.toString())
                && !TextUtils.isEmpty(tbSecurityCode.getText().toString())
                && !TextUtils.isEmpty(tbZip.getText().toString()))) && selectedPricePoint != null) {
            toggleSubmitButton(btnGetStarted, true);
        } else {
            toggleSubmitButton(btnGetStarted, false);
        }
    }

    /**
     * Submits the request off the main thread. On success it renders the confirmation in place of
     * the form and logs the subscribed event with temporary tracker parameters. On failure it
     * passes the stored exception to handleException.
     */
    private class SubscriptionTask extends LolayAsyncTask<MLSSubscriptionRequest, Void, MLSSubscriptionResponse> {
        /**
         * Set in the background only when subscribe or login throws. onPostExecute picks its
         * branch from this field alone.
         */
        private LolayException e;
        private String TAG = "SubscriptionTask";
        /**
         * Kept so onPostExecute can read the pathway, group name and price point name for
         * tracking.
         */
        private MLSSubscriptionRequest request;

        @Override
        protected MLSSubscriptionResponse doInBackground(MLSSubscriptionRequest... arguments) {
            MLSSubscriptionResponse subscriptionResponse = null;
            request = arguments[0];

            // The request carries card data, so it is not written to the log
            LolayLog.d(TAG, "doInBackground", "Subscription request");
            try {
                subscriptionResponse = getMLPApplication().getSubscriptionManager().subscribe(request);
                if (subscriptionResponse != null) {
                    // Login runs only when subscribe returned a response. An exception from either
                    // call is stored by the catch below, and the response obtained so far is still
                    // returned.
                    getMLPApplication().getProfileManager().login();
                }
            } catch (LolayException e) {
                LolayLog.e(TAG, "doInBackground", "Error subscribing user", e);
                this.e = e;
            }
            return subscriptionResponse;
        }

        @Override
        protected void onPostExecute(MLSSubscriptionResponse subscriptionResponse) {
            super.onPostExecute(subscriptionResponse);
            if (e == null) {
                // The whole content view is replaced, so the form views held in fields are no
                // longer on screen after this.
                setContentView(R.layout.mlp_subscription_confirmation);

                // Read after the background login, so the confirmation shows the subject profile
                // as loaded at this point.
                MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
                TextView tvSubConfirmationName = (TextView) findViewById(R.id.tv_sub_confirmation_name);
                tvSubConfirmationName.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_confirmation_name), profile.getFullName()));

                TextView tvSubConfirmationNumber = (TextView) findViewById(R.id.tv_sub_confirmation_number);
                tvSubConfirmationNumber.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_confirmation_number), subscriptionResponse.getPaymentRef()));

                TextView tvSubTransactiondDate = (TextView) findViewById(R.id.tv_sub_transaction_date);
                tvSubTransactiondDate.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_transaction_date), subscriptionResponse.getStartDate()));

                TextView tvSubPlan = (TextView) findViewById(R.id.tv_sub_plan);
                BigDecimal pricePaid = subscriptionResponse.getPricePaid();
                // Half-up rounding at scale 2: 9.995 becomes 10.00, 9.994 becomes 9.99, and 29.9
                // becomes 29.90.
                pricePaid = pricePaid.setScale(2, BigDecimal.ROUND_HALF_UP); // round half up to two decimal places

                // Finds the first price point whose renewal period equals 1. It remains null when
                // none matches, and then the chargeback texts leave out the monthly price.
                MLSPricePoint oneMonthPricePoint = null;
                for (MLSPricePoint pricePoint : pricingResource.getPricePoints()) {
                    if (pricePoint.getRenewalPeriod() == 1) {
                        oneMonthPricePoint = pricePoint;
                        break;
                    }
                }

                String renewalPeriodTermLabel;
                String renewalPrice;
                // With chargeback pricing, renewal is stated as one month at the one-month point's
                // monthly label. Otherwise the purchased term and the rounded price paid are used,
                // so a paid 29.9 shows as $29.90.
                if (pricingResource.isChargeback()) {
                    renewalPeriodTermLabel = "1 month";
                    renewalPrice = oneMonthPricePoint != null ? oneMonthPricePoint.getLabelMonthlyPrice() : "";
                } else {
                    renewalPeriodTermLabel = subscriptionResponse.getPeriodTermLabel();
                    renewalPrice = String.format("$%s", pricePaid.toPlainString());
                }
                // The plan line always shows the response's term label and the rounded price paid,
                // whichever renewal branch was chosen above.
                tvSubPlan.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_plan), subscriptionResponse.getPeriodTermLabel(), pricePaid));

                TextView tvSubRenewTerms = (TextView) findViewById(R.id.tv_sub_renew_terms);
                tvSubRenewTerms.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_renew_terms), renewalPeriodTermLabel, renewalPrice));

                TextView tvSubExpiration = (TextView) findViewById(R.id.tv_sub_expiration);
                tvSubExpiration.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_expiration), subscriptionResponse.getEndDate()));

                TextView tvSubCardLast4 = (TextView) findViewById(R.id.tv_sub_card_last4);
                tvSubCardLast4.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.sub_card_last4), subscriptionResponse.getCcNumLast4()));

                String termAndPrice;
                TextView tvSubFootnote = (TextView) findViewById(R.id.tv_subscription_footnote);
                // Footnote tail: with chargeback it is " for 1 month at" plus the monthly label,
                // or empty when no one-month point exists. Otherwise it is " the" plus the term
                // and the rounded price.
                if (pricingResource.isChargeback()) {
                    if (oneMonthPricePoint != null) {
                        termAndPrice = String.format(" for 1 month at %s", oneMonthPricePoint.getLabelMonthlyPrice());
                    } else {
                        termAndPrice = "";
                    }
                } else {
                    termAndPrice = String.format(" the %s at %s", subscriptionResponse.getPeriodTermLabel(), pricePaid);
                }
                // The footnote receives the rounded price, the end date and the tail built above,
                // in that order.
                tvSubFootnote.setText(StyleableSpannableStringBuilder.formatSpanned(getString(R.string.subscription_footnote), pricePaid, subscriptionResponse.getEndDate(), termAndPrice));

                // Set before tracking, so onDestroy no longer logs a cancellation.
                subscribed = true;

                // Global tracker parameters are set only around the subscribed event and removed
                // right after it, so they do not attach to later events.
                getMLPApplication().getTracker().setGlobalParameter("pathway", request.getPathway());
                getMLPApplication().getTracker().setGlobalParameter("ppg_name", request.getPpgName());
                getMLPApplication().getTracker().setGlobalParameter("price_point_name", request.getPricePointName());
                getMLPApplication().getTracker().setGlobalParameter("events", "scAdd,prodView");
                getMLPApplication().getTracker().logEvent("Android: Subscription: Subscribed");
                getMLPApplication().getTracker().removeGlobalParameter("pathway");
                getMLPApplication().getTracker().removeGlobalParameter("ppg_name");
                getMLPApplication().getTracker().removeGlobalParameter("price_point_name");
                getMLPApplication().getTracker().removeGlobalParameter("events");
            } else {
                handleException(e);
            }
        }
    }

    /**
     * Loads the pricing resource for the pathway and builds one radio button per price point, plus
     * both disclaimer texts. Views and the activity are held weakly so a task that finishes after
     * the screen is gone does not keep them alive, and each reference is checked before use.
     */
    private class GetPricePointsTask extends LolayAsyncTask<Void, Void, MLSPricingResource> {
        private LolayException e;
        private WeakReference<RadioGroup> rgPricePointsWeakRef;
        private WeakReference<TextView> tvLoadingWeakRef;
        private WeakReference<MLPSubscriptionActivity> activityWeakRef;
        /**
         * The pathway is also held through a weak reference. If the reference is empty, no pricing
         * request is made and the result is null.
         */
        private WeakReference<MLSPathwayType> pathwayWeakRef;
        private WeakReference<TextView> priceDisclaimerWeakRef;
        private WeakReference<TextView> priceDisclaimer2WeakRef;

        private GetPricePointsTask(MLPSubscriptionActivity activity, RadioGroup rgPricePoints, TextView tvLoading, TextView priceDisclaimer, TextView priceDisclaimer2, MLSPathwayType pathway) {
            rgPricePointsWeakRef = new WeakReference<RadioGroup>(rgPricePoints);
            tvLoadingWeakRef = new WeakReference<TextView>(tvLoading);
            pathwayWeakRef = new WeakReference<MLSPathwayType>(pathway);
            priceDisclaimerWeakRef = new WeakReference<TextView>(priceDisclaimer);
            priceDisclaimer2WeakRef = new WeakReference<TextView>(priceDisclaimer2);
            activityWeakRef = new WeakReference<MLPSubscriptionActivity>(activity);
        }

        @Override
        protected MLSPricingResource doInBackground(Void... voids) {
            MLSPricingResource pricingResource = null;
            try {
                MLSPathwayType pathway = pathwayWeakRef.get();
                if (pathway != null) {
                    pricingResource = getMLPApplication().getSubscriptionManager().pricingResource(pathway);
                }
            } catch (LolayException e) {
                Log.e(getTag(), "Error retrieving price points for user", e);
                this.e = e;
            }
            return pricingResource;
        }

        @Override
        protected void onPostExecute(MLSPricingResource pricingResourceResult) {
            super.onPostExecute(pricingResourceResult);

            MLPSubscriptionActivity activity = activityWeakRef.get();

            // A failed request is reported. Otherwise nothing is rendered unless the activity is
            // still reachable and a resource came back. A null price list counts as empty, and
            // then the loading text stays visible and no radio buttons are added.
            if (e != null) {
                handleException(e);
            } else if (activity != null && pricingResourceResult != null) {
                // Stored on the activity before rendering, so SubscriptionTask can later read the
                // chargeback flag and the price points.
                activity.pricingResource = pricingResourceResult;
                List<MLSPricePoint> pricePoints = pricingResourceResult.getPricePoints();
                if (pricePoints == null) {
                    pricePoints = Collections.emptyList();
                }

                if (!pricePoints.isEmpty()) {
                    TextView tvLoading = tvLoadingWeakRef.get();
                    if (tvLoading != null) {
                        tvLoading.setVisibility(View.GONE);
                    }

                    RadioGroup rgPricePoints = rgPricePointsWeakRef.get();
                    if (rgPricePoints != null) {
                        // Example: two points with totals $10 and $25 and terms "1 month" and "3
                        // months" yield "*One payment of $10 for a 1 month, $25 for a 3 months."
                        StringBuilder priceDisclaimerBuilder = new StringBuilder();

                        int i = 0;
                        for (MLSPricePoint pricePoint : pricePoints) {
                            if (priceDisclaimerBuilder.length() == 0) {
                                priceDisclaimerBuilder.append("*One payment of ");
                                priceDisclaimerBuilder.append(String.format("%s for a %s", pricePoint.getPriceTotal(), pricePoint.getLabelTerm().trim()));
                            } else {
                                priceDisclaimerBuilder.append(String.format(", %s for a %s", pricePoint.getPriceTotal(), pricePoint.getLabelTerm().trim()));
                            }

                            RadioButton newRadioButton = new RadioButton(rgPricePoints.getContext());
                            newRadioButton.setTag(pricePoint);
                            // Ids are the list positions 0, 1, 2 and so on, and the same counter
                            // gives the insert index in addView, so the buttons keep list order.
                            // The checked-change listener resolves the checked id back to its
                            // button through findViewById.
                            newRadioButton.setId(i);
                            // The first price point starts checked and alone shows the upsell
                            // label. selectedPricePoint is assigned here directly because
                            // setChecked runs before the group's checked-change listener is
                            // attached below, so that listener does not fire for it. The submit
                            // button is then re-evaluated for card fields filled in meanwhile.
                            if (i == 0) {
                                newRadioButton.setText(formattedText(pricePoint, rgPricePoints.getContext(), true));
                                newRadioButton.setChecked(true);
                                selectedPricePoint = pricePoint;
                                toggleSubmitButton();
                            } else {
                                newRadioButton.setText(formattedText(pricePoint, rgPricePoints.getContext(), false));
                            }

                            // Converts 5 dp to pixels with rounding. At density 2.0 this gives
                            // (int) 10.5 = 10 px, added to the left and bottom padding of each
                            // button.
                            final float scale = getResources().getDisplayMetrics().density;
                            int extraPadding = (int) (5 * scale + 0.5f);
                            newRadioButton.setPadding(newRadioButton.getPaddingLeft() + extraPadding, newRadioButton.getPaddingTop(), newRadioButton.getPaddingRight(), newRadioButton.getPaddingBottom() + extraPadding);
                            LinearLayout.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                            rgPricePoints.addView(newRadioButton, i++, lp);
                        }

                        // The closing period is appended once, after the last point.
                        priceDisclaimerBuilder.append(".");
                        TextView priceDisclaimer = priceDisclaimerWeakRef.get();
                        if (priceDisclaimer != null) {
                            priceDisclaimer.setText(priceDisclaimerBuilder.toString());
                            priceDisclaimer.setVisibility(View.VISIBLE);
                        }

                        TextView priceDisclaimer2 = priceDisclaimer2WeakRef.get();
                        if (priceDisclaimer2 != null) {
                            // The second disclaimer text is chosen by the resource's chargeback
                            // flag.
                            if (pricingResourceResult.isChargeback()) {
                                priceDisclaimer2.setText(R.string.payment_disclaimer_chargeback_text);
                            } else {
                                priceDisclaimer2.setText(R.string.payment_disclaimer_nonchargeback_text);
                            }
                            priceDisclaimer2.setVisibility(View.VISIBLE);
                        }

                        // Attached after all buttons exist. Later user choices update
                        // selectedPricePoint and the submit state through it, but the initial
                        // check above does not go through it.
                        rgPricePoints.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                                RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(checkedId);
                                selectedPricePoint = (MLSPricePoint) checkedRadioButton.getTag();
                                toggleSubmitButton();
                                Log.d(getTag(), String.format("Selected price point is %s", selectedPricePoint.toString()));
                            }
                        });

                        // The group name is set only when buttons were rendered, so it stays null
                        // if the radio group reference was cleared.
                        activity.ppgName = pricingResourceResult.getPpgName();
                    }
                }
            }
        }

        /**
         * Builds a three-line label. The first line has the bold term at 80% size and, when
         * showUpsell is true, the trimmed upsell text in orange bold parentheses. The second line
         * has the monthly price and the strike-through label in parentheses. The third line has
         * the total. Everything after the term is at 75% size.
         */
        private CharSequence formattedText(MLSPricePoint pricePoint, Context context, boolean showUpsell) {
            StyleableSpannableStringBuilder sb = new StyleableSpannableStringBuilder();

            sb.appendWithStyle(pricePoint.getLabelTerm(), StyleableSpannableStringBuilder.styleSpanBold(), StyleableSpannableStringBuilder.relativeSizeSpan(0.8f));

            if (showUpsell) {
                sb.appendWithStyle(String.format(" (%s)", pricePoint.getLabelUpsell().trim()), new ForegroundColorSpan(MLPSubscriptionActivity.this.getResources().getColor(R.color.orange_text)),
                        StyleableSpannableStringBuilder.styleSpanBold(), StyleableSpannableStringBuilder.relativeSizeSpan(0.75f));
            }

            sb.append("\n");

            sb.appendWithStyle(String.format("%s/month", pricePoint.getLabelMonthlyPrice().trim()), StyleableSpannableStringBuilder.styleSpanBold(), StyleableSpannableStringBuilder.relativeSizeSpan(0.75f));
            sb.appendWithStyle(String.format(" (%s/mo)", pricePoint.getLabelStrikeThru().trim()), StyleableSpannableStringBuilder.relativeSizeSpan(0.75f));

            sb.append("\n");

            sb.appendWithStyle(String.format("Total of %s", pricePoint.getPriceTotal().trim()), StyleableSpannableStringBuilder.relativeSizeSpan(0.75f));

            return sb;
        }

    }

    /**
     * Fetches stored billing info. When present, the one-click checkbox is shown with a card
     * summary and toggles the card fields. Otherwise the checkbox is hidden and the card fields
     * are shown.
     */
    private class GetUserBillingInfoTask extends LolayAsyncTask<Void, Void, MLSBillingInfo> {
        private LolayException e;
        private WeakReference<CheckBox> cbOneClickWeakRef;
        private WeakReference<View> layoutCcInfoWeakRef;

        private GetUserBillingInfoTask(CheckBox cbOneClick, View layoutCcInfo) {
            cbOneClickWeakRef = new WeakReference<CheckBox>(cbOneClick);
            layoutCcInfoWeakRef = new WeakReference<View>(layoutCcInfo);
        }

        @Override
        protected MLSBillingInfo doInBackground(Void... voids) {
            MLSBillingInfo subBillingInfo = null;
            try {
                subBillingInfo = getMLPApplication().getSubscriptionManager().getUserSubBillingInfo();
            } catch (LolayException e) {
                Log.e(getTag(), "Error retrieving user billing info", e);
                this.e = e;
            }
            return subBillingInfo;
        }

        @Override
        protected void onPostExecute(MLSBillingInfo mlsSubBillingInfo) {
            super.onPostExecute(mlsSubBillingInfo);

            final CheckBox cbOneClick = cbOneClickWeakRef.get();
            final View layoutCcInfo = layoutCcInfoWeakRef.get();
            // A fetch error and a null result are treated alike: the one-click option is hidden.
            // Either branch does nothing if the checkbox reference was cleared.
            if (e == null && mlsSubBillingInfo != null) {
                if (cbOneClick != null) {
                    Log.d(getTag(), "Showing one click option");
                    cbOneClick.setVisibility(View.VISIBLE);
                    layoutCcInfo.setVisibility(View.VISIBLE);
                    cbOneClick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            // Checking one-click hides the card fields and the keyboard, and
                            // unchecking shows the fields again. Both re-run the submit check,
                            // since one-click plus a price point is enough to enable the button.
                            if (checked) {
                                layoutCcInfo.setVisibility(View.GONE);
                                hideKeyboard(cbOneClick);
                            } else {
                                layoutCcInfo.setVisibility(View.VISIBLE);
                            }
                            toggleSubmitButton();
                        }
                    });
                    // The label lists the last four digits, the cardholder's first and last name,
                    // and the expiry as month/year from the stored billing info.
                    cbOneClick.setText(billingInfoToFormatedSpan(mlsSubBillingInfo));
                }
            } else {
                Log.d(getTag(), "Hiding one click option");
                if (cbOneClick != null) {
                    cbOneClick.setVisibility(View.GONE);
                    layoutCcInfo.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Layout of the label: the on-file line, then a line with the last-four label and digits,
         * then a line with the name and expiry. Labels are at 75% size, values are bold at 75%
         * size, and two spaces separate the name from the expiry.
         */
        private StyleableSpannableStringBuilder billingInfoToFormatedSpan(MLSBillingInfo mlsSubBillingInfo) {
            StyleableSpannableStringBuilder sb = new StyleableSpannableStringBuilder();

            sb.append(getString(R.string.use_billing_info_on_file)).append("\n");
            sb.appendWithStyle(getString(R.string.last_4), StyleableSpannableStringBuilder.relativeSizeSpan75Percent());
            sb.appendWithStyle(String.format(" %s", mlsSubBillingInfo.getCcNumLast4()), StyleableSpannableStringBuilder.styleSpanBold(), StyleableSpannableStringBuilder.relativeSizeSpan75Percent());
            sb.append("\n");
            sb.appendWithStyle(getString(R.string.name), StyleableSpannableStringBuilder.relativeSizeSpan75Percent());
            sb.appendWithStyle(String.format(" %s %s", mlsSubBillingInfo.getCcFirstName(), mlsSubBillingInfo.getCcLastName()), StyleableSpannableStringBuilder.styleSpanBold(), StyleableSpannableStringBuilder.relativeSizeSpan75Percent());
            sb.append("  ");
            sb.appendWithStyle(getString(R.string.expires), StyleableSpannableStringBuilder.relativeSizeSpan75Percent());
            sb.appendWithStyle(String.format(" %s/%s", mlsSubBillingInfo.getCcExpMonth(), mlsSubBillingInfo.getCcExpYear()), StyleableSpannableStringBuilder.styleSpanBold(), StyleableSpannableStringBuilder.relativeSizeSpan75Percent());
            return sb;
        }
    }

    /**
     * Asks the profile manager for a count about the viewed person and fills the third
     * people-search teaser with it. A count of zero or less hides that line and its check image.
     */
    private class GetObjectWsfyCountTask extends LolayAsyncTask<Object, Void, Integer> {
        private WeakReference<TextView> tvSubscriptionTeaser3WeakRef;

        private WeakReference<RelativeLayout> layoutWeakRef;

        public GetObjectWsfyCountTask(TextView tvSubscriptionTeaser3, RelativeLayout teaserLayout) {
            tvSubscriptionTeaser3WeakRef = new WeakReference<TextView>(tvSubscriptionTeaser3);
            layoutWeakRef = new WeakReference<RelativeLayout>(teaserLayout);
        }

        @Override
        protected Integer doInBackground(Object... arguments) {
            int count = 0;
            MLSSearchProfile profile = (MLSSearchProfile) arguments[0];
            MLSSearchRequest searchRequest = (MLSSearchRequest) arguments[1];
            if (profile != null) {
                // The first and last names fall back to the search request's names when the
                // profile lacks them. The user id and age come only from the profile.
                String firstName = (profile.getFirstName() != null) ? profile.getFirstName() : searchRequest.getFirstName();
                String lastName = (profile.getLastName() != null) ? profile.getLastName() : searchRequest.getLastName();
                // With no profile the count stays 0, which hides the third teaser.
                count = getMLPApplication().getProfileManager().objectWsfyCountWithUserId(profile.getUserId(), firstName, lastName, profile.getAge());
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer wsfyCount) {
            super.onPostExecute(wsfyCount);

            TextView textView = tvSubscriptionTeaser3WeakRef.get();
            if (textView != null) {
                // Example: a count of 4 formats the teaser with 4 and the profile's full name, and
                // that name is coloured orange.
                if (wsfyCount > 0) {
                    String fullName = searchProfile.getFullName();
                    String subTeaser = getString(R.string.subscription_teaser_3_ps, wsfyCount, fullName);
                    CharSequence formattedSubTeaser = StyleableSpannableStringBuilder.applyStyleToSubstring(subTeaser, fullName, new ForegroundColorSpan(getResources().getColor(R.color.orange_text)));
                    textView.setText(formattedSubTeaser);
                } else {
                    textView.setVisibility(View.GONE);
                    findViewById(R.id.img_teaser_check_3).setVisibility(View.GONE);
                }
                // The teaser layout is revealed only when the text view reference is still
                // reachable.
                RelativeLayout layout = layoutWeakRef.get();
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Looks up members for the subject's own name and age, then shows a title and up to three
     * members as teaser lines, hiding unused lines and their check images.
     */
    private class GetTeaserWsfyTask extends LolayAsyncTask<MLSProfile, Void, MLSTeaserWsfy> {
        private LolayException e;
        private WeakReference<View> teaserLayoutWeakRef;
        /**
         * Names saved in the background so onPostExecute can quote them in the text shown when
         * nobody was found.
         */
        private String firstName;
        private String lastName;

        private GetTeaserWsfyTask(View teaserLayout) {
            teaserLayoutWeakRef = new WeakReference<View>(teaserLayout);
        }

        @Override
        protected MLSTeaserWsfy doInBackground(MLSProfile... profileArguments) {
            MLSTeaserWsfy teaserWsfy = null;
            MLSProfile profile = profileArguments[0];
            // A missing profile returns null, which onPostExecute treats like a failure and hides
            // the teaser layout.
            if (profile == null) {
                Log.w(getTag(), "Subject profile is null, skipping getting subscription teasers");
            } else {
                try {
                    firstName = profile.getFirstName();
                    lastName = profile.getLastName();
                    teaserWsfy = getMLPApplication().getProfileManager().objectWsfyTeaser(firstName, lastName, profile.getAge());
                } catch (LolayException e) {
                    Log.e(getTag(), "Error retrieving Teaser", e);
                    this.e = e;
                }
            }
            return teaserWsfy;
        }

        @Override
        protected void onPostExecute(MLSTeaserWsfy teaserWsfy) {
            super.onPostExecute(teaserWsfy);
            View teaserLayout = teaserLayoutWeakRef.get();
            if (teaserLayout != null) {
                if (e != null || teaserWsfy == null || teaserWsfy.getMembers() == null) {
                    teaserLayout.setVisibility(View.GONE);
                } else {
                    // The title uses the server's total count, while the lines shown are capped by
                    // the list size. For example, 5 members with a total of 40 shows 40 in the
                    // title and the first three members as lines.
                    int count = teaserWsfy.getMembers().size();

                    String teaserTitle;
                    if (count == 0) {
                        teaserTitle = getString(R.string.subscription_teaser_title_wsfy_nobody);
                    } else {
                        teaserTitle = getString(R.string.subscription_teaser_title_wsfy, teaserWsfy.getTotalCount());
                    }
                    // Text between the "##" markers in the title string is coloured orange.
                    CharSequence formattedTitle = StyleableSpannableStringBuilder.setSpanBetweenTokens(teaserTitle, "##", new ForegroundColorSpan(getResources().getColor(R.color.orange_text)));
                    tvSubscriptionTeaserTitle.setText(formattedTitle);

                    // With zero members, the first line instead says nobody is searching the
                    // subject's name, and its check image is hidden.
                    if (1 <= count) {
                        CharSequence teaser1 = buildWsfyTeaser(teaserWsfy.getMembers().get(0));
                        tvSubscriptionTeaser1.setText(teaser1);
                    } else {
                        String notFoundTeaser1 = String.format("No one is currently searching \"%s %s\". We'll alert you via email when you have new search activity.", firstName, lastName);
                        tvSubscriptionTeaser1.setText(notFoundTeaser1);
                        teaserLayout.findViewById(R.id.img_teaser_check_1).setVisibility(View.GONE);
                    }
                    tvSubscriptionTeaser1.setVisibility(View.VISIBLE);

                    if (2 <= count) {
                        CharSequence teaser2 = buildWsfyTeaser(teaserWsfy.getMembers().get(1));
                        tvSubscriptionTeaser2.setText(teaser2);
                        tvSubscriptionTeaser2.setVisibility(View.VISIBLE);
                    } else {
                        teaserLayout.findViewById(R.id.img_teaser_check_2).setVisibility(View.GONE);
                        tvSubscriptionTeaser2.setVisibility(View.GONE);
                    }

                    if (3 <= count) {
                        CharSequence teaser3 = buildWsfyTeaser(teaserWsfy.getMembers().get(2));
                        tvSubscriptionTeaser3.setText(teaser3);
                        tvSubscriptionTeaser3.setVisibility(View.VISIBLE);
                    } else {
                        teaserLayout.findViewById(R.id.img_teaser_check_3).setVisibility(View.GONE);
                        tvSubscriptionTeaser3.setVisibility(View.GONE);
                    }

                    teaserLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Example: a male member with no city and state and postal code 12345 gives "A man from
         * 12345 postal code". A blank or whitespace-only city and state also falls back to the
         * postal code.
         */
        private StringBuilder buildWsfyTeaser(MLSTeaserWsfyMember mlsTeaserWsfyMember) {
            StringBuilder sb = new StringBuilder();
            sb.append("A ").append(mlsTeaserWsfyMember.isMale() ? "man" : "woman").append(" from ");
            String cityState = mlsTeaserWsfyMember.getCityState();
            if (cityState != null && cityState.trim().length() > 0) {
                sb.append(mlsTeaserWsfyMember.getCityState());
            } else {
                sb.append(mlsTeaserWsfyMember.getZip()).append(" postal code");
            }
            return sb;
        }
    }
}
