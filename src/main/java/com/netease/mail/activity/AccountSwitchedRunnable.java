/*
 * Ends a sign-in with the account-switched message, then moves the bottom tab host to the account
 * tab.
 */
package com.netease.mail.activity;

import com.netease.R;

final class AccountSwitchedRunnable implements Runnable {
	private LoginActivity activity;
	
	AccountSwitchedRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		LoginFailedRunnable.closeAndTell(activity, R.string.account_switched);
		MainBottomTab.getTabHost().setCurrentTab(MainBottomTab.TAB_ACCOUNT_INDEX);
	}
}
