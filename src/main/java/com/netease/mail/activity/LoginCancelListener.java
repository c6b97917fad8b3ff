/*
 * Dialog button handler that stops a running sign-in, if any, then dismisses the dialog.
 */
package com.netease.mail.activity;

import android.content.DialogInterface;

final class LoginCancelListener implements DialogInterface.OnClickListener {
	private LoginActivity activity;
	
	LoginCancelListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// loginTask is null until a sign-in has started.
		if (activity.loginTask != null) {
			activity.loginTask.cancel();
		}
		dialog.dismiss();
	}
}
