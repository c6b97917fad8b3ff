/*
 * Runs one sign-in on its own thread. The constructor builds the HTTPS transaction, and run
 * executes it to completion, then judges the outcome from the stored cookie. Success saves the
 * credentials, and every outcome except a cancel is passed back to the activity. cancel may be
 * called from another thread while run is waiting.
 */
package com.netease.mail.activity;

import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;
import com.netease.mail.protocol.transaction.HttpsPostTransaction;
import com.netease.transaction.TransactionListener;

/**
 * Signs in over HTTPS. A new session cookie means the account was accepted; an answer without
 * one means it was refused; no answer is reported by the transaction as progress -1008.
 */
final class LoginTask extends Thread implements TransactionListener {
	private LoginActivity activity;
	private String userName;
	private String password;
	private HttpsPostTransaction transaction;
	private boolean noAnswer;
	
	LoginTask(LoginActivity activity, String userName, String password) {
		this.activity = activity;
		this.userName = userName;
		this.password = password;
		transaction = HttpsPostTransaction.create(PushManager.getInstance(), userName, password);
		transaction.setListener(this);
	}

	@Override
	public final void run() {
		PushPrefs prefs = PushPrefs.getInstance();
		// Kept for comparison: only a cookie that differs after the transaction counts as
		// acceptance, so an unchanged or null cookie means refused.
		String oldCookie = prefs.getCookie();
		transaction.execute();
		if (transaction.isCancelled()) {
			// A cancelled sign-in ends quietly, telling the activity nothing.
			return;
		}
		String cookie = prefs.getCookie();
		if (noAnswer) {
			LoginActivity.postLoginError(activity);
		} else if (cookie == null || cookie.equals(oldCookie)) {
			LoginActivity.postLoginFailed(activity);
		} else {
			prefs.saveCredentials(userName, password, cookie);
			LoginActivity.onLoginSuccess(activity);
		}
	}
	
	final void cancel() {
		transaction.cancel();
	}

	@Override
	public final void onProgress(int percentage, int startCount, int endCount) {
		noAnswer = true;
	}

	@Override
	public final void onEvent(int eventId, int extra1, int extra2, Object extra) {
	}
}
