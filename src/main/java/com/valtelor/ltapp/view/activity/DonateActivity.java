/*
 * Lets the user choose a donation amount and sends it either through in-app billing or as a
 * donation request to the app's server. The five fixed amounts map through SKUS_MAP to billing
 * SKUs, while the "other" button in the first group and radio_6 in the second go to the server
 * through PostDonationRequest on the SpiceManager. The two radio groups act as one choice: a
 * selection in either group clears the other. In the billing path, onCreate binds the service;
 * initiateBillingRequest first consumes an already owned copy of the SKU, or else launches the buy
 * flow. That flow's result comes back in onActivityResult and is consumed on a background task.
 */
package com.valtelor.ltapp.view.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.widget.FormEditText;
import com.android.vending.billing.IInAppBillingService;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DonateActivity extends SherlockActivity {

    /**
     * Passed to startIntentSenderForResult so onActivityResult can tell the purchase result apart
     * from other activity results.
     */
    private static final int IAB_REQUEST_CODE = 86723;

    /**
     * Cache key for the donation request; it is paired with ALWAYS_EXPIRED, so a cached response
     * is never served in place of a new request.
     */
    private static final String KEY_JSON_CACHE_DONATION = "donation";

    /**
     * Keyed by radio button view id; radio_other and radio_6 have no entry because the click
     * handler sends them down the server path before any lookup.
     */
    public static final Map<Integer, String> SKUS_MAP;

    private static final String TAG = DonateActivity.class.getSimpleName();

    private RadioButton mRadioButtonOther = null;
    private RadioGroup mRadioGroup1 = null;
    private RadioGroup mRadioGroup2 = null;

    private FormEditText mFirstNameView = null;
    private FormEditText mLastNameView = null;
    private FormEditText mEmailView = null;
    private FormEditText mAmountEditText = null;

    /**
     * Set when the billing service connects and reset to null on disconnect; every billing call
     * goes through this field.
     */
    private IInAppBillingService mIABService = null;

    /**
     * Created in onCreate, started in onStart and stopped in onStop, so requests can only run
     * while the activity is started.
     */
    private SpiceManager mSpiceManager = null;

    static {
        // Filled once in the static block, then wrapped unmodifiable so callers cannot change the
        // id-to-SKU pairs.
        Map<Integer, String> itemSKUsMap = new HashMap<Integer, String>();
        itemSKUsMap.put(R.id.activity_donate_radio_1, "com.valtelor.donate1");
        itemSKUsMap.put(R.id.activity_donate_radio_2, "com.valtelor.donate2");
        itemSKUsMap.put(R.id.activity_donate_radio_3, "com.valtelor.donate3");
        itemSKUsMap.put(R.id.activity_donate_radio_4, "com.valtelor.donate4");
        itemSKUsMap.put(R.id.activity_donate_radio_5, "com.valtelor.donate5");
        SKUS_MAP = Collections.unmodifiableMap(itemSKUsMap);
    }

    // ==========================
    // == Overridden Functions ==
    // ==========================
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_donate);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The button is only needed to attach the listener, so it is kept as a local, not a field.
        Button mDonateButton = (Button) findViewById(R.id.activity_donate_button);
        mDonateButton.setOnClickListener(onDonateButtonListener);

        // Amount container view.
        mRadioButtonOther = (RadioButton) findViewById(R.id.activity_donate_radio_other);

        mRadioGroup1 = (RadioGroup) findViewById(R.id.activity_donate_group_1);
        // Each group gets its own listener; they clear each other, which keeps at most one button
        // checked across both groups.
        mRadioGroup1.setOnCheckedChangeListener(onCheckedChangeListener1);

        mRadioGroup2 = (RadioGroup) findViewById(R.id.activity_donate_group_2);
        mRadioGroup2.setOnCheckedChangeListener(onCheckedChangeListener2);

        // These rows hold the name and email fields and are hidden further down for logged-in
        // users.
        final RelativeLayout mFirstNameLayout = (RelativeLayout) findViewById(R.id.activity_donate_layout_first_name);
        final RelativeLayout mLastNameLayout = (RelativeLayout) findViewById(R.id.activity_donate_layout_last_name);
        final RelativeLayout mEmailLayout = (RelativeLayout) findViewById(R.id.activity_donate_layout_email);

        // Dedicate container view.
        TextView dedicateTextView = (TextView) findViewById(R.id.activity_donate_text_dedicate);
        dedicateTextView.setOnClickListener(onDedicateButtonListener);

        mFirstNameView = (FormEditText) findViewById(R.id.activity_donate_edit_first_name);
        mLastNameView = (FormEditText) findViewById(R.id.activity_donate_edit_last_name);
        mEmailView = (FormEditText) findViewById(R.id.activity_donate_edit_email);
        mAmountEditText = (FormEditText) findViewById(R.id.activity_donate_edit_amount);
        // Focusing the amount field checks "other" and clears the second group.
        mAmountEditText.setOnFocusChangeListener(onAmountEditTextFocusChangeListener);

        // One watcher per field, each bound to its own edit text.
        final FormTextWatcher onFirstNameTextWatcher = new FormTextWatcher();
        final FormTextWatcher onLastNameTextWatcher = new FormTextWatcher();
        final FormTextWatcher onEmailTextWatcher = new FormTextWatcher();
        final FormTextWatcher onAmountTextWatcher = new FormTextWatcher();

        onFirstNameTextWatcher.setEditText(mFirstNameView);
        onLastNameTextWatcher.setEditText(mLastNameView);
        onEmailTextWatcher.setEditText(mEmailView);
        onAmountTextWatcher.setEditText(mAmountEditText);

        mFirstNameView.addTextChangedListener(onFirstNameTextWatcher);
        mLastNameView.addTextChangedListener(onLastNameTextWatcher);
        mEmailView.addTextChangedListener(onEmailTextWatcher);
        mAmountEditText.addTextChangedListener(onAmountTextWatcher);

        // Logged-in users never see the name and email fields; the click handler reads those
        // values from SharedPreferencesManager instead.
        if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
            mFirstNameLayout.setVisibility(View.GONE);
            mLastNameLayout.setVisibility(View.GONE);
            mEmailLayout.setVisibility(View.GONE);
        }

        // The action name plus setPackage make this an explicit service intent for the store
        // package; Android 5.0 and later reject implicit intents passed to bindService.
        Intent billingServiceIntent =
            new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingServiceIntent.setPackage("com.android.vending");
        bindService(billingServiceIntent,
            mIABServiceConnection, Context.BIND_AUTO_CREATE);

        // Bound to TorahSpiceService but not started here; onStart starts it.
        mSpiceManager = new SpiceManager(TorahSpiceService.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(this);
    }

    @Override
    public void onStop() {
        // Asks the manager to stop before the activity finishes stopping, matching the start in
        // onStart.
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing binding made in onCreate.
        if (mIABServiceConnection != null) {
            unbindService(mIABServiceConnection);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        assert getApplicationContext() != null;

        // Only the purchase flow's results are handled; when data is null nothing happens and no
        // toast is shown.
        if (requestCode == IAB_REQUEST_CODE) {
            if (data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                // On success the token is read from the purchase JSON and consumed in the
                // background, where the success or error toast is shown.
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        String purchaseToken = jsonObject.getString("purchaseToken");
                        new PostIABDonateDataThread().execute(purchaseToken);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not parse purchase data.");
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                            getResources().getText(R.string.text_donate_sent_error),
                            Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled purchase shows the error toast; result codes other than OK and
                    // CANCELED show nothing.
                    Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.text_donate_sent_error),
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // =================================
    // == In App Billing Helper Methods ==
    // =================================
    private void initiateBillingRequest(String itemSKU) {
        // Uses billing API version 3. An owned item cannot be bought again until consumed, so an
        // unconsumed copy of the SKU is consumed here and the method returns instead of starting a
        // new purchase.
        try {
            Bundle ownedItems = mIABService.getPurchases(
                3,
                getPackageName(),
                "inapp",
                null);
            // A response code of 0 means the owned list was read; any other code skips the owned
            // check and goes straight to the buy request.
            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                assert purchaseDataList != null;
                // The SKU list and the purchase data list are parallel, so index i in each
                // describes the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    assert ownedSkus != null;
                    String sku = ownedSkus.get(i);

                    // The token is parsed before the SKU comparison, so a malformed entry for any
                    // SKU shows an error toast and the loop moves on to the next entry.
                    try {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        String purchaseToken = jsonObject.getString("purchaseToken");

                        if (itemSKU.equals(sku)) {
                            new PostIABDonateDataThread().execute(purchaseToken);
                            return;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not parse purchase data.");
                        e.printStackTrace();
                        assert getApplicationContext() != null;
                        Toast.makeText(getApplicationContext(),
                            getResources().getText(R.string.text_donate_sent_error),
                            Toast.LENGTH_LONG).show();
                    }
                }
            }

            // A random string from TorahApplication is attached to the buy request as the
            // developer payload.
            String developerPayload = TorahApplication.getRandomString();
            Bundle buyIntentBundle = mIABService.getBuyIntent(
                3,
                getPackageName(),
                itemSKU,
                "inapp",
                developerPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            assert pendingIntent != null;
            // Opens the purchase UI; its outcome returns to onActivityResult under
            // IAB_REQUEST_CODE.
            startIntentSenderForResult(
                pendingIntent.getIntentSender(),
                IAB_REQUEST_CODE,
                new Intent(),
                0,
                0,
                0);
        } catch (Exception e) {
            // Any exception thrown while querying purchases or building the buy intent ends here
            // with a log entry and the error toast.
            Log.e(TAG, "Could not start purchase intent.");
            e.printStackTrace();
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(R.string.text_donate_sent_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    // =========================
    // == Event Handler Stuff ==
    // =========================

    private ServiceConnection mIABServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Billing calls made after this point hit a null field until the service reconnects.
            mIABService = null;
        }

        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder service) {
            // Wraps the binder in the AIDL proxy used by every billing call in this class.
            mIABService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    private View.OnClickListener onDonateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            assert getApplicationContext() != null;
            final Animation shake =
                AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animation);
            assert shake != null;
            // getCheckedRadioButtonId returns -1 for a group with nothing checked.
            int checkedId1 = mRadioGroup1.getCheckedRadioButtonId();
            int checkedId2 = mRadioGroup2.getCheckedRadioButtonId();

            // Neither group checked: only an error toast, no request.
            if ((checkedId1 == -1) && (checkedId2 == -1)) {
                Toast.makeText(getApplicationContext(), getText(R.string.text_donate_sent_error),
                    Toast.LENGTH_LONG).show();
            } else  if ((checkedId1 == R.id.activity_donate_radio_other)
                    || (checkedId2 == R.id.activity_donate_radio_6)) {

                // Only the "other" choice needs its typed amount checked; radio_6 uses a fixed
                // amount.
                boolean amountValid = true;
                if (checkedId1 == R.id.activity_donate_radio_other) {
                    if (!mAmountEditText.testValidity()) {
                        amountValid = false;
                        mAmountEditText.startAnimation(shake);
                        // A logged-in user has no name fields to check, so an invalid amount
                        // returns at once; a guest goes on so the name fields are validated and
                        // shaken in the same click.
                        if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
                            return;
                        }
                    }
                }

                if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
                    // The &= operator evaluates its right side every time, so all three fields run
                    // testValidity in one click; the handler returns after the email check if any
                    // check failed.
                    boolean result = mFirstNameView.testValidity();
                    if (!result) {
                        mFirstNameView.startAnimation(shake);
                    }
                    result &= mLastNameView.testValidity();
                    if (!result) {
                        mLastNameView.startAnimation(shake);
                    }
                    result &= mEmailView.testValidity();
                    if (!result) {
                        mEmailView.startAnimation(shake);
                        return;
                    }
                }

                // Name fields were checked above; a bad amount still stops the request.
                if (!amountValid) {
                    return;
                }

                String amount = null;
                assert mAmountEditText.getText() != null;
                assert mFirstNameView.getText() != null;
                assert mLastNameView.getText() != null;
                assert mEmailView.getText() != null;
                // Example: "other" with "50" typed sends 50; radio_6 in the second group always
                // sends 360.
                if (checkedId1 == R.id.activity_donate_radio_other) {
                    amount = mAmountEditText.getText().toString();
                } else if (checkedId2 == R.id.activity_donate_radio_6) {
                    amount = String.valueOf(360);
                }
                String firstName;
                String lastName;
                String email;

                // Guests supply name and email from the form; logged-in users take them from
                // stored preferences.
                if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
                    firstName = mFirstNameView.getText().toString();
                    lastName = mLastNameView.getText().toString();
                    email = mEmailView.getText().toString();
                } else {
                    firstName = SharedPreferencesManager.getFirstName(getApplicationContext());
                    lastName = SharedPreferencesManager.getLastName(getApplicationContext());
                    email = SharedPreferencesManager.getEmail(getApplicationContext());
                }
                // The auth token and device id travel with the request, so the server can tie the
                // donation to an account or a device.
                String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
                String deviceId = TorahApplication.getDeviceId(getApplicationContext());

                // The amount string is parsed to an int here; the second argument is passed as
                // null.
                PostDonationRequest request = new PostDonationRequest(
                    Integer.parseInt(amount), null, email, firstName, lastName, authToken, deviceId);
                // DonationRequestListener reports the outcome; ALWAYS_EXPIRED forces a fresh
                // network call rather than reusing the cached "donation" result.
                mSpiceManager.execute(request, KEY_JSON_CACHE_DONATION,
                    DurationInMillis.ALWAYS_EXPIRED, new DonationRequestListener());
            } else {
                // At most one group has a checked button, so whichever group reports an id gives
                // the SKU.
                if (checkedId1 != -1) {
                    initiateBillingRequest(SKUS_MAP.get(checkedId1));
                } else {
                    initiateBillingRequest(SKUS_MAP.get(checkedId2));
                }
            }
        }
    };

    private View.OnClickListener onDedicateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing here means Back from the dedicate screen does not return to this screen.
            Intent dedicateIntent = new Intent(getApplicationContext(), DedicateActivity.class);
            startActivity(dedicateIntent);
            finish();
        }
    };

    private View.OnFocusChangeListener onAmountEditTextFocusChangeListener =
        new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus marks "other" as chosen. The second group is cleared with its
                // listener detached, so clearing does not run the group-2 handler.
                if (hasFocus) {
                    mRadioButtonOther.setChecked(true);
                    mRadioGroup2.setOnCheckedChangeListener(null);
                    mRadioGroup2.clearCheck();
                    mRadioGroup2.setOnCheckedChangeListener(onCheckedChangeListener2);
                }
            }
        };

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener1 =
        new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 comes from clearCheck when the other group clears this one; ignoring it stops
                // the two listeners from clearing each other in a loop.
                if (checkedId != -1) {
                    // Choosing "other" moves focus to the amount field; any fixed amount moves
                    // focus to the group, away from the field.
                    if (checkedId == R.id.activity_donate_radio_other) {
                        mAmountEditText.requestFocus();
                    } else {
                        mRadioGroup1.requestFocus();
                    }
                    mRadioGroup2.setOnCheckedChangeListener(null);
                    mRadioGroup2.clearCheck();
                    mRadioGroup2.setOnCheckedChangeListener(onCheckedChangeListener2);
                }
            }
        };

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener2 =
            new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A choice in the second group clears the first group without running its handler and
            // drops focus from the amount field.
            if (checkedId != -1) {
                mRadioGroup1.setOnCheckedChangeListener(null);
                mRadioGroup1.clearCheck();
                mRadioGroup1.setOnCheckedChangeListener(onCheckedChangeListener1);
                mAmountEditText.clearFocus();
            }
        }
    };

    // ========================================
    // == SpiceManager Request Listener Stuff ==
    // ========================================

    private class DonationRequestListener implements RequestListener<String> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(R.string.text_donate_sent_error),
                    Toast.LENGTH_LONG).show();
            if (spiceException.getCause() instanceof HttpClientErrorException) {
                HttpClientErrorException exception =
                    (HttpClientErrorException) spiceException.getCause();

                // A 403 from the server clears the stored auth token and sends the user to
                // MainActivity with refresh extras; CLEAR_TOP removes activities above an existing
                // MainActivity.
                if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                    SharedPreferencesManager.resetAuthToken(getApplicationContext());
                    Intent mainIntent =
                        new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("needs_refresh", true);
                    mainIntent.putExtra("needs_refresh_toast", false);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }
        }

        @Override
        public void onRequestSuccess(String result) {
            // Unlike the billing path, the server path leaves this activity open after success.
            assert getApplicationContext() != null;
            Toast.makeText(getApplicationContext(), getText(R.string.text_donate_sent_success),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ====================================
    // == Asynchronous IAB Data Handling ==
    // ====================================

    private class PostIABDonateDataThread extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = false;
            try {
                final String purchaseToken = params[0];
                int response = mIABService.consumePurchase(
                    3, getPackageName(), purchaseToken);
                b = (response == 0);
            } catch (Exception e) {
                Log.e(TAG, "Could not consume IAB donation.");
                e.printStackTrace();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            assert getApplicationContext() != null;
            if ((result != null) && result) {
                Toast.makeText(getApplicationContext(),
                    getText(R.string.text_donate_sent_success),
                    Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(),
                    getText(R.string.text_donate_sent_error),
                    Toast.LENGTH_LONG).show();
            }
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
            // The action bar's up arrow, enabled in onCreate, simply closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
