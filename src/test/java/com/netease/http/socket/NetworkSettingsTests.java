/*
 * Checks how the preferred APN decides the connection type. ChangeNotifier reads the preferred row
 * from the Apn provider registered for the telephony authority. PlainSocketConnection.create then
 * returns a plain connection while the proxy is empty and an HttpSocket once a proxy is set.
 * useApn resets the notifier's private singleton through reflection so each test gets a new
 * instance, and it registers the provider before init when a proxy is given. A changed row reaches
 * the notifier only after a content change is notified and the main looper is idled.
 */
package com.netease.http.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.netease.ssl.ChangeNotifier;
import com.netease.ssl.ServerInfo;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTests {
	static final Uri PREFERRED = Uri.parse("content://telephony/carriers/preferapn");

	/** Stands in for the phone's APN table: one preferred row whose proxy is {@link #proxy}. */
	public static class Apn extends ContentProvider {
		/**
		 * Static and read by every query, so a test changes the row by assigning this field and
		 * then notifying a change.
		 */
		static String proxy;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and order and returns one row, so any query sees the current
		 * proxy with port 9091.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"name", "apn", "proxy", "port"});
			cursor.addRow(new Object[] {"wap", "cmwap", proxy, "9091"});
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** A fresh ChangeNotifier for this test's application; with a proxy, the stand-in APN first. */
	static void useApn(String proxy) throws Exception {
		Field instance = ChangeNotifier.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object is null; clearing it makes the init below
		// build a fresh notifier instead of reusing the last test's.
		instance.set(null, null);
		if (proxy != null) {
			Apn.proxy = proxy;
			Robolectric.setupContentProvider(Apn.class, "telephony");
		}
		ChangeNotifier.init(RuntimeEnvironment.getApplication());
	}

	@Before
	public void noApn() throws Exception {
		useApn(null);
	}

	@Test
	public void apnProxyChoosesTheTunnel() throws Exception {
		// No provider is registered yet, so no proxy is known and the plain connection is chosen.
		assertTrue(PlainSocketConnection.create() instanceof PlainSocketConnection);
		Robolectric.setupContentProvider(Apn.class, "telephony");
		for (String proxy : new String[] {"", "relay.example"}) {
			Apn.proxy = proxy;
			RuntimeEnvironment.getApplication().getContentResolver().notifyChange(PREFERRED, null);
			// The change observer runs on the main looper, so the looper must be drained before
			// the notifier's info is read.
			shadowOf(Looper.getMainLooper()).idle();
			ServerInfo info = ChangeNotifier.getInstance(RuntimeEnvironment.getApplication()).getServerInfo();
			assertEquals("wap cmwap " + proxy + " 9091", info.name + " " + info.apn + " " + info.proxyHost + " " + info.proxyPort);
			// An empty proxy counts as no proxy: the first round expects the plain connection, the
			// second the tunnelling socket.
			assertEquals(proxy.isEmpty(), PlainSocketConnection.create() instanceof PlainSocketConnection);
		}
		assertTrue(PlainSocketConnection.create() instanceof HttpSocket);
	}
}
