/*
 * Saves the end time picked in the dialog to PushPrefs, then shows it in the settings screen's
 * end-time title as the label, a colon and SettingActivity.formatTime's text.
 */
package com.netease.mail.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.netease.R;
import com.netease.mail.app.PushPrefs;

final class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	private SettingActivity activity;
	
	EndTimeSetListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		PushPrefs.getInstance().setEndTime(hourOfDay, minute);
		activity.endTimePref.setTitle(activity.getString(R.string.end_time) + ":" + SettingActivity.formatTime(hourOfDay, minute));
	}
}
