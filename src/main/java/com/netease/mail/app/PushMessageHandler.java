/*
 * Receives push messages from the bound service and turns each one into a single status bar
 * notification. It then records the unread count and refreshes the login-success screen if it is
 * showing. SettingActivity choices decide whether to notify, which ringtone plays, and which text
 * is shown. With do-not-disturb on, the PushPrefs times form a daily quiet window in which nothing
 * is posted. Every notification reuses MailApp.notificationId, so each new one replaces the last.
 */
package com.netease.mail.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.netease.R;
import com.netease.mail.activity.LoginSuccessActivity;
import com.netease.mail.activity.SettingActivity;
import com.netease.push.service.PushCallbackStub;

import java.util.Calendar;
import java.util.Date;

final class PushMessageHandler extends PushCallbackStub {

	PushMessageHandler(MailApp app) {
		this.app = app;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onMessage(int event, int result, int mask, String message) {
		Log.d(getClass().getName(), "message: " + message);
		String[] info = app.parseMailInfo(message);
		String mailFrom = info[0];
		String subject = info[1];
		String unreadText = info[2];
		// With push disabled nothing is shown, but the unread count is still stored and the screen
		// refreshed below.
		if (SettingActivity.isMailPushEnabled(app)) {
			boolean doNotDisturb = false;
			if (!SettingActivity.isNoDisturbEnabled(app)) {
				NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancelling first, and reusing the same id in notify, keeps only the latest mail
				// visible.
				notificationManager.cancel(app.notificationId);
				String name = null;
				String addr = null;
				int start = mailFrom.indexOf("<");
				if (start == -1)
					addr = mailFrom;
				else {
					addr = mailFrom.substring(start + "<".length(), mailFrom.indexOf(">"));
					String tmp = mailFrom.substring(0, start).trim();
					start = tmp.indexOf("\"");
					if (start != -1)
						tmp = tmp.substring(start + "\"".length(), tmp.indexOf("\"", start + "\"".length()));
					name = tmp.trim();
				}
				// Falls back to the address when the name is missing or empty.
				if (name == null || name.length() <= 0)
					name = addr;
				
				Notification n = new Notification(R.drawable.logo_small, null, System.currentTimeMillis());
				String ringtoneUri = SettingActivity.getMessageRemind(app);
				// An empty ringtone setting gives a silent notification.
				n.sound = TextUtils.isEmpty(ringtoneUri) ? null : Uri.parse(ringtoneUri);
				n.flags = Notification.FLAG_AUTO_CANCEL;
				// Tapping opens the login URL for the stored user name; an unmatched domain yields
				// an empty URI.
				n.contentIntent = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW, 
				Uri.parse(LoginHelper.getLoginUrl(PushPrefs.getInstance().getUserName()))), 
						PendingIntent.FLAG_UPDATE_CURRENT);
				n.contentView = new RemoteViews(app.getPackageName(), R.layout.notification);
				String displayMode = SettingActivity.getPromptContent(app);
				// The prompt-content setting is compared with localized labels, and any other
				// value shows both sender and subject.
				if (displayMode.equals(app.getString(R.string.sender))) {
					n.contentView.setTextViewText(R.id.fromOrSubject1, app.getString(R.string.latest_from) + name);
					n.tickerText = name;
				}
				else if (displayMode.equals(app.getString(R.string.mail_subject))) {
					n.contentView.setTextViewText(R.id.fromOrSubject1, app.getString(R.string.latest_subject) + subject);
					n.tickerText = subject;
				}
				else {
					n.contentView.setTextViewText(R.id.fromOrSubject1, app.getString(R.string.latest_from) + name);
					n.contentView.setTextViewText(R.id.fromOrSubject2, app.getString(R.string.latest_subject) + subject);
					n.tickerText = name + ":" + subject;
				}
				long now = System.currentTimeMillis();
				Date date = new Date(now);
				String time = "";
				if (DateUtils.isToday(now))
					time = DateFormat.getTimeFormat(app).format(date);
				else time = DateFormat.getDateFormat(app).format(date);
				n.contentView.setTextViewText(R.id.time, time);
				// Title is the unread count followed by the localized unread-mail label.
				n.contentView.setTextViewText(R.id.title, unreadText + app.getString(R.string.unread_mail));
				notificationManager.notify(app.notificationId, n);
			}
			else {
				// Builds today's quiet-window start and end in milliseconds from PushPrefs.
				// Seconds are zeroed for both, and the milliseconds keep the current value.
				Calendar cal = Calendar.getInstance();
				long now = cal.getTimeInMillis();
				cal.set(Calendar.HOUR_OF_DAY, PushPrefs.getInstance().getStartHour());
				cal.set(Calendar.MINUTE, PushPrefs.getInstance().getStartMinute());
				cal.set(Calendar.SECOND, 0);
				long start = cal.getTimeInMillis();
				cal.set(Calendar.HOUR_OF_DAY, PushPrefs.getInstance().getEndHour());
				cal.set(Calendar.MINUTE, PushPrefs.getInstance().getEndMinute());
				long end = cal.getTimeInMillis();
				Log.d(app.getClass().getName(), "start: " + start);
				Log.d(app.getClass().getName(), "end: " + end);
				Log.d(app.getClass().getName(), "current: " + now);
				
				// Equal start and end mean no quiet window. When start is before end the window
				// falls within one day, e.g. 13:00–14:00 silences 13:30. When start is after end
				// the window wraps past midnight, e.g. the default 22:00–09:00 silences 23:00 and
				// 07:00 but not 12:00. The exact boundary instants are not silenced.
				if (start != end) {
					if (start < end) {
						if (now > start && now < end)
							doNotDisturb = true;
					}
					else if (start > end) {
						if (now < end || now > start)
							doNotDisturb = true;
					}
				}
				// Outside the window the notification is built the same way as in the branch
				// above.
				if (!doNotDisturb) {
					NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(app.notificationId);
					String name = null;
					String addr = null;
					int start1 = mailFrom.indexOf("<");
					if (start1 == -1)
						addr = mailFrom;
					else {
						addr = mailFrom.substring(start1 + "<".length(), mailFrom.indexOf(">"));
						String tmp = mailFrom.substring(0, start1).trim();
						start1 = tmp.indexOf("\"");
						if (start1 != -1)
							tmp = tmp.substring(start1 + "\"".length(), tmp.indexOf("\"", start1 + "\"".length()));
						name = tmp.trim();
					}
					if (name == null || name.length() <= 0)
						name = addr;
					
					Notification n = new Notification(R.drawable.logo_small, null, System.currentTimeMillis());
					String ringtoneUri = SettingActivity.getMessageRemind(app);
					n.sound = TextUtils.isEmpty(ringtoneUri) ? null : Uri.parse(ringtoneUri);
					n.flags = Notification.FLAG_AUTO_CANCEL;
					n.contentIntent = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW, 
					Uri.parse(LoginHelper.getLoginUrl(PushPrefs.getInstance().getUserName()))), 
							PendingIntent.FLAG_UPDATE_CURRENT);
					n.contentView = new RemoteViews(app.getPackageName(), R.layout.notification);
					String displayMode = SettingActivity.getPromptContent(app);
					if (displayMode.equals(app.getString(R.string.sender))) {
						n.contentView.setTextViewText(R.id.fromOrSubject1, app.getString(R.string.latest_from) + name);
						n.tickerText = name;
					}
					else if (displayMode.equals(app.getString(R.string.mail_subject))) {
						n.contentView.setTextViewText(R.id.fromOrSubject1, app.getString(R.string.latest_subject) + subject);
						n.tickerText = subject;
					}
					else {
						n.contentView.setTextViewText(R.id.fromOrSubject1, app.getString(R.string.latest_from) + name);
						n.contentView.setTextViewText(R.id.fromOrSubject2, app.getString(R.string.latest_subject) + subject);
						n.tickerText = name + ":" + subject;
					}
					long now1 = System.currentTimeMillis();
					Date date = new Date(now1);
					String time = "";
					if (DateUtils.isToday(now1))
						time = DateFormat.getTimeFormat(app).format(date);
					else time = DateFormat.getDateFormat(app).format(date);
					n.contentView.setTextViewText(R.id.time, time);
					n.contentView.setTextViewText(R.id.title, unreadText + app.getString(R.string.unread_mail));
					notificationManager.notify(app.notificationId, n);
				}
			}
		}
		// info[2] is "0" when the field was blank, so a missing count stores zero.
		PushPrefs.getInstance().setUnreadCount(Integer.parseInt(info[2]));
		// Refreshes only when that activity exists and is not finishing.
		final LoginSuccessActivity loginSuccessActivity = LoginSuccessActivity.getInstance();
		if (loginSuccessActivity != null && !loginSuccessActivity.isFinishing())
			loginSuccessActivity.refreshUi();
	}

	@Override
	public final void onNotify(int transactionId, int progress, int total, String message) {}
	
	private MailApp app;
}
