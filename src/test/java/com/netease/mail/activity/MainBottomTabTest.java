/*
 * Tests the three-tab main screen and the screens behind its tabs. These are the account view with
 * its unread count, settings saved to preferences, help and about, exit with push turned off, and
 * switching account from the third tab. setUp saves ALICE's credentials and session so every
 * screen starts signed in. Robolectric records a tab's intent without starting it, so openTab
 * checks the intent's target class and builds that activity from the intent itself. Host.reset
 * runs before and after each test.
 */
package com.netease.mail.activity;

import static com.netease.mail.activity.LoginActivityTest.ALICE;
import static com.netease.mail.activity.LoginActivityTest.idle;
import static com.netease.mail.activity.LoginActivityTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.Host;
import com.netease.R;
import com.netease.Stubs;
import com.netease.mail.app.LoginHelper;
import com.netease.mail.app.MailApp;
import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;
import com.netease.push.service.PushManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainBottomTabTest {
	static final String BOB = "bob@mail-two.example";

	/** Push started by a test ends with it, while its application still holds the alarm receiver. */
	@After
	public void tearDown() throws Exception {
		Host.reset();
	}

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Saved before any activity starts, so every screen finds a signed-in account.
		PushPrefs.getInstance().saveCredentials(ALICE, "secret1", "first-session");
	}

	static MainBottomTab start() {
		return Robolectric.buildActivity(MainBottomTab.class).setup().get();
	}

	/** The user taps a tab; Robolectric's TabHost keeps the tab's intent, which the test starts. */
	static <T extends Activity> T openTab(int index, Class<T> type) {
		TabHost host = MainBottomTab.getTabHost();
		host.setCurrentTab(index);
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent passes its extras, which is how the switch tab's
		// LoginActivity gets its loginMode.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsHelpAndAbout() {
		MainBottomTab tabs = start();
		// The account tab is the current one right after start.
		assertEquals(MainBottomTab.TAB_ACCOUNT_INDEX, MainBottomTab.getTabHost().getCurrentTab());
		openTab(MainBottomTab.TAB_SETTING_INDEX, SettingActivity.class);
		openTab(MainBottomTab.TAB_ACCOUNT_INDEX, LoginSuccessActivity.class);
		// The switch-account tab opens LoginActivity with loginMode 1002.
		assertEquals(1002, openTab(MainBottomTab.TAB_SWITCH_ACCOUNT_INDEX, LoginActivity.class).loginMode);
		shadowOf(tabs).clickMenuItem(R.id.MENU_HELP);
		assertEquals(HelpActivity.class.getName(), opened(tabs));
		shadowOf(tabs).clickMenuItem(R.id.MENU_ABOUT);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void exitWithPushOffStopsPush() {
		Application app = RuntimeEnvironment.getApplication();
		Host.bindPushService();
		// With push turned off, exit asks with the no-push message and must stop the push service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mail_push", false).commit();
		MailApp.getInstance().startPush();
		idle();
		MainBottomTab tabs = start();
		shadowOf(tabs).clickMenuItem(R.id.MENU_EXIT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.confirm_no_push_exit), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(tabs.isFinishing());
		assertEquals(PushManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The shadow records the kill of the app's own process instead of performing it.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void helpShowsHelpText() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(text(help, R.id.help_content).startsWith("帮助 Help"));
	}

	@Test
	public void accountScreenShowsNameAndUnreadAndOpensMailbox() {
		// A count saved before the screen starts shows on first display; a later change shows only
		// after refreshUi and an idle.
		PushPrefs.getInstance().setUnreadCount(2);
		start();
		LoginSuccessActivity account = openTab(MainBottomTab.TAB_ACCOUNT_INDEX, LoginSuccessActivity.class);
		assertEquals(ALICE, text(account, R.id.username));
		assertEquals("2", text(account, R.id.new_mail));
		PushPrefs.getInstance().setUnreadCount(5);
		LoginSuccessActivity.getInstance().refreshUi();
		idle();
		assertEquals("5", text(account, R.id.new_mail));
		account.findViewById(R.id.enter_mail_box).performClick();
		Intent browse = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The mailbox button views the login URL LoginHelper gives for the signed-in account.
		assertEquals(LoginHelper.getLoginUrl(ALICE), browse.getDataString());
	}

	@Test
	public void settingsSaveAndShow() {
		start();
		SettingActivity settings = openTab(MainBottomTab.TAB_SETTING_INDEX, SettingActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("mail_push");
		assertEquals(settings.getString(R.string.mail_push_open_summary), push.getSummary());
		// Clicking the checkbox turns push off and swaps the summary text.
		push.performClick(screen);
		assertEquals(settings.getString(R.string.mail_push_close_summary), push.getSummary());
		assertFalse(SettingActivity.isMailPushEnabled(settings));

		settings.findPreference("no_disturb_time").performClick(screen);
		assertTrue(SettingActivity.isNoDisturbEnabled(settings));
		// Each time preference opens a TimePickerDialog, which setTime fills in and confirms.
		settings.startTimePref.performClick(screen);
		setTime(23, 30);
		settings.endTimePref.performClick(screen);
		setTime(7, 5);
		// Hours and minutes are padded to two digits, so 7:05 shows as 07:05.
		assertEquals("Start time:23:30", settings.startTimePref.getTitle());
		assertEquals("End time:07:05", settings.endTimePref.getTitle());

		settings.findPreference("message_remind").performClick(screen);
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Feeds the picker's result back as a chosen tone; the URI string is what gets stored.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), SettingActivity.getMessageRemind(settings));

		// The prompt content starts at the sender-and-subject mode.
		assertEquals(settings.getString(R.string.sender_and_subject), SettingActivity.getPromptContent(settings));
		settings.findPreference("prompt_content").performClick(screen);
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the first list item, the sender mode.
		modes.getListView().performItemClick(null, 0, 0);
		modes.dismiss(); // posted by the list preference to a window Robolectric never lays out
		idle();
		assertEquals(settings.getString(R.string.sender), SettingActivity.getPromptContent(settings));

		// loadSettings rereads the saved preferences, so this shows the times were written and not
		// only displayed.
		PushPrefs.getInstance().loadSettings();
		PushPrefs prefs = PushPrefs.getInstance();
		assertEquals("23:30 07:05", SettingActivity.formatTime(prefs.getStartHour(), prefs.getStartMinute()) + " "
				+ SettingActivity.formatTime(prefs.getEndHour(), prefs.getEndMinute()));
	}

	/**
	 * Sets the latest time picker to the given time, confirms it and runs what the click posted.
	 */
	private static void setTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void switchAccountFromThirdTab() throws Exception {
		Stubs.start("LoginServer", 443);
		Host.bindPushService();
		MainBottomTab tabs = start();
		LoginActivity login = openTab(MainBottomTab.TAB_SWITCH_ACCOUNT_INDEX, LoginActivity.class);
		// The switch tab opens with an empty username.
		assertEquals("", text(login, R.id.username));
		LoginActivityTest.signIn(login, BOB, "secret2");
		// Signing in as BOB from the tab shows the switched toast, returns to the account tab and
		// moves the prefs and the push manager to BOB.
		assertEquals(tabs.getString(R.string.account_switched), ShadowToast.getTextOfLatestToast());
		assertEquals(MainBottomTab.TAB_ACCOUNT_INDEX, MainBottomTab.getTabHost().getCurrentTab());
		assertEquals(BOB, text(openTab(MainBottomTab.TAB_ACCOUNT_INDEX, LoginSuccessActivity.class), R.id.username));
		assertEquals(BOB, PushPrefs.getInstance().getUserName());
		assertEquals(BOB, PushManager.getInstance().getUsername());
	}
}
