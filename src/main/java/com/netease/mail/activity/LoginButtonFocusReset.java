/*
 * Runs 500 ms after LoginActivity's onCreate and removes the touch-mode focusability that let the
 * login button take initial focus.
 */
package com.netease.mail.activity;

import android.widget.Button;

import com.netease.R;

final class LoginButtonFocusReset implements Runnable {
	private LoginActivity activity;
	
	LoginButtonFocusReset(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Button loginButton = (Button)activity.findViewById(R.id.login);
		loginButton.setFocusableInTouchMode(false);
	}
}
