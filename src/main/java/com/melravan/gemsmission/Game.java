/*
 * Runs one level of a match-three jewel board on an AndEngine scene. It builds the board from
 * level data, handles taps, drags and tool buttons, and animates matches, refills and the win or
 * lose endings. A per-frame update dispatches on the integer gameState. Each logic method does one
 * step and sets the next state, or sets -1 so that an animation or timer callback sets it later.
 * The int grids grids, markgrids and blocks hold the rules, jewelSprites and markSprites hold the
 * matching sprites, and every move keeps the two in step. init builds the board and the first
 * level, gotoLevel loads later ones, and resumeGame ends a menu pause.
 */
package com.melravan.gemsmission;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import com.melravan.gemsmission.util.BombSprite;
import com.melravan.gemsmission.util.CoinSprite;
import com.melravan.gemsmission.util.Constant;
import com.melravan.gemsmission.util.ElementJewel;
import com.melravan.gemsmission.util.JewelSprite;
import com.melravan.gemsmission.util.MarkBomb;
import com.melravan.gemsmission.util.MarkSprite;
import com.melravan.gemsmission.util.TimeBar;
import com.ralvator.util.ButtonSprite;
import com.ralvator.util.TextSprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.IModifier;

/**
 * Implements Constant only to use its constants unqualified: board sizes, layer indices, state
 * codes, jewel and mark types, tool kinds and star thresholds.
 */
public class Game implements Constant {

	// ===========================================================
	// Fields
	// ===========================================================
	private final GemsMissionActivity gameActivity;
	/**
	 * Scene whose first LAYER_COUNT children are the layer entities created in the constructor.
	 * Throughout the class, a child scene laid over it (pause, win or lose) is the test for
	 * whether a menu is showing.
	 */
	public Scene gameScene;

	/**
	 * False until the first update call, which uses it to swap the loading image for the
	 * row-by-row fade-in.
	 */
	private boolean loadComplete = false;
	public int gameState = -1; // -1:waiting, 1:logic ready, 2:logic check, 3:logic input, 4:logic swap, 5:logic fall, 6:logic bubble, 7:logic check swap,8:logic swap back
								// 9:test, 10:logic rearrange no move, 11:logic level complete, 12:logic win level, 13:group elements, 15:lose level clear screen, 16:lose level 

	private JewelSprite[][] jewelSprites;
	/**
	 * Top-left pixel of each cell, filled once by init. Row 0 is the top row, because y grows with
	 * the row index.
	 */
	private Point[][] points;
	/**
	 * grids holds each cell's type: -1 is a hole the layout leaves out, 0 is a cleared cell
	 * waiting for refill, and 1 to JEWEL_NUM are the matchable colours. Other values are fixed
	 * kinds such as stone, tools or coins. blocks is the layout it was built from, where 0 is a
	 * hole and 1 asks for a random colour. markgrids holds the lock or ice mark on each cell, with
	 * 0 for none.
	 */
	private int[][] grids, blocks, markgrids;
	/**
	 * Three element types from the level data: the first two are hidden on the board, and the
	 * third is shown when those two are combined on a win.
	 */
	private int[] elementgrids;
	/**
	 * Cells found holding COIN_JEWEL while the level is built, stored as "row column" strings
	 * under keys 0, 1, 2 and so on. addElementSprite draws from it and then empties it.
	 */
	private SparseArray<String> positionArray;
	
	/**
	 * Timing for the row-by-row fade-in: logicReady reveals readyRow and then moves one row up
	 * every readyInterval seconds. Starting readyTime at the interval makes the first row appear
	 * on the very first step instead of after a pause.
	 */
	private int readyRow = 0;
	private float readyInterval = 0.15f;
	private float readyTime = readyInterval;
	/**
	 * Index into jewelBombSounds for the next clear. It rises by one with each clear in a cascade
	 * and is reset to 0 when the board settles with no match or a swap is undone.
	 */
	public int jewelSoundIndex = 0;
	
	/**
	 * Same row-by-row timing as the ready fields, used by logicRearrange to fade the board out
	 * before a reshuffle.
	 */
	private int rearrangeRow = 0;
	private float rearrangeInterval = 0.15f;
	private float rearrangeTime = rearrangeInterval;
	
	/**
	 * Timing for clearScreen, shared by the win and lose paths. Whatever enters those states first
	 * sets levelCompleteRow to 7 and levelCompleteTime to the interval.
	 */
	private int levelCompleteRow = 0;
	private float levelCompleteInterval = 0.15f;
	private float levelCompleteTime = levelCompleteInterval;
	
	/**
	 * Stars earned in the finished level. logicWinLevel sets it once the time bonus is counted,
	 * and the star animation callbacks read it.
	 */
	private int star_num = 0;
	private AnimatedSprite starNumSprite;
	/**
	 * True for a freshly loaded level. A reshuffle sets it false, so logicReady neither fades the
	 * marks in again nor resets the win-screen stars and buttons.
	 */
	private boolean newLevel = true;
	
	private MarkSprite[][] markSprites;
	
	/**
	 * Tool buttons beside the grid. Their stock is kept in the matching TextSprite counters, which
	 * initLevel loads from preferences and a win saves back.
	 */
	private JewelSprite hammerJewel, bombJewel, timeJewel;
	private TextSprite hammerJewelNum, bombJewelNum, timeJewelNum;
	/**
	 * takeEnergy is the tool armed for the next board tap: ENERGY_NONE, ENERGY_HAMMER or
	 * ENERGY_BOMB. jewelTopType is the number of colours random jewels are drawn from, 1 to
	 * jewelTopType inclusive.
	 */
	private int takeEnergy, jewelTopType;
	/**
	 * Static fields: each Game built points them at its own glow sprites, which shine around a
	 * tool button while that tool is armed.
	 */
	public static AnimatedSprite hammerLightSprite, bombLightSprite;
	/**
	 * Short touch flash played over a tool button when it is pressed, hidden again when its
	 * animation ends.
	 */
	private AnimatedSprite touchHammerSprite, touchBombSprite, touchTimeSprite;
	private Sprite gameGrid, elementBgSprite;
	/**
	 * The selected jewel and the one it will swap with. After swapJewelGrid, firstJewel names the
	 * sprite now sitting in the first cell, not the one that was tapped first.
	 */
	private JewelSprite firstJewel, secondJewel;
	
	//score
	private TextSprite scoreString;
	private TextSprite bestScoreString;
	private TextSprite levelString;
	/**
	 * Real score. scoreString shows a value that counts up toward it a little each frame in
	 * update.
	 */
	private int score;
	
	/**
	 * Fade-in and fade-out templates of 0.8 seconds. Only deep copies are registered on sprites,
	 * because a modifier instance keeps its own progress.
	 */
	private AlphaModifier animateIn;
	private AlphaModifier animateOut;
		
	// ===========================================================
	// Constructors
	// ===========================================================

	public Game(Scene scene, GemsMissionActivity cntx) {
		gameScene = scene;
		gameActivity = cntx;

		// Creates the layer entities in order, so the LAYER_* constants work as child indices.
		// Every later getChildByIndex call relies on these existing before anything is attached.
		for (int i = 0; i < LAYER_COUNT; i++) {
			gameScene.attachChild(new Entity());
		}

		
		gameScene.setBackgroundEnabled(false);
		
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(new Sprite(-3, -3, GemsMissionActivity.CAMERA_WIDTH + 6, GemsMissionActivity.CAMERA_HEIGHT + 6, gameActivity.bgRegion, gameActivity.getVertexBufferObjectManager()));

		gameGrid = new Sprite(0, 0, gameActivity.gameGridRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(gameGrid);
		// Grid artwork is anchored to the bottom of the screen. The HUD is laid out from
		// CAMERA_HEIGHT - 720, the top of a 720-pixel-tall area that shares that bottom edge.
		gameGrid.setPosition(0, GemsMissionActivity.CAMERA_HEIGHT - gameGrid.getHeightScaled());

		Sprite timeBg = new Sprite(0, 0, gameActivity.timebgRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(timeBg);
		timeBg.setPosition(0, GemsMissionActivity.CAMERA_HEIGHT - 720 + 5);

		timebar = new TimeBar(0, 0, gameActivity.timebarRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(timebar);
		timebar.setPosition(timeBg.getX() + 15, timeBg.getY() + 10);
		// Full bar width, kept so the bar can later be set to a fraction of it. For example, a
		// 90-second level with 30 seconds used shows two thirds of barWidth.
		barWidth = timebar.getWidthScaled();

		addButtonsAndStrings();
		
		animateIn = new AlphaModifier(0.8f, 0, 1);
		animateOut = new AlphaModifier(0.8f, 1, 0);
		rand = new Random();
		
		// Pulse for the selection box: scale goes from 0.96 up to 1.2 and back, 0.4 seconds each
		// way, looping without end.
		final LoopEntityModifier selectBoxAnimate = new LoopEntityModifier(
			new SequenceEntityModifier(
				new ScaleModifier(0.4f, 0.96f, 1.2f), new ScaleModifier(0.4f, 1.2f, 0.96f)));
			
		selectedSprite = new Sprite(0, 0, gameActivity.selectedRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_MARK).attachChild(selectedSprite);

		selectedSprite.registerEntityModifier(selectBoxAnimate.deepCopy());
		
		// Rotation is overridden to turn the matrix about the X axis (1, 0, 0) instead of the
		// usual Z axis. The RotationModifier used in logicTest therefore flips the sign over like
		// a card instead of spinning it flat.
		noMoveSprite = new Sprite(0, 0, gameActivity.nomoveRegion, gameActivity.getVertexBufferObjectManager()){
			@Override
			protected void applyRotation(final GLState pGLState) {
				final float rotation = this.mRotation;
				// Translating to the rotation centre, rotating, then translating back makes the
				// flip pivot on the sprite's rotation centre rather than on its origin.
				if(rotation != 0) {
					final float rotationCenterX = this.mRotationCenterX;
					final float rotationCenterY = this.mRotationCenterY;

					pGLState.translateModelViewGLMatrixf(rotationCenterX, rotationCenterY, 0);
					pGLState.rotateModelViewGLMatrixf(rotation, 1, 0, 0);
					pGLState.translateModelViewGLMatrixf(-rotationCenterX, -rotationCenterY, 0);
				}
			}
		};
		// Centred on screen and hidden until logicTest finds no possible move.
		noMoveSprite.setPosition((GemsMissionActivity.CAMERA_WIDTH - noMoveSprite.getWidthScaled()) / 2, (GemsMissionActivity.CAMERA_HEIGHT - noMoveSprite.getHeightScaled()) / 2);
		noMoveSprite.setVisible(false);
		gameScene.getChildByIndex(LAYER_TOP).attachChild(noMoveSprite);
		
		coinSprite = new CoinSprite(0, 0, gameActivity.coinRegion, gameActivity.getVertexBufferObjectManager());
		coinSprite.setPosition(gameGrid.getX() + 380, GemsMissionActivity.CAMERA_HEIGHT - 80);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(coinSprite);
		
		coinString = new TextSprite(3, 63, 30, true, gameActivity.fontRegions[0], gameScene, gameActivity);
		coinString.setPosition(coinSprite.getX() + 4, coinSprite.getY() + coinSprite.getHeightScaled() - 2);
		coinString.attach(LAYER_BACKGROUND);
		
		// Scratch collections reused by every match check. jewelClears is keyed by getKey, so a
		// jewel that lies in both a horizontal and a vertical run is cleared only once.
		jewelClears = new HashMap<String, JewelSprite>();
		horiList = new ArrayList<JewelSprite>();
		vertList = new ArrayList<JewelSprite>();
	}

	/**
	 * Creates the menu button, the score, best-score and level text, the three tool counters and
	 * the star display. All go on the background layer and are placed relative to gameGrid, so
	 * this runs after gameGrid is positioned.
	 */
	private void addButtonsAndStrings() {
		ButtonSprite menuButton = new ButtonSprite(0, 0, gameActivity.menuRegion, gameActivity.getVertexBufferObjectManager()) {
			@Override
			public void buttonAction() {
				// Ignored while any child scene is open, which also keeps a second press from
				// stacking pause scenes.
				if (!gameScene.hasChildScene()) {
					if (GemsMissionActivity.effectState) {
						MainActivity.buttonSound.play();
					}
					// Pausing takes effect at once, so update stops the clock and the board during
					// the press animation. The pause scene itself only appears in
					// onAnimationFinished.
					gamePaused = true;
					if (MainActivity.musicState && MainActivity.backMusic != null) {
						MainActivity.backMusic.pause();
					}
					
					// Frames 0, 1, 0 at 50 ms each with a loop count of 0 play the press once,
					// about 0.15 seconds, before the pause scene opens.
					animate(new long[]{50,50,50}, new int[]{0,1,0}, 0, new IAnimationListener() {

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
						}

						@Override
						public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							gameScene.setChildScene(gameActivity.pauseScene);
						}
					});
					
					gameActivity.showIMAd();
				}
			}
		};
		menuButton.setPosition(GemsMissionActivity.CAMERA_WIDTH - menuButton.getWidthScaled() - 5, GemsMissionActivity.CAMERA_HEIGHT - 720 + 5);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(menuButton);
		gameScene.registerTouchArea(menuButton);

		scoreString = new TextSprite(6, 126, 30, true, gameActivity.fontRegions[0], gameScene, gameActivity);
		scoreString.attach(LAYER_BACKGROUND);
		scoreString.setPosition(gameGrid.getX() + 30, gameGrid.getY() + 44);

		bestScoreString = new TextSprite(6, 126, 30, true, gameActivity.fontRegions[0], gameScene, gameActivity);
		bestScoreString.attach(LAYER_BACKGROUND);
		bestScoreString.setPosition(gameGrid.getX() + 320, gameGrid.getY() + 44);
		
		Sprite levelSprite = new Sprite(0, 0, gameActivity.levelRegion, gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(levelSprite);
		levelSprite.setPosition(155, gameGrid.getY() - 32);

		levelString = new TextSprite(3, 63, 30, false, gameActivity.fontRegions[1], gameScene, gameActivity);
		levelString.attach(LAYER_BACKGROUND);
		levelString.setPosition(levelSprite.getX() + levelSprite.getWidthScaled() + 5, levelSprite.getY());
		
		timeJewelNum = new TextSprite(3, 48, 23, true, gameActivity.fontRegions[3], gameScene, gameActivity);
		timeJewelNum.attach(LAYER_BACKGROUND);
		timeJewelNum.setPosition(gameGrid.getX() + 316, gameGrid.getY() + 613);
		
		hammerJewelNum = new TextSprite(3, 48, 23, true, gameActivity.fontRegions[3], gameScene, gameActivity);
		hammerJewelNum.attach(LAYER_BACKGROUND);
		hammerJewelNum.setPosition(gameGrid.getX() + 146, gameGrid.getY() + 613);

		bombJewelNum = new TextSprite(3, 48, 23, true, gameActivity.fontRegions[3], gameScene, gameActivity);
		bombJewelNum.attach(LAYER_BACKGROUND);
		bombJewelNum.setPosition(gameGrid.getX() + 232, gameGrid.getY() + 613);
		
		starNumSprite = new AnimatedSprite(0, 0, gameActivity.starNumRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(starNumSprite);
		starNumSprite.setPosition(gameGrid.getX() + 280, GemsMissionActivity.CAMERA_HEIGHT - 720 + 10);
	}

	/**
	 * Allocates the board arrays, computes each cell's pixel position, schedules the package
	 * check, builds the tool buttons and loads the current level. initLevel replaces the markgrids
	 * and elementgrids arrays allocated here with the level's own.
	 */
	public void init() {
		// Top edge of the board in pixels, measured up from the bottom of the screen by
		// offsetBottom.
		int gridTop = GemsMissionActivity.CAMERA_HEIGHT - offsetBottom;

		points = new Point[ROWS][COLUMNS];
		grids = new int[ROWS][COLUMNS];
		jewelSprites = new JewelSprite[ROWS][COLUMNS];
		markgrids = new int[ROWS][COLUMNS];
		markSprites = new MarkSprite[ROWS][COLUMNS];
		elementgrids = new int[3];
		positionArray = new SparseArray<String>();

		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < points[i].length; j++) {
				points[i][j] = new Point();
				// Cell (i, j) sits j blocks right and i blocks down from the board origin, plus a
				// 2-pixel inset. For example, row 1, column 3 gives x = 3 * BLOCK_SIZE + offsetX +
				// 2 and y = BLOCK_SIZE + gridTop + 2.
				points[i][j].x = j * BLOCK_SIZE + offsetX + 2;
				points[i][j].y = i * BLOCK_SIZE + gridTop + 2;
			}
		}
		
		//check cracks
		gameScene.registerUpdateHandler(new TimerHandler(MathUtils.random(15, 25), new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Fires once, 15 to 25 seconds after init, and unregisters itself first. It then
				// reads the CRC of classes.dex inside the installed package and compares it with
				// the number held in the str_str string resource. A mismatch ends the process, but
				// only from level 4 on.
				gameScene.unregisterUpdateHandler(pTimerHandler);
				String appApkPath = gameActivity.getPackageCodePath();
				Long crc = Long.parseLong(gameActivity.getString(R.string.str_str));
	           
	            ZipFile zipfile = null; 
	            try { 
	               zipfile = new ZipFile(appApkPath);  
	               ZipEntry dexentry = zipfile.getEntry("classes.dex");  
	               Log.i("verification", "classes.dexcrc=" + dexentry.getCrc()); 
	               
	               if(dexentry.getCrc() != crc && gameActivity.currLevel >= 4){
	            	   System.exit(0);
	               }
	               zipfile.close();

	            } catch (IOException e) { 
	               e.printStackTrace(); 
	            } 
			}
		}));
		
