/*
 * Rebuilds LoginActivity's user-name dropdown on every text change. It clears the shared
 * emailSuggestions list, refills it from EMAIL_SUFFIXES, then sets a fresh ArrayAdapter on the
 * AutoCompleteTextView.
 */
package com.netease.mail.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.netease.R;

final class LoginTextWatcher implements TextWatcher {
	private LoginActivity activity;
	
	LoginTextWatcher(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.emailSuggestions.clear();
		
		String current = s.toString();
		
		// Without an '@', every suffix is appended to the typed text, and an all-digit input
		// starting with 1 is also offered as typed, first.
		if (current.indexOf("@") == -1) {
			if (LoginActivity.isMobileNumber(current)) {
				activity.emailSuggestions.add(current);
			}
			
			for(String email : LoginActivity.EMAIL_SUFFIXES) {
				activity.emailSuggestions.add(current + email);
			}
		} else {
			if (current.indexOf(current.length() - 1) == '@') {
				for (String email : LoginActivity.EMAIL_SUFFIXES) {
					activity.emailSuggestions.add(current + email);
				}
			} else {
				// Splits at the first '@' and keeps the suffixes that contain the typed domain
				// part: "bob@vip" yields the two vip entries, and an empty domain part matches all
				// of them.
				int atIndex = current.indexOf("@");
				String suffix = current.substring(atIndex + 1);
				String prefix = current.substring(0, atIndex);

				for (String email : LoginActivity.EMAIL_SUFFIXES) {
					if (email.indexOf(suffix) != -1) {
						activity.emailSuggestions.add(prefix + email);
					}
				}
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.dropdown_item, activity.emailSuggestions);
		activity.usernameView.setAdapter(adapter);
		activity.usernameView.invalidate();
	}
}
