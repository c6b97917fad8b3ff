/*
 * Exercises push mail from end to end against the gateway process on 6003. Each test signs the
 * saved account in through the bound push service, then asks the gateway over its control port to
 * deliver a mail, and checks the notification, the stored unread count and the account screen.
 * setUp waits until the push link has passed session and password check, so each gateway log the
 * tests match starts from this session.
 */
package com.netease.mail.app;

import static com.netease.GatewayControl.ask;
import static com.netease.GatewayControl.await;
import static com.netease.GatewayControl.awaitLog;
import static com.netease.GatewayControl.awaitPushLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.netease.Host;
import com.netease.R;
import com.netease.Stubs;
import com.netease.mail.activity.LoginSuccessActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushMailTests {
	static final String CAROL = "carol@mail-three.example";
	MailApp app = (MailApp) RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		Stubs.start("Gateway", 6003);
		// Reset comes first so that the credentials are saved into the PushPrefs made anew for
		// this test's application.
		Host.reset();
		PushPrefs.getInstance().saveCredentials(CAROL, "secret3", "cookie");
		Host.bindPushService();
		app.startPush();
		awaitPushLink(CAROL);
	}


	/** Gives the gateway a mail for carol; returns the notification once the unread count is stored. */
	Notification mail(int promptContent) throws Exception {
		// commit rather than apply, so the prompt-content setting that the notification text
		// follows is stored before the mail is asked for.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putString("prompt_content", app.getString(promptContent)).commit();
		notifications.cancelAll();
		String answer = ask("mail\t" + CAROL + "\t\"Zed Q\" <zed@x.example>\tGrüße");
		// The control answer carries the new unread count from index 3 on; PushPrefs holding that
		// count is the sign that the app has handled the mail.
		int unread = Integer.parseInt(answer.substring(3));
		await(() -> PushPrefs.getInstance().getUnreadCount() == unread);
		// Because cancelAll ran first, a null here means no notification was posted for this mail.
		return shadowOf(notifications).getNotification(10000);
	}

	/** The 120 s and 240 s heartbeat rounds come first: the link goes on getting mail after them. */
	@Test
	public void mailShowsNotificationStoresUnreadAndRefreshesAccountScreen() throws Exception {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		String log = "1/1:200 2/1:200";
		// Each round fires the pending heartbeat alarm by hand and waits until the log has grown
		// by that round's two entries, so the mail arrives on a link that has gone through both
		// rounds.
		for (int round = 0; round < 2; round++) {
			await(() -> alarms.peekNextScheduledAlarm() != null);
			alarms.getNextScheduledAlarm().operation.send();
			awaitLog(CAROL, log += " 1/4:200 1/3:200");
		}
		LoginSuccessActivity screen = Robolectric.buildActivity(LoginSuccessActivity.class).setup().get();
		TextView count = screen.findViewById(R.id.new_mail);
		Notification notification = mail(R.string.sender_and_subject);
		assertEquals("Zed Q:Grüße", notification.tickerText);
		assertEquals(LoginHelper.getLoginUrl(CAROL), shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		await(() -> count.getText().toString().equals("" + PushPrefs.getInstance().getUnreadCount()));
	}

	/** A mail while quiet time runs from now + start hours to now + end hours (mod 24). */
	Notification quietMail(int start, int end) throws Exception {
		Calendar now = Calendar.getInstance();
		// Example at 22:30: start 23 and end 1 give a quiet time of 21:30 to 23:30, which holds
		// now; start 1 and end 2 give 23:30 to 00:30, which does not.
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		PushPrefs.getInstance().setStartTime((hour + start) % 24, minute);
		PushPrefs.getInstance().setEndTime((hour + end) % 24, minute);
		return mail(R.string.sender);
	}

	@Test
	public void notificationFollowsPromptContentAndQuietHours() throws Exception {
		assertEquals("Zed Q", mail(R.string.sender).tickerText);
		assertEquals("Grüße", mail(R.string.mail_subject).tickerText);

		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("no_disturb_time", true).commit();
		// Here start is an hour back and end two hours back, a 23-hour window that wraps past
		// midnight and still contains now.
		assertNull(quietMail(23, 1));
		assertNull(quietMail(23, 22));
		Notification notification = quietMail(1, 2);
		assertEquals("Zed Q", notification.tickerText);
		assertEquals(LoginHelper.getLoginUrl(CAROL), shadowOf(notification.contentIntent).getSavedIntent().getDataString());
	}
}
