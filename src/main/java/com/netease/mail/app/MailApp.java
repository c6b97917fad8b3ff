/*
 * Application subclass that owns the push service link. startPush starts and binds
 * PushManagerService, PushServiceConnection stores the bound proxy in pushService and registers
 * pushCallback, and stopPush undoes these steps. onCreate publishes the singleton that getInstance
 * returns and loads PushPrefs. It also parses push message JSON and login HTTP responses for the
 * other classes.
 */
package com.netease.mail.app;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.netease.R;
import com.netease.push.service.IPushService;
import com.netease.push.service.PushCallback;
import com.netease.push.service.PushManagerService;
import com.netease.ssl.ChangeNotifier;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MailApp extends Application {
	
	public MailApp() {
		notificationId = 10000;
		mailFromKey = "mailfrom";
		subjectKey = "subject";
		unreadKey = "unread";
		connection = new PushServiceConnection(this);
		pushCallback = new PushMessageHandler(this);
	}
	
	public static MailApp getInstance() {
		if (instance == null)
			throw new NullPointerException("MailApp is null");
		return instance;
	}
	
	/**
	 * Returns {from, subject, unread}. If parsing fails part-way, fields read so far are kept; any
	 * blank field then becomes a localized placeholder, or "0" for unread.
	 */
	String[] parseMailInfo(String jsonText) {
		String from = "";
		String subject = "";
		String unread = "";
		try {
			JSONObject json = new JSONObject(jsonText);
			from = json.getString(mailFromKey);
			subject = json.getString(subjectKey);
			unread = json.getString(unreadKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (from == null || from.trim().length() == 0)
			from = getString(R.string.unknow_from);
		if (subject == null || subject.trim().length() == 0)
			subject = getString(R.string.no_subject);
		if (unread == null || unread.trim().length() == 0)
			unread = "0";
		return new String[]{from, subject, unread};
	}
	
	/**
	 * Walks headers by index until getHeaderField returns null, skipping entries whose key is
	 * null. result[0] is the text between the first '=' and the first ';' of a Set-Cookie value
	 * containing "NTES_SESS", e.g. "NTES_SESS=abc; path=/" gives "abc"; a later match overwrites
	 * an earlier one. result[1] is the first Location value. Either entry stays null if not found.
	 */
	public final String[] parseLoginResponse(HttpURLConnection conn) {
		String[] result = new String[2];
		Map<String, List<String>> map = conn.getHeaderFields();
		for (int i = 0; conn.getHeaderField(i) != null; i++) {
			String key = conn.getHeaderFieldKey(i);
			if (key == null)
				continue;
			List<String> list = map.get(key);
			if (list == null)
				continue;
			if (key.equalsIgnoreCase("set-cookie")) {
				for (int j = 0; j < list.size(); j++) {
					String content = list.get(j);
					if (content.indexOf("NTES_SESS") != -1)
						result[0] = content.substring(content.indexOf("=") + 1, content.indexOf(";"));
				}
			}
			if (key.equalsIgnoreCase("location")) {
				result[1] = list.get(0);
			}
		}
		return result;
	}
	
	/**
	 * Before binding, starts and binds the service, and PushServiceConnection then starts push.
	 * Once bound, calls start on the remote directly.
	 */
	public final void startPush() {
		if (pushService == null) {
			Log.d(getClass().getName(), "start service");
			Intent intent = new Intent(this, PushManagerService.class);
			startService(intent);
			bindService(intent, connection, BIND_AUTO_CREATE);
		}
		else {
			try {
				pushService.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void stopPush() {
		if (pushService == null)
			return;
		Log.d(getClass().getName(), "stop service");
		try {
			pushService.unregisterCallback(pushCallback);
			pushService.stop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Cleared before unbinding so that a later startPush binds again instead of calling the
		// old proxy.
		pushService = null;
		unbindService(connection);
		stopService(new Intent(this, PushManagerService.class));
	}

	@Override
	public void onCreate() {
		Log.i(getClass().getName(), "onCreate");
		super.onCreate();
		// Must be set before loadSettings, because PushPrefs reaches its storage through
		// getInstance.
		instance = this;
		PushPrefs.getInstance().loadSettings();
		ChangeNotifier.init(this);
	}

	private static MailApp instance;
	IPushService pushService;
	public final int notificationId;
	private final String mailFromKey;
	private final String subjectKey;
	private final String unreadKey;
	private ServiceConnection connection;
	PushCallback pushCallback;
}
