/*
 * Account tab screen. It shows the stored user name and unread-mail count from PushPrefs,
 * refreshed on each resume, and has a button that opens the mail box through a login URL built by
 * LoginHelper from the stored user name. A static reference to the live instance lets other code
 * call refreshUi, which posts MailCountUpdater to the main looper.
 */
package com.netease.mail.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.netease.R;
import com.netease.mail.app.LoginHelper;
import com.netease.mail.app.PushPrefs;

public class LoginSuccessActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only if no newer instance has replaced it, so
	 * getInstance may return null.
	 */
	private static LoginSuccessActivity instance;
	
	private TextView usernameView;
	
	TextView newMailView;
    
	public static LoginSuccessActivity getInstance() {
		return instance;
	}
	
	public final void refreshUi() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new MailCountUpdater(this));
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId()) {
			case R.id.enter_mail_box:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(LoginHelper.getLoginUrl(PushPrefs.getInstance().getUserName())));
		        startActivity(intent);
		        
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_success);

		usernameView = (TextView)findViewById(R.id.username);
		
		newMailView = (TextView)findViewById(R.id.new_mail);
		
		Button enterMailBoxButton = (Button)findViewById(R.id.enter_mail_box);
	    enterMailBoxButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so this tab is not closed by it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		usernameView.setText(PushPrefs.getInstance().getUserName());
		newMailView.setText("" + PushPrefs.getInstance().getUnreadCount());
		
		super.onResume();
	}
}
