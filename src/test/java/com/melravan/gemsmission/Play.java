/*
 * Drives the app under Robolectric as a player would, with no real frames or clock. Time passes
 * only through run(), which advances the main Looper's clock so posted work and the engine's 1/60
 * s ticks fire. Touches are given in camera units and scaled to the view's pixels before dispatch,
 * and engine entities are found by reading private fields through reflection. level() chains the
 * others: it stores the level as reached, opens the menu and its grid, clicks the level, launches
 * the intent that click started and waits for the board.
 */
package com.melravan.gemsmission;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.melravan.gemsmission.util.Constant;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the app as a user does: touches on the engine view, keys, and time on the main Looper. */
final class Play {

	/**
	 * level() raises "toplevel" in this file before the menu is built, so the menu finds it
	 * stored.
	 */
	static SharedPreferences data() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Activity.MODE_PRIVATE);
	}

	static void run(double seconds) {
		// Fractions of a millisecond are dropped: 0.0125 s runs 12 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/**
	 * The condition is checked before each 50 ms step and once more for the assert, so 5 s allows
	 * about 100 steps and a condition that turns true on the last step still passes.
	 */
	static void until(BooleanSupplier condition, double seconds) {
		for (double t = 0; t < seconds && !condition.getAsBoolean(); t += 0.05) {
			run(0.05);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static ActivityController<MainActivity> menu() {
		// setup() takes the activity through create, start and resume; the 0.1 s lets posted work
		// and the first ticks run.
		ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
		run(0.1);
		return menu;
	}

	// The menu's Start button, then the grid.
	static void openGrid(MainActivity menu) {
		// The button is found by position, layer 1 and child 1 of mainScene, so reordering that
		// scene breaks this tap.
		tap(menu, R.id.main_surface, layer(get(menu, "mainScene"), 1).get(1));
		run(0.3);
	}

	// From the menu's grid to a running level, waiting for its first move.
	static GemsMissionActivity level(int level) {
		// Only raises the stored level: asking for 3 with 5 stored keeps 5, and a missing key
		// counts as 1; commit() writes before the menu is built.
		data().edit().putInt("toplevel", Math.max(level, data().getInt("toplevel", 1))).commit();
		ActivityController<MainActivity> controller = menu();
		MainActivity menu = controller.get();
		openGrid(menu);
		GridView grid = menu.findViewById(R.id.gridview);
		// Grid positions start at 0, so level 1 is position 0; the same value is passed as the
		// item id.
		grid.performItemClick(null, level - 1, level - 1);
		// Robolectric only records the started intent, so the level activity is built from it here
		// by hand.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		controller.pause().stop();
		GemsMissionActivity activity = Robolectric.buildActivity(GemsMissionActivity.class, intent).setup().get();
		// Also stops on any state numbered at or above STATE_LEVELCOMPLETE, so a level that ends
		// at once does not time out.
		until(() -> activity.game.gameState == Constant.STATE_TOUCH || activity.game.gameState >= Constant.STATE_LEVELCOMPLETE, 5);
		return activity;
	}

	static void touch(Activity activity, int viewId, int action, float x, float y) {
		View view = activity.findViewById(viewId);
		// A view twice the camera's size turns camera x 100 into pixel 200; a view with zero size
		// sends every touch to 0.
		float scaleX = view.getWidth() / (float) MainActivity.CAMERA_WIDTH;
		float scaleY = view.getHeight() / (float) MainActivity.CAMERA_HEIGHT;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * scaleX, y * scaleY, 0));
	}

	static void tap(Activity activity, int viewId, float x, float y) {
		// Down and up come at the same point with no Looper time between them.
		touch(activity, viewId, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, viewId, MotionEvent.ACTION_UP, x, y);
	}

	static void tap(Activity activity, int viewId, IEntity entity) {
		Entity e = (Entity) entity;
		// A non-Entity argument fails the cast with ClassCastException.
		tap(activity, viewId, e.getX() + e.getWidthScaled() / 2, e.getY() + e.getHeightScaled() / 2);
	}

	// A board cell of the level in play, row 0 at the top.
	static void tapCell(GemsMissionActivity activity, int row, int column) {
		// Cells are 54 units wide, starting 24 from the left and 526 above the bottom; +27 aims at
		// the centre, so row 0, column 2 is x 159, y CAMERA_HEIGHT - 499.
		tap(activity, R.id.andengine_surface, 24 + 54 * column + 27, GemsMissionActivity.CAMERA_HEIGHT - 526 + 54 * row + 27);
	}

	// Takes a power-up (hammerJewel, bombJewel) and uses it on a cell; its effect lands on the next tick.
	static void powerUp(GemsMissionActivity activity, String powerUp, int row, int column) {
		tap(activity, R.id.andengine_surface, (IEntity) get(activity.game, powerUp));
		tapCell(activity, row, column);
		// 20 ms covers at least one 16 ms engine tick.
		run(0.02);
	}

	static int number(Object owner, String textSprite) {
		return ((com.ralvator.util.TextSprite) get(owner, textSprite)).getNumber();
	}

	@SuppressWarnings("unchecked")
	static List<Entity> children(Object entity) {
		// mChildren is declared on Entity, so it is looked up there and not on the runtime
		// subclass; the list returned is the entity's own, not a copy.
		return (List<Entity>) get(Entity.class, entity, "mChildren");
	}

	static List<Entity> layer(Object scene, int index) {
		return children(((Entity) scene).getChildByIndex(index));
	}

	static Object get(Object owner, String name) {
		return get(owner.getClass(), owner, name);
	}

	static Object get(Class<?> type, Object owner, String name) {
		try {
			// getDeclaredField searches only that exact class, not its superclasses; a failure
			// becomes an AssertionError, which fails the test.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
