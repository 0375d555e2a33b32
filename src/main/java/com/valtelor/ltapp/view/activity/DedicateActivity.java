/*
 * Reads an amount, a date and, for guests, names and email, checks every field when the dedicate
 * button is pressed, and posts the dedication through a SpiceManager bound to TorahSpiceService.
 * The manager is made in onCreate, started in onStart and told to stop in onStop. Sign-in state is
 * read twice: in onCreate to hide the guest fields, and again on each click to choose what is
 * checked and sent. On success the screen closes. On failure a toast is shown, and a 403 also
 * clears the auth token and sends the user back to MainActivity.
 */
package com.valtelor.ltapp.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.widget.FormEditText;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.request.PostDonationRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.widget.FormTextWatcher;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Dedication screen, opened from DonateActivity's dedicate link. A donation of any amount is
 * dedicated to a date (yyyy-MM-dd) and posted to the server as a PostDonationRequest, the only
 * path that sends the request a date. Guests also give their names and email; a signed-in user's
 * stored identity is sent instead, as in DonateActivity.
 */
public class DedicateActivity extends SherlockActivity {

    /**
     * Cache key for every send. Paired with ALWAYS_EXPIRED, a stored result is never reused, so
     * each press that passes the checks goes to the network.
     */
    private static final String KEY_JSON_CACHE_DEDICATION = "dedication";

    /**
     * Used both for today's default text and by isDateValid, so the prefilled date always passes
     * the strict parse.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Set once in onCreate and read by the click listener. The name fields stay bound while hidden
     * for signed-in users.
     */
    private FormEditText mAmountEditText = null;
    private FormEditText mDateEditText = null;
    private FormEditText mFirstNameView = null;
    private FormEditText mLastNameView = null;
    private FormEditText mEmailView = null;

    /**
     * Not usable until onStart starts it.
     */
    private SpiceManager mSpiceManager = null;

