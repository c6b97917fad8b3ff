/*
 * Drives LoginActivity against the sign-in service started on port 443. It covers a successful
 * sign-in, the messages for each failure, cancelling, address suggestions, auto sign-in and the
 * menu actions, plus MailApp's parsing of a raw sign-in answer. Sign-in runs on the activity's
 * loginTask thread, so the helpers join that thread and then idle the main looper before toasts,
 * dialogs or started activities are checked. Host.reset runs before and after each test, while
 * PushPrefs keeps the saved account across a reset, as the post-reset checks and the second start
 * rely on.
 */
package com.netease.mail.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.netease.Host;
import com.netease.R;
import com.netease.Stubs;
import com.netease.mail.app.LoginHelper;
import com.netease.mail.app.MailApp;
import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;
import com.netease.push.service.PushManagerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	static final String ALICE = "alice@mail-one.example";

	/** Push started by a test ends with it, while its application still holds the alarm receiver. */
	@After
	public void tearDown() throws Exception {
		Host.reset();
	}

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Stubs.start("LoginServer", 443);
	}

	/**
	 * Runs the tasks Robolectric holds on the main looper until it is idled.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the account, presses Sign in and waits for the sign-in thread to end. */
	static void signIn(LoginActivity activity, String user, String password) throws InterruptedException {
		((TextView) activity.findViewById(R.id.username)).setText(user);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.login).performClick();
		awaitSignIn(activity);
	}

	static void awaitSignIn(LoginActivity activity) throws InterruptedException {
		// The field is null when no thread was started; the join waits at most ten seconds.
		if (activity.loginTask != null) {
			activity.loginTask.join(10000);
		}
		idle();
	}

	static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static String opened(Activity activity) {
		// Takes the next started activity the shadow recorded, so each call consumes one start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signsInSavesCookieOpensTabsAndStartsPush() throws Exception {
		Host.bindPushService();
		LoginActivity activity = start();
		signIn(activity, ALICE, "secret1");
		// The progress dialog must be the last dialog shown.
		assertSame(activity.progressDialog, ShadowDialog.getLatestDialog());
		assertEquals(MainBottomTab.class.getName(), opened(activity));
		assertTrue(activity.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PushManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ALICE, PushManager.getInstance().getUsername());
		// The prefs are read after the reset, so the values they return were saved and not only
		// held in memory.
		Host.reset();
		PushPrefs prefs = PushPrefs.getInstance();
		assertEquals(ALICE, prefs.getUserName());
		assertEquals("secret1", prefs.getPassword());
		assertNotNull(prefs.getCookie());
	}

	/** Every header of the sign-in answer is read: a Location after several cookies too. */
	@Test
	public void signInAnswerGivesCookieAndLocation() throws Exception {
		// Backlog 1 on loopback; the thread answers a single request.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket peer = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(peer.getInputStream()));
					// Reads the request head up to its blank line before answering.
					while (!request.readLine().isEmpty()) {
					}
					// Three cookies come before the Location header; the result must hold the
					// NTES_SESS value and the Location, so headers after several cookies are still
					// read.
					peer.getOutputStream().write(("HTTP/1.1 302 Found\r\nSet-Cookie: a=1; Path=/\r\nSet-Cookie: b=2; Path=/\r\n"
							+ "Set-Cookie: NTES_SESS=abc; Path=/\r\nLocation: http://entry.example/\r\nContent-Length: 0\r\n\r\n").getBytes());
				} catch (IOException e) {
				}
			}).start();
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getLocalPort() + "/").openConnection();
			// Redirects are off so that the 302 itself reaches parseLoginResponse.
			conn.setInstanceFollowRedirects(false);
			assertArrayEquals(new String[] {"abc", "http://entry.example/"}, MailApp.getInstance().parseLoginResponse(conn));
		}
	}

	@Test
	public void tellsWhySignInEnded() throws Exception {
		LoginActivity activity = start();
		// An empty password is refused with a toast before any dialog opens.
		signIn(activity, ALICE, "");
		assertEquals(activity.getString(R.string.username_or_password_not_null), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// The service refuses this pair, which shows login_failed and closes the progress dialog.
		signIn(activity, ALICE, "secret2");
		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.progressDialog.isShowing());

		// With the service stopped the connection fails, which shows login_error; nothing opens
		// and no account is saved.
		Stubs.stop("LoginServer", 443);
		signIn(activity, "bob@mail-two.example", "secret2");
		assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.progressDialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(PushPrefs.getInstance().getUserName());
	}

	@Test
	public void cancelStopsSignIn() throws Exception {
		LoginActivity activity = start();
		Stubs.stop("LoginServer", 443);
		// A service that has not answered yet, so Cancel always comes first; closing it resets the link.
		try (ServerSocket silent = new ServerSocket(443, 5, InetAddress.getLoopbackAddress())) {
			((TextView) activity.findViewById(R.id.username)).setText(ALICE);
			((TextView) activity.findViewById(R.id.password)).setText("secret1");
			activity.findViewById(R.id.login).performClick();
			// Presses the dialog's positive button while the silent socket holds the request
			// unanswered.
			activity.progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		// Leaving the try block closed the silent socket, so the sign-in thread can end and be
		// joined.
		awaitSignIn(activity);
		assertFalse(activity.progressDialog.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void suggestsAddressesWhileTyping() {
		LoginActivity activity = start();
		activity.usernameView.setText("alice");
		ListAdapter adapter = activity.usernameView.getAdapter();
		// A bare name gives six suggestions, each an address with a login URL.
		assertEquals(6, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			String address = (String) adapter.getItem(i);
			assertTrue(address, address.startsWith("alice@") && !LoginHelper.getLoginUrl(address).isEmpty());
		}
		// A number is offered as itself first, followed by six more entries.
		activity.usernameView.setText("13800138000");
		assertEquals("13800138000", activity.usernameView.getAdapter().getItem(0));
		assertEquals(7, activity.usernameView.getAdapter().getCount());
		activity.usernameView.setText("alice@vip");
		// A partial domain narrows the list to the entries that still match: two for "alice@vip".
		assertEquals(2, activity.usernameView.getAdapter().getCount());
	}

	@Test
	public void autoSignInOnNextStart() throws Exception {
		Host.bindPushService();
		LoginActivity activity = start();
		// Auto sign-in is checked before signing in so it is saved with the account.
		activity.findViewById(R.id.auto_login).performClick();
		signIn(activity, ALICE, "secret1");
		Host.reset();
		// The new instance restores the checkbox and starts signing in by itself, showing the
		// progress dialog.
		LoginActivity again = start();
		assertTrue(((CheckBox) again.findViewById(R.id.auto_login)).isChecked());
		assertTrue(again.progressDialog.isShowing());
		awaitSignIn(again);
		assertEquals(MainBottomTab.class.getName(), opened(again));
	}

	@Test
	public void registerForgotPasswordAndExit() {
		LoginActivity activity = start();
		activity.findViewById(R.id.register).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.MENU_FORGET);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.MENU_EXIT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_exit), shadowOf(dialog).getMessage());
		// The negative button keeps the activity open and closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing() || activity.isFinishing());
		shadowOf(activity).clickMenuItem(R.id.MENU_EXIT);
		// The positive button confirms the exit and finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
