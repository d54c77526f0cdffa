/*
 * Runs as a single JUnit test. start() picks a launch intent and builds and resumes that activity.
 * It then drains and runs every service the app started, idling loopers so their work and results
 * land, and prints the visible text of the screen's view tree through print(). The loop repeats
 * because a service may start more services.
 */
package com.solrivio.ayetkursimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does, with Robolectric as the host (README: "Start"): it launches the
 * manifest's launcher screen, or the screen named by -Dscreen, delivers the services that the screen
 * starts, and prints what the screen shows. Surefire runs it only when asked for with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String screen = System.getProperty("screen", "");
		// With -Dscreen=S the screen is the class named by the package name, a dot and S; without
		// it, the manifest's launcher activity is used.
		Intent launch = screen.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, app.getPackageName() + "." + screen);
		@SuppressWarnings("unchecked")
		Class<Activity> screenClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so the services it
		// starts in those callbacks are queued before the loop.
		ActivityController<Activity> controller = Robolectric.buildActivity(screenClass, launch).setup();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<Service> serviceClass = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
			if (service instanceof IntentService) {
				// An IntentService handles intents on its own looper, read from its mServiceLooper
				// field by reflection; idling that looper runs the intent just started.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
			// Idling the main looper delivers what the service posted back, such as broadcasts,
			// before the next started service is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
		Activity activity = controller.get();
		System.out.println("== " + activity.getTitle() + " (" + screenClass.getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
		controller.destroy();
	}

	private static void print(View view) {
		// AdapterView is tested before ViewGroup because it is one. Its rows are built from the
		// adapter with no view to reuse, so items print even when no row is laid out.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				print(adapter.getView(i, null, (ViewGroup) view));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(((TextView) view).getText());
		}
	}
}