    // ==========================
    // == Overridden Functions ==
    // ==========================
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dedicate);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button dedicateButton = (Button) findViewById(R.id.activity_dedicate_button);
        dedicateButton.setOnClickListener(onDedicateButtonListener);

        mAmountEditText = (FormEditText) findViewById(R.id.activity_dedicate_edit_amount);
        mDateEditText = (FormEditText) findViewById(R.id.activity_dedicate_edit_date);
        mFirstNameView = (FormEditText) findViewById(R.id.activity_dedicate_edit_first_name);
        mLastNameView = (FormEditText) findViewById(R.id.activity_dedicate_edit_last_name);
        mEmailView = (FormEditText) findViewById(R.id.activity_dedicate_edit_email);

        // One watcher per field, each bound to its own field through setEditText.
        final FormTextWatcher onAmountTextWatcher = new FormTextWatcher();
        final FormTextWatcher onDateTextWatcher = new FormTextWatcher();
        final FormTextWatcher onFirstNameTextWatcher = new FormTextWatcher();
        final FormTextWatcher onLastNameTextWatcher = new FormTextWatcher();
        final FormTextWatcher onEmailTextWatcher = new FormTextWatcher();

        onAmountTextWatcher.setEditText(mAmountEditText);
        onDateTextWatcher.setEditText(mDateEditText);
        onFirstNameTextWatcher.setEditText(mFirstNameView);
        onLastNameTextWatcher.setEditText(mLastNameView);
        onEmailTextWatcher.setEditText(mEmailView);

        mAmountEditText.addTextChangedListener(onAmountTextWatcher);
        mDateEditText.addTextChangedListener(onDateTextWatcher);
        mFirstNameView.addTextChangedListener(onFirstNameTextWatcher);
        mLastNameView.addTextChangedListener(onLastNameTextWatcher);
        mEmailView.addTextChangedListener(onEmailTextWatcher);

        // The date starts as today; a restored field keeps what the user typed.
        if (savedInstanceState == null) {
            // Locale.US keeps the digits ASCII, matching the Locale.US parser in isDateValid.
            mDateEditText.setText(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
        }

        // Only hides the guest fields. The click handler checks sign-in again, so a state change
        // while the screen is open is still handled.
        if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
            mFirstNameView.setVisibility(View.GONE);
            mLastNameView.setVisibility(View.GONE);
            mEmailView.setVisibility(View.GONE);
        }

        mSpiceManager = new SpiceManager(TorahSpiceService.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(this);
    }

    @Override
    public void onStop() {
        // Released before super.onStop, mirroring onStart, which starts it after super.onStart.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    // =========================
    // == Event Handler Stuff ==
    // =========================

    /**
     * Every field is checked, so every invalid one shows its error and shakes; the request is sent
     * only when all are valid.
     */
    private View.OnClickListener onDedicateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            assert getApplicationContext() != null;
            // Loaded once per click and shared by every invalid field, so several fields can shake
            // at once.
            final Animation shake =
                AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animation);
            assert shake != null;

            assert mAmountEditText.getText() != null;
            assert mDateEditText.getText() != null;

            boolean result = true;

            // The numeric test allows digits only; the amount must also fit an int and be above 0.
            int amount = 0;
            // "0" passes the digits-only test but parses to 0 and gets the amount error.
            // "99999999999" also passes, overflows int, falls to 0 and gets the same error. When
            // the test itself fails, amount stays 0 and the validator's own error remains.
            if (mAmountEditText.testValidity()) {
                try {
                    amount = Integer.parseInt(mAmountEditText.getText().toString());
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) {
                    mAmountEditText.setError(getText(R.string.text_dedicate_amount_error));
                }
            }
            // Runs for all three cases, so the field shakes whichever check rejected it.
            if (amount <= 0) {
                mAmountEditText.startAnimation(shake);
                result = false;
            }

            // The pattern checks the shape; the strict parse rejects dates such as 2014-02-30.
            String date = mDateEditText.getText().toString().trim();
            // The validator sees the raw field text. The strict parse and the request use the
            // trimmed copy.
            boolean dateValid = mDateEditText.testValidity();
            // The strict parse runs only after the pattern passes, so a field that fails the
            // pattern keeps the validator's message instead of the date error.
            if (dateValid && !isDateValid(date)) {
                mDateEditText.setError(getText(R.string.text_dedicate_date_error));
                dateValid = false;
            }
            if (!dateValid) {
                mDateEditText.startAnimation(shake);
                result = false;
            }

            // Each guest field is tested on its own rather than stopping at the first failure, so
            // every bad field is flagged in one press.
            if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
                if (!mFirstNameView.testValidity()) {
                    mFirstNameView.startAnimation(shake);
                    result = false;
                }
                if (!mLastNameView.testValidity()) {
                    mLastNameView.startAnimation(shake);
                    result = false;
                }
                if (!mEmailView.testValidity()) {
                    mEmailView.startAnimation(shake);
                    result = false;
                }
            }

            // If any field failed, nothing is sent and the errors stay on screen.
            if (!result) {
                return;
            }

            String firstName;
            String lastName;
            String email;

            // For a signed-in user the hidden fields are ignored, and the stored names and email
            // are sent.
            if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
                assert mFirstNameView.getText() != null;
                assert mLastNameView.getText() != null;
                assert mEmailView.getText() != null;
                firstName = mFirstNameView.getText().toString();
                lastName = mLastNameView.getText().toString();
                email = mEmailView.getText().toString();
            } else {
                firstName = SharedPreferencesManager.getFirstName(getApplicationContext());
                lastName = SharedPreferencesManager.getLastName(getApplicationContext());
                email = SharedPreferencesManager.getEmail(getApplicationContext());
            }
            // Sent for guests and signed-in users alike.
            String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
            String deviceId = TorahApplication.getDeviceId(getApplicationContext());

            // amount is already known to be above 0, and date is the trimmed, strictly parsed
            // text.
            PostDonationRequest request = new PostDonationRequest(
                amount, date, email, firstName, lastName, authToken, deviceId);
            mSpiceManager.execute(request, KEY_JSON_CACHE_DEDICATION,
                DurationInMillis.ALWAYS_EXPIRED, new DedicationRequestListener());
        }
    };

    /**
     * True for a real calendar date written as yyyy-MM-dd.
     */
    private boolean isDateValid(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Without this, an out-of-range day such as 30 in a 28-day month would roll over into the
        // next month and be accepted.
        dateFormat.setLenient(false);
        boolean isValid;
        try {
            dateFormat.parse(date);
            isValid = true;
        } catch (ParseException e) {
            isValid = false;
        }
        return isValid;
    }

    // =========================================
    // == SpiceManager Request Listener Stuff ==
    // =========================================

    private class DedicationRequestListener implements RequestListener<String> {
        /**
         * RoboSpice delivers this on the main thread, so the toast and startActivity can run
         * directly.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            // Shown for every failure, including the 403 handled below, which is why MainActivity
            // is asked not to show its own toast.
            Toast.makeText(getApplicationContext(), getText(R.string.text_donate_sent_error),
                    Toast.LENGTH_LONG).show();
            // A 403 means the stored auth token was refused. The token is reset and MainActivity
            // is asked to refresh without its own toast.
            if (spiceException.getCause() instanceof HttpClientErrorException) {
                HttpClientErrorException exception =
                    (HttpClientErrorException) spiceException.getCause();

                // Only 403 leads to the reset. Other client errors, and failures with no HTTP
                // cause, end at the toast.
                if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                    SharedPreferencesManager.resetAuthToken(getApplicationContext());
                    Intent mainIntent =
                        new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("needs_refresh", true);
                    mainIntent.putExtra("needs_refresh_toast", false);
                    // If MainActivity is already in the task, the screens above it, this one
                    // included, are closed. It then sees needs_refresh.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }
        }

        @Override
        public void onRequestSuccess(String result) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(R.string.text_donate_sent_success),
                    Toast.LENGTH_LONG).show();
            // The dedication is done; closing the screen keeps it from being sent twice.
            finish();
        }
    }

    // ==========================
    // == Boilerplate Functions ==
    // ==========================
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply closes this screen, returning to whichever screen opened it, instead
                // of building a parent stack.
                finish();
                result = true;
                break;
            default:
                // Other items go to the base class, whose result is returned as-is.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
