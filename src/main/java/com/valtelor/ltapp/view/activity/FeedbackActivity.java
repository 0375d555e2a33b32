/*
 * Collects a feedback message and sends it through a RoboSpice SpiceManager. onCreate builds a
 * custom action bar with discard and done buttons, attaches a FormTextWatcher to each form field,
 * and hides the name and email fields for logged-in users, whose details come from stored
 * preferences instead. The done button validates the fields, shaking any invalid ones, then runs a
 * PostFeedbackRequest under a fixed cache key. FeedbackRequestListener shows a toast with the
 * outcome, closes the screen on success, and on a 403 clears the auth token and opens
 * MainActivity. The spice manager is started in onStart and stopped in onStop, and onRestart
 * reattaches a listener to a pending request.
 */
package com.valtelor.ltapp.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.andreabaccega.widget.FormEditText;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.request.PostFeedbackRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.widget.FormTextWatcher;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FeedbackActivity extends SherlockActivity {
    /**
     * Shared by execute and addListenerIfPending, so both must use the same key for a request
     * still pending after onStop to be found again in onRestart.
     */
    private static final String KEY_JSON_CACHE_FEEDBACK = "feedback";

    private FormEditText mFirstNameView = null, mLastNameView = null, mEmailView = null;
    private FormEditText mEditText = null;
    private Spinner mSpinner = null;
    private SpiceManager mSpiceManager = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        final LayoutInflater inflater = (LayoutInflater) getSupportActionBar()
                .getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customActionBarView;
        // Tablets inflate a different layout, so both layouts need views with the
        // actionbar_discard and actionbar_done ids, or findViewById returns null and
        // setOnClickListener throws.
        if (TorahApplication.isDeviceTablet(getApplicationContext()))
            customActionBarView = inflater.inflate(R.layout.layout_actionbar_custom_view_feedback, null);
        else customActionBarView = inflater.inflate(R.layout.layout_actionbar_custom_view, null);
        assert customActionBarView != null;

        // Both listeners are field initializers, which run during construction, so they are
        // already set before onCreate runs.
        customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(onCancelButtonListener);
        customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(onSubmitButtonListener);

        // Show the custom action bar view and hide the normal Home icon and title.
        final ActionBar actionBar = getSupportActionBar();
        // The mask names three flags and the value sets only SHOW_CUSTOM, so home and title are
        // turned off while flags outside the mask keep their state.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customActionBarView,
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final RelativeLayout firstNameLayout = (RelativeLayout) findViewById(R.id.activity_feedback_layout_first_name);
        final RelativeLayout lastNameLayout = (RelativeLayout) findViewById(R.id.activity_feedback_layout_last_name);
        final RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.activity_feedback_layout_email);

        mFirstNameView = (FormEditText) findViewById(R.id.activity_feedback_edit_first_name);
        mLastNameView = (FormEditText) findViewById(R.id.activity_feedback_edit_last_name);
        mEmailView = (FormEditText) findViewById(R.id.activity_feedback_edit_email);
        mEditText = (FormEditText) findViewById(R.id.activity_feedback_edit_text);
        mSpinner = (Spinner) findViewById(R.id.activity_feedback_spinner);

        final FormTextWatcher onFirstNameTextWatcher = new FormTextWatcher();
        final FormTextWatcher onLastNameTextWatcher = new FormTextWatcher();
        final FormTextWatcher onEmailTextWatcher = new FormTextWatcher();
        final FormTextWatcher onTextWatcher = new FormTextWatcher();

        onFirstNameTextWatcher.setEditText(mFirstNameView);
        onLastNameTextWatcher.setEditText(mLastNameView);
        onEmailTextWatcher.setEditText(mEmailView);
        onTextWatcher.setEditText(mEditText);

        mFirstNameView.addTextChangedListener(onFirstNameTextWatcher);
        mLastNameView.addTextChangedListener(onLastNameTextWatcher);
        mEmailView.addTextChangedListener(onEmailTextWatcher);
        mEditText.addTextChangedListener(onTextWatcher);

        // The hidden fields still exist, but the submit listener skips their validation for
        // logged-in users and uses stored values instead.
        if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
            // Hide three text entry views if the user is logged in.
            firstNameLayout.setVisibility(View.GONE);
            lastNameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        }

        // Created here but not bound to the service until onStart calls start.
        mSpiceManager = new SpiceManager(TorahSpiceService.class);
    }

    private View.OnClickListener onCancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Validates the message first, then the name and email fields for logged-out users, so every
     * error is shown in one tap before anything is sent.
     */
    private View.OnClickListener onSubmitButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            assert getApplicationContext() != null;
            final Animation shake = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake_animation);
            assert shake != null;

            // Checked before the other fields so the message field shakes even when the others
            // fail; a logged-in user has no other fields, so an invalid message ends the tap here.
            final boolean contentValid = mEditText.testValidity();
            if (!contentValid) {
                mEditText.startAnimation(shake);
                if (TorahApplication.isUserLoggedIn(getApplicationContext())) return;
            }

            if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
                boolean result = mFirstNameView.testValidity();
                if (!result) {
                    // Test for all other views, since animation will be played even if only one field is incorrect
                    mFirstNameView.startAnimation(shake);
                }
                // result keeps its earlier false, so once any field fails each later field shakes
                // too; for example, a bad first name with a valid last name and email shakes all
                // three and returns.
                result &= mLastNameView.testValidity();
                if (!result)
                    mLastNameView.startAnimation(shake);
                result &= mEmailView.testValidity();
                if (!result) {
                    mEmailView.startAnimation(shake);
                    return;
                }
            }
            // Reached when a logged-out user's name and email all pass but the message failed; the
            // return is put off until then so the other fields still get checked.
            if (!contentValid) return;

            final String firstName, lastName, email;
            if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
                assert mFirstNameView.getText() != null;
                assert mLastNameView.getText() != null;
                assert mEmailView.getText() != null;
                firstName = mFirstNameView.getText().toString();
                lastName = mLastNameView.getText().toString();
                email = mEmailView.getText().toString();
            }
            else {
                // Logged-in users send the profile values kept in shared preferences.
                firstName = SharedPreferencesManager.getFirstName(getApplicationContext());
                lastName = SharedPreferencesManager.getLastName(getApplicationContext());
                email = SharedPreferencesManager.getEmail(getApplicationContext());
            }

            // The auth token and device id are sent in both cases, alongside the name and email.
            final String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
            final String deviceId = TorahApplication.getDeviceId(getApplicationContext());

            assert mSpinner.getSelectedItem() != null;
            assert mEditText.getText() != null;
            // The reason sent is the selected spinner item's toString text.
            final String reason = mSpinner.getSelectedItem().toString();
            final String content = mEditText.getText().toString();

            // ALWAYS_EXPIRED means a cached result is never reused, so each valid tap sends a new
            // request.
            mSpiceManager.execute(new PostFeedbackRequest(content, email, firstName, lastName,
                    reason, authToken, deviceId), KEY_JSON_CACHE_FEEDBACK, DurationInMillis.ALWAYS_EXPIRED,
                    new FeedbackRequestListener());
        }
    };

    /**
     * Handles the request result for the submit tap and for a request picked up again in
     * onRestart.
     */
    private class FeedbackRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            assert getApplicationContext() != null;
            // The error toast is shown for every failure, including the 403 case handled below.
            Toast.makeText(getApplicationContext(), getText(
                    R.string.text_feedback_sent_error), Toast.LENGTH_LONG).show();

            // If authToken has expired
            if (spiceException.getCause() instanceof HttpClientErrorException) {
                final HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
                // Only 403 Forbidden clears the token and leaves the screen; any other failure
                // keeps the form open with its text, so the user can try again.
                if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                    SharedPreferencesManager.resetAuthToken(getApplicationContext());

                    // Perform logout and refresh
                    final Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("needs_refresh", true);
                    mainIntent.putExtra("needs_refresh_toast", false);
                    // CLEAR_TOP finishes the activities above an existing MainActivity in the
                    // task, this screen among them, rather than stacking a new copy on top.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }
        }

        @Override
        public void onRequestSuccess(final String s) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(
                    R.string.text_feedback_sent_success), Toast.LENGTH_LONG).show();
            // The screen closes only on success.
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the manager to TorahSpiceService; execute in the submit listener relies on this
        // having run.
        mSpiceManager.start(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows only an onStop, after shouldStop has dropped the old listener, so a
        // fresh one is attached to any request still pending under the same key.
        mSpiceManager.addListenerIfPending(String.class, KEY_JSON_CACHE_FEEDBACK,
                new FeedbackRequestListener());
    }

    @Override
    public void onStop() {
        // Stops the manager before the superclass call, the reverse of onStart, where it starts
        // after the superclass call.
        mSpiceManager.shouldStop();
        super.onStop();
    }
}
