/*
 * Ends a sign-in with the login error message through the shared close-and-toast step.
 */
package com.netease.mail.activity;

import com.netease.R;

final class LoginErrorRunnable implements Runnable {
	private LoginActivity activity;
	
	LoginErrorRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		LoginFailedRunnable.closeAndTell(activity, R.string.login_error);
	}
}
