/*
 * Saves the start time picked in the dialog to PushPrefs, then shows it in the settings screen's
 * start-time title as the label, a colon and SettingActivity.formatTime's text.
 */
package com.netease.mail.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.netease.R;
import com.netease.mail.app.PushPrefs;

final class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	private SettingActivity activity;
	
	StartTimeSetListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		PushPrefs.getInstance().setStartTime(hourOfDay, minute);
		activity.startTimePref.setTitle(activity.getString(R.string.start_time) + ":" + SettingActivity.formatTime(hourOfDay, minute));
	}
}
