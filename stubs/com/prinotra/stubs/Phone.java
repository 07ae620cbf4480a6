package com.prinotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stands in for the phone: does Android's part under Robolectric. It starts the manifest's
 * launcher activity as a home screen would, lets the splash's delay run, starts the screen the
 * splash opens and prints what that screen shows. Not part of the test run; start it with
 *   mvn -B test -Dtest=Phone -Dphone.run=task -Dphone.sample=bug
 * phone.run (task or remocon) is stored as the "run" choice; phone.sample, in task mode, is
 * handed to the editor as a sample task name.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("run", System.getProperty("phone.run", "task")).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (System.getProperty("phone.sample") != null) next.putExtra("task_name", System.getProperty("phone.sample"));
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/** Prints each horizontal row on one line and every other text on a line of its own. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
			String line = text(view);
			if (!line.trim().isEmpty()) System.out.println(line);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
	}

	private static String text(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		if (view instanceof ImageView) return "[?]";
		String line = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) line += text(((ViewGroup) view).getChildAt(i));
		}
		return line;
	}
}
