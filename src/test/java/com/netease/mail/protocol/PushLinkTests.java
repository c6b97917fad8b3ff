/*
 * Checks that checkAccount alone opens the push link for a saved account, that the first heartbeat
 * alarm lies 120 s out, and that it lies 240 s out after one answered round.
 */
package com.netease.mail.protocol;

import static com.netease.GatewayControl.await;
import static com.netease.GatewayControl.awaitLog;
import static com.netease.GatewayControl.awaitPushLink;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.netease.Host;
import com.netease.Stubs;
import com.netease.mail.app.PushPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushLinkTests {
	static final String DAVE = "dave@vip.mail-one.example";

	@Test
	public void checkAccountOpensTheLinkAndRunsHeartbeatRounds() throws Exception {
		Stubs.start("Gateway", 6003);
		Host.reset();
		PushPrefs.getInstance().saveCredentials(DAVE, "secret4", "cookie");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		PushManager manager = PushManager.getInstance();
		manager.setAccount(PushPrefs.getInstance());
		manager.checkAccount();
		awaitPushLink(DAVE);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The exact sum holds only while nothing has moved the Robolectric clock since the alarm
		// was set, which idle without a duration does not do.
		assertEquals(SystemClock.elapsedRealtime() + 120_000, alarm.triggerAtTime);

		alarm.operation.send();
		awaitLog(DAVE, "1/1:200 2/1:200 1/4:200 1/3:200");
		// The round's entries in the log come first, so the wait here covers the new alarm being
		// set, twice the first interval.
		await(() -> alarms.peekNextScheduledAlarm() != null
				&& alarms.peekNextScheduledAlarm().triggerAtTime == SystemClock.elapsedRealtime() + 240_000);
	}
}
