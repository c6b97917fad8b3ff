/*
 * Dialog button handler that cancels its dialog, so the dialog's cancel handling runs as on Back
 * rather than a plain dismiss.
 */
package com.netease.mail.activity;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	private LoginActivity activity;
	
	DialogCancelListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
