package com.netease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;
import com.netease.push.service.PushManagerService;
import com.netease.ssl.ChangeNotifier;
import com.netease.http.socket.AlarmScheduler;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to the caller: a bound PushManagerService, and the
 * program's singletons (PushManager, AlarmScheduler, PushPrefs,
 * ChangeNotifier) made anew for each test's application.
 */
public final class Host {
	private Host() {
	}

	/** bindService then hands the service's own binder to MailApp's connection. */
	public static PushManagerService bindPushService() {
		Application app = RuntimeEnvironment.getApplication();
		PushManagerService service = Robolectric.buildService(PushManagerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushManagerService.class),
				service.onBind(new Intent(app, PushManagerService.class)));
		return service;
	}

	public static void reset() throws Exception {
		// The scheduler first: cancelling a transaction of the last test cancels its alarm, which
		// must find no receiver of that test's application to unregister.
		set(AlarmScheduler.class, "instance", null);
		set(AlarmScheduler.class, "receiverRegistered", false);
		PushManager manager = (PushManager) set(PushManager.class, "instance", null);
		if (manager != null) {
			manager.cancelAll();
		}
		set(PushPrefs.class, "instance", null);
		PushPrefs.getInstance().loadSettings();
		set(ChangeNotifier.class, "instance", null);
		ChangeNotifier.init(RuntimeEnvironment.getApplication());
	}

	private static Object set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}
}
