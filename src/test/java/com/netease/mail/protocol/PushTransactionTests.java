/*
 * Drives the push protocol's transactions, its wait queue and its packet parsing against the
 * gateway process. Each test first makes the singletons anew and saves the account's credentials.
 * Transactions are then submitted to a PushManager or to a bare TransactionEngine with its own
 * LinkSocket, and results are judged by what the listeners record and by the gateway's log for the
 * account.
 */
package com.netease.mail.protocol;

import static com.netease.GatewayControl.await;
import static com.netease.GatewayControl.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.Host;
import com.netease.Stubs;
import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.transaction.CloseConnectionTransaction;
import com.netease.mail.protocol.transaction.GenPushTransaction;
import com.netease.mail.protocol.transaction.LoginTransaction;
import com.netease.mail.protocol.transaction.LogoutTransaction;
import com.netease.mail.protocol.transaction.NetworkWaitTransaction;
import com.netease.transaction.Transaction;
import com.netease.transaction.TransactionEngine;
import com.netease.transaction.TransactionListener;
import com.netease.util.WaitQueue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTransactionTests {
	static final String DAVE = "dave@vip.mail-one.example";
	/**
	 * Filled from link and transaction threads while the test thread reads it.
	 */
	final List<String> seen = new CopyOnWriteArrayList<>();
	PushManager manager;

	@Before
	public void setUp() throws Exception {
		Stubs.start("Gateway", 6003);
		Host.reset();
		PushPrefs.getInstance().saveCredentials(DAVE, "secret4", "cookie");
		manager = PushManager.getInstance();
		manager.setAccount(PushPrefs.getInstance());
	}

	/** Submits a login for dave with the given password MD5; its listener records what it reports. */
	Transaction login(TransactionEngine engine, String md5) {
		LoginTransaction login = LoginTransaction.create(engine, DAVE, md5, "device", "1.0", "android", "en", "token");
		// Records progress and events in order; the tests expect event 1001 from an accepted login
		// and progress -1001 from a refused one.
		login.setListener(new TransactionListener() {
			public void onProgress(int percentage, int start, int end) {
				seen.add("progress " + percentage);
			}

			public void onEvent(int id, int extra1, int extra2, Object extra) {
				seen.add("event " + id);
			}
		});
		engine.submit(login);
		return login;
	}

	@Test
	public void transactionsSendTheirPacketsAndTakeTheAnswers() throws Exception {
		// Waiting on manager.link keeps the login from being sent before a link exists.
		manager.submit(NetworkWaitTransaction.create(manager, new LinkSocket("gateway.example", manager)));
		await(() -> manager.link != null);
		login(manager, manager.getPassword());
		await(() -> seen.contains("event 1001"));
		manager.submit(GenPushTransaction.create(manager));
		manager.submit(LogoutTransaction.create(manager));
		// The log is matched whole, so any missing or extra request after the login fails the
		// wait.
		awaitLog(DAVE, "1/1:200 2/1:200 2/2:200 2/3:200 1/4:200");

		// From here only link errors reach seen: closing the link while a logout is queued must
		// end in code 2, and seen must then hold only the login event and that error.
		manager.link.setListener(code -> seen.add("link error " + code));
		manager.submit(CloseConnectionTransaction.create(manager, manager.link));
		manager.submit(LogoutTransaction.create(manager));
		await(() -> seen.contains("link error 2"));
		assertEquals(Arrays.asList("event 1001", "link error 2"), seen);
	}

	@Test
	public void wrongPasswordFailsTheLogin() throws Exception {
		LinkSocket link = new LinkSocket("gateway.example", manager);
		assertTrue(link.connect());
		login(manager, "0123456789abcdef0123456789abcdef");
		await(() -> seen.contains("progress -1001"));
		// The session succeeds, but with this MD5 the password check answers 401.
		awaitLog(DAVE, "1/1:200 2/1:401");
		link.close();
	}

	/** take waits until it has an item: a put that wakes two takers leaves the second one waiting. */
	@Test
	public void takeWaitsForAnItem() throws Exception {
		WaitQueue queue = new WaitQueue();
		List<Object> taken = new CopyOnWriteArrayList<>();
		List<Thread> takers = Arrays.asList(new Thread(() -> taken.add(queue.take())), new Thread(() -> taken.add(queue.take())));
		takers.forEach(Thread::start);
		// Both takers must be parked before the first put, or one could take the item before the
		// other starts waiting.
		await(() -> takers.stream().allMatch(taker -> taker.getState() == Thread.State.WAITING));
		queue.put("one");
		// The pause gives a wrongly woken second taker time to show up in taken before the check.
		Thread.sleep(200);
		assertEquals(Arrays.asList("one"), taken);
		queue.put("two");
		for (Thread taker : takers) {
			taker.join(5000);
		}
		assertEquals(Arrays.asList("one", "two"), taken);
	}

	/** The gen-push answer carries the push string only once the session is authorised. */
	@Test
	public void parseGenPushReadsThePushStringOfA200AnswerOnly() throws Exception {
		List<Packet> answers = new CopyOnWriteArrayList<>();
		TransactionEngine engine = new TransactionEngine() {
			// Keeps each raw answer that reaches the engine, then dispatches it as usual.
			public void dispatchResponse(Short id, Object packet) {
				answers.add((Packet) packet);
				super.dispatchResponse(id, packet);
			}
		};
		LinkSocket link = new LinkSocket("gateway.example", engine);
		assertTrue(link.connect());
		engine.submit(GenPushTransaction.create(engine));
		await(() -> answers.size() == 1);
		login(engine, manager.getPassword());
		await(() -> seen.contains("event 1001"));
		engine.submit(GenPushTransaction.create(engine));
		await(() -> answers.size() == 5);
		link.close();
		PacketFactory factory = PacketFactory.getInstance();
		// The last answer, to the gen-push sent after login, carries a push string starting with
		// the account; the first, sent before login, carries result 401 and none.
		assertTrue(factory.parseGenPush(answers.get(4)).startsWith(DAVE + "/"));
		assertNull(factory.parseGenPush(answers.get(0)));
		assertEquals(401, answers.get(0).getHeader().result);
	}

	@Test
	public void extractBodyParsesThePacketAfterAStringAndItsLength() throws Exception {
		PacketFactory factory = PacketFactory.getInstance();
		// Serial 9 marks the inner packet, so the header check shows that extractBody returned it
		// and not the outer one.
		Packet inner = factory.createLinkHeartBeat(480);
		inner.setSerial((short) 9);
		Packet outer = factory.createGenPush();
		outer.writeString("relay");
		outer.writeVarBytes(inner.toBytes());
		byte[] bytes = outer.toBytes();

		Packet body = PacketFactory.extractBody(Packet.parse(bytes));
		assertEquals(Arrays.asList(1, 3, 9), Arrays.asList((int) body.getHeader().service, (int) body.getHeader().command, (int) body.getHeader().serial));
		// parseLinkHeartBeatInterval gives -1 for this packet, yet its buffer still stands at the
		// payload, whose next int is the 480 it was made with.
		assertEquals(-1, factory.parseLinkHeartBeatInterval(body));
		assertEquals(480, body.buffer.readInt());
		// Twenty bytes hold the 16-byte header, the string's 2-byte length and only 2 of its 5
		// bytes, so extractBody must return null.
		assertNull(PacketFactory.extractBody(Packet.parse(Arrays.copyOf(bytes, 20))));
	}
}
