package com.netease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in its host, Robolectric, from the launcher activity that the
 * manifest names, and runs it for -Dseconds (default 5), opening each activity that the app
 * starts and printing it. The stand-ins that sign-in and push need are started first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Stubs.start("LoginServer", 443);
		Stubs.start("Gateway", 6003);
		Host.bindPushService();
		Application app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int second = 0; second <= Integer.getInteger("seconds", 5); second++) {
			if (next != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(type, next).setup().get();
				System.out.println("screen: " + type.getSimpleName() + texts(activity.getWindow().getDecorView()));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			next = shadowOf(app).getNextStartedActivity();
		}
	}

	private static String texts(View view) {
		String texts = view instanceof TextView && view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
