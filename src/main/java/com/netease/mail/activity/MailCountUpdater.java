/*
 * Copies the unread count kept in PushPrefs into the success screen's new-mail view, as text.
 */
package com.netease.mail.activity;

import com.netease.mail.app.PushPrefs;

final class MailCountUpdater implements Runnable {
	private LoginSuccessActivity activity;
	
	MailCountUpdater(LoginSuccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.newMailView.setText("" + PushPrefs.getInstance().getUnreadCount());
	}
}
