/*
 * Robolectric tests for the menu activity: launch, the level grid with its locks and stars, the
 * help and more buttons, the music and effect toggles, and the Back key's exit dialog. Taps go
 * through Play.tap on main_surface, at entities of the main scene's layer 1. In order, that layer
 * holds back, start, help, more, music and effect, so index 2 is help and index 4 is music. Saved
 * data is written before the menu is built, or between pause and resume, where the grid picks it
 * up again.
 */
package com.melravan.gemsmission;

import static com.melravan.gemsmission.Play.data;
import static com.melravan.gemsmission.Play.get;
import static com.melravan.gemsmission.Play.layer;
import static com.melravan.gemsmission.Play.run;
import static com.melravan.gemsmission.Play.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.List;

import org.andengine.entity.Entity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() {
		// The camera size is static; a tall-screen test leaves its own behind.
		MainActivity.CAMERA_HEIGHT = 720;
	}

	@Test
	public void launchShowsTheMenuAndPlaysMusic() {
		MainActivity menu = Play.menu().get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_surface).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.optionview).getVisibility());
		Object scene = get(menu, "mainScene");
		// Layer 0 of the main scene holds two entities.
		assertEquals(2, layer(scene, 0).size());
		// button back, start, help, more, music, effect
		assertEquals(6, layer(scene, 1).size());
		assertTrue(MainActivity.backMusic.isPlaying());
	}

	@Test
	public void startOpensTheGridWithLocksAndStarsFromBestScores() {
		// Best scores at the star boundaries. 19999 gives one star, 20000 and 29499 give two, and
		// 29500 gives three; level 5 has no best, so no star. toplevel 5 opens levels 1 to 5.
		data().edit().putInt("toplevel", 5).putInt("best1", 19999).putInt("best2", 20000)
				.putInt("best3", 29499).putInt("best4", 29500).commit();
		MainActivity menu = Play.menu().get();
		Play.openGrid(menu);
		assertEquals(View.GONE, menu.findViewById(R.id.main_surface).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.optionview).getVisibility());
		GridView grid = menu.findViewById(R.id.gridview);
		// The grid has 114 cells.
		assertEquals(114, grid.getAdapter().getCount());
		int[] stars = { R.drawable.star1, R.drawable.star2, R.drawable.star2, R.drawable.star3, R.drawable.star0 };
		for (int pos = 0; pos < 5; pos++) {
			View cell = cell(grid, pos);
			assertEquals(String.valueOf(pos + 1), ((android.widget.TextView) cell.findViewById(R.id.level)).getText().toString());
			assertEquals(stars[pos], drawable(cell.findViewById(R.id.starimage)));
			assertEquals(R.drawable.unlock, drawable(cell.findViewById(R.id.levelimage)));
		}
		// Position 5 is level 6, above toplevel: it shows the lock and hides the number and stars.
		View locked = cell(grid, 5);
		assertEquals(R.drawable.lock, drawable(locked.findViewById(R.id.levelimage)));
		assertEquals(View.GONE, locked.findViewById(R.id.level).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.starimage).getVisibility());
	}

	@Test
	public void anOpenCellStartsItsLevelAndALockedOneDoesNothing() {
		MainActivity menu = Play.menu().get();
		Play.openGrid(menu);
		GridView grid = menu.findViewById(R.id.gridview);
		// With nothing saved, level 2 is locked, and clicking it starts nothing; level 1 starts
		// GemsMissionActivity with the level extra 1.
		grid.performItemClick(null, 1, 1);
		assertNull(shadowOf(menu).getNextStartedActivity());
		grid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(GemsMissionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("level", 0));
	}

	@Test
	public void backButtonAndBackKeyReturnToTheMenuAndALevelRefreshesTheGrid() {
		ActivityController<MainActivity> controller = Play.menu();
		MainActivity menu = controller.get();
		Play.openGrid(menu);
		menu.findViewById(R.id.backbutton).performClick();
		run(0.1);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.main_surface).getVisibility());
		Play.openGrid(menu);
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(0.1);
		assertEquals(View.GONE, menu.findViewById(R.id.optionview).getVisibility());

		Play.openGrid(menu);
		GridView grid = menu.findViewById(R.id.gridview);
		// A level won meanwhile, as the level saves it.
		controller.pause();
		data().edit().putInt("toplevel", 2).putInt("best1", 29500).commit();
		controller.resume();
		assertEquals(R.drawable.star3, drawable(cell(grid, 0).findViewById(R.id.starimage)));
		assertEquals(R.drawable.unlock, drawable(cell(grid, 1).findViewById(R.id.levelimage)));
	}

	@Test
	public void helpOpensTheHelpDialogAndCloseDismissesIt() {
		MainActivity menu = Play.menu().get();
		tap(menu, R.id.main_surface, layer(get(menu, "mainScene"), 1).get(2));
		run(0.3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof HelpDialog && dialog.isShowing());
		dialog.findViewById(R.id.clbutton).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void moreSharesTheInvitation() {
		MainActivity menu = Play.menu().get();
		// Index 3 is more; it opens a chooser that wraps an ACTION_SEND intent with the invitation
		// text.
		tap(menu, R.id.main_surface, layer(get(menu, "mainScene"), 1).get(3));
		run(0.3);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I find a great awesome game:Gems Mission"));
	}

	@Test
	public void musicAndEffectTogglesAreSavedAndSurviveARestart() {
		MainActivity menu = Play.menu().get();
		List<Entity> buttons = layer(get(menu, "mainScene"), 1);
		// Index 4 toggles the music and index 5 the effects. Each switches a static flag, redraws
		// its icon from the off image and saves its flag under "music" or "effect".
		tap(menu, R.id.main_surface, buttons.get(4));
		assertFalse(MainActivity.musicState);
		assertFalse(MainActivity.backMusic.isPlaying());
		assertEquals("[musicoff.tex]", sources(menu.musicTexture));
		tap(menu, R.id.main_surface, buttons.get(5));
		assertFalse(MainActivity.effectState);
		assertEquals("[effectoff.tex]", sources(menu.effectTexture));
		assertFalse(data().getBoolean("music", true));
		assertFalse(data().getBoolean("effect", true));

		// A fresh menu reads the saved flags, so the music stays off until it is toggled back on.
		MainActivity restarted = Play.menu().get();
		assertFalse(MainActivity.musicState);
		assertFalse(MainActivity.effectState);
		assertFalse(MainActivity.backMusic.isPlaying());
		assertEquals("[musicoff.tex]", sources(restarted.musicTexture));
		tap(restarted, R.id.main_surface, layer(get(restarted, "mainScene"), 1).get(4));
		assertTrue(MainActivity.backMusic.isPlaying());
		assertEquals("[musicon.tex]", sources(restarted.musicTexture));
	}

	@Test
	public void backOnTheMenuAsksBeforeClosingTheApp() {
		MainActivity menu = Play.menu().get();
		// Back shows the exit dialog. No only closes it, while yes also finishes the menu.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(0.1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
		dialog.findViewById(R.id.exitno).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(menu.isFinishing());

		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(0.1);
		ShadowDialog.getLatestDialog().findViewById(R.id.exityes).performClick();
		assertTrue(menu.isFinishing());
	}

	/**
	 * Builds a cell's view from the adapter, with no view to reuse.
	 */
	private static View cell(GridView grid, int pos) {
		ListAdapter adapter = grid.getAdapter();
		return adapter.getView(pos, null, grid);
	}

	/**
	 * The resource id that Robolectric recorded when it made the background drawable.
	 */
	private static int drawable(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * The atlas's image sources as a list string, read from AndEngine's BitmapTextureAtlas field.
	 */
	private static String sources(Object atlas) {
		return get(org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas.class, atlas, "mSources").toString();
	}
}
