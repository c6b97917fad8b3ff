/*
 * Splash screen: it shows the welcome layout, then runs StartLoginRunnable on this thread's looper
 * 3 seconds after onCreate.
 */
package com.netease.mail.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.netease.R;

public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

        new Handler().postDelayed(new StartLoginRunnable(this), 3000);
	}
}
