/*
 * Preference screen for the push settings, plus static accessors that other classes use to read
 * them. The accessors open the same shared-preferences file that addPreferencesFromResource writes
 * to, named after the package with "_preferences" appended, so values chosen here are the ones
 * they return. The quiet-period start and end times come from PushPrefs instead; they are shown in
 * preference titles and edited through 24-hour TimePickerDialogs whose listeners are
 * StartTimeSetListener and EndTimeSetListener.
 */
package com.netease.mail.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.netease.R;
import com.netease.mail.app.PushPrefs;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	Preference startTimePref;
	Preference endTimePref;
	
	private CheckBoxPreference mailPushPref;
	
	/**
	 * The accessors are synchronized on the class. Unset keys fall back to null or false, except
	 * mail_push, which defaults to true.
	 */
	public static synchronized String getMessageRemind(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE).getString("message_remind", null);
	}
	
	public static synchronized String getPromptContent(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE).getString("prompt_content", null);
	}
	
	public static synchronized boolean isNoDisturbEnabled(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE).getBoolean("no_disturb_time", false);
	}
	
	public static synchronized boolean isAutoLogin(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE).getBoolean("auto_login", false);
	}
	
	public static synchronized boolean isMailPushEnabled(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE).getBoolean("mail_push", true);
	}
	
	public static synchronized void setAutoLogin(Context context, boolean autoLogin) {
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE).edit();
		
		editor.putBoolean("auto_login", autoLogin);
		editor.commit();
	}
	
	/**
	 * Zero-pads each part below 10 to two digits: (7, 5) gives "07:05" and (23, 45) gives "23:45".
	 */
	static String formatTime(int hour, int minute) {
		StringBuffer sb = new StringBuffer();
		
		if (hour < 10) {
			sb.append("0");
		}
		
		sb.append(hour);
		sb.append(":");
		
		if (minute < 10) {
			sb.append("0");
		}
		
		sb.append(minute);
		
		return sb.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

        getListView().setSelected(true);
		addPreferencesFromResource(R.xml.setting);
		
		startTimePref = findPreference("start_time");
		// The current time is folded into the title; for example, 8 and 30 from PushPrefs show as
		// the label followed by ":08:30".
		startTimePref.setTitle(getString(R.string.start_time) + ":" + formatTime(PushPrefs.getInstance().getStartHour(), PushPrefs.getInstance().getStartMinute()));
		startTimePref.setOnPreferenceClickListener(this);
		
		endTimePref = findPreference("end_time");
		endTimePref.setTitle(getString(R.string.end_time) + ":" + formatTime(PushPrefs.getInstance().getEndHour(), PushPrefs.getInstance().getEndMinute()));
		endTimePref.setOnPreferenceClickListener(this);

		mailPushPref = (CheckBoxPreference)findPreference("mail_push");
		
		// The summary mirrors the stored checkbox state, here and in onPreferenceChange.
		if(mailPushPref.isChecked()){
			mailPushPref.setSummary(R.string.mail_push_open_summary);
		}else{
			mailPushPref.setSummary(R.string.mail_push_close_summary);
		}

		mailPushPref.setOnPreferenceChangeListener(this);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Menu press returns false, leaving it unhandled here so it can reach other
        // handlers; every other key, including Back and repeats, is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            return false;
        }
        return true;
    }
    
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("mail_push")) {
			if ((Boolean)newValue) {
				mailPushPref.setSummary(R.string.mail_push_open_summary);
			} else {
				mailPushPref.setSummary(R.string.mail_push_close_summary);
			}
		}
		
		// Returning true lets the checkbox store the new value.
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result;
		
		if (preference.getKey().equals("start_time")) {
			// The picker starts at the stored time and uses 24-hour mode.
			new TimePickerDialog(this, new StartTimeSetListener(this), PushPrefs.getInstance().getStartHour(), PushPrefs.getInstance().getStartMinute(), true).show();
			
			result = true;
		} else if (preference.getKey().equals("end_time")) {
			new TimePickerDialog(this, new EndTimeSetListener(this), PushPrefs.getInstance().getEndHour(), PushPrefs.getInstance().getEndMinute(), true).show();
			
			result = true;
		} else {
			// Other keys return false, leaving the click to the default handling.
			result = false;
		}
		
		return result;
	}
}
