package com.valtelor.ltapp.view.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.andreabaccega.widget.FormEditText;

/**
 * Re-checks one form field while the user types, so its error is shown or cleared at once instead
 * of only on submit. Each watcher is tied to a single edit text, set with setEditText.
 */
public class FormTextWatcher implements TextWatcher {

	private FormEditText mEditText = null;

	public void setEditText(FormEditText editText) {
		mEditText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// testValidity sets or clears the field's error itself. Without a field there is nothing
		// to check.
		if (mEditText != null) {
			mEditText.testValidity();
		}
	}
}
