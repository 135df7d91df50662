/*
 * Finds the manifest's launcher activity, builds it through create, start and resume, and lets two
 * seconds of Looper time pass, about 120 engine ticks. It then prints the visible view tree and,
 * for an engine activity, each scene layer's children with their class and position.
 */
package com.melravan.gemsmission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.andengine.entity.Entity;
import org.andengine.ui.activity.BaseGameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher activity through create, start
 * and resume, two seconds of engine time, then prints what shows. Not part of the test run; see
 * README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// A package without a launcher activity gives a null intent, which fails here; a class
		// that is not an Activity fails asSubclass.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		System.out.println("Started " + launcher.getName() + " (" + activity.getTitle() + ")");
		System.out.println("Visible views:");
		printViews(activity.getWindow().getDecorView(), "  ");
		if (activity instanceof BaseGameActivity) {
			// mEngine is declared on BaseGameActivity, so it is read there; mScene is then read
			// from the engine's own class.
			Object engine = Play.get(BaseGameActivity.class, activity, "mEngine");
			Entity scene = (Entity) Play.get(engine, "mScene");
			System.out.println("Engine scene layers:");
			for (int i = 0; i < Play.children(scene).size(); i++) {
				StringBuilder line = new StringBuilder("  layer " + i + ":");
				for (Entity child : Play.children(Play.children(scene).get(i))) {
					// Anonymous subclasses have an empty simple name, so an anonymous Sprite
					// subclass prints as Sprite.
					line.append(' ').append(child.getClass().getSimpleName().isEmpty() ? child.getClass().getSuperclass().getSimpleName() : child.getClass().getSimpleName());
					line.append(String.format("@(%.0f,%.0f)", child.getX(), child.getY()));
				}
				System.out.println(line);
			}
		}
	}

	private static void printViews(View view, String indent) {
		// An invisible or gone view is skipped together with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only positive ids are named; views without an id print no name.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printViews(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
