package com.valtelor.ltapp.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;

/**
 * This settings screen is built from R.xml.preferences. Its language entries come from stored
 * arrays, and the items in the user category depend on the login state read in onCreate.
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		
		// Enable app icon in the action bar to work also as the Up button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Lock this Activity in either portrait or landscape mode depending on the device size.
		TorahApplication.setDeviceLayout(this);
		
		// The addPreferencesFromResource will add the preferences stored in the 
		// xml/preferences.xml file to the settings menu of the application.
		addPreferencesFromResource(R.xml.preferences);
		
		// Try to get the Application Category and Language Preferences.
		PreferenceCategory applicationPreferenceCategory =
				(PreferenceCategory) findPreference("category_application");
		ListPreference applicationLanguagePreference =
				(ListPreference) findPreference("application_language");
		
		// Java asserts are checked only when assertions are enabled. These lines record the keys
		// expected in the preferences XML.
		assert applicationPreferenceCategory != null;
		assert applicationLanguagePreference != null;
		
		// If there are no stored languages, then the preference is removed.
		String[] languages = SharedPreferencesManager.getApplicationLanguages(getApplicationContext());
		String[] abbreviatedLanguages = SharedPreferencesManager.getApplicationAbbreviatedLanguages(getApplicationContext());
		// If either stored array is null, the language list is removed from its category.
		if ((languages == null) || (abbreviatedLanguages == null)) {
			applicationPreferenceCategory.removePreference(applicationLanguagePreference);
		}
				
		// The list preference entries and entry values are set dynamically from the stored languages.
		applicationLanguagePreference.setEntries(languages);
		applicationLanguagePreference.setEntryValues(abbreviatedLanguages);
		applicationLanguagePreference.setOnPreferenceChangeListener(onApplicationLanguagePreferenceChangeListener);
		
		Preference aboutApplicationPreference =
				findPreference("about_app");
		assert aboutApplicationPreference != null;
		aboutApplicationPreference.setOnPreferenceClickListener(onAboutApplicationPreferenceClickListener);
		
		Preference emailPreference =
				findPreference("email");
		Preference resetPasswordPreference = 
				findPreference("reset_password");
		assert resetPasswordPreference != null;
		resetPasswordPreference.setOnPreferenceClickListener(onResetPasswordPreferenceClickListener);
		
	    Preference signInOutPreference =
	    		findPreference("sign_in_out");
	    assert signInOutPreference != null;
	    signInOutPreference.setOnPreferenceClickListener(onSignInOutPreferenceClickListener);	    
	    
	    String purchaseExpirationDate =
	    		SharedPreferencesManager.getPurchaseExpirationDate(getApplicationContext());
	    String purchaseName =
	    		SharedPreferencesManager.getPurchaseName(getApplicationContext());
	    
	    PreferenceCategory userPreferenceCategory =
	    		(PreferenceCategory) findPreference("category_user");
		Preference purchasePreference = 
	    		findPreference("purchase");	
		String email = 
				SharedPreferencesManager.getEmail(getApplicationContext());
		assert userPreferenceCategory != null;
		assert emailPreference != null;
		assert purchasePreference != null;
		
	    if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
			signInOutPreference.setTitle(getResources().getText(R.string.text_preference_sign_out).toString());
			userPreferenceCategory.addPreference(emailPreference);
			emailPreference.setTitle(email);
			
			// If there has been a purchase stored in SharedPreferencesManager.
			if ((purchaseExpirationDate != null) && (!purchaseExpirationDate.equals(""))) {
				userPreferenceCategory.addPreference(purchasePreference);
				String expirationDate = 
						getResources().getText(R.string.text_expiration_date).toString() + ": ";
				purchasePreference.setSummary(expirationDate + 
						TorahApplication.convertISODateTime(getApplicationContext(), purchaseExpirationDate));
				purchasePreference.setTitle(purchaseName);
			} else {
				// The user has NOT bought the service. The purchase item is removed 
				// from the preference list.
				userPreferenceCategory.removePreference(purchasePreference);
			}
			// While logged in, the email, the purchase when present, and reset password are shown.
			// Logged out, all three are removed.
			userPreferenceCategory.addPreference(resetPasswordPreference);
		} else {
			signInOutPreference.setTitle(getResources().getText(R.string.text_preference_sign_in).toString());
			userPreferenceCategory.removePreference(emailPreference);
			userPreferenceCategory.removePreference(purchasePreference);
			userPreferenceCategory.removePreference(resetPasswordPreference);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button. In the case of this
	            // activity, the Up button is shown. For
	            // more details, see the Navigation pattern on Android Design:
	            //
	            // http://developer.android.com/design/patterns/navigation.html#up-vs-back
	            //
	            finish();
	            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	// Applies the newly selected application language.
	private Preference.OnPreferenceChangeListener onApplicationLanguagePreferenceChangeListener =
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// newValue is the selected entry value, an abbreviated language. Returning
					// true lets the ListPreference save it, and NewsArticleDetailActivity.onStart
					// compares against that saved value.
					String language = (String) newValue;
					TorahApplication.changeApplicationLanguage(getApplicationContext(), language);
					return true;
				}
	};
	
	private Preference.OnPreferenceClickListener onAboutApplicationPreferenceClickListener =
			new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Start ApplicationDetailActivity.
					Intent aboutApplicationIntent = 
							new Intent(getApplicationContext(), ApplicationDetailActivity.class);
					startActivity(aboutApplicationIntent);
					return true;
				}
	};
	
	private Preference.OnPreferenceClickListener onResetPasswordPreferenceClickListener = 
			new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent resetPasswordIntent = new Intent(Intent.ACTION_VIEW);
					// The reset-password address opens in whatever app handles ACTION_VIEW for it.
					resetPasswordIntent.setData(Uri.parse(HttpManager.PATH_RESET_PASSWORD));
					startActivity(resetPasswordIntent);
					return true;
				}
	};
	
	private Preference.OnPreferenceClickListener onSignInOutPreferenceClickListener =
			new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean isUserLoggedIn = TorahApplication.isUserLoggedIn(getApplicationContext());
					// Logging out clears the token and the stored profile and purchase fields. It
					// then restarts MainActivity with the same refresh extras used after a 403.
					if (isUserLoggedIn) { // User is logged in. So he is logging out.
						SharedPreferencesManager.resetAuthToken(getApplicationContext());
						SharedPreferencesManager.setFirstName(getApplicationContext(), null);
						SharedPreferencesManager.setLastName(getApplicationContext(), null);
						SharedPreferencesManager.setEmail(getApplicationContext(), null);
						SharedPreferencesManager.setPurchaseName(getApplicationContext(), null);
						SharedPreferencesManager.setPurchaseType(getApplicationContext(), null);
						SharedPreferencesManager.setPurchaseExpirationDate(getApplicationContext(), null);
						
						// Redirect user to the main activity immediately with FLAG_ACTIVITY_CLEAR_TOP,
						// explicitly passing data to refresh the app inside MainActivity.
						Intent mainIntent = 
								new Intent(getApplicationContext(), MainActivity.class);
						mainIntent.putExtra("needs_refresh", true);
						mainIntent.putExtra("needs_refresh_toast", false);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
					} else { // User is logging in.
						Intent signInIntent = 
								new Intent(getApplicationContext(), SignInActivity.class);
						// For sign-in, this screen stays on the back stack under SignInActivity.
						startActivity(signInIntent);
					}
					return true;
				}	
	};
	
}
