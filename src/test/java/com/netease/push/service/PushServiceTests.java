/*
 * Checks the push service from the app's side: starting and stopping push through MailApp, the
 * boot broadcast, and the binder proxy used when the service is in another process. Each test
 * makes the singletons anew against the gateway process and saves the account's credentials first.
 */
package com.netease.push.service;

import static com.netease.GatewayControl.ask;
import static com.netease.GatewayControl.await;
import static com.netease.GatewayControl.awaitLog;
import static com.netease.GatewayControl.awaitPushLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.netease.Host;
import com.netease.Stubs;
import com.netease.mail.app.MailApp;
import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTests {
	static final String CAROL = "carol@mail-three.example";
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Stubs.start("Gateway", 6003);
		Host.reset();
		PushPrefs.getInstance().saveCredentials(CAROL, "secret3", "cookie");
	}

	/**
	 * getDeclaredField looks only at the owner's own class, so fields inherited from a superclass
	 * are not found.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void startPushOpensTheLinkAndStopPushLogsOut() throws Exception {
		PushManagerService service = Host.bindPushService();
		MailApp.getInstance().startPush();
		awaitPushLink(CAROL);
		// Exactly one callback is registered while push runs, and stopping must remove it again.
		assertEquals(1, service.callbacks.getRegisteredCallbackCount());

		MailApp.getInstance().stopPush();
		// Stopping adds one request after session and password check, and leaves the manager's
		// link closed.
		awaitLog(CAROL, "1/1:200 2/1:200 1/4:200");
		assertEquals(0, service.callbacks.getRegisteredCallbackCount());
		assertTrue((Boolean) field(field(PushManager.getInstance(), "link"), "closed"));
		// With the link closed the gateway has nowhere to deliver, and must answer NONE to a new
		// mail.
		await(() -> ask("mail\t" + CAROL + "\tzed@x.example\tAfter stop").equals("NONE"));
	}

	@Test
	public void bootStartsPushOnlyWhenItIsOn() throws Exception {
		Host.bindPushService();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		awaitPushLink(CAROL);

		// With mail_push off, a second boot broadcast must start no service and end by killing the
		// process.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("mail_push", false).commit();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idle runs the work the receiver posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** A binder from another process: no local interface, so asInterface gives PushServiceProxy. */
	@Test
	public void proxyCallsTheStubMethodForEachCode() throws Exception {
		List<String> calls = new ArrayList<>();
		// The empty methods are enough: only the identity of this callback object is checked on
		// the stub's side.
		PushCallback callback = new PushCallbackStub() {
			public void onMessage(int event, int result, int mask, String message) {
			}

			public void onNotify(int transactionId, int progress, int total, String message) {
			}
		};
		PushServiceStub stub = new PushServiceStub() {
			public void start() {
				calls.add("start");
			}

			public void stop() {
				calls.add("stop");
			}

			public void registerCallback(PushCallback c) {
				calls.add("register " + (c == callback));
			}

			public void unregisterCallback(PushCallback c) {
				calls.add("unregister " + (c == callback));
			}
		};
		// Forwarding onTransact to the stub sends each proxy call through the same parcel writing
		// and reading as a call across processes.
		IPushService proxy = PushServiceStub.asInterface(new Binder() {
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.onTransact(code, data, reply, flags);
			}
		});
		proxy.start();
		proxy.registerCallback(callback);
		proxy.unregisterCallback(callback);
		proxy.stop();
		// The list fixes both the order of the calls and that the callback read back from the
		// parcel is the very object passed in.
		assertEquals(List.of("start", "register true", "unregister true", "stop"), calls);
	}
}
