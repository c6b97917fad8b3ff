package com.netease.mail.activity;

import android.content.DialogInterface;

/**
 * Cancels the exit confirmation dialog from MainBottomTab's menu when No is pressed, leaving the
 * app running.
 */
final class ExitCancelListener implements DialogInterface.OnClickListener {
	private MainBottomTab tab;
	
	ExitCancelListener(MainBottomTab tab) {
		this.tab = tab;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
