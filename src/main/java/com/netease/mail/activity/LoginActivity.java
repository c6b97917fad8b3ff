package com.netease.mail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.R;
import com.netease.mail.app.MailApp;
import com.netease.mail.app.PushPrefs;

import java.util.LinkedList;

public class LoginActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Domains that LoginTextWatcher appends to the typed text to build the user-name dropdown;
	 * suggestions appear in this order.
	 */
	public static final String [] EMAIL_SUFFIXES = new String [] {
		"@mail-one.example", "@mail-two.example", "@mail-three.example", 
		"@vip.mail-one.example", "@vip.mail-two.example", "@mail-four.example"
	};
	
	/**
	 * Raw list shared with LoginTextWatcher, which clears and refills it on each text change and
	 * wraps it in a new adapter.
	 */
	LinkedList emailSuggestions = new LinkedList();
	
	private EditText passwordView;
    
    private CheckBox autoLoginBox;
    
    AutoCompleteTextView usernameView;
    
    private final int initialValue = 0x00;

    /**
     * Either 1001 or 1002, fixed in onCreate; every mode-dependent branch in this class tests it.
     */
    int loginMode;
    
    /**
     * Kept as a field so that onDestroy can dismiss it if it is still showing.
     */
    ProgressDialog progressDialog;

    LoginTask loginTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // The default of 1001 applies when the intent carries no loginMode extra, as when the
        // activity is launched directly.
        loginMode = getIntent().getIntExtra("loginMode", 1001);
       
        Button loginButton = (Button)findViewById(R.id.login);        
        loginButton.setOnClickListener(this);
        
        Button registerButton = (Button)findViewById(R.id.register);
        registerButton.setOnClickListener(this);
        
        usernameView = (AutoCompleteTextView)findViewById(R.id.username);
        usernameView.addTextChangedListener(usernameWatcher);
        
        passwordView = (EditText)findViewById(R.id.password);
        
        autoLoginBox = (CheckBox)findViewById(R.id.auto_login);
        autoLoginBox.setChecked(SettingActivity.isAutoLogin(this));
        autoLoginBox.setOnCheckedChangeListener(this);
        
        if (loginMode == 1001) {
        	
        	usernameView.setTextColor(getResources().getColor(R.color.edit_input_color));
        	
	        String userName = PushPrefs.getInstance().getUserName();
	        if(userName != null && userName.length() > 0){
	        	usernameView.setText(userName);
	        	
	        	// Making the button focusable in touch mode lets it take focus instead of the
	        	// prefilled user-name field; LoginButtonFocusReset undoes this after the delay
	        	// below.
	        	loginButton.setFocusableInTouchMode(true);
	        	loginButton.requestFocus();
	        } else {
	        	usernameView.requestFocus();
	        }
	        
	        String password = PushPrefs.getInstance().getPassword();
	        if(password != null && password.length() > 0){
	        	passwordView.setText(password);
	        }
	        
	        // 500毫秒后取消登录按钮的触摸聚焦
	        Handler resetHandler = new Handler();
	        resetHandler.postDelayed(new LoginButtonFocusReset(this), 500);
	        
	        // 如果设置自动登录，则自动进行登录验证
	        if (SettingActivity.isAutoLogin(this)) {
	        	attemptLogin();
	        }
        } else {
        	usernameView.setTextColor(getResources().getColor(R.color.edit_default_color));

	        // The auto-login option only applies in mode 1001.
	        autoLoginBox.setVisibility(View.GONE);
        }
	}

	/**
	 * Instance field initializers run at construction, before onCreate, so this is non-null when
	 * onCreate attaches it to usernameView.
	 */
	private TextWatcher usernameWatcher = new LoginTextWatcher(this);

	// 以"1"开头且全为数字的输入视为手机号
	static boolean isMobileNumber(String string) {
		// Null and empty input return false. No length is checked, so "1" alone passes, while
		// "13a" fails at 'a'.
		if (string != null && string.startsWith("1")) {
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				
				if (c < '0' || c > '9') {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Mode 1001 replaces this screen with MainBottomTab; mode 1002 stays in its tab and posts
	 * AccountSwitchedRunnable to the main looper. Both paths then cancel MailApp's notification by
	 * its notificationId and start push.
	 */
	static void onLoginSuccess(LoginActivity activity) {
		if (activity.loginMode == 1001) {
			activity.startActivity(new Intent(activity, MainBottomTab.class));
			activity.finish();
		} else {
			new Handler(Looper.getMainLooper()).post(new AccountSwitchedRunnable(activity));
		}
		
		((NotificationManager) MailApp.getInstance().getSystemService(NOTIFICATION_SERVICE)).cancel(MailApp.getInstance().notificationId);
		MailApp.getInstance().startPush();
	}
	
	/**
	 * Posting to the main looper lets a caller on any thread report the result; the runnable then
	 * runs on the UI thread.
	 */
	static void postLoginFailed(LoginActivity activity) {
		new Handler(Looper.getMainLooper()).post(new LoginFailedRunnable(activity));
	}
	
	static void postLoginError(LoginActivity activity) {
		new Handler(Looper.getMainLooper()).post(new LoginErrorRunnable(activity));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.auto_login){  
            Log.d(getClass().getName(), "isCheck: " + isChecked);  
  
            // Persisting the value here is what isAutoLogin reads on the next onCreate in mode
            // 1001.
            autoLoginBox.setChecked(isChecked);
            SettingActivity.setAutoLogin(this, isChecked);
        }  
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId()) {
		case R.id.login:
			attemptLogin();
			
			break;
		case R.id.register:
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://m.mail.163.com/reg.s?domain=163.com&regtype=mobile"));
            startActivity(intent);
			
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In mode 1002 Back is consumed, so the switch-account tab cannot be left that way; other
		// keys, and mode 1001, use the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (loginMode == 1001) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Parses the trimmed integer between the first ':' and the next 'T' after it, so "x: 42 T"
	 * gives 42. If there is no 'T', substring throws; that case and any non-number return 0.
	 */
	static int parseValueAfterColon(String string) {
		int v;
		
		int startIndex = string.indexOf(":");
		int endIndex = string.indexOf("T", startIndex);
		
		try {
			v = Integer.parseInt(string.substring(startIndex + ":".length(), endIndex).trim());
		} catch (Exception e) {
			e.printStackTrace();
			
			v = 0;
		}
		
		return v;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only mode 1001 inflates the exit and forgot-password menu.
		if (loginMode == 1001) {
			MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.login_options_menu, menu);
		}
	    
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
	    case R.id.MENU_EXIT:
	        // Dialog id 0 is built by onCreateDialog below; showDialog creates it once and reuses
	        // it afterwards.
	        showDialog(0);

	        break;    
	    case R.id.MENU_FORGET:
	    	intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://reg.163.com/getpasswd/RetakePassword.jsp?from=mobile"));
            startActivity(intent);
	    
	    	break;
		}
	
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		AlertDialog.Builder builder;
		
		switch(id) {
		case 0:
			builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.confirm_exit));
            // Because the dialog is not cancelable, Back cannot dismiss it; only Yes or No close
            // it.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes), new FinishActivityListener(this));
            builder.setNegativeButton(getString(R.string.no), new DialogCancelListener(this));
            dialog = builder.create();
			
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onResume() {
		// Each time the switch-account tab resumes, both fields are wiped, so entries from an
		// earlier visit do not remain.
		if (loginMode == 1002) {
			usernameView.setText("");
			passwordView.setText("");
		}
		
		super.onResume();
	}

	private void attemptLogin() {
		boolean valid = true;
		
		// Whitespace-only input counts as empty, but LoginTask receives the untrimmed text.
		if (usernameView.getText().toString().trim().length() == 0 || passwordView.getText().toString().trim().length() == 0) {
			valid = false;
			
			Toast.makeText(this, R.string.username_or_password_not_null, Toast.LENGTH_LONG).show();
		}
		
		if (valid) {
    		progressDialog = new ProgressDialog(this);
    		
    		progressDialog.setTitle(R.string.please_wait);
    		progressDialog.setMessage(getString(R.string.logining));
        	progressDialog.setButton(getString(R.string.cancel), new LoginCancelListener(this));
        	
        	loginTask = new LoginTask(this, usernameView.getText().toString(), passwordView.getText().toString());
		
            progressDialog.show();
        	loginTask.start();
		}
	}
}
