package com.netease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The gateway stand-in's control port (6004), and waiting on background work. */
public final class GatewayControl {
	private GatewayControl() {
	}

	/** Sends one control line and returns the gateway's one-line answer. */
	public static String ask(String line) {
		try (Socket socket = new Socket("127.0.0.1", 6004)) {
			socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Polls for up to 10 s, running the main looper's posted work between polls. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		poll(done);
		assertTrue(done.getAsBoolean());
	}

	private static void poll(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Waits until what the account's links asked since its last session is the given log. */
	public static void awaitLog(String account, String log) throws InterruptedException {
		poll(() -> log.equals(ask("log\t" + account)));
		assertEquals(log, ask("log\t" + account));
	}

	/**
	 * Waits until this test's push link has passed session and password check: PushMailTransaction
	 * then sets its heartbeat alarm, so the gateway's log is this session's, not an earlier one's.
	 */
	public static void awaitPushLink(String account) throws InterruptedException {
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		await(() -> alarms.peekNextScheduledAlarm() != null);
		awaitLog(account, "1/1:200 2/1:200");
	}
}
