/*
 * Leaves the welcome screen for the sign-in screen, finishing the welcome activity so Back does
 * not return to it.
 */
package com.netease.mail.activity;

import android.content.Intent;

final class StartLoginRunnable implements Runnable {
	private WelcomeActivity activity;
	
	StartLoginRunnable(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.startActivity(new Intent(activity, LoginActivity.class));
		activity.finish();
	}
}
