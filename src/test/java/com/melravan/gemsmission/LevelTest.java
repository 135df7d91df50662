/*
 * Robolectric tests that play levels through the Play helpers. Each test opens a level, acts on
 * the game surface or uses a power-up, advances the engine with run or until, and reads the game's
 * private state (grids, markgrids, jewelSprites, score, HUD numbers) by reflection. Counts such as
 * hammernum or best3 are written to the saved data before Play.level, so the level starts with
 * them. The private helpers at the end find swaps, hammer items down and wait for the win panel,
 * so the tests work whatever board the level deals.
 */
package com.melravan.gemsmission;

import static com.melravan.gemsmission.Play.data;
import static com.melravan.gemsmission.Play.get;
import static com.melravan.gemsmission.Play.layer;
import static com.melravan.gemsmission.Play.number;
import static com.melravan.gemsmission.Play.powerUp;
import static com.melravan.gemsmission.Play.run;
import static com.melravan.gemsmission.Play.tap;
import static com.melravan.gemsmission.Play.tapCell;
import static com.melravan.gemsmission.Play.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melravan.gemsmission.util.Constant;
import com.melravan.gemsmission.util.ElementJewel;
import com.melravan.gemsmission.util.JewelSprite;
import com.melravan.gemsmission.util.MarkSprite;
import com.ralvator.util.ButtonSprite;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
	/**
	 * Every tap and drag in these tests targets the AndEngine render view.
	 */
	private static final int SURFACE = R.id.andengine_surface;

	@Before
	public void setUp() {
		// The board's touch coordinates below are derived from this static height, and the
		// tall-screen test raises it to 854, so each test sets it back first.
		MainActivity.CAMERA_HEIGHT = 720;
	}

	@Test
	public void aLevelLoadsItsBoardAndHud() {
		// Written before the level is built, so the HUD shows these saved values when it loads.
		data().edit().putInt("best3", 21000).putInt("hammernum", 3).putInt("bombnum", 4).putInt("timenum", 5)
				.putInt("coinnum", 7).commit();
		GemsMissionActivity a = Play.level(3);
		Game game = a.game;
		assertEquals(View.GONE, a.findViewById(R.id.loadingImage).getVisibility());
		assertEquals(3, number(game, "levelString"));
		assertEquals(21000, number(game, "bestScoreString"));
		// A best of 21000 puts the star sprite on tile 2.
		assertEquals(2, get(AnimatedSprite.class, get(game, "starNumSprite"), "mTileIndex"));
		assertEquals(3, number(game, "hammerJewelNum"));
		assertEquals(4, number(game, "bombJewelNum"));
		assertEquals(5, number(game, "timeJewelNum"));
		assertEquals(7, number(game, "coinString"));

		JewelSprite[][] sprites = sprites(game);
		// Type 12 is the wall that the swap test below cannot select or drag onto.
		assertEquals(12, sprites[7][0].getType());
		assertEquals(12, sprites[7][7].getType());
		// the gems, on the board or already brought down by the first matches
		int elements = 0;
		// The first matches can already have collected a gem into one of these slots, so they are
		// counted together with the board.
		for (String collected : new String[] { "firstElement", "secondElement" }) {
			ElementJewel jewel = (ElementJewel) get(game, collected);
			elements |= jewel == null ? 0 : 1 << jewel.getElementType();
		}
		for (JewelSprite[] row : sprites) {
			for (JewelSprite jewel : row) {
				if (jewel instanceof ElementJewel) {
					elements |= 1 << ((ElementJewel) jewel).getElementType();
				}
			}
		}
		// One bit per element type, so a duplicate counts once: exactly types 6 and 7 must appear,
		// with no other type.
		assertEquals((1 << 6) | (1 << 7), elements);
		int[][] marks = marks(game);
		MarkSprite[][] markSprites = (MarkSprite[][]) get(game, "markSprites");
		// Each markgrids entry must equal the type of its mark sprite, with 0 standing for no
		// sprite.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				assertEquals(marks[i][j], markSprites[i][j] == null ? 0 : markSprites[i][j].getType());
			}
		}
	}

	@Test
	public void levelDbCellsCountColumnRowFromTheBottomAndEveryLevelLoads() {
		GemsMissionActivity a = Play.level(1);
		int[][] level2 = a.getLevel(2);
		assertArrayEquals(new int[] { 8, 1, 9, 10, 1, 1, 1, 11 }, level2[7]);
		assertArrayEquals(new int[] { 1, 7, 1, 1, 7, 1, 7, 1 }, level2[3]);
		int[][] marks3 = a.getLevelMark(3);
		assertArrayEquals(new int[] { 0, 0, 0, 4, 3, 0, 0, 0 }, marks3[7]);
		// "2 3" is both ice 1 and lock 2: the lock, parsed last, wins
		assertArrayEquals(new int[] { 0, 2, 0, 0, 0, 0, 1, 0 }, marks3[5]);
		assertArrayEquals(new int[] { 6, 7, 8 }, a.getElementGrid(3));
		assertEquals(150, a.getLevelTime(3));
		// Every level from 1 to LEVELS must parse its cells, marks and element grid without
		// throwing, hold at least two cells of type 7 and have a positive time.
		for (int level = 1; level <= Constant.LEVELS; level++) {
			int diamonds = 0;
			for (int[] row : a.getLevel(level)) {
				for (int cell : row) {
					diamonds += cell == 7 ? 1 : 0;
				}
			}
			a.getLevelMark(level);
			a.getElementGrid(level);
			assertTrue("level " + level, diamonds >= 2 && a.getLevelTime(level) > 0);
		}
	}

	@Test
	public void swapsClearLinesRefillTheBoardOrSwapBack() {
		GemsMissionActivity a = Play.level(1);
		Game game = a.game;
		// Swaps come back as {row, column, row, column}, and tapCell selects the two cells in
		// turn.
		int[] swap = findSwap(game, true);
		tapCell(a, swap[0], swap[1]);
		tapCell(a, swap[2], swap[3]);
		// The score rises once the line clears, and the touch state returns after the refill;
		// every cell being positive then shows the board has no holes.
		until(() -> score(game) > 0, 2);
		until(() -> game.gameState == Constant.STATE_TOUCH, 10);
		for (int[] row : grids(game)) {
			for (int cell : row) {
				assertTrue(cell > 0);
			}
		}

		// a drag
		int before = score(game);
		swap = findSwap(game, true);
		// The board starts at x 24 and y CAMERA_HEIGHT - 526, with 54 px cells, and +27 aims at a
		// cell's centre. For cell (2, 3) at height 720: x = 24 + 162 + 27 = 213, y = 720 - 526 +
		// 108 + 27 = 329.
		int x = 24 + 54 * swap[1] + 27, y = GemsMissionActivity.CAMERA_HEIGHT - 526 + 54 * swap[0] + 27;
		Play.touch(a, SURFACE, MotionEvent.ACTION_DOWN, x, y);
		// The move goes 30 px along the one axis where the two cells differ; the other term is
		// zero.
		Play.touch(a, SURFACE, MotionEvent.ACTION_MOVE, x + 30 * (swap[3] - swap[1]), y + 30 * (swap[2] - swap[0]));
		until(() -> score(game) > before, 2);
		until(() -> game.gameState == Constant.STATE_TOUCH, 10);

		// no line: both jewels go back
		int after = score(game);
		// A swap that makes no line must put the same sprite objects back in their cells and leave
		// the score unchanged.
		swap = findSwap(game, false);
		JewelSprite first = sprites(game)[swap[0]][swap[1]], second = sprites(game)[swap[2]][swap[3]];
		tapCell(a, swap[0], swap[1]);
		tapCell(a, swap[2], swap[3]);
		run(0.1);
		until(() -> game.gameState == Constant.STATE_TOUCH, 2);
		assertSame(first, sprites(game)[swap[0]][swap[1]]);
		assertSame(second, sprites(game)[swap[2]][swap[3]]);
		assertEquals(after, score(game));
	}

	@Test
	public void wallsMarkedCellsAndNonNeighboursDoNotSwap() {
		// Tapping any iced or locked cell must leave nothing selected.
		GemsMissionActivity a = Play.level(3);
		Game game = a.game;
		int[][] marks = marks(game);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (marks[i][j] != 0) {
					tapCell(a, i, j);
					assertNull(get(game, "firstJewel"));
				}
			}
		}
		// (7, 0) holds the wall.
		tapCell(a, 7, 0);
		assertNull(get(game, "firstJewel"));
		// a drag onto the wall
		int x = 24 + 27, y = GemsMissionActivity.CAMERA_HEIGHT - 526 + 54 * 6 + 27;
		Play.touch(a, SURFACE, MotionEvent.ACTION_DOWN, x, y);
		Play.touch(a, SURFACE, MotionEvent.ACTION_MOVE, x, y + 30);
		assertEquals(Constant.STATE_TOUCH, game.gameState);
		// Columns 0 and 2 are not neighbours, so no swap starts and the second tap becomes the
		// selection.
		tapCell(a, 0, 0);
		tapCell(a, 0, 2);
		assertEquals(Constant.STATE_TOUCH, game.gameState);
		assertSame(sprites(game)[0][2], get(game, "firstJewel"));
	}

	@Test
	public void itemsReachingTheBottomAreCollected() {
		// Level 2's top row holds the four items, types 8 to 11. After 2.5 s they have reached the
		// bottom, each raising its counter: the preset 5 hammers become 6.
		data().edit().putInt("hammernum", 5).commit();
		GemsMissionActivity a = Play.level(2);
		Game game = a.game;
		run(2.5);
		assertEquals(6, number(game, "hammerJewelNum"));
		assertEquals(2, number(game, "bombJewelNum"));
		assertEquals(2, number(game, "timeJewelNum"));
		// Collected items leave the board, so no cell may still hold a type from 8 to 11.
		for (JewelSprite[] row : sprites(game)) {
			for (JewelSprite jewel : row) {
				assertTrue(jewel == null || jewel.getType() < 8 || jewel.getType() > 11);
			}
		}
		// the coin, one of the three diamonds, falls into the hammered cells below it
		dig(a, 7, () -> number(game, "coinString") == 1);
		// Waiting longer must not collect the coin a second time.
		run(3);
		assertEquals(1, number(game, "coinString"));
	}

	@Test
	public void matchesAndPowerUpsWeakenIceAndLocksInsteadOfJewels() {
		data().edit().putInt("hammernum", 5).commit();
		GemsMissionActivity a = Play.level(3);
		Game game = a.game;
		// The first pass hammers a double mark, the second a single one.
		for (int strength = 2; strength >= 1; strength--) {
			until(() -> game.gameState == Constant.STATE_TOUCH, 5);
			int[][] marks = marks(game);
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					// 2 and 4 are the double lock and ice, 1 and 3 the single ones
					if (marks[i][j] != 0 && (marks[i][j] - 1) % 2 + 1 == strength) {
						JewelSprite jewel = sprites(game)[i][j];
						int mark = marks[i][j], before = score(game);
						powerUp(a, "hammerJewel", i, j);
						// A double mark drops by one (4 becomes 3) and a single one goes to 0. The
						// jewel under it stays the same sprite, and each hit scores 35.
						assertEquals(strength == 2 ? mark - 1 : 0, marks(game)[i][j]);
						assertSame(jewel, sprites(game)[i][j]);
						assertEquals(before + 35, score(game));
						// Ends both loops after the first mark of this strength is hit.
						i = j = 8;
					}
				}
			}
		}
	}

	@Test
	public void hammerClearsACellBombAnXAndClockGivesBackTime() {
		data().edit().putInt("bombnum", 2).commit();
		GemsMissionActivity a = Play.level(1);
		Game game = a.game;
		int before = score(game);
		// One hammered cell scores 20, and the single hammer is used up.
		powerUp(a, "hammerJewel", 0, 0);
		assertEquals(before + 20, score(game));
		assertEquals(0, number(game, "hammerJewelNum"));
		until(() -> game.gameState == Constant.STATE_TOUCH, 5);
		// With no hammers left, tapping the hammer icon selects no power-up.
		tap(a, SURFACE, (Entity) get(game, "hammerJewel"));
		assertEquals(Constant.ENERGY_NONE, get(game, "takeEnergy"));

		int beforeBomb = score(game);
		powerUp(a, "bombJewel", 1, 3);
		// The bomb clears five cells at 20 points each.
		assertEquals(beforeBomb + 5 * 20, score(game));
		until(() -> game.gameState == Constant.STATE_TOUCH, 5);
		// at the corner only two of the five cells are on the board
		int beforeCorner = score(game);
		powerUp(a, "bombJewel", 0, 0);
		assertEquals(beforeCorner + 2 * 20, score(game));
		assertEquals(0, number(game, "bombJewelNum"));

		until(() -> game.gameState == Constant.STATE_TOUCH, 5);
		// Game time counts up towards the limit, so 40 s lets the clock's 30 s come back in full:
		// 40 becomes 10.
		run(40);
		float time = game.time;
		tap(a, SURFACE, (Entity) get(game, "timeJewel"));
		assertEquals(time - 30, game.time, 0.001);
		assertEquals(0, number(game, "timeJewelNum"));
	}

	@Test
	public void noMovesLeftTurnsTheSignAndReshufflesTheBoard() {
		GemsMissionActivity a = Play.level(3);
		Game game = a.game;
		int[][] grids = grids(game);
		JewelSprite[][] sprites = sprites(game);
		// diagonal stripes of three colours leave no move
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (grids[i][j] <= 6) {
					grids[i][j] = (i + j) % 3 + 1;
					sprites[i][j].setType(grids[i][j]);
				}
			}
		}
		// Forcing the test state makes the next update check for moves, and run(0.05) gives it
		// that update.
		game.gameState = Constant.STATE_TEST;
		run(0.05);
		assertEquals(Constant.STATE_REARRANGE, game.gameState);
		assertTrue(((Entity) get(game, "noMoveSprite")).isVisible());
		// the new board's matches may even bring both gems down
		until(() -> game.gameState == Constant.STATE_TOUCH || game.gameState >= Constant.STATE_LEVELCOMPLETE, 8);
		assertFalse(((Entity) get(game, "noMoveSprite")).isVisible());
		// Counts plain cells whose colour no longer follows the stripes, which shows the board was
		// reshuffled.
		int changed = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				changed += grids(game)[i][j] <= 6 && grids(game)[i][j] != (i + j) % 3 + 1 ? 1 : 0;
			}
		}
		assertTrue(changed > 0);
	}

	@Test
	public void winningSavesTheLevelAndItsPanelSharesAndGoesOn() {
		// Enough hammers for win to dig both gems down.
		data().edit().putInt("hammernum", 20).commit();
		GemsMissionActivity a = Play.level(1);
		Game game = a.game;
		win(a);
		// The panel's total exceeds the HUD score and is saved as best1. toplevel moves to 2, and
		// the hammers left are saved.
		assertTrue(a.currScore.getNumber() > number(game, "scoreString"));
		assertEquals(a.currScore.getNumber(), data().getInt("best1", 0));
		assertEquals(2, data().getInt("toplevel", 0));
		assertEquals(number(game, "hammerJewelNum"), data().getInt("hammernum", 0));
		assertTrue(a.star1Sprite.isVisible());
		assertFalse(a.star3Sprite.isVisible());

		tap(a, SURFACE, a.shareButton);
		run(0.3);
		// The chooser carries the share intent in EXTRA_INTENT; its text starts with the panel
		// score and the level.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I get a very high score with " + a.currScore.getNumber() + " ponits in level 1."));

		// Next closes the panel and loads level 2 in the same activity.
		tap(a, SURFACE, a.nextButton);
		run(0.3);
		assertEquals(2, a.currLevel);
		assertFalse(game.gameScene.hasChildScene());
		until(() -> game.gameState == Constant.STATE_TOUCH, 5);
		assertEquals(2, number(game, "levelString"));
	}

	@Test
	public void nextAfterTheLastLevelWrapsToTheFirst() {
		data().edit().putInt("hammernum", 10).commit();
		GemsMissionActivity a = Play.level(Constant.LEVELS);
		// the tamper check ends the process 15 s into a level from 4 on: one bomb brings both gems down
		if (a.game.gameState == Constant.STATE_TOUCH) {
			powerUp(a, "bombJewel", 6, 3);
		}
		win(a);
		tap(a, SURFACE, a.nextButton);
		run(0.3);
		// After level LEVELS, next returns to level 1.
		assertEquals(1, a.currLevel);
	}

	@Test
	public void runningOutOfTimeLosesAndReplayStartsAgain() {
		GemsMissionActivity a = Play.level(1);
		Game game = a.game;
		// The lose panel appears once game time reaches 120; 130 s leaves room for the check.
		until(() -> childScene(game) == a.loseScene, 130);
		assertEquals(120, game.time, 0.001);
		// The loseScene's child at index 1 replays, and the time restarts at 0.
		tap(a, SURFACE, Play.children(a.loseScene).get(1));
		run(0.3);
		assertFalse(game.gameScene.hasChildScene());
		assertEquals(0, game.time, 0.1);
		until(() -> game.gameState == Constant.STATE_TOUCH, 5);
	}

	@Test
	public void pauseStopsTheLevelUntilResumeAndMenuCloses() {
		GemsMissionActivity a = Play.level(1);
		Game game = a.game;
		// Taps each button sprite on layer 0, which opens the pause scene.
		for (Entity entity : layer(game.gameScene, 0)) {
			if (entity instanceof ButtonSprite) {
				tap(a, SURFACE, entity);
			}
		}
		run(0.3);
		assertSame(a.pauseScene, childScene(game));
		assertFalse(MainActivity.backMusic.isPlaying());
		// no banner at the camera's 720 height
		assertNull(find((ViewGroup) a.getWindow().getDecorView()));
		float time = game.time;
		run(1);
		// While paused, game time must not move at all (delta 0).
		assertEquals(time, game.time, 0);
		// The pauseScene's child at index 1 resumes the level and the music.
		tap(a, SURFACE, Play.children(a.pauseScene).get(1));
		run(0.3);
		assertFalse(game.gameScene.hasChildScene());
		assertTrue(MainActivity.backMusic.isPlaying());
		run(1);
		assertTrue(game.time > time);

		// Back during play opens the same pause scene; its child at index 2 closes the activity,
		// and the music keeps playing.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(0.1);
		assertSame(a.pauseScene, childScene(game));
		tap(a, SURFACE, Play.children(a.pauseScene).get(2));
		run(0.3);
		assertTrue(a.isFinishing());
		assertTrue(MainActivity.backMusic.isPlaying());

		// Back while a level is still loading is ignored, and the level loads
		ActivityController<GemsMissionActivity> loading = Robolectric.buildActivity(GemsMissionActivity.class).create().start();
		loading.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		loading.postCreate(null).resume().visible();
		until(() -> loading.get().game.gameState == Constant.STATE_TOUCH, 5);
		assertFalse(loading.get().isFinishing());
	}

	@Test
	@Config(qualifiers = "w480dp-h854dp")
	public void tallScreensShowABannerAndPausesShowTheInterstitial() {
		GemsMissionActivity a = Play.level(1);
		assertEquals(854, GemsMissionActivity.CAMERA_HEIGHT);
		assertNotNull(find((ViewGroup) a.getWindow().getDecorView()));
		assertTrue(((InterstitialAd) get(a, "interstitial")).isLoaded());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(0.1);
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

	}

	@Test
	public void theTamperCheckLetsLevelsUpToThreeRunAndEndsTheProcessFromFour() {
		// Level 3 logs one verification line, and after 26 s its time is past 20, so the level is
		// still running.
		GemsMissionActivity a = Play.level(3);
		run(26);
		assertEquals(1, ShadowLog.getLogsForTag("verification").size());
		assertTrue(a.game.time > 20);

		// Turns System.exit into a SecurityException that carries the status, and allows every
		// other permission so the test can go on; the finally block removes it again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			Play.level(4);
			run(26);
			fail("the process goes on at level 4");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	// Hammers the cell under each jewel of the type (7 coin, 13 element gem) until done.
	private static void dig(GemsMissionActivity a, int type, BooleanSupplier done) {
		Game game = a.game;
		for (int tries = 0; tries < 16 && !done.getAsBoolean(); tries++) {
			until(() -> game.gameState == Constant.STATE_TOUCH || done.getAsBoolean(), 5);
			JewelSprite[][] sprites = sprites(game);
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 8; j++) {
					if (sprites[i][j] != null && sprites[i][j].getType() == type && game.gameState == Constant.STATE_TOUCH) {
						powerUp(a, "hammerJewel", i + 1, j);
						run(1);
					}
				}
			}
		}
	}

	// Brings both element gems down, then waits for the win panel's buttons.
	private static void win(GemsMissionActivity a) {
		// secondElement set means both gems have been collected; then it waits for the win panel
		// with its next button shown.
		dig(a, 13, () -> get(a.game, "secondElement") != null);
		until(() -> childScene(a.game) == a.winScene && a.nextButton.isVisible(), 15);
	}

	// Two neighbouring jewels whose swap makes a line of three or, with line false, makes none.
	private static int[] findSwap(Game game, boolean line) {
		int[][] g = grids(game), marks = marks(game);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				for (int[] n : new int[][] { { i, j + 1 }, { i + 1, j } }) {
					if (n[0] < 8 && n[1] < 8 && g[i][j] <= 6 && g[n[0]][n[1]] <= 6 && marks[i][j] + marks[n[0]][n[1]] == 0
							&& g[i][j] != g[n[0]][n[1]]) {
						swap(g, i, j, n);
						boolean made = lineAt(g, i, j) || lineAt(g, n[0], n[1]);
						swap(g, i, j, n);
						if (made == line) {
							return new int[] { i, j, n[0], n[1] };
						}
					}
				}
			}
		}
		throw new AssertionError("no such swap");
	}

	private static void swap(int[][] g, int i, int j, int[] n) {
		int t = g[i][j];
		g[i][j] = g[n[0]][n[1]];
		g[n[0]][n[1]] = t;
	}

	/**
	 * Counts the run of equal colours through (i, j) in its row and column, starting at 1 for the
	 * cell itself. With 3, 3, 3 at columns 0 to 2 and j = 1, h = 1 + 1 + 1 = 3, so this is true.
	 * Types above 6 never make a line.
	 */
	private static boolean lineAt(int[][] g, int i, int j) {
		if (g[i][j] > 6) {
			return false;
		}
		int h = 1, v = 1;
		for (int k = j - 1; k >= 0 && g[i][k] == g[i][j]; k--) h++;
		for (int k = j + 1; k < 8 && g[i][k] == g[i][j]; k++) h++;
		for (int k = i - 1; k >= 0 && g[k][j] == g[i][j]; k--) v++;
		for (int k = i + 1; k < 8 && g[k][j] == g[i][j]; k++) v++;
		return h >= 3 || v >= 3;
	}

	/**
	 * Depth-first search of the view tree; returns the first AdView found, or null when there is
	 * none.
	 */
	private static AdView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			AdView found = child instanceof AdView ? (AdView) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The panel shown over the game (pause, win or lose), read from AndEngine's Scene field; null
	 * when none is open.
	 */
	private static Object childScene(Game game) {
		return get(Scene.class, game.gameScene, "mChildScene");
	}

	private static int score(Game game) {
		return (Integer) get(game, "score");
	}

	private static int[][] grids(Game game) {
		return (int[][]) get(game, "grids");
	}

	private static int[][] marks(Game game) {
		return (int[][]) get(game, "markgrids");
	}

	private static JewelSprite[][] sprites(Game game) {
		return (JewelSprite[][]) get(game, "jewelSprites");
	}
}