		// Glow shown behind the combining elements in logicGroup. It is created here, attached
		// only when that animation runs, and detaches itself afterwards.
		elementBgSprite = new Sprite(0, 0, gameActivity.elementbgRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		elementBgSprite.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		// The tool buttons have to exist before initLevel runs, because it resets their scale,
		// glow and counters.
		initEnergySpot();

		initLevel();
	}
	
	/**
	 * Builds the three tool buttons (clock, hammer and bomb) with their glow and touch-flash
	 * sprites. Each button reacts only to ACTION_DOWN and only when no child scene is open.
	 * Pressing one drops any half-made jewel selection.
	 */
	private void initEnergySpot() {
		timeJewel = new JewelSprite(0, 0, JEWEL_SIZE, JEWEL_SIZE, gameActivity.jewelsRegion.deepCopy(), gameActivity.getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY){
				// Returning true reports the down event as handled even when the press does
				// nothing, for example when no clocks are left.
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					if(!gameScene.hasChildScene() && timeJewelNum.getNumber() > 0){
					
						if(GemsMissionActivity.effectState){
							gameActivity.takeEnergySound.play();
						}
						if(firstJewel != null){
							selectedSprite.setVisible(false);
							firstJewel = null;
						}
						// Stopping at frame 0 first lets a quick second press replay the flash
						// from the start.
						if(touchTimeSprite.isAnimationRunning()){
							touchTimeSprite.stopAnimation(0);
							touchTimeSprite.setVisible(true);
						}
						touchTimeSprite.animate(50, false, new IAnimationListener() {

							@Override
							public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
							}

							@Override
							public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
							}

							@Override
							public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
							}

							@Override
							public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
								touchTimeSprite.setVisible(false);
							}
						});
						touchTimeSprite.setVisible(true);
						
						// Spends one clock: elapsed time drops by 30 seconds, floored at 0, so the
						// remaining time can never exceed the level's full length. For example, at
						// time 20 the clock resets it to 0, gaining only 20 seconds.
						timeJewelNum.setNumber(timeJewelNum.getNumber() - 1);
						time -= 30;
						if(time <= 0){
							time = 0;
						}
					}
									
					return true;
				} else {
					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
				}
			}
		};
		timeJewel.setType(CLOCK_JEWEL);
		timeJewel.setInUse(true);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(timeJewel);
		gameScene.registerTouchArea(timeJewel);
		
		touchTimeSprite = new AnimatedSprite(0, 0, gameActivity.touchRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_MARK).attachChild(touchTimeSprite);
		
		timeJewel.setPosition(gameGrid.getX() + 297, gameGrid.getY() + 569);
		touchTimeSprite.setPosition(timeJewel.getX() + (timeJewel.getWidthScaled() - touchTimeSprite.getWidthScaled()) / 2, timeJewel.getY() + (timeJewel.getHeightScaled() - touchTimeSprite.getHeightScaled()) / 2);
		
		hammerJewel = new JewelSprite(0, 0, JEWEL_SIZE, JEWEL_SIZE, gameActivity.jewelsRegion.deepCopy(), gameActivity.getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY){
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					// The hammer is armed only when one is left and it is not already armed.
					// Arming it disarms the bomb, so at most one tool is armed at a time. The
					// hammer count is taken later, in processEnergy, when the hammer is used on a
					// cell.
					if(!gameScene.hasChildScene() && hammerJewelNum.getNumber() > 0 && takeEnergy != ENERGY_HAMMER){
						
						if(GemsMissionActivity.effectState){
							gameActivity.takeEnergySound.play();
						}
						if(firstJewel != null){
							selectedSprite.setVisible(false);
							firstJewel = null;
						}
						if(touchHammerSprite.isAnimationRunning()){
							touchHammerSprite.stopAnimation(0);
							touchHammerSprite.setVisible(true);
						}
						touchHammerSprite.animate(50, false, new IAnimationListener() {

							@Override
							public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
							}

							@Override
							public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
							}

							@Override
							public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
							}

							@Override
							public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
								touchHammerSprite.setVisible(false);
							}
						});
						touchHammerSprite.setVisible(true);
												
						if(takeEnergy == ENERGY_BOMB){
							bombLightSprite.setVisible(false);
							bombJewel.setScale(1.0f);
						}
						hammerLightSprite.setVisible(true);
						hammerJewel.setScale(1.2f);
						takeEnergy = ENERGY_HAMMER;
					}
									
					return true;
				} else {
					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
				}
			}
		};
		hammerJewel.setType(HAMMER_JEWEL);
		hammerJewel.setInUse(true);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(hammerJewel);
		gameScene.registerTouchArea(hammerJewel);		
		
		hammerLightSprite= new AnimatedSprite(0, 0, gameActivity.energylightRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(hammerLightSprite);
		hammerLightSprite.animate(50);
		
		touchHammerSprite = new AnimatedSprite(0, 0, gameActivity.touchRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_MARK).attachChild(touchHammerSprite);
		
		hammerJewel.setPosition(gameGrid.getX() + 130, gameGrid.getY() + 569);
		hammerLightSprite.setPosition(hammerJewel.getX() + (hammerJewel.getWidthScaled() - hammerLightSprite.getWidthScaled()) / 2, hammerJewel.getY() + (hammerJewel.getHeightScaled() - hammerLightSprite.getHeightScaled()) / 2);
		touchHammerSprite.setPosition(hammerJewel.getX() + (hammerJewel.getWidthScaled() - touchHammerSprite.getWidthScaled()) / 2, hammerJewel.getY() + (hammerJewel.getHeightScaled() - touchHammerSprite.getHeightScaled()) / 2);
		// Glow runs continuously at 70% size; initLevel hides it until the hammer is armed.
		hammerLightSprite.setScale(0.7f);
		
		bombJewel = new JewelSprite(0, 0, JEWEL_SIZE, JEWEL_SIZE, gameActivity.jewelsRegion.deepCopy(), gameActivity.getVertexBufferObjectManager()){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY){
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					// Mirror of the hammer button: it arms the bomb and disarms the hammer, and
					// the count is taken when the bomb is used.
					if(!gameScene.hasChildScene() && bombJewelNum.getNumber() > 0 && takeEnergy != ENERGY_BOMB){
						
						if(GemsMissionActivity.effectState){
							gameActivity.takeEnergySound.play();
						}
						if(firstJewel != null){
							selectedSprite.setVisible(false);
							firstJewel = null;
						}
						if(touchBombSprite.isAnimationRunning()){
							touchBombSprite.stopAnimation(0);
							touchBombSprite.setVisible(true);
						}
						touchBombSprite.animate(50, false, new IAnimationListener() {

							@Override
							public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
							}

							@Override
							public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
							}

							@Override
							public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
							}

							@Override
							public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
								touchBombSprite.setVisible(false);
							}
						});
						touchBombSprite.setVisible(true);
						
						if(takeEnergy == ENERGY_HAMMER){
							hammerLightSprite.setVisible(false);
							hammerJewel.setScale(1.0f);
						}
						bombLightSprite.setVisible(true);
						bombJewel.setScale(1.2f);
						takeEnergy = ENERGY_BOMB;
					}
									
					return true;
				} else {
					return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
				}
			}
		};
		bombJewel.setType(BOMB_JEWEL);
		bombJewel.setInUse(true);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(bombJewel);
		gameScene.registerTouchArea(bombJewel);
		
		bombLightSprite = new AnimatedSprite(0, 0, gameActivity.energylightRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(bombLightSprite);
		bombLightSprite.animate(50);
		
		touchBombSprite = new AnimatedSprite(0, 0, gameActivity.touchRegion.deepCopy(), gameActivity.getVertexBufferObjectManager());
		gameScene.getChildByIndex(LAYER_MARK).attachChild(touchBombSprite);
		
		bombJewel.setPosition(gameGrid.getX() + 214, gameGrid.getY() + 569);
		bombLightSprite.setPosition(bombJewel.getX() + (bombJewel.getWidthScaled() - bombLightSprite.getWidthScaled()) / 2, bombJewel.getY() + (bombJewel.getHeightScaled() - bombLightSprite.getHeightScaled()) / 2);
		touchBombSprite.setPosition(bombJewel.getX() + (bombJewel.getWidthScaled() - touchBombSprite.getWidthScaled()) / 2, bombJewel.getY() + (bombJewel.getHeightScaled() - touchBombSprite.getHeightScaled()) / 2);
		bombLightSprite.setScale(0.7f);
	}

	private void initLevel(){
		//reclaim memory
		System.gc();
		
		// Levels up to 60 draw random jewels from the first 5 colours; later levels use all
		// JEWEL_NUM.
		if(gameActivity.currLevel <= 60){
			jewelTopType = 5;
		} else {
			jewelTopType = JEWEL_NUM;
		}

		// Loads this level's layout, marks and element types from the activity. positionArray is
		// emptied because addJewelSprite refills it with this level's coin cells.
		blocks = gameActivity.getLevel(gameActivity.currLevel);
		markgrids = gameActivity.getLevelMark(gameActivity.currLevel);
		elementgrids = gameActivity.getElementGrid(gameActivity.currLevel);
		positionArray.clear();
		
		for (int i = 0; i < blocks.length; i++) {
			for (int j = 0; j < blocks[i].length; j++) {
				// A 0 in the layout is a hole: grid -1 and no sprite. The fall and refill logic
				// skips over holes.
				if(blocks[i][j] != 0){
					addJewelSprite(i, j);
				} else {
					grids[i][j] = -1;
					jewelSprites[i][j] = null;
				}
				
				// Marks sit 2 pixels up and left of the jewel, at the cell's outer corner, and
				// start invisible so logicReady can fade them in.
				if(markgrids[i][j] != 0){
					markSprites[i][j] = gameActivity.getMarkSprite();
					markSprites[i][j].setInUse(true);
					markSprites[i][j].setType(markgrids[i][j]);
					markSprites[i][j].setPosition(points[i][j].x - 2, points[i][j].y - 2);
					
					gameScene.getChildByIndex(LAYER_MARK).attachChild(markSprites[i][j]);
					markSprites[i][j].clearEntityModifiers();
					markSprites[i][j].setAlpha(0.0f);
				} else {
					markSprites[i][j] = null;
				}
			}
		}

		// Runs after the loop, once every coin cell has been collected into positionArray.
		addElementSprite();
		
		levelString.setNumber(gameActivity.currLevel);

		takeEnergy = ENERGY_NONE;
		touchBombSprite.setVisible(false);
		bombLightSprite.setVisible(false);
		touchHammerSprite.setVisible(false);
		hammerLightSprite.setVisible(false);
		touchTimeSprite.setVisible(false);
		bombJewel.setScale(1.0f);
		hammerJewel.setScale(1.0f);
		timeJewel.setScale(1.0f);
		
		// The best score is stored per level as "best" plus the level number. Tool and coin counts
		// are shared by all levels; with nothing saved, a player starts with one of each tool and
		// no coins.
		SharedPreferences sharedPre = gameActivity.getSharedPreferences("data", GemsMissionActivity.MODE_APPEND);
		int bestScore = sharedPre.getInt("best"+gameActivity.currLevel, 0);
		bestScoreString.setNumber(bestScore);

		// Stars for the stored best. For example, a best of 0 shows none, and any other score
		// below STAR_TWO_SCORE shows one.
		int starNum;
		if(bestScore >= STAR_THREE_SCORE){
			starNum = 3;
		} else if(bestScore >= STAR_TWO_SCORE){
			starNum = 2;
		} else if(bestScore != 0){
			starNum = 1;
		} else {
			starNum = 0;
		}
		starNumSprite.setCurrentTileIndex(starNum);
		
		hammerJewelNum.setNumber(sharedPre.getInt("hammernum", 1));
		bombJewelNum.setNumber(sharedPre.getInt("bombnum", 1));
		timeJewelNum.setNumber(sharedPre.getInt("timenum", 1));
		
		coinString.setNumber(sharedPre.getInt("coinnum", 0));
		score = 0;
		scoreString.setNumber(score);

		newLevel = true;
		gamePaused = false;
		selectedSprite.setVisible(false);
		// The clock restarts at zero, so the bar is drawn full: barWidth * (total - 0) / total.
		totalTime = gameActivity.getLevelTime(gameActivity.currLevel);
		time = 0;
		timebar.setBarWidth(barWidth * (totalTime - time) / totalTime);
		
		// Elements left over from the previous level are detached and marked unused before this
		// level can collect its own.
		if(firstElement != null){
			firstElement.detachSelf();
			firstElement.setInUse(false);
			firstElement = null;
		}
		if(secondElement != null){
			secondElement.detachSelf();
			secondElement.setInUse(false);
			secondElement = null;
		}
		if(winElement != null){
			winElement.detachSelf();
			winElement.setInUse(false);
			winElement = null;
		}

		gameActivity.loadAd();
	}
	
	private void addElementSprite(int elementType){
		// Picks a random coin cell, puts an element jewel of the given type there, and removes the
		// cell so the next call cannot pick it. The grid value stays COIN_JEWEL. positionArray
		// cannot be empty here, since Random.nextInt(0) throws IllegalArgumentException, so a
		// level needs at least two coin cells.
		int index = rand.nextInt(positionArray.size());
		// Keys are read by index because removals leave gaps in the key range. For example, once
		// key 1 of keys 0, 1, 2 is removed, index 1 yields key 2.
		int key = positionArray.keyAt(index);
		String[] param = positionArray.get(key).split(" ");
		int i = Integer.parseInt(param[0]);
		int j = Integer.parseInt(param[1]);

		jewelSprites[i][j] = gameActivity.getElementJewel(elementType);
		jewelSprites[i][j].setPosition(points[i][j].x, points[i][j].y);
		jewelSprites[i][j].setInUse(true);
		jewelSprites[i][j].setRowColumn(i, j);
		gameScene.getChildByIndex(LAYER_JEWEL).attachChild(jewelSprites[i][j]);
		jewelSprites[i][j].setAlpha(0.0f);

		positionArray.remove(key);
	}
	
	/**
	 * Places the level's two element jewels on random coin cells, then gives every remaining coin
	 * cell a sprite for its grid value taken from the layout.
	 */
	private void addElementSprite(){
		addElementSprite(elementgrids[0]);
		addElementSprite(elementgrids[1]);
		

		for(int i = 0; i < positionArray.size(); i++){
			int key = positionArray.keyAt(i);
			String[] param = positionArray.get(key).split(" ");
			int m = Integer.parseInt(param[0]);
			int n = Integer.parseInt(param[1]);
		
			grids[m][n] = blocks[m][n];
			jewelSprites[m][n] = gameActivity.getJewelSprite(grids[m][n]);
			jewelSprites[m][n].setPosition(points[m][n].x, points[m][n].y);
			jewelSprites[m][n].setInUse(true);
			jewelSprites[m][n].setRowColumn(m, n);
			gameScene.getChildByIndex(LAYER_JEWEL).attachChild(jewelSprites[m][n]);
			jewelSprites[m][n].setAlpha(0.0f);
		}
		
		// Leaves positionArray empty for the next level.
		positionArray.clear();
	}
	
	/**
	 * Sets a cell's grid from the layout: a value of 1 becomes a random colour from 1 to
	 * jewelTopType, and anything else is copied as is. Coin cells get no sprite here; they are
	 * queued in positionArray for addElementSprite.
	 */
	private void addJewelSprite(int i, int j){
		if (blocks[i][j] == 1) {
			grids[i][j] = rand.nextInt(jewelTopType) + 1;
		} else {
			grids[i][j] = blocks[i][j];
		}
		
		if(grids[i][j] == COIN_JEWEL){
			// The key is the current size, so keys run 0, 1, 2 in the order the cells are scanned.
			positionArray.put(positionArray.size(), ""+i+" "+j);
		} else {
			jewelSprites[i][j] = gameActivity.getJewelSprite(grids[i][j]);
			jewelSprites[i][j].setPosition(points[i][j].x, points[i][j].y);
			jewelSprites[i][j].setInUse(true);
			jewelSprites[i][j].setRowColumn(i, j);
			gameScene.getChildByIndex(LAYER_JEWEL).attachChild(jewelSprites[i][j]);
			// Added invisible so logicReady can fade it in.
			jewelSprites[i][j].setAlpha(0.0f);
		}
	}

	public void update(float secondsElapsed) {
		// The first frame after loading only hides the loading image and starts the fade-in at the
		// bottom row, 7.
		if(!loadComplete){
			loadComplete = true;
			readyRow = 7;
			readyTime = readyInterval;
			gameState = STATE_READY;
			gameActivity.hideLoadingImage();
		} else if(!gamePaused){
			switch (gameState) {
				case STATE_READY:
					logicReady(secondsElapsed);
					break;
				case STATE_CHECK:
					logicCheck();
					break;
				case STATE_SWAP: 
					logicSwap();
					break;
				case STATE_FALL: 
					logicFall();
					break;
				case STATE_BUBBLE: 
					logicBubble();
					break;
				case STATE_CHECKSWAP: 
					logicCheckSwap();
					break;
				case STATE_SWAPBACK: 
					logicSwapBack();
					break;
				case STATE_TEST: 
					logicTest();
					break;
				case STATE_REARRANGE:
					logicRearrange(secondsElapsed);
					break;
				case STATE_LEVELCOMPLETE:
					logicLevelComplete(secondsElapsed);
					break;
				case STATE_WINLEVEL:
					logicWinLevel();
					break;
				case STATE_GROUP:
					logicGroup();
					break;
				case STATE_LOSECLEARSCREEN:
					logicLoseClearScreen(secondsElapsed);
					break;
				case STATE_LOSELEVEL:
					logicLoseLevel();
					break;
			}
	
			// The displayed score climbs toward the real one by 1 each frame, plus 100 more while
			// it is still over 100 behind. For example, from 0 toward 250 it shows 101, then 202,
			// then 203, after which it moves by 1 a frame until it reaches 250.
			if(scoreString.getNumber() < score){
				scoreString.setNumber(scoreString.getNumber() + 1);
				if(scoreString.getNumber() + 100 < score){
					scoreString.setNumber(scoreString.getNumber() + 100);
				}
			}
	
			// The clock runs only while the player can act or a move is resolving. Fade-ins,
			// reshuffles, end-of-level animations and the -1 waits inside a swap or tool use do
			// not use up time.
			if(gameState == STATE_TOUCH || gameState == STATE_SWAP || gameState == STATE_BUBBLE || gameState == STATE_FALL || gameState == STATE_CHECKSWAP || gameState == STATE_SWAPBACK || gameState == STATE_CHECK){
				time += secondsElapsed;
				// Time is up: the value is clamped so the bar ends at zero width, and the lose
				// path starts by clearing rows from the bottom, row 7.
				if(time >= totalTime){
					time = totalTime;
					levelCompleteRow = 7;
					levelCompleteTime = levelCompleteInterval;
					if(GemsMissionActivity.effectState){
						gameActivity.loseSound.play();
					}
					gameState = STATE_LOSECLEARSCREEN;
				}
				timebar.setBarWidth(barWidth * (totalTime - time) / totalTime);
			}
		}
		
	}

	private void logicReady(float secondsElapsed) {
		readyTime += secondsElapsed;
		// Each call adds the frame time. Once the total passes 0.15 seconds, the current row fades
		// in and the counter restarts at 0, so at 60 frames per second a row appears about every
		// tenth frame.
		if (readyTime > readyInterval) {
			readyTime = 0;
			for (int j = 0; j < COLUMNS; j++) {
				if (jewelSprites[readyRow][j] != null) {
					jewelSprites[readyRow][j].clearEntityModifiers();
					jewelSprites[readyRow][j].registerEntityModifier(animateIn.deepCopy());
				}
				if (newLevel) {
					if (markSprites[readyRow][j] != null) {
						markSprites[readyRow][j].clearEntityModifiers();
						markSprites[readyRow][j].registerEntityModifier(animateIn.deepCopy());
					}
				}
			}
			// Rows go from 7 up to 0. Once row 0 is shown, the board is checked for matches the
			// random fill may have made.
			readyRow--;
			if (readyRow < 0) {
				gameState = STATE_CHECK;
				coinSprite.animate();
				// Only on a fresh level are the win-screen stars hidden and made transparent and
				// the buttons hidden, ready for the next win animation.
				if(newLevel){
					gameActivity.star1Sprite.setVisible(false);
					gameActivity.star2Sprite.setVisible(false);
					gameActivity.star3Sprite.setVisible(false);

					gameActivity.star1Sprite.setAlpha(0.0f);
					gameActivity.star2Sprite.setAlpha(0.0f);
					gameActivity.star3Sprite.setAlpha(0.0f);
					gameActivity.backButton.setVisible(false);
					gameActivity.resetButton.setVisible(false);
					gameActivity.nextButton.setVisible(false);
					gameActivity.shareButton.setVisible(false);
				}
			}
		}
	}

	/**
	 * True when no jewel on the board is in the JEWEL_MOVING state that moveJewel sets. logicCheck
	 * uses it to wait until every fall has landed.
	 */
	private boolean isAllNormal() {
		for (int i = 0; i < ROWS; i++) {
			for (int j = 0; j < COLUMNS; j++) {
				if ((jewelSprites[i][j] != null)
						&& (jewelSprites[i][j].getJewelState() == JewelSprite.JEWEL_MOVING)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds the jewelClears key by joining the row and column digits; for example, (3, 5) gives
	 * "35".
	 */
	private String getKey(int i, int j){	
		return ""+i+j;
	}
	
	/**
	 * Results of the last checkHorizontal and checkVertical calls. Each call clears its list
	 * first, so a caller reads the list before making the next call.
	 */
	private ArrayList<JewelSprite> horiList, vertList;
	private HashMap<String, JewelSprite> jewelClears;
	
	/**
	 * Fills horiList with the run of equal colours through cell (m, n), adding the cell itself
	 * last. Only values 1 to JEWEL_NUM match, so holes, empty cells and special jewels give an
	 * empty list. With two false, a run is counted only from its leftmost cell and extended to the
	 * right, so logicCheck's full scan sees each run once. With two true, the run extends both
	 * ways, for checking a cell after a swap.
	 */
	private void checkHorizontal(int m, int n, boolean two){
		horiList.clear();
		if(grids[m][n] > 0 && grids[m][n] <= JEWEL_NUM){
			// For example, with row values 4 4 4 2 and two false, n = 0 adds columns 1 and 2 and
			// then the cell itself, size 3. At n = 1 the left neighbour is also 4, so the list
			// stays empty.
			if(two || n <= 0 || grids[m][n] != grids[m][n-1]){
				//Right checking
				for (int indexRight = n + 1; indexRight < COLUMNS && indexRight >= 0; indexRight++) {
					if (grids[m][n] == grids[m][indexRight]) {
						horiList.add(jewelSprites[m][indexRight]);
					} else
						break;
				}
			
				//Left checking
				if(two){
				for (int indexLeft = n - 1; indexLeft < COLUMNS && indexLeft >= 0; indexLeft--) {
					if (grids[m][n] == grids[m][indexLeft]) {
						horiList.add(jewelSprites[m][indexLeft]);
					} else
						break;
					}
				}
				
				horiList.add(jewelSprites[m][n]);
			}
		}
	}
	
	/**
	 * Same as checkHorizontal, but down a column. With two false, a run is counted from its top
	 * cell downward; with two true, it extends both up and down. indexTop counts rows below the
	 * cell and indexBottom rows above it.
	 */
	private void checkVertical(int m, int n, boolean two){
		vertList.clear();
		if(grids[m][n] > 0 && grids[m][n] <= JEWEL_NUM){
			if(two || m <= 0 || grids[m][n] != grids[m-1][n]){
				// Check rows below
				for (int indexTop = m + 1; indexTop < ROWS && indexTop >= 0; indexTop++) {
					if (grids[m][n] == grids[indexTop][n]) {
						vertList.add(jewelSprites[indexTop][n]);
					} else
						break;
				}
			
				// Check rows above
				if(two){
				for (int indexBottom = m - 1; indexBottom < ROWS && indexBottom >= 0; indexBottom--) {
					if (grids[m][n] == grids[indexBottom][n]) {
						vertList.add(jewelSprites[indexBottom][n]);
					} else
						break;
					}
				}
				
				vertList.add(jewelSprites[m][n]);
			}
		}
	}

	private void logicCheck() {
		// Waits, without changing state, until every falling jewel has landed, so the scan sees
		// the final board.
		if (!isAllNormal()) {
			return;
		}

		jewelClears.clear();
		
		// Scans every cell for runs that start there. oweEnergy flags a run longer than 3, or a
		// cell that starts both a horizontal and a vertical run of 3 or more. Jewels flagged this
		// way score 5 instead of 10 when jewelClearBombs removes them.
		for (int i = 0; i < ROWS; i++) {
			for (int j = 0; j < COLUMNS; j++) {
				checkHorizontal(i, j, false);	
				checkVertical(i, j, false);
				
				boolean oweEnergy = false;
				if(horiList.size() > 3 || vertList.size() > 3 || (horiList.size() >= 3 && vertList.size() >= 3)){
					oweEnergy = true;
				}
				
				//add horizontal icon
				if (horiList.size() >= 3) {
					for (int indexList = 0; indexList < horiList.size(); indexList++) {
						JewelSprite jewel = horiList.get(indexList);
						jewelClears.put(getKey(jewel.getRow(), jewel.getColumn()), jewel);
						jewel.setOweEnergy(oweEnergy);
					}
				}
				
				if (vertList.size() >= 3) {
					for (int indexList = 0; indexList < vertList.size(); indexList++) {
						JewelSprite jewel = vertList.get(indexList);
						jewelClears.put(getKey(jewel.getRow(), jewel.getColumn()), jewel);
						jewel.setOweEnergy(oweEnergy);
					}
				}
			}
		}
		
		//check the bottom icon of each column
		for (int i = 0; i < COLUMNS; i++){
			// Special jewels are collected when they reach the bottom. Each column is scanned from
			// row 7 up, holes with no sprite are skipped, and the first playable cell ends the
			// scan. If that cell holds an element, tool, stone, clock or coin jewel, it is
			// cleared. For example, a stone sitting just above a hole at the foot of its column
			// counts as being at the bottom.
			for(int j = 7; j >= 0; j--){
				if(jewelSprites[j][i] != null 
					&& (jewelSprites[j][i].getType() == ELEMENT_JEWEL || jewelSprites[j][i].getType() == HAMMER_JEWEL || jewelSprites[j][i].getType() == BOMB_JEWEL || jewelSprites[j][i].getType() == STONE_JEWEL || jewelSprites[j][i].getType() == CLOCK_JEWEL || jewelSprites[j][i].getType() == COIN_JEWEL)){
					jewelClears.put(getKey(jewelSprites[j][i].getRow(), jewelSprites[j][i].getColumn()), jewelSprites[j][i]);
					break;
				} else if(blocks[j][i] != 0){
					break;
				}
			}
		}
		
		// Nothing to clear: the cascade sound is reset and the board is tested for a win or a
		// possible move.
		if (jewelClears.size() == 0) {
			jewelSoundIndex = 0;
			gameState = STATE_TEST;
		} else {
			jewelClearBombs();
		}
	}
	
	/**
	 * Detaching is deferred to the update thread with runOnUpdateThread, since these helpers are
	 * called from modifier and animation callbacks that run while the scene is updating.
	 */
	private void removeJewelSprite(final JewelSprite jewel){
		gameActivity.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				jewel.detachSelf();
				jewel.setInUse(false);
			}
		});
	}
	
	private void removeBombSprite(final BombSprite bomb){
		gameActivity.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				bomb.detachSelf();
				bomb.setInUse(false);
			}
		});
	}
	
	private void jewelClearBombs(){
		// Clamps the sound index to the last sound, so long cascades keep playing the highest one.
		// For example, with 5 sounds the sixth clear in a row still plays index 4.
		if(jewelSoundIndex > gameActivity.jewelBombSounds.length - 1){
			jewelSoundIndex = gameActivity.jewelBombSounds.length - 1;
		}
		if(GemsMissionActivity.effectState){
			gameActivity.jewelBombSounds[jewelSoundIndex].play();
		}
		jewelSoundIndex += 1;
		
		// Each cleared cell is emptied in grids (set to 0) and jewelSprites, except a jewel under
		// a mark, which stays and only weakens the mark. Each special jewel is replaced by a fresh
		// copy on the top layer, which flies to its counter and is then released.
		Iterator<Map.Entry<String, JewelSprite>> iter = jewelClears.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, JewelSprite> entry = iter.next();
			final JewelSprite jewel = jewelClears.get(entry.getKey());
			int row = jewel.getRow();
			int column = jewel.getColumn();	
		
			// The first element collected becomes firstElement and flies to the slot at grid x +
			// 194. The next becomes secondElement, bound for grid x + 236. checkWin treats a
			// non-null secondElement as the win.
			if(jewel.getType() == ELEMENT_JEWEL){
				grids[row][column] = 0;
				jewel.detachSelf();
				
				if(firstElement == null){
					firstElement = gameActivity.getElementJewel(((ElementJewel) jewel).getElementType());
					firstElement.setInFinalPosition(false);
					gameScene.getChildByIndex(LAYER_TOP).attachChild(firstElement);
					firstElement.setInUse(true);
					firstElement.setPosition(jewel.getX(), jewel.getY());
					jewel.setInUse(false);

					// Flight: 0.8 seconds to the centre of a 480 by 720 area while growing to 3
					// times size, a 0.2-second hold, then 1.0 second to the slot while shrinking
					// back. setInFinalPosition stays false until it lands, which is what
					// logicGroup waits for.
					firstElement.registerEntityModifier(new SequenceEntityModifier(
							new IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
							if(GemsMissionActivity.effectState){
								gameActivity.coinSound.play();
							}
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
							if(GemsMissionActivity.effectState){
								gameActivity.coinokSound.play();
							}
							firstElement.setInFinalPosition(true);
						}
					}, new ParallelEntityModifier(new MoveModifier(0.8f, firstElement.getX(), (480.0f - firstElement.getWidthScaled()) / 2, 
												firstElement.getY(), (720.0f - firstElement.getHeightScaled()) / 2), new AlphaModifier(0.8f, 1.0f, 0.8f), new ScaleModifier(0.8f, 1, 3)), 
							new DelayModifier(0.2f), 
							new ParallelEntityModifier(new MoveModifier(1.0f, (480.0f - firstElement.getWidthScaled()) / 2, gameGrid.getX() + 194, 
												(720.0f - firstElement.getHeightScaled()) / 2, GemsMissionActivity.CAMERA_HEIGHT - 720 + 118), new AlphaModifier(1.0f, 0.8f, 1.0f), new ScaleModifier(1.0f, 3, 1))));
				} else {
					secondElement = gameActivity.getElementJewel(((ElementJewel) jewel).getElementType());
					secondElement.setInFinalPosition(false);
					gameScene.getChildByIndex(LAYER_TOP).attachChild(secondElement);
					secondElement.setInUse(true);
					secondElement.setPosition(jewel.getX(), jewel.getY());
					jewel.setInUse(false);
					
					secondElement.registerEntityModifier(new SequenceEntityModifier(
									new IEntityModifierListener() {
						
						@Override
						public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
							if(GemsMissionActivity.effectState){
								gameActivity.coinSound.play();
							}
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
							if(GemsMissionActivity.effectState){
								gameActivity.coinokSound.play();
							}
							secondElement.setInFinalPosition(true);
						}
					}, new ParallelEntityModifier(new MoveModifier(0.8f, secondElement.getX(), (480.0f - secondElement.getWidthScaled()) / 2, 
												secondElement.getY(), (720.0f - secondElement.getHeightScaled()) / 2), new AlphaModifier(0.8f, 1.0f, 0.8f), new ScaleModifier(0.8f, 1, 3)), 
									new DelayModifier(0.2f), 
									new ParallelEntityModifier(new MoveModifier(1.0f, (480.0f - secondElement.getWidthScaled()) / 2, gameGrid.getX() + 236, 
												(720.0f - secondElement.getHeightScaled()) / 2, GemsMissionActivity.CAMERA_HEIGHT - 720 + 118), new AlphaModifier(1.0f, 0.8f, 1.0f), new ScaleModifier(1.0f, 3, 1))));
					
				}
				jewelSprites[row][column] = null;
			} else if(jewel.getType() == COIN_JEWEL){
				grids[row][column] = 0;
				jewel.detachSelf();
				final JewelSprite newCoinJewel = gameActivity.getJewelSprite(jewel.getType());
				gameScene.getChildByIndex(LAYER_TOP).attachChild(newCoinJewel);
				newCoinJewel.setInUse(true);
				newCoinJewel.setPosition(jewel.getX(), jewel.getY());
				jewel.setInUse(false);
				
				newCoinJewel.registerEntityModifier(new SequenceEntityModifier(
						new IEntityModifierListener() {
				
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.coinSound.play();
						}
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.coinokSound.play();
						}
						coinSprite.animate();
						coinString.setNumber(coinString.getNumber() + 1);
						removeJewelSprite(newCoinJewel);
					}
				}, new ParallelEntityModifier(new MoveModifier(0.8f, newCoinJewel.getX(), (480.0f - newCoinJewel.getWidthScaled()) / 2, 
									newCoinJewel.getY(), (720.0f - newCoinJewel.getHeightScaled()) / 2), new AlphaModifier(0.8f, 1.0f, 0.8f), new ScaleModifier(0.8f, 1, 3)), 
						new DelayModifier(0.2f), 
						new ParallelEntityModifier(new MoveModifier(1.0f, (480.0f - newCoinJewel.getWidthScaled()) / 2, coinSprite.getX(), 
									(720.0f - newCoinJewel.getHeightScaled()) / 2, coinSprite.getY()), new AlphaModifier(1.0f, 0.8f, 1.0f), new ScaleModifier(1.0f, 3, 1))));
				
				jewelSprites[row][column] = null;
			} else if(jewel.getType() == HAMMER_JEWEL){
				grids[row][column] = 0;
				jewel.detachSelf();

				final JewelSprite newHammerJewel = gameActivity.getJewelSprite(jewel.getType());
				gameScene.getChildByIndex(LAYER_TOP).attachChild(newHammerJewel);
				newHammerJewel.setInUse(true);
				newHammerJewel.setPosition(jewel.getX(), jewel.getY());

				newHammerJewel.registerEntityModifier(new SequenceEntityModifier(
						new IEntityModifierListener() {
				
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolSound.play();
						}
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolOkSound.play();
						}
						removeJewelSprite(newHammerJewel);
						hammerJewelNum.setNumber(hammerJewelNum.getNumber() + 1);
					}
				}, new ParallelEntityModifier(new MoveModifier(0.8f, newHammerJewel.getX(), (480.0f - newHammerJewel.getWidthScaled()) / 2, 
									newHammerJewel.getY(), (720.0f - newHammerJewel.getHeightScaled()) / 2), new AlphaModifier(0.8f, 1.0f, 0.8f), new ScaleModifier(0.8f, 1, 2.4f)), 
						new DelayModifier(0.2f), 
						new ParallelEntityModifier(new MoveModifier(1.0f, (480.0f - newHammerJewel.getWidthScaled()) / 2, hammerJewel.getX(), 
									(720.0f - newHammerJewel.getHeightScaled()) / 2, hammerJewel.getY()), new AlphaModifier(1.0f, 0.8f, 1.0f), new ScaleModifier(1.0f, 2.4f, 0.9f))));
				
				jewel.setInUse(false);
				jewelSprites[row][column]  = null;
				score += 20;
					
			} else if(jewel.getType() == BOMB_JEWEL){
				grids[row][column] = 0;
				jewel.detachSelf();
				
				final JewelSprite newBombJewel = gameActivity.getJewelSprite(jewel.getType());
				gameScene.getChildByIndex(LAYER_TOP).attachChild(newBombJewel);
				newBombJewel.setInUse(true);
				newBombJewel.setPosition(jewel.getX(), jewel.getY());

				newBombJewel.registerEntityModifier(new SequenceEntityModifier(
						new IEntityModifierListener() {
				
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolSound.play();
						}
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolOkSound.play();
						}
						removeJewelSprite(newBombJewel);
						bombJewelNum.setNumber(bombJewelNum.getNumber() + 1);
					}
				}, new ParallelEntityModifier(new MoveModifier(0.8f, newBombJewel.getX(), (480.0f - newBombJewel.getWidthScaled()) / 2, 
									newBombJewel.getY(), (720.0f - newBombJewel.getHeightScaled()) / 2), new AlphaModifier(0.8f, 1.0f, 0.8f), new ScaleModifier(0.8f, 1, 2.4f)), 
						new DelayModifier(0.2f), 
						new ParallelEntityModifier(new MoveModifier(1.0f, (480.0f - newBombJewel.getWidthScaled()) / 2, bombJewel.getX(), 
									(720.0f - newBombJewel.getHeightScaled()) / 2, bombJewel.getY()), new AlphaModifier(1.0f, 0.8f, 1.0f), new ScaleModifier(1.0f, 2.4f, 0.9f))));
				
				jewel.setInUse(false);
				jewelSprites[row][column]  = null;
				score += 25;
			} else if(jewel.getType() == STONE_JEWEL){
				grids[row][column] = 0;
				jewel.detachSelf();

				final JewelSprite newStoneJewel = gameActivity.getJewelSprite(jewel.getType());
				gameScene.getChildByIndex(LAYER_TOP).attachChild(newStoneJewel);
				newStoneJewel.setInUse(true);
				newStoneJewel.setPosition(jewel.getX(), jewel.getY());
		
				newStoneJewel.registerEntityModifier(new MoveModifier(0.08f, newStoneJewel.getX(), newStoneJewel.getX(), newStoneJewel.getY(), GemsMissionActivity.CAMERA_HEIGHT, 
										new IEntityModifierListener(){
					
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolSound.play();
						}
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						removeJewelSprite(newStoneJewel);
					}			
				}));
				
				jewel.setInUse(false);
				jewelSprites[row][column]  = null;
				score += 15;
			} else if(jewel.getType() == CLOCK_JEWEL){
				grids[row][column] = 0;
				jewel.detachSelf();

				final JewelSprite newClockJewel = gameActivity.getJewelSprite(jewel.getType());
				gameScene.getChildByIndex(LAYER_TOP).attachChild(newClockJewel);
				newClockJewel.setInUse(true);
				newClockJewel.setPosition(jewel.getX(), jewel.getY());

				newClockJewel.registerEntityModifier(new SequenceEntityModifier(
						new IEntityModifierListener() {
				
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolSound.play();
						}
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.toolOkSound.play();
						}
						removeJewelSprite(newClockJewel);
						timeJewelNum.setNumber(timeJewelNum.getNumber() + 1);
					}
				}, new ParallelEntityModifier(new MoveModifier(0.8f, newClockJewel.getX(), (480.0f - newClockJewel.getWidthScaled()) / 2, 
									newClockJewel.getY(), (720.0f - newClockJewel.getHeightScaled()) / 2), new AlphaModifier(0.8f, 1.0f, 0.8f), new ScaleModifier(0.8f, 1, 2.4f)), 
						new DelayModifier(0.2f), 
						new ParallelEntityModifier(new MoveModifier(1.0f, (480.0f - newClockJewel.getWidthScaled()) / 2, timeJewel.getX(), 
									(720.0f - newClockJewel.getHeightScaled()) / 2, timeJewel.getY()), new AlphaModifier(1.0f, 0.8f, 1.0f), new ScaleModifier(1.0f, 2.4f, 0.9f))));

				jewel.setInUse(false);
				jewelSprites[row][column]  = null;
				score += 30;
			} else {
				// A jewel under a mark is not removed. processMarks only weakens or removes the
				// mark and adds its own points, so the cell stays filled and nothing falls into
				// it.
				if (markgrids[row][column] != 0) {
					processMarks(row, column);
				} else {
					boolean oweEnergy = jewel.isOweEnergy();
					grids[row][column] = 0;
					jewel.detachSelf();
					jewel.setInUse(false);		
					jewelSprites[row][column] = null;
					
					if(oweEnergy){
						score += 5;
					} else {
						score += 10;
					}
				
					// The explosion sprite plays once, centred on the cell, and releases itself
					// when done.
					final BombSprite bomb = gameActivity.getBombSprite();
					bomb.setPosition(points[row][column].x + (JEWEL_SIZE - bomb.getWidthScaled()) / 2, points[row][column].y  + (JEWEL_SIZE - bomb.getHeightScaled()) / 2);
					gameScene.getChildByIndex(LAYER_MARK).attachChild(bomb);
					bomb.setInUse(true);
					bomb.animate(50, false, new IAnimationListener(){

						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
						}

						@Override
						public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
						}

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							removeBombSprite(bomb);
						}			
					});
				}
			}
		}
		
		// Clears always lead to the bubble step, which moves empty cells to the top for refill.
		jewelClears.clear();
		gameState = STATE_BUBBLE;
	}

	/**
	 * Moves the empty cell at (row, column) up its column by swapping it, step by step, with the
	 * next non-hole cell above, so the jewels above drop one place each. Sprites, grid values and
	 * marks travel together, so locks ride down with their jewels. It stops below ice (marks at or
	 * above MARK_ICE_MIN) and below BLOCKSTABLE_JEWEL, which hold up whatever is above them. For
	 * example, column values 3, -1, 5, 0 from the top become 0, -1, 3, 5.
	 */
	private void bubbleToTop(int row, int column) {
		int currentIndex = row;
		int swapIndex = row;
		while (currentIndex >= 0) {
			swapIndex = currentIndex - 1;
			// Holes (-1) are skipped, so jewels fall across gaps in the layout.
			while (swapIndex >= 0 && grids[swapIndex][column] == -1) {
				swapIndex--;
			}
			if (swapIndex >= 0){
				if(markgrids[swapIndex][column] >= MARK_ICE_MIN || grids[swapIndex][column] == BLOCKSTABLE_JEWEL){
					break;
				}
				
				JewelSprite tempSprite = jewelSprites[currentIndex][column];
				int type = grids[currentIndex][column];
				jewelSprites[currentIndex][column] = jewelSprites[swapIndex][column];
				if(jewelSprites[currentIndex][column] != null){
					jewelSprites[currentIndex][column].setRowColumn(currentIndex, column);
				}
				grids[currentIndex][column] = grids[swapIndex][column];

				jewelSprites[swapIndex][column] = tempSprite;
				if(jewelSprites[swapIndex][column] != null){
					jewelSprites[swapIndex][column].setRowColumn(swapIndex, column);
				}
				grids[swapIndex][column] = type;
				
				MarkSprite tempMark = markSprites[currentIndex][column];
				int markType = markgrids[currentIndex][column];
				markSprites[currentIndex][column] = markSprites[swapIndex][column];
				markgrids[currentIndex][column] = markgrids[swapIndex][column];
				markSprites[swapIndex][column] = tempMark;
				markgrids[swapIndex][column] = markType;
			}
			// When no cell is left above, swapIndex is -1 and the loop ends.
			currentIndex = swapIndex;
		}
	}

	/**
	 * Fills empty cell (row, column) with a random colour. The new sprite starts invisible one
	 * block above row 0, and each sprite already spawned above it in this column is restacked one
	 * more block up. For example, with empty rows 0 to 2, row 2's jewel starts one block above the
	 * board, row 1's two blocks and row 0's three, so they fall in order.
	 */
	private void addNewSprite(int row, int column){
		grids[row][column] = rand.nextInt(jewelTopType) + 1;		
		JewelSprite newJewel = gameActivity.getJewelSprite(grids[row][column]);
		newJewel.setPosition(points[row][column].x, points[0][column].y - BLOCK_SIZE);
		newJewel.setInUse(true);
		newJewel.setRowColumn(row, column);
		gameScene.getChildByIndex(LAYER_JEWEL).attachChild(newJewel);
		jewelSprites[row][column] = newJewel;
		jewelSprites[row][column].clearEntityModifiers();
		jewelSprites[row][column].setAlpha(0.0f);
		
		for (int ii = row - 1; ii >= 0; ii--) {
			if(jewelSprites[ii][column] != null){
				jewelSprites[ii][column].setPosition(points[row][column].x, jewelSprites[row][column].getY()
						- (row - ii) * BLOCK_SIZE);
			}
		}
	}
	
	private void logicBubble() {
		// Each empty cell found, top row first, is moved as high as it can go.
		for (int j = 0; j < COLUMNS; j++) {
			for (int i = 0; i < ROWS; i++) {
				if (grids[i][j] == 0) {
					bubbleToTop(i, j);
				}
			}
		}

		// Only empty cells at the top of a column, above its first filled cell with holes skipped,
		// get new jewels. An empty cell held below ice or a stable block stays empty.
		for (int j = 0; j < COLUMNS; j++) {
			for (int i = 0; i < ROWS; i++) {
				if (grids[i][j] != -1){
					if(grids[i][j] > 0){
						break;
					} else if (grids[i][j] == 0) {
							addNewSprite(i, j);
					}
				}
			}
		}

		// The next step starts the falls.
		gameState = STATE_FALL;
	}

	/**
	 * Starts a fall for every sprite that sits above its cell's point, bottom row first. Control
	 * then passes to logicCheck, which waits until every fall has landed.
	 */
	private void logicFall() {
		for (int i = 7; i >= 0; i--) {
			for (int j = 0; j < COLUMNS; j++) {
				if (jewelSprites[i][j] != null) {
					if (jewelSprites[i][j].getY() < points[i][j].y) {
						// Locks (marks 1 and 2) get a copy of the jewel's fall, so they move with
						// it.
						moveJewel(jewelSprites[i][j], markgrids[i][j] == 1 || markgrids[i][j] == 2);
					}
				}
			}
		}
		gameState = STATE_CHECK;
	}

	private void moveJewel(final JewelSprite jewel, final boolean beMarked) {
		if(jewel == null){
			return;
		}
		int r = jewel.getRow();
		int c = jewel.getColumn();
		float speed = 0.08f;
		// Fall time is 0.08 seconds per block of distance, with 5 extra pixels. For example, a
		// jewel three blocks up takes 0.08 * (3 * BLOCK_SIZE + 5) / BLOCK_SIZE, a little over 0.24
		// seconds.
		float duration = speed
				* ((points[r][c].y - jewel.getY() + 5) / BLOCK_SIZE);
		
		// Sequence: a 10-pixel hop up, the fall while fading to full alpha, then a 10-pixel bounce
		// up and back down. The jewel stays JEWEL_MOVING until the whole sequence has played.
		final SequenceEntityModifier moveModifier = new SequenceEntityModifier(
				new IEntityModifierListener(){

					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						jewel.setJewelState(JewelSprite.JEWEL_NORMAL);
					}
			},
			new MoveModifier(0.06f, jewel.getX(), jewel.getX(),
					jewel.getY(), jewel.getY() - 10),
			new ParallelEntityModifier(new AlphaModifier(duration, jewel.getAlpha(), 1.0f), new MoveModifier(
					duration, jewel.getX(), jewel.getX(), jewel.getY() - 10,
					points[r][c].y)),
			new MoveModifier(0.06f, jewel.getX(), jewel.getX(),
					points[r][c].y, points[r][c].y - 10),
			new MoveModifier(0.06f, jewel.getX(), jewel.getX(),
					points[r][c].y - 10, points[r][c].y));
		
		jewel.setJewelState(JewelSprite.JEWEL_MOVING);
		jewel.registerEntityModifier(moveModifier);
		moveModifier.setAutoUnregisterWhenFinished(true);
		if(beMarked){
			markSprites[r][c].registerEntityModifier(moveModifier.deepCopy());
		}
	}
	
	/**
	 * The level is won as soon as the second element has been collected; firstElement is always
	 * set before it.
	 */
	private boolean checkWin(){
		if(secondElement != null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True if some single swap would make a run of 3. Testing each cell against its right and
	 * lower neighbours covers every adjacent pair once.
	 */
	private boolean checkMove(){
		for(int m = 0; m < ROWS; m++){
			for(int n = 0; n < COLUMNS; n++){
				if(testRowColumn(m, n)){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Tries swapping cell (m, n) with its right neighbour, then its lower one, in grids only, and
	 * checks both swapped cells both ways for a run of 3 or more. Each trial is undone before
	 * returning, so grids are left as found, while horiList and vertList keep the last check's
	 * result. Cells that are empty, marked or BLOCKSTABLE_JEWEL are never moved.
	 */
	private boolean testRowColumn(int m, int n){
		boolean swappable = false;
		
		if(jewelSprites[m][n] == null || markgrids[m][n] > 0 || grids[m][n] == BLOCKSTABLE_JEWEL){
			return swappable;
		} else {
			//Right Test
			if(n + 1 < COLUMNS && grids[m][n+1] > 0 && markgrids[m][n+1] == 0 && grids[m][n+1] != BLOCKSTABLE_JEWEL){
				int type = grids[m][n];
				grids[m][n] = grids[m][n+1];
				grids[m][n+1] = type;

				checkHorizontal(m, n, true);
				if (horiList.size() >= 3) {
					swappable = true;
				}
				
				if(!swappable){
					checkVertical(m, n, true);
					if (vertList.size() >= 3) {
						swappable = true;
					}
				}

				if(!swappable){
					checkHorizontal(m, n + 1, true);
					if (horiList.size() >= 3) {
						swappable = true;
					}
				}
				
				if(!swappable){
					checkVertical(m, n + 1, true);
					if (vertList.size() >= 3) {
						swappable = true;
					}
				}
				
				// The trial swap is undone before any return.
				type = grids[m][n];
				grids[m][n] = grids[m][n+1];
				grids[m][n+1] = type;
					
				if(swappable){
					return swappable;
				}
			}
			
			//Down Test
			if(m + 1 < ROWS && grids[m+1][n] > 0 && markgrids[m+1][n] == 0 && grids[m+1][n] != BLOCKSTABLE_JEWEL){
				int type = grids[m][n];
				grids[m][n] = grids[m+1][n];
				grids[m+1][n] = type;
				
				checkHorizontal(m, n, true);
				if (horiList.size() >= 3) {
					swappable = true;
				}
				
				if(!swappable){
					checkVertical(m, n, true);
					if (vertList.size() >= 3) {
						swappable = true;
					}
				}

				if(!swappable){
					checkHorizontal(m + 1, n, true);
					if (horiList.size() >= 3) {
						swappable = true;
					}
				}
				
				if(!swappable){
					checkVertical(m + 1, n, true);
					if (vertList.size() >= 3) {
						swappable = true;
					}
				}
				
				type = grids[m][n];
				grids[m][n] = grids[m+1][n];
				grids[m+1][n] = type;
					
				if(swappable){
					return swappable;
				}
			}	
		}
		
		return swappable;
	}
	
	/**
	 * One generator for all random colours and element placement.
	 */
	private Random rand;
	/**
	 * Runs once the board has settled with no match. A win starts the row-by-row clear, a board
	 * with a possible move waits for input, and a board with no move is shuffled.
	 */
	private void logicTest() {
		if(checkWin()){
			if(firstJewel != null){
				selectedSprite.setVisible(false);
				firstJewel = null;
			}
			levelCompleteRow = 7;
			levelCompleteTime = levelCompleteInterval;
			SharedPreferences sharedPre = gameActivity.getSharedPreferences("data", GemsMissionActivity.MODE_APPEND);
			Editor edit = sharedPre.edit();
			// Unlocks the next level only when this is the highest level reached. For example, a
			// stored 5 on level 5 becomes 6, while replaying level 3 leaves it at 5. commit writes
			// synchronously.
			if(gameActivity.currLevel >= sharedPre.getInt("toplevel", 1)){
				edit.putInt("toplevel", gameActivity.currLevel + 1);
			}
			edit.commit();
			if(GemsMissionActivity.effectState){
				gameActivity.winSound.play();
			}
			gameState = STATE_LEVELCOMPLETE;
		} else if(checkMove()){
			gameState = STATE_TOUCH;
		} else {	
			if(firstJewel != null){
				selectedSprite.setVisible(false);
				firstJewel = null;
			}
			noMoveSprite.clearEntityModifiers();
			// The no-move sign flips about its X axis, set up in the constructor, while the board
			// fades out. The listener hides it when the loop finishes.
			noMoveSprite.registerEntityModifier(new LoopEntityModifier(new RotationModifier(1.5f, 0, 360), 0, new IEntityModifierListener() {
				
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					noMoveSprite.setVisible(false);
				}
			}));
			noMoveSprite.setVisible(true);
			// The fade-out starts at the bottom row.
			rearrangeRow = 7;
			rearrangeTime = rearrangeInterval;
			if(GemsMissionActivity.effectState){
				gameActivity.nomoveSound.play();
			}
			gameState = STATE_REARRANGE;		
		}
	}
	
	/**
	 * Animates firstJewel and secondJewel trading places in 0.08 seconds; both must be set when
	 * this is called. Only the second modifier has the listener, which commits the swap with
	 * swapJewelGrid. With swap true the result is then checked; with false (an undo), the
	 * selection is dropped and input resumes.
	 */
	private void swapFirstAndSecondJewel(final boolean swap){
		SequenceEntityModifier sm1 = new SequenceEntityModifier(
				new MoveModifier(0.08f, firstJewel.getX(), secondJewel.getX(),
						firstJewel.getY(), secondJewel.getY()));
		SequenceEntityModifier sm2 = new SequenceEntityModifier(
				new IEntityModifierListener() {

					@Override
					public void onModifierStarted(
							IModifier<IEntity> pModifier,
							IEntity pItem) {
					}

					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier,
							IEntity pItem) {
						swapJewelGrid();
						if(swap){
							gameState = STATE_CHECKSWAP;
						} else {
							firstJewel = null;
							secondJewel = null;
							
							jewelSoundIndex = 0;
							gameState = STATE_TOUCH;
						}
					}
				}, new MoveModifier(0.08f, secondJewel.getX(),
					firstJewel.getX(), secondJewel.getY(),
					firstJewel.getY()));
		firstJewel.registerEntityModifier(sm1);
		sm1.setAutoUnregisterWhenFinished(true);
		secondJewel.registerEntityModifier(sm2);
		sm2.setAutoUnregisterWhenFinished(true);
	}
	
	/**
	 * Commits a finished swap: it snaps both sprites to their new cells, swaps them in
	 * jewelSprites and grids, and renames the pair so firstJewel is the sprite now at the first
	 * cell. Calling it for a swap and then for its undo returns the board to its starting layout.
	 */
	private void swapJewelGrid() {
		int firstR = firstJewel.getRow();
		int firstC = firstJewel.getColumn();
		int secondR = secondJewel.getRow();
		int secondC = secondJewel.getColumn();

		firstJewel.setPosition(points[secondR][secondC].x,
				points[secondR][secondC].y);
		secondJewel.setPosition(points[firstR][firstC].x,
				points[firstR][firstC].y);
		
		JewelSprite tempSprite = firstJewel;
		firstJewel = secondJewel;
		firstJewel.setRowColumn(firstR, firstC);
		
		secondJewel = tempSprite;	
		secondJewel.setRowColumn(secondR, secondC);

		jewelSprites[firstJewel.getRow()][firstJewel.getColumn()] = firstJewel;
		jewelSprites[secondJewel.getRow()][secondJewel.getColumn()] = secondJewel;
		int type = grids[firstJewel.getRow()][firstJewel.getColumn()];
		grids[firstJewel.getRow()][firstJewel.getColumn()] = grids[secondJewel.getRow()][secondJewel.getColumn()];
		grids[secondJewel.getRow()][secondJewel.getColumn()] = type;
	}
	
	/**
	 * Moves to -1 first, so update does not start the same swap again on the next frame; the
	 * animation callback sets the next state.
	 */
	private void logicSwap(){
		gameState = -1;
		swapFirstAndSecondJewel(true);
	}
	
	/**
	 * Undo of a swap that made no match, with the same -1 wait as logicSwap.
	 */
	private void logicSwapBack() {
		gameState = -1;
		swapFirstAndSecondJewel(false);
	}

	
	/**
	 * Checks only the two cells involved in the swap, in both directions, using the same oweEnergy
	 * rule as logicCheck. A match clears through jewelClearBombs and drops the selection. No match
	 * plays the swap-back sound and undoes the swap.
	 */
	private void logicCheckSwap(){
		jewelClears.clear();
		checkHorizontal(firstJewel.getRow(), firstJewel.getColumn(), true);	
		checkVertical(firstJewel.getRow(), firstJewel.getColumn(), true);
		boolean oweEnergy = false;
		if(horiList.size() > 3 || vertList.size() > 3 || (horiList.size() >= 3 && vertList.size() >= 3)){
			oweEnergy = true;
		}
		if (horiList.size() >= 3) {
			for (int indexList = 0; indexList < horiList.size(); indexList++) {
				JewelSprite jewel = horiList.get(indexList);
				jewelClears.put(getKey(jewel.getRow(), jewel.getColumn()), jewel);
				jewel.setOweEnergy(oweEnergy);
			}
		}
		if (vertList.size() >= 3) {
			for (int indexList = 0; indexList < vertList.size(); indexList++) {
				JewelSprite jewel = vertList.get(indexList);
				jewelClears.put(getKey(jewel.getRow(), jewel.getColumn()), jewel);
				jewel.setOweEnergy(oweEnergy);
			}
		}
		
		checkHorizontal(secondJewel.getRow(), secondJewel.getColumn(), true);	
		checkVertical(secondJewel.getRow(), secondJewel.getColumn(), true);
		oweEnergy = false;
		if(horiList.size() > 3 || vertList.size() > 3 || (horiList.size() >= 3 && vertList.size() >= 3)){
			oweEnergy = true;
		}
		if (horiList.size() >= 3) {
			for (int indexList = 0; indexList < horiList.size(); indexList++) {
				JewelSprite jewel = horiList.get(indexList);
				jewelClears.put(getKey(jewel.getRow(), jewel.getColumn()), jewel);
				jewel.setOweEnergy(oweEnergy);
			}
		}
		if (vertList.size() >= 3) {
			for (int indexList = 0; indexList < vertList.size(); indexList++) {
				JewelSprite jewel = vertList.get(indexList);
				jewelClears.put(getKey(jewel.getRow(), jewel.getColumn()), jewel);
				jewel.setOweEnergy(oweEnergy);
			}
		}
		
		if (jewelClears.size() == 0) {
			if(GemsMissionActivity.effectState){
				gameActivity.swapbackSound.play();
			}
			gameState = STATE_SWAPBACK;
		} else {
			jewelClearBombs();
			firstJewel = null;
			secondJewel = null;
		}
	}
	
	/**
	 * Fades the board out one row per 0.15 seconds, bottom row first, then hands off to
	 * switchRearrangeToReady.
	 */
	private void logicRearrange(float secondsElapsed){
		rearrangeTime += secondsElapsed;
		if (rearrangeTime > rearrangeInterval) {
			rearrangeTime = 0;
			for (int j = 0; j < COLUMNS; j++) {
				if (jewelSprites[rearrangeRow][j] != null) {
					jewelSprites[rearrangeRow][j].clearEntityModifiers();
					jewelSprites[rearrangeRow][j].registerEntityModifier(animateOut.deepCopy());
				}
			}
			rearrangeRow--;
			if (rearrangeRow < 0) {
				switchRearrangeToReady();
			}
		}
	}
	
	/**
	 * Waits 1 second in state -1, then gives every jewel whose type is at most jewelTopType a new
	 * random colour, leaving marks and special jewels in place. The board then fades in as on a
	 * new level, but with newLevel false. The new board may hold matches, which clear through
	 * logicCheck, or again have no move, which leads back here.
	 */
	private void switchRearrangeToReady(){
		gameState = -1;
		gameScene.registerUpdateHandler(new TimerHandler(1.f, new ITimerCallback()
        {
                public void onTimePassed(final TimerHandler pTimerHandler)
                {
                	for(int i = 0; i < blocks.length; i++){
                		for(int j = 0; j < blocks[i].length; j++){
                			if(jewelSprites[i][j] != null && jewelSprites[i][j].getType() <= jewelTopType){
                				jewelSprites[i][j].detachSelf();
                				jewelSprites[i][j].setInUse(false);
                				
                				grids[i][j] = rand.nextInt(jewelTopType) + 1;		
                				jewelSprites[i][j] = gameActivity.getJewelSprite(grids[i][j]);
                				jewelSprites[i][j].setPosition(points[i][j].x, points[i][j].y);
                				jewelSprites[i][j].setInUse(true);
                				jewelSprites[i][j].setRowColumn(i, j);
                				gameScene.getChildByIndex(LAYER_JEWEL).attachChild(jewelSprites[i][j]);
                				jewelSprites[i][j].setAlpha(0.0f);
                			}
                		}
                	}
                	
                	readyRow = 7;
        			readyTime = readyInterval;
        			gameState = STATE_READY;
        			newLevel = false;

        			// The handler removes itself, so the shuffle runs once.
        			gameScene.unregisterUpdateHandler(pTimerHandler);
                }
        }));
	}
	
	/**
	 * Win path: the rows are cleared, and then logicGroup combines the elements.
	 */
	private void logicLevelComplete(float secondsElapsed){
		clearScreen(STATE_GROUP, secondsElapsed);
	}
	
	/**
	 * Fades out jewels and marks one row per levelCompleteInterval, from levelCompleteRow up to
	 * row 0, then sets finalState. The caller sets levelCompleteRow and levelCompleteTime
	 * beforehand.
	 */
	private void clearScreen(int finalState, float secondsElapsed){
		levelCompleteTime += secondsElapsed;
		if (levelCompleteTime > levelCompleteInterval) {
			levelCompleteTime = 0;
			for (int j = 0; j < COLUMNS; j++) {
				if (jewelSprites[levelCompleteRow][j] != null) {
					jewelSprites[levelCompleteRow][j].clearEntityModifiers();
					jewelSprites[levelCompleteRow][j].registerEntityModifier(animateOut.deepCopy());
				}
				
				if (markSprites[levelCompleteRow][j] != null) {
					markSprites[levelCompleteRow][j].clearEntityModifiers();
					markSprites[levelCompleteRow][j].registerEntityModifier(animateOut.deepCopy());
				}
			}
			levelCompleteRow--;
			if (levelCompleteRow < 0) {
				gameState = finalState;
			}
		}
	}
	
	/**
	 * Waits until the second element has landed in its slot, then plays the combine. Both elements
	 * grow to 1.4 times size, move to the middle of the grid, meet at (215, grid y + 330) and
	 * fade, while a glow and the level's third element appear there. The state is -1 during the
	 * animation, and the third element's end callback sets STATE_WINLEVEL. Removals go through
	 * runOnUpdateThread because they happen inside modifier callbacks.
	 */
	private void logicGroup(){
		if(secondElement == null || !secondElement.isInFinalPosition()){
			return;
		}
		
		firstElement.clearEntityModifiers();
		secondElement.clearEntityModifiers();
		
		firstElement.registerEntityModifier(new SequenceEntityModifier(
				new IEntityModifierListener() {
					
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						if(GemsMissionActivity.effectState){
							gameActivity.groupSound.play();
						}
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						gameActivity.runOnUpdateThread(new Runnable() {
							
							@Override
							public void run() {
								firstElement.detachSelf();
								firstElement.setInUse(false);
								firstElement = null;
							}
						});
					}
		}, new ParallelEntityModifier(new ScaleModifier(2.0f, 1, 1.4f), new MoveModifier(2.0f, firstElement.getX(), gameGrid.getX() + 130, 
							firstElement.getY(), gameGrid.getY() + 280)),
				new MoveModifier(1.0f, gameGrid.getX() + 130, 215, gameGrid.getY() + 280, gameGrid.getY() + 330),
				new AlphaModifier(0.6f, 1, 0)));
		
		secondElement.registerEntityModifier(new SequenceEntityModifier(
				new IEntityModifierListener(){
	
					@Override
					public void onModifierStarted(
							IModifier<IEntity> modifier, IEntity item) {
					}
	
					@Override
					public void onModifierFinished(
							IModifier<IEntity> pModifier, IEntity pItem) {
						gameActivity.runOnUpdateThread(new Runnable() {
							
							@Override
							public void run() {
								secondElement.detachSelf();
								secondElement.setInUse(false);
								secondElement = null;
							}
						});
					}			
				}, new ParallelEntityModifier(new ScaleModifier(2.0f, 1, 1.4f), new MoveModifier(2.0f, secondElement.getX(), 300, 
							secondElement.getY(), gameGrid.getY() + 280)),
					new MoveModifier(1.0f, 300, 215, gameGrid.getY() + 280, gameGrid.getY() + 330),
					new AlphaModifier(0.6f, 1, 0)));
		
		// Glow: hidden for 2.5 seconds, then grows in from 0.4 scale, then swells to 2.5 times
		// size while fading out.
		elementBgSprite.setScale(1);
		elementBgSprite.clearEntityModifiers();
		gameScene.getChildByIndex(LAYER_TOP).attachChild(elementBgSprite);
		elementBgSprite.setAlpha(0.0f);
		elementBgSprite.setPosition(115, gameGrid.getY() + 230);
		elementBgSprite.registerEntityModifier(new SequenceEntityModifier(
				new IEntityModifierListener() {
					
					@Override
					public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
					}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
						gameActivity.runOnUpdateThread(new Runnable() {
							
							@Override
							public void run() {
								elementBgSprite.detachSelf();
							}
						});
					}
		}, new DelayModifier(2.5f), new ParallelEntityModifier(new AlphaModifier(1.0f, 0.0f, 1.0f), new ScaleModifier(1.0f, 0.4f, 1.0f)),
			new ParallelEntityModifier(new AlphaModifier(1.2f, 1.0f, 0.0f), new ScaleModifier(1.2f, 1.0f, 2.5f))));
			
		// Third element, about 5 seconds in all: 2.5 seconds hidden, 1 second fading in while
		// doubling in size, a 0.5-second hold, then a 1-second fade out.
		winElement = gameActivity.getElementJewel(elementgrids[2]);
		winElement.setInFinalPosition(true);
		gameScene.getChildByIndex(LAYER_TOP).attachChild(winElement);
		winElement.setInUse(true);
		winElement.setAlpha(0.0f);
		winElement.setPosition(215, gameGrid.getY() + 330);
		winElement.clearEntityModifiers();
		winElement.registerEntityModifier(new SequenceEntityModifier(
				new IEntityModifierListener() {
						
				@Override
				public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
					gameActivity.runOnUpdateThread(new Runnable() {
						
						@Override
						public void run() {
							winElement.detachSelf();
							winElement.setInUse(false);
							winElement = null;
							gameState = STATE_WINLEVEL;
						}
					});
				}
		}, new DelayModifier(2.5f), 
			new ParallelEntityModifier(new AlphaModifier(1.0f, 0.0f, 1.0f), new ScaleModifier(1.0f, 1.0f, 2.0f)),
			new DelayModifier(0.5f),
			new AlphaModifier(1.0f, 1, 0)));
		
		gameState = -1;
	}
	
	/**
	 * Unused seconds left at the win, which logicWinLevel drains into the score.
	 */
	private float timeRemain;
	private void logicWinLevel(){
		// The first call opens the win scene and records the time left. Later calls, with that
		// scene open, count the time bonus and then start the stars.
		if(gameScene.hasChildScene()){
			// Each frame takes 2 seconds of remaining time and adds 100 points per second to
			// currScore. For example, 7 seconds left gives 200, 200, 200, then 100 as the last
			// second is clamped, 700 in all.
			if(timeRemain > 0){
				float timeTemp = timeRemain;
				timeRemain -= 2;
				if(timeRemain <= 0){
					timeRemain = 0;
				}
				if(GemsMissionActivity.effectState){
					gameActivity.countSound.play();
				}
				gameActivity.currScore.setNumber(gameActivity.currScore.getNumber() + (int)((timeTemp - timeRemain) * 100));
				timebar.setBarWidth(barWidth * timeRemain / totalTime);
				
				// When the bonus is done, the best score is saved if the final one beats the
				// stored best, tool and coin counts are saved, and stars are picked, at least one
				// for any win.
				if(timeRemain == 0){
					SharedPreferences sharedPre = gameActivity.getSharedPreferences("data", GemsMissionActivity.MODE_APPEND);
					Editor edit = sharedPre.edit();
					if(gameActivity.currScore.getNumber() > bestScoreString.getNumber()){
						edit.putInt("best" + gameActivity.currLevel, gameActivity.currScore.getNumber());
					}
					edit.putInt("hammernum", hammerJewelNum.getNumber());
					edit.putInt("bombnum", bombJewelNum.getNumber());
					edit.putInt("timenum", timeJewelNum.getNumber());
					edit.putInt("coinnum", coinString.getNumber());
					edit.commit();
					
					if(gameActivity.currScore.getNumber() >= STAR_THREE_SCORE){
						star_num = 3;
					} else if(gameActivity.currScore.getNumber() >= STAR_TWO_SCORE){
						star_num = 2;
					} else {
						star_num = 1;
					}
				}
			} else {
				// Stars appear one after another, after no delay, 0.6 seconds and 1.2 seconds,
				// each dropping from 10 times size while fading in. Each star shakes the camera,
				// and only the callback of the last earned star shows the buttons.
				if(star_num - 1 >= 0){
					gameActivity.star1Sprite.clearEntityModifiers();
					gameActivity.star1Sprite.setVisible(true);
					gameActivity.star1Sprite.registerEntityModifier(new ParallelEntityModifier(new IEntityModifierListener() {
													
						@Override
						public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
							if(star_num - 1 == 0){
								gameActivity.backButton.setVisible(true);
								gameActivity.resetButton.setVisible(true);
								gameActivity.nextButton.setVisible(true);
								gameActivity.shareButton.setVisible(true);
							}
							if(GemsMissionActivity.effectState){
								gameActivity.starOkSounds[0].play();
							}
							gameActivity.mCamera.shake(0.4f, 4);
						}
					}, new ScaleModifier(0.6f, 10, 1), new AlphaModifier(0.6f, 0, 1)));
				}
				if(star_num - 2 >= 0){
					gameActivity.star2Sprite.clearEntityModifiers();
					gameActivity.star2Sprite.setVisible(true);
					gameActivity.star2Sprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifierListener() {
														
						@Override
						public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
							if(star_num - 2 == 0){
								gameActivity.backButton.setVisible(true);
								gameActivity.resetButton.setVisible(true);
								gameActivity.nextButton.setVisible(true);
								gameActivity.shareButton.setVisible(true);
							}
							if(GemsMissionActivity.effectState){
								gameActivity.starOkSounds[1].play();
							}
							gameActivity.mCamera.shake(0.5f, 4);
						}
					}, new DelayModifier(0.6f), new ParallelEntityModifier(new ScaleModifier(0.6f, 10, 1), new AlphaModifier(0.6f, 0, 1))));
				}
				if(star_num - 3 >= 0){
					gameActivity.star3Sprite.clearEntityModifiers();
					gameActivity.star3Sprite.setVisible(true);
					gameActivity.star3Sprite.registerEntityModifier(new SequenceEntityModifier(new IEntityModifierListener() {
														
						@Override
						public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
						}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
							if(star_num - 3 == 0){
								gameActivity.backButton.setVisible(true);
								gameActivity.resetButton.setVisible(true);
								gameActivity.nextButton.setVisible(true);
								gameActivity.shareButton.setVisible(true);
							}
							if(GemsMissionActivity.effectState){
								gameActivity.starOkSounds[2].play();
							}
							gameActivity.mCamera.shake(0.5f, 4);
						}
					}, new DelayModifier(1.2f), new ParallelEntityModifier(new ScaleModifier(0.6f, 10, 1), new AlphaModifier(0.6f, 0, 1))));
				}
				
				// Stays here until gotoLevel or another scene change.
				gameState = -1;
			}
		} else {
			// Shows the win scene, starts currScore from the displayed score and sets the time to
			// drain. For example, a 120-second level finished at 85 seconds leaves 35.
			gameActivity.showIMAd();
			selectedSprite.setVisible(false);
			gameScene.setChildScene(gameActivity.winScene);		
			gameActivity.bestScore.setNumber(bestScoreString.getNumber());
			gameActivity.currScore.setNumber(scoreString.getNumber());
			timeRemain = totalTime - time;
		}
	}

	/**
	 * Lose path: the rows are cleared, then the lose scene is shown.
	 */
	private void logicLoseClearScreen(float secondsElapsed){
		clearScreen(STATE_LOSELEVEL, secondsElapsed);
	}
	
	/**
	 * Shows the lose scene and waits in -1 until gotoLevel.
	 */
	private void logicLoseLevel(){
		gameActivity.showIMAd();
		selectedSprite.setVisible(false);
		gameScene.setChildScene(gameActivity.loseScene);
		gameState = -1;
	}
	
	/**
	 * Detaches and frees every jewel and mark sprite on the board and empties both arrays. grids
	 * is left as it is, since initLevel rewrites it.
	 */
	private void removeAllJewels() {
		for (int i = 0; i < ROWS; i++) {
			for (int j = 0; j < COLUMNS; j++) {
				if (jewelSprites[i][j] != null) {
					jewelSprites[i][j].detachSelf();
					jewelSprites[i][j].setInUse(false);
					jewelSprites[i][j] = null;
				}
				
				if (markSprites[i][j] != null) {
					markSprites[i][j].detachSelf();
					markSprites[i][j].setInUse(false);
					markSprites[i][j] = null;
				}
			}
		}
	}

	/**
	 * Starts gameActivity.currLevel from scratch, whether it is a retry or the next level: it
	 * closes the open child scene, clears the board and loads the level. Setting STATE_READY here
	 * is needed because loadComplete is already true, so update will not do it.
	 */
	public void gotoLevel() {
		gameScene.clearChildScene();
		removeAllJewels();
		initLevel();
		
		readyRow = 7;
		readyTime = readyInterval;
		gameState = STATE_READY;
	}

	private Sprite noMoveSprite;
	private CoinSprite coinSprite;
	private TextSprite coinString;
	/**
	 * firstElement and secondElement are the collected elements in their slots; winElement is the
	 * combined one shown by logicGroup.
	 */
	private ElementJewel firstElement = null, secondElement, winElement;
	
	/**
	 * Set by the menu button and cleared by resumeGame and initLevel; while it is true, update
	 * does nothing.
	 */
	public boolean gamePaused;
	/**
	 * Drag start point read by touchMoveXY; no code in this class writes them.
	 */
	public int downX, downY;
	
	/**
	 * Handles a tap on cell (m, n). With a tool armed, the tap uses it. Otherwise, the first tap
	 * on an unmarked jewel selects it, and a second tap next to it in a row or column starts the
	 * swap. A second tap anywhere else, including on the same jewel, moves the selection there.
	 * Empty cells and BLOCKSTABLE_JEWEL are ignored.
	 */
	public void touchDownRowColumn(int m, int n) {
		if (jewelSprites[m][n] != null && jewelSprites[m][n].getType() != BLOCKSTABLE_JEWEL){
			if(takeEnergy != ENERGY_NONE){
				processEnergy(m, n);
			} else {
				if (markgrids[m][n] == 0) {
					if (firstJewel == null) {
						firstJewel = jewelSprites[m][n];
						selectedSprite.setVisible(true);
						selectedSprite.setScale(1.f);
						selectedSprite.setPosition(firstJewel.getX() + (firstJewel.getWidthScaled() - selectedSprite.getWidthScaled()) / 2, firstJewel.getY() + (firstJewel.getHeightScaled() - selectedSprite.getHeightScaled()) / 2);
					} else {
						secondJewel = jewelSprites[m][n];
					
						int firstR = firstJewel.getRow();
						int firstC = firstJewel.getColumn();
						int secondR = secondJewel.getRow();
						int secondC = secondJewel.getColumn();
						selectedSprite.setVisible(false);
						// Adjacent means a column difference of exactly 1 in the same row, or a
						// row difference of 1 in the same column. Diagonals fall to the else
						// branch.
						if (firstR == secondR && (firstC == secondC + 1 || firstC == secondC - 1)) {
							gameState = STATE_SWAP;
						} else if (firstC == secondC && (firstR == secondR + 1 || firstR == secondR - 1)) {
							gameState = STATE_SWAP;
						} else {
							firstJewel = jewelSprites[m][n];
							selectedSprite.setVisible(true);
							selectedSprite.setScale(1.f);
							selectedSprite.setPosition(firstJewel.getX() + (firstJewel.getWidthScaled() - selectedSprite.getWidthScaled()) / 2, firstJewel.getY() + (firstJewel.getHeightScaled() - selectedSprite.getHeightScaled()) / 2);
							secondJewel = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Turns a drag that started on the selected jewel into a swap. Once the drag has moved more
	 * than 10 pixels on either axis, the larger axis picks the neighbour: for example, from (100,
	 * 200) to (115, 204), 15 > 4 and x grew, so the right neighbour is chosen. The neighbour must
	 * hold a jewel (grid above 0), carry no mark and not be BLOCKSTABLE_JEWEL; column 7 and row 7
	 * are treated as the last ones.
	 */
	public void touchMoveXY(float pX, float pY){
		if (firstJewel != null && firstJewel.contains(downX, downY)) {
			int disX = (int) Math.abs(pX - downX);
			int disY = (int) Math.abs(pY - downY);
		
			if (disX > 10 || disY > 10) {
				int row = firstJewel.getRow();
				int column = firstJewel.getColumn();
				
				if (disX > disY) { // X
					if (pX < downX) {
						if (column > 0 && grids[row][column - 1] > 0 && markgrids[row][column - 1] == 0) {
							secondJewel = jewelSprites[row][column - 1];
							if(secondJewel.getType() != BLOCKSTABLE_JEWEL){
								selectedSprite.setVisible(false);
								gameState = STATE_SWAP;	
							}
						}
					} else {
						if (column < 7 && grids[row][column + 1] > 0 && markgrids[row][column + 1] == 0) {
							secondJewel = jewelSprites[row][column + 1];
							if(secondJewel.getType() != BLOCKSTABLE_JEWEL){
								selectedSprite.setVisible(false);
								gameState = STATE_SWAP;	
							}
						}
					}
				} else { // Y
					if (pY < downY) { // Up
						if (row > 0 && grids[row - 1][column] > 0 && markgrids[row - 1][column] == 0) {
							secondJewel = jewelSprites[row - 1][column];
							if(secondJewel.getType() != BLOCKSTABLE_JEWEL){
								selectedSprite.setVisible(false);
								gameState = STATE_SWAP;	
							}
						}
					} else { // Down
						if (row < 7 && grids[row + 1][column] > 0 && markgrids[row + 1][column] == 0) {
							secondJewel = jewelSprites[row + 1][column];
							if(secondJewel.getType() != BLOCKSTABLE_JEWEL){
								selectedSprite.setVisible(false);
								gameState = STATE_SWAP;	
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the armed tool on (row, column). The state goes to -1 at once, so no other step runs.
	 * The tool's effect happens on the update thread, takes one from its counter and disarms it,
	 * and then switchGameStateToBubble refills the board after 0.4 seconds. The selection is
	 * dropped straight away, before that runnable runs.
	 */
	private void processEnergy(final int row, final int column){
		gameState = -1;
		gameActivity.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				if(takeEnergy == ENERGY_HAMMER){
					if(GemsMissionActivity.effectState){
						gameActivity.hammerSound.play();
					}
					gameActivity.mCamera.shake(0.3f, 2);
					hammerJewel.setScale(1.0f);
					hammerLightSprite.setVisible(false);
					hammerJewelNum.setNumber(hammerJewelNum.getNumber() - 1);
					bombRowColumn(row, column);
				} else if(takeEnergy == ENERGY_BOMB){
					if(GemsMissionActivity.effectState){
						gameActivity.forkSound.play();
					}
					gameActivity.mCamera.shake(0.5f, 3);
					bombJewel.setScale(1.0f);
					bombLightSprite.setVisible(false);
					bombJewelNum.setNumber(bombJewelNum.getNumber() - 1);
					forkBombRowColumn(row, column);
				}
				
				takeEnergy = ENERGY_NONE;				
    			switchGameStateToBubble();
			}
		});
	
		firstJewel = null;
		secondJewel = null;
	}
	
	/**
	 * Holds at -1 for 0.4 seconds so the explosions can play, then moves to refill; the handler
	 * removes itself.
	 */
	private void switchGameStateToBubble(){
		gameState = -1;
		gameScene.registerUpdateHandler(new TimerHandler(0.4f, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				gameState = STATE_BUBBLE;
				gameScene.unregisterUpdateHandler(pTimerHandler);
			}
		}));
	}
	
	/**
	 * The hammer hits a single cell.
	 */
	private void bombRowColumn(int row, int column){		
		bombSingle(row, column);
	}

	/**
	 * The bomb hits the cell and its four diagonal neighbours, an X of five cells. bombSingle
	 * skips any cell off the board.
	 */
	private void forkBombRowColumn(int row, int column){		
		bombSingle(row - 1, column - 1);
		bombSingle(row - 1, column + 1);
		bombSingle(row, column);
		bombSingle(row + 1, column - 1);
		bombSingle(row + 1, column + 1);
	}
	
	/**
	 * Hits one cell. A marked cell loses or weakens its mark and keeps its jewel. A plain colour
	 * (1 to JEWEL_NUM) is removed for 20 points with a ray animation. Holes, empty cells and
	 * special jewels are left alone.
	 */
	private void bombSingle(int i, int j){
		if(i < 0 || i >= ROWS || j < 0 || j >= COLUMNS){
			return;
		}
		
		if(markgrids[i][j] != 0){
			processMarks(i, j);
		} else  if((grids[i][j] > 0) && (grids[i][j] <= JEWEL_NUM)){		
			jewelSprites[i][j].detachSelf();
			jewelSprites[i][j].setInUse(false);
			grids[i][j] = 0;
			jewelSprites[i][j] = null;
		
			final BombSprite bomb = gameActivity.getBombRay();
			bomb.setPosition(points[i][j].x + (JEWEL_SIZE - bomb.getWidthScaled()) / 2, points[i][j].y  + (JEWEL_SIZE - bomb.getHeightScaled()) / 2);
			gameScene.getChildByIndex(LAYER_MARK).attachChild(bomb);
			bomb.setInUse(true);
			bomb.animate(40, false, new IAnimationListener(){

				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
				}

				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
				}

				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
				}

				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					removeBombSprite(bomb);
				}			
			});
			
			score += 20;
		}
	}
	
	/**
	 * Plays a mark's break animation centred on the cell, type 0 for a lock and 1 for ice as
	 * chosen by processMarks, and releases it when done.
	 */
	private void addMarkBomb(int type, int row, int column){
		final MarkBomb markbomb = gameActivity.getMarkBomb(type);
		markbomb.setPosition(points[row][column].x  + (BLOCK_SIZE - markbomb.getWidthScaled()) / 2, points[row][column].y + (BLOCK_SIZE - markbomb.getHeightScaled()) / 2);		
		gameScene.getChildByIndex(LAYER_MARK).attachChild(markbomb);
		markbomb.setInUse(true);
		markbomb.animate(50, false, new IAnimationListener() {
			
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			}
			
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			}
			
			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}
			
			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				removeMarkBomb(markbomb);
			}
		});
	}
	
	/**
	 * Deferred to the update thread like removeJewelSprite, because it is called from an animation
	 * callback.
	 */
	private void removeMarkBomb(final MarkBomb markbomb){
		gameActivity.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				markbomb.detachSelf();
				markbomb.setInUse(false);
			}
		});
	}
	
	// mark types: 1 and 2 are locks, 3 and 4 are ice; 2 and 4 weaken to 1 and 3
	private void processMarks(int row, int column){
		// Every call adds 35 points; the cell has to have a mark sprite. Removing a mark sets
		// markgrids back to 0, which lets the jewel be selected, swapped and cleared again. A
		// weakened mark keeps the cell locked.
		if(markSprites[row][column].getType() == 1){
			if(GemsMissionActivity.effectState){
				gameActivity.lockSound.play();
			}
			addMarkBomb(0, row, column);
			markSprites[row][column].detachSelf();
			markSprites[row][column].setInUse(false);
			markSprites[row][column] = null;
			markgrids[row][column] = 0;					
		} else if(markSprites[row][column].getType() == 2){
			if(GemsMissionActivity.effectState){
				gameActivity.lockSound.play();
			}
			addMarkBomb(0, row, column);			
			markSprites[row][column].setType(1);
			markgrids[row][column] = 1;					
		} else if(markSprites[row][column].getType() == 3){
			if(GemsMissionActivity.effectState){
				gameActivity.iceSound.play();
			}
			addMarkBomb(1, row, column);
			markSprites[row][column].detachSelf();
			markSprites[row][column].setInUse(false);
			markSprites[row][column] = null;
			markgrids[row][column] = 0;					
		} else if(markSprites[row][column].getType() == 4){
			if(GemsMissionActivity.effectState){
				gameActivity.iceSound.play();
			}
			addMarkBomb(1, row, column);
			markSprites[row][column].setType(3);
			markgrids[row][column] = 3;					
		}
		
		score += 35;		
	}
	
	private Sprite selectedSprite;
	
	private TimeBar timebar;
	/**
	 * Seconds used in this level, counted only in the states listed in update; the clock tool
	 * lowers it.
	 */
	public float time;
	/**
	 * Level length in seconds from the level data; it divides the bar width in every bar update.
	 */
	private float totalTime;
	private float barWidth;
	
	/**
	 * Closes the pause scene, resumes the music if it is enabled and lets update run again.
	 */
	public void resumeGame(){
		gameScene.clearChildScene();
		if(MainActivity.musicState && MainActivity.backMusic != null){
			MainActivity.backMusic.play();
		}
		gamePaused = false;
		gameActivity.loadAd();
	}
	
}
