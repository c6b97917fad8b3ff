/*
 * Dialog button handler that finishes the sign-in activity, whichever dialog or button it is set
 * on.
 */
package com.netease.mail.activity;

import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
	private LoginActivity activity;
	
	FinishActivityListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
