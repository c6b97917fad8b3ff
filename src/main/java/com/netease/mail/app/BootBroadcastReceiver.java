/*
 * On a received broadcast, starts mail push through the MailApp singleton when the push setting is
 * enabled, and otherwise kills the app's own process.
 */
package com.netease.mail.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.netease.mail.activity.SettingActivity;

/**
 * 开机自动启动服务的BroadcastReceiver
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SettingActivity.isMailPushEnabled(context))
			MailApp.getInstance().startPush();
		else Process.killProcess(Process.myPid());
	}
}
