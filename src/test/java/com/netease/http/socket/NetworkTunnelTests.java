/*
 * Exercises HttpSocket, which carries a TCP stream over HTTP requests to a relay. Some tests go
 * through the relay started on port 9091 to a local echo or answering target. Others set the
 * socket's fields and call handleResponse directly, or answer it from an in-process HttpServer.
 * Reads and writes carry sequence numbers, and the tests check that the write position follows
 * what the relay reports and that reads outside the relay's window skip bytes or close the socket.
 * Read timeouts are alarms set through AlarmManager; a test fires them by hand from the shadow and
 * runs them by idling the main looper. The last test runs a whole push session through the relay.
 */
package com.netease.http.socket;

import static com.netease.GatewayControl.ask;
import static com.netease.GatewayControl.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.Host;
import com.netease.R;
import com.netease.Stubs;
import com.netease.mail.app.MailApp;
import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;
import com.netease.socket.AlarmListener;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkTunnelTests {
	static final String ERIN = "erin@mail-four.example";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down when the echo peer's connection ends, so a test can tell that closing the
	 * socket reached the target.
	 */
	final CountDownLatch echoEnded = new CountDownLatch(1);
	ServerSocket echo;

	@Before
	public void setUp() throws Exception {
		Stubs.start("Relay", 9091);
		NetworkSettingsTests.useApn(null);
		Host.reset();
		// Port 0 lets the system pick a free port; the thread serves one connection and copies its
		// input back until the peer closes it.
		echo = new ServerSocket(0);
		new Thread(() -> {
			try (Socket peer = echo.accept()) {
				peer.getInputStream().transferTo(peer.getOutputStream());
			} catch (IOException e) {
			}
			echoEnded.countDown();
		}).start();
	}

	@After
	public void tearDown() throws Exception {
		echo.close();
		// Cancels what PushManager holds, so a push session one test started does not carry into
		// the next.
		PushManager.getInstance().cancelAll();
	}

	@Test
	public void bytesGoThroughTheRelayAndComeBackInOrder() throws Exception {
		HttpSocket socket = new HttpSocket();
		socket.connect("localhost", echo.getLocalPort());
		byte[] sent = new byte[20000];
		for (int i = 0; i < sent.length; i++) {
			// i % 251 repeats every 251 bytes, not on a power-of-two boundary, so a chunk that
			// arrives shifted changes the compared bytes; byte 251 is 0 while byte 256 is 5.
			sent[i] = (byte) (i % 251);
		}
		socket.getOutputStream().write(sent);
		socket.getOutputStream().flush();
		byte[] got = new byte[sent.length];
		new DataInputStream(socket.getInputStream()).readFully(got);
		assertArrayEquals(sent, got);
		// infoAction fills infoValues; writeBytes must count all 20000 payload bytes written.
		socket.infoAction();
		assertEquals(20000L, socket.infoValues.get("writeBytes"));
		socket.close();
		// Closing the socket must end the target's connection within ten seconds.
		assertTrue(echoEnded.await(10, TimeUnit.SECONDS));
	}

	/**
	 * The target answers the caller's last write by closing: that write still succeeds, and once
	 * all the target sent was read the relay answers 554, so the socket closes.
	 */
	@Test
	public void readEndsWhenTheTargetCloses() throws Exception {
		try (ServerSocket target = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket peer = target.accept()) {
					peer.getOutputStream().write("one line\n".getBytes());
					// The target reads one byte of the caller's write and then closes its side.
					peer.getInputStream().read();
				} catch (IOException e) {
				}
			}).start();
			HttpSocket socket = new HttpSocket();
			socket.connect("localhost", target.getLocalPort());
			InputStream in = socket.getInputStream();
			byte[] got = new byte[9];
			new DataInputStream(in).readFully(got);
			assertEquals("one line\n", new String(got));
			socket.getOutputStream().write("bye\n".getBytes());
			socket.getOutputStream().flush();
			// The read runs on its own thread so that a hang shows up as a five-second timeout
			// instead of stalling the test.
			FutureTask<Integer> read = new FutureTask<>(in::read);
			new Thread(read).start();
			Throwable ended = assertThrows(ExecutionException.class, () -> read.get(5, TimeUnit.SECONDS)).getCause();
			assertTrue(ended.toString(), ended instanceof IOException);
			assertFalse(socket.connected);
		}
	}

	/** A read that gets its byte stops the timeout; the next read without data arms it again. */
	@Test
	public void readWithoutDataEndsWhenTheTimeoutAlarmFires() throws Exception {
		HttpSocket socket = new HttpSocket();
		socket.connect("localhost", echo.getLocalPort());
		InputStream in = socket.getInputStream();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		FutureTask<Integer> first = new FutureTask<>(in::read);
		new Thread(first).start();
		// The timeout alarm appears once the read blocks, so its presence shows the read is
		// waiting.
		await(() -> alarms.peekNextScheduledAlarm() != null);
		socket.getOutputStream().write('a');
		socket.getOutputStream().flush();
		assertEquals('a', (int) first.get(5, TimeUnit.SECONDS));
		await(() -> alarms.peekNextScheduledAlarm() == null);
		FutureTask<Integer> read = new FutureTask<>(in::read);
		new Thread(read).start();
		await(() -> alarms.peekNextScheduledAlarm() != null);
		// Sending the pending intent only posts the alarm; idling the main looper runs it, and the
		// blocked read must then return -1.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, (int) read.get(5, TimeUnit.SECONDS));
		socket.close();
	}

	/** A one-shot listener that schedules itself again from its alarm fires again. */
	@Test
	public void alarmListenerMayScheduleItselfAgain() throws Exception {
		AlarmScheduler scheduler = AlarmScheduler.getInstance();
		int[] fired = {0};
		scheduler.schedule(new AlarmListener() {
			public void onAlarm() {
				// The count lives in an array because the anonymous class can only use effectively
				// final locals; only the first firing schedules again.
				if (++fired[0] == 1) {
					scheduler.schedule(this, 1000);
				}
			}
		}, 1000);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The first round fires the original schedule and the second the one made inside onAlarm,
		// so the second getNextScheduledAlarm needs the rescheduled alarm to exist.
		for (int round = 0; round < 2; round++) {
			alarms.getNextScheduledAlarm().operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, fired[0]);
	}

	/** A fixed-length answer that ends early, or a reader that closes the stream, ends the filler. */
	@Test
	public void fillerEndsWhenTheAnswerEndsEarlyOrTheReaderCloses() throws Exception {
		// Both sources are read with 9000 declared: 8191 bytes end early, while the full 9000 can
		// only end through the reader closing.
		for (int length : new int[] {8191, 9000}) {
			HttpSocket socket = new HttpSocket();
			// Set by hand, since no connect is made here.
			socket.connected = true;
			FutureTask<Void> fill = new FutureTask<>(() -> {
				HttpInputStream.fillFrom(socket.reader, new ByteArrayInputStream(new byte[length]), 9000);
				return null;
			});
			Thread filler = new Thread(fill);
			filler.start();
			// Waits until the filler thread blocks, so the close or read below happens while it
			// waits.
			await(() -> filler.getState() == Thread.State.WAITING);
			if (length == 9000) {
				socket.reader.close();
			} else {
				// Taking a byte lets the filler go on; it then reaches the end of its 8191-byte
				// source short of the 9000 declared and must throw.
				socket.reader.read();
			}
			Throwable ended = assertThrows(ExecutionException.class, () -> fill.get(5, TimeUnit.SECONDS)).getCause();
			assertTrue(ended.toString(), ended instanceof IOException);
		}
	}

	/** A relay that refuses the open fails connect; a read answered without a body is followed by the next. */
	@Test
	public void connectFailsOnARefusedOpenAndReadsGoOnAfterAnEmptyAnswer() throws Exception {
		List<String> actions = new Vector<>();
		HttpServer relay = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		relay.createContext("/sohp", exchange -> {
			// Keeps only the word after action= and drops the rest of the query.
			String action = exchange.getRequestURI().getQuery().replaceAll("action=(\\w+).*", "$1");
			actions.add(action);
			if (action.equals("open")) {
				// The first open gets 503 and later opens 200, each with a one-byte body, so the
				// first connect must fail and the second succeed.
				exchange.sendResponseHeaders(actions.size() == 1 ? 503 : 200, 1);
				exchange.getResponseBody().write('7');
			} else {
				// A length of -1 sends the 204 with no body at all.
				exchange.sendResponseHeaders(204, -1);
			}
			exchange.close();
		});
		relay.start();
		HttpSocket socket = new HttpSocket();
		socket.serverUrl = "http://localhost:" + relay.getAddress().getPort();
		assertThrows(IOException.class, () -> socket.connect("target.example", 80));
		socket.connect("target.example", 80);
		// A second read request shows the socket went on reading after the empty answer.
		await(() -> Collections.frequency(actions, "read") >= 2);
		socket.close();
		relay.stop(0);
	}

	@Test
	public void outputStreamMovesToThePositionTheRelayReports() throws Exception {
		// Relay answers in turn: 104 and 102 move the write position back inside the ten bytes
		// just sent, 110 covers all ten, and 90 comes last with rescode 553.
		ArrayDeque<String> positions = new ArrayDeque<>(Arrays.asList("104", "102", "110", "90"));
		List<String> writes = new Vector<>();
		HttpServer relay = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		relay.createContext("/sohp", exchange -> {
			writes.add(exchange.getRequestURI().getQuery().replaceAll(".*seq=", "") + ":"
					+ new String(exchange.getRequestBody().readAllBytes()));
			byte[] position = positions.remove().getBytes();
			// Only the last answer carries rescode 553, as the queue is empty once it is removed.
			exchange.getResponseHeaders().set("rescode", positions.isEmpty() ? "553" : "200");
			exchange.sendResponseHeaders(200, position.length);
			exchange.getResponseBody().write(position);
			exchange.close();
		});
		relay.start();
		HttpSocket socket = new HttpSocket();
		socket.serverUrl = "http://localhost:" + relay.getAddress().getPort();
		socket.connected = true;
		socket.writeSeq = 100;
		OutputStream out = socket.getOutputStream();
		out.write("0123456789".getBytes());
		out.flush();
		out.write("ab".getBytes());
		assertEquals("can't move back", assertThrows(IOException.class, out::flush).getMessage());
		socket.writeSeq = -1; // as close leaves it while a flush is under way: the bytes are not sent
		assertThrows(IOException.class, out::flush);
		// Each entry is seq:body. The answers 104 and 102 make the socket resend from those
		// positions, and no request is made after writeSeq becomes -1.
		assertEquals(Arrays.asList("100:0123456789", "104:456789", "102:23456789", "110:ab"), writes);
		relay.stop(0);
	}

	/**
	 * Builds a relay answer with the given rescode header and body, so handleResponse can be fed
	 * without a server.
	 */
	static HttpResponse answer(String rescode, String body) {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setHeader("rescode", rescode);
		response.setHeader("Content-Length", String.valueOf(body.length()));
		response.setEntity(new ByteArrayEntity(body.getBytes()));
		return response;
	}

	@Test
	public void readSeqOutsideTheRelayWindowSkipsOrCloses() throws Exception {
		HttpSocket socket = new HttpSocket();
		socket.connected = true;
		socket.readIdle = false;
		socket.readSeq = 5;
		// With readSeq at 5, a 553 answer naming 0~3 is followed by a body whose first two bytes
		// are skipped, so only fgh reaches the reader.
		socket.handleResponse(answer("553", "0~3"));
		socket.handleResponse(answer("200", "defgh"));
		byte[] got = new byte[3];
		assertEquals(3, socket.reader.read(got, 0, 3));
		assertEquals("fgh", new String(got));
		// A later 553 answer naming 7~9 must close the stream and clear the reader.
		socket.handleResponse(answer("553", "7~9"));
		assertNull(socket.reader);
	}

	@Test
	public void pushLinkRunsThroughTheRelay() throws Exception {
		// The gateway on 6003 together with a relay proxy in the APN makes the push link go
		// through HttpSocket.
		Stubs.start("Gateway", 6003);
		NetworkSettingsTests.useApn("relay.example");
		Host.bindPushService();
		PushPrefs.getInstance().saveCredentials(ERIN, "secret5", null);
		// Prompt content is set to the subject mode, so the notification ticker carries the mail's
		// subject.
		app.getSharedPreferences("com.netease_preferences", 0).edit()
				.putString("prompt_content", app.getString(R.string.mail_subject)).commit();
		MailApp.getInstance().startPush();
		// the password check answered: the first heartbeat round is armed, 120 s ahead
		long heartbeat = SystemClock.elapsedRealtime() + 120000;
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The exact trigger time matches because the shadow clock does not move while the test
		// waits.
		await(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == heartbeat));
		// ask queries the gateway; both logged exchanges must have been answered 200.
		assertEquals("1/1:200 2/1:200", ask("log\t" + ERIN));
		assertTrue(ask("mail\t" + ERIN + "\tfrank@mail-one.example\tThrough the relay").startsWith("OK"));
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Through the relay", notification.tickerText.toString());
	}
}
