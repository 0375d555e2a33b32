/*
 * Runs the sign-in screen. Both buttons share one click listener. It normalises and validates the
 * e-mail and password, then sends either a sign-up or a sign-in request through a SpiceManager
 * that runs only between onStart and onStop. On failure, the request listener shows a toast. On
 * success, if the application reports a logged-in user, it clears the stored GCM registration and
 * opens MainActivity, forwarding any video id given in the launching intent. The menu's
 * reset-password item opens a web page.
 */
package com.valtelor.ltapp.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.widget.FormEditText;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.request.PostSignInRequest;
import com.valtelor.ltapp.request.PostSignUpRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class SignInActivity extends SherlockActivity {
	/**
	 * Read from the launching intent and passed on under the same key to MainActivity after a
	 * successful sign-in.
	 */
	public static final String EXTRA_VIDEO_ID = "video_id";
	/**
	 * Sign-in and sign-up requests share this one cache key.
	 */
	private static final String KEY_JSON_CACHE_SIGN_IN = "sign_in";

	private View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			assert mEmailEditText.getText() != null;
			assert mPasswordEditText.getText() != null;

			assert getApplicationContext() != null;

			String email = mEmailEditText.getText().toString();
			email = email.trim().toLowerCase(Locale.US);
			// The trimmed, lower-cased text is written back before testValidity() so the validators
			// check the value that is sent rather than what was typed.
			mEmailEditText.setText(email);

			String password = mPasswordEditText.getText().toString();
			// The password is only trimmed, never lower-cased, so " Abc1 " becomes "Abc1".
			password = password.trim();
			mPasswordEditText.setText(password);

			// One animation instance is loaded per click and shared by both fields.
			Animation shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animation);
			assert shakeAnimation != null;

			// Runs the validators attached to the e-mail field.
			boolean isValid = mEmailEditText.testValidity();
			if (!isValid)
				mEmailEditText.startAnimation(shakeAnimation);

			// Password is validated even when the e-mail is already invalid
			isValid &= mPasswordEditText.testValidity();
			if (!isValid) {
				mPasswordEditText.startAnimation(shakeAnimation);
			} else {
				// The device id is sent with the credentials, and a 400 reply is reported as a
				// device error in SignInRequestListener.
				String deviceId = TorahApplication.getDeviceId(getApplicationContext());

				// The sign-up button creates the account with the same fields and success path.
				SpringAndroidSpiceRequest<String> request;
				if (v.getId() == R.id.activity_sign_in_button_sign_up)
					request = new PostSignUpRequest(getApplicationContext(), deviceId, email, password);
				else
					request = new PostSignInRequest(getApplicationContext(), deviceId, email, password);

				// DurationInMillis.ALWAYS_EXPIRED treats any cached result as stale, so each click
				// goes to the network, and a new listener handles each request.
				mSpiceManager.execute(request, KEY_JSON_CACHE_SIGN_IN, DurationInMillis.ALWAYS_EXPIRED, new SignInRequestListener());
			}
		}
	};

	private FormEditText mEmailEditText = null;
	private FormEditText mPasswordEditText = null;

	/**
	 * Stays null when the intent has no video extra, and then nothing is forwarded.
	 */
	private String mVideoId = null;

	private SpiceManager mSpiceManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		Button buttonSignIn = (Button) findViewById(R.id.activity_sign_in_button_sign_in);
		buttonSignIn.setOnClickListener(onSignInButtonListener);
		findViewById(R.id.activity_sign_in_button_sign_up).setOnClickListener(onSignInButtonListener);

		mEmailEditText = (FormEditText) findViewById(R.id.activity_sign_in_edit_email);

		mPasswordEditText = (FormEditText) findViewById(R.id.activity_sign_in_edit_password);

		mVideoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);

		// The manager is only created here and is started in onStart, so requests run only while
		// the activity is started.
		mSpiceManager = new SpiceManager(TorahSpiceService.class);
	}

	@Override
	public void onStart() {
		super.onStart();
		mSpiceManager.start(this);
	}

	@Override
	public void onStop() {
		// shouldStop is called before super.onStop, which mirrors the order used in onStart.
		mSpiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_sign_in, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionSelected;
		switch (item.getItemId()) {
			case R.id.activity_sign_in_action_reset_password:
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// The reset page opens in whichever app handles ACTION_VIEW for this URI.
				intent.setData(Uri.parse(HttpManager.PATH_RESET_PASSWORD));

				startActivity(intent);

				optionSelected = true;
				break;
			default:
				// Other items fall back to the default handling.
				optionSelected = super.onOptionsItemSelected(item);
				break;
		}
		return optionSelected;
	}

	private class SignInRequestListener implements RequestListener<String> {
		@Override
		public void onRequestFailure(SpiceException e) {
			assert getApplicationContext() != null;

			// Only an HTTP client error with status 400 gets the device message; any other cause,
			// such as a 401 or a network failure, falls through to the generic error toast.
			if (e.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException cause = (HttpClientErrorException) e.getCause();
				if (cause.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
					Toast.makeText(getApplicationContext(), getText(R.string.text_sign_in_error_device),
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			Toast.makeText(getApplicationContext(), getText(R.string.text_sign_in_error), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(String result) {
			assert getApplicationContext() != null;

			// A successful response is not enough on its own: if the application still reports no
			// logged-in user, the generic error is shown and nothing else happens.
			if (!TorahApplication.isUserLoggedIn(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), getText(R.string.text_sign_in_error), Toast.LENGTH_LONG).show();
				return;
			}

			// Clears the stored GCM registration id and marks the registration as not done.
			SharedPreferencesManager.setGCMRegistrationId(getApplicationContext(), null);
			SharedPreferencesManager.setGCMRegistrationStatus(getApplicationContext(), false);
			
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// The extra is always true when MainActivity is opened from here.
			intent.putExtra("needs_refresh", true);
			if (mVideoId != null)
				intent.putExtra(EXTRA_VIDEO_ID, mVideoId);

			// With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
			// including this one, are removed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		}
	}
}
