/*
 * Ends a sign-in with the login failed message; closeAndTell is also the shared step for the error
 * and account-switched endings.
 */
package com.netease.mail.activity;

import android.widget.Toast;

import com.netease.R;

final class LoginFailedRunnable implements Runnable {
	private LoginActivity activity;
	
	LoginFailedRunnable(LoginActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Closes the progress dialog and tells the user how the sign-in ended.
	 */
	static void closeAndTell(LoginActivity activity, int message) {
		// No dialog, or one already gone, is left alone.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void run() {
		closeAndTell(activity, R.string.login_failed);
	}
}
