package com.netease.mail.activity;

import android.content.DialogInterface;
import android.os.Process;

import com.netease.mail.app.MailApp;

/**
 * Handles Yes in MainBottomTab's exit dialog by finishing that activity; only when mail push is
 * disabled does it also stop push and kill the process.
 */
final class ExitConfirmListener implements DialogInterface.OnClickListener {
	private MainBottomTab tab;
	
	ExitConfirmListener(MainBottomTab tab) {
		this.tab = tab;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.tab.finish();
		
		if (!SettingActivity.isMailPushEnabled(this.tab)) {
			MailApp.getInstance().stopPush();
			
			Process.killProcess(Process.myPid());
		}
	}
}
