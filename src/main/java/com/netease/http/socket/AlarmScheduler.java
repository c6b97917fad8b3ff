package com.netease.http.socket;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;

import com.netease.mail.app.MailApp;
import com.netease.socket.AlarmListener;

/**
 * Used for setting alarms.
 */
public final class AlarmScheduler {
	private final Context context;
	/**
	 * This URI is used to post AlarmManager message.
	 */
	private static final Uri timerUri = Uri.parse("content://wb/timermanager");

	/**
	 * Maps alarm ids to PendingAlarm. The receiver stays registered only while this map holds at
	 * least one alarm.
	 */
	final SparseArray pendingAlarms;

	/**
	 * This object used for setting Android alarm event.
	 */
	private final AlarmManager alarmManager;

	private BroadcastReceiver receiver = new AlarmReceiver(this);

	private static boolean receiverRegistered = false;

	private static int nextId = 0;

	private static AlarmScheduler instance;

	private AlarmScheduler(final Context context) {
		this.context = context;
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		pendingAlarms = new SparseArray();
	}

	public static synchronized AlarmScheduler getInstance() {
		// Built once on the application instance. The synchronized method keeps concurrent first
		// calls from creating two schedulers.
		if (instance == null) {
			final MailApp context = MailApp.getInstance();
			instance = new AlarmScheduler(context);
		}
		return instance;
	}

	/**
	 * An interruption is printed and swallowed, so the sleep may end early without the caller
	 * knowing.
	 */
	public static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * elapsedRealtime with ELAPSED_REALTIME_WAKEUP counts deep sleep and wakes the device. A
	 * positive interval repeats the alarm every interval ms.
	 */
	private synchronized void setAlarm(final PendingAlarm alarm,
			final long millis, final long interval) {
		// SystemClock.uptimeMillis() does not include deep sleep time.
		// SystemClock.elapsedRealtime() includes deep sleep time.
		final long triggerTime = SystemClock.elapsedRealtime() + millis;

		if (interval > 0) {
			// Use a repeating alarm.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerTime, interval, alarm.pendingIntent);
			alarm.repeating = true;
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
					alarm.pendingIntent);
			alarm.repeating = false;
		}
	}

	/**
	 * Ids start at 1 and go into the intent's data URI, so each alarm's PendingIntent is distinct.
	 */
	private static synchronized int nextId() {
		return ++nextId;
	}

	/**
	 * Listeners are matched by identity, so each listener owns at most one alarm.
	 */
	private PendingAlarm findAlarm(final AlarmListener callback) {
		for (int i = 0; i < pendingAlarms.size(); i++) {
			final PendingAlarm alarm = (PendingAlarm) pendingAlarms.valueAt(i);
			if (alarm.listener == callback) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Cancels with AlarmManager before removing the entry. The receiver is unregistered once the
	 * last alarm is gone.
	 */
	final synchronized void removeAlarm(final PendingAlarm alarm) {
		alarmManager.cancel(alarm.pendingIntent);
		final int index = pendingAlarms.indexOfValue(alarm);
		if (index >= 0) {
			final int id = pendingAlarms.keyAt(index);
			pendingAlarms.delete(id);
		}
		if (pendingAlarms.size() == 0 && receiverRegistered) {
			context.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	public final synchronized void cancel(final AlarmListener callback) {
		final PendingAlarm alarm = findAlarm(callback);
		if (null != alarm) {
			removeAlarm(alarm);
		}
	}

	public final void schedule(final AlarmListener listener, final long millis) {
		scheduleRepeating(listener, millis, 0);
	}

	/**
	 * millis is the delay from now, and interval is the repeat period, with 0 for a one-shot alarm.
	 * A listener already scheduled keeps its id and PendingIntent and is only re-armed.
	 */
	public final synchronized void scheduleRepeating(final AlarmListener listener, final long millis,
			final long interval) {
		PendingAlarm alarm = findAlarm(listener);
		if (null == alarm) {
			alarm = new PendingAlarm();
			final int newId = nextId();

			alarm.listener = listener;
			final Uri data = ContentUris.withAppendedId(timerUri, newId);
			final Intent intent = new Intent(
					"com.netease.wb.intent.action.TIMERMANAGER").setDataAndType(data,
					"vnd.netease.wb/timermanager");
			alarm.pendingIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			// The receiver is registered before the first alarm is stored, so the broadcast has a
			// listener.
			if (pendingAlarms.size() == 0 && !receiverRegistered) {
				context.registerReceiver(receiver, IntentFilter.create(
						"com.netease.wb.intent.action.TIMERMANAGER",
						"vnd.netease.wb/timermanager"));
				receiverRegistered = true;
			}
			pendingAlarms.append(newId, alarm);
		} else {
			/**
			 * If current alarm has been set alarm, then cancel it and then
			 * reschedule. Otherwise the previous pendingIntent will always be
			 * fired.
			 */
			alarmManager.cancel(alarm.pendingIntent);
		}
		setAlarm(alarm, millis, interval);
	}
}
