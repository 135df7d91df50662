/*
 * Runs one level of the jewel game on AndEngine: it configures the engine, packs every image into
 * one texture atlas, loads sounds and per-level data from assets, then builds the scene and hands
 * it to Game, which runs each frame. AndEngine calls onCreateEngineOptions, onCreateResources and
 * onCreateScene in that order, so the grids, pools and level maps exist before Game.init uses
 * them. Level data is kept as raw attribute strings per level number and expanded into shared
 * grids only when Game asks through getLevel, getLevelMark, getLevelTime and getElementGrid.
 * Sprites come from reuse pools keyed on isInUse(), and touch, key and button input is passed to
 * Game or queued onto the update thread. Ad calls go through a Handler bound to the main thread.
 */
package com.melravan.gemsmission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melravan.gemsmission.util.BombSprite;
import com.melravan.gemsmission.util.Constant;
import com.melravan.gemsmission.util.ElementJewel;
import com.melravan.gemsmission.util.JewelSprite;
import com.melravan.gemsmission.util.MarkBomb;
import com.melravan.gemsmission.util.MarkSprite;
import com.melravan.gemsmission.util.ShakeCamera;
import com.ralvator.util.TextSprite;

import java.io.IOException;
import java.util.ArrayList;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.MenuScene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.LayoutGameActivity;
import org.andengine.util.SAXUtils;
import org.andengine.util.level.IEntityLoader;
import org.andengine.util.level.LevelLoader;
import org.xml.sax.Attributes;

public class GemsMissionActivity extends LayoutGameActivity implements IOnSceneTouchListener, Constant {

	/**
	 * Both sizes start at 480x720 and are replaced with MainActivity's values in
	 * onCreateEngineOptions. Being static, they hold whatever the most recent instance set, and
	 * onCreate compares the height with 720 to decide whether a banner is added.
	 */
	public static int CAMERA_WIDTH = 480;
	public static int CAMERA_HEIGHT = 720;

	// ===========================================================
	// Fields
	// ===========================================================
	public ShakeCamera mCamera;
	/**
	 * Every region below is cut from the single atlas built in loadTextures; tiled regions are
	 * split into a grid of frames that sprites switch between.
	 */
	public TextureRegion bgRegion;
	public TextureRegion gameGridRegion;
	public TiledTextureRegion jewelsRegion;
	public TextureRegion timebgRegion;
	public TextureRegion timebarRegion;
	public TextureRegion selectedRegion;
	public TextureRegion nomoveRegion;
	public TiledTextureRegion[] fontRegions;
	public TiledTextureRegion jewelbombRegion;
	public TiledTextureRegion bombrayRegion;
	public TiledTextureRegion touchRegion;
	public TiledTextureRegion energylightRegion;
	public TiledTextureRegion menuRegion;
	public TiledTextureRegion markRegion;
	public TiledTextureRegion[] markbombRegions;

	public TextureRegion levelRegion;
	public TiledTextureRegion starNumRegion;
	public TiledTextureRegion elementRegion;
	public TextureRegion elementbgRegion;
	public TiledTextureRegion coinRegion;

	public TiledTextureRegion resetRegion;
	public TiledTextureRegion backRegion;
	public TiledTextureRegion nextRegion;
	public Sprite star1Sprite, star2Sprite, star3Sprite;
	public TextureRegion starRegion;
	public TextureRegion winbgRegion;
	public TextureRegion losebgRegion;

	public TextureRegion pauseRegion;
	public TiledTextureRegion resumeRegion;

	public TiledTextureRegion shareRegion;

	/**
	 * Created in loadSounds; a sound listed there after an asset that fails to load stays null.
	 */
	public Sound[] jewelBombSounds;
	public Sound coinSound, coinokSound;
	public Sound takeEnergySound;
	public Sound toolSound;
	public Sound toolOkSound;

	public Sound[] starOkSounds;
	public Sound winSound;
	public Sound loseSound;

	public Sound hammerSound;
	public Sound forkSound;
	public Sound iceSound;
	public Sound lockSound;

	public Sound nomoveSound;
	public Sound countSound;

	public Sound groupSound;
	public Sound swapbackSound;

	/**
	 * The one 2048x2048 atlas that all regions above are packed into; it must be built before it
	 * is loaded.
	 */
	private BuildableBitmapTextureAtlas mBuildableTexture;

	/**
	 * Built once in onCreateScene and shown as child scenes of the game scene, as onKeyDown does
	 * with pauseScene.
	 */
	public MenuScene winScene;
	public MenuScene loseScene;
	public MenuScene pauseScene;

	public AnimatedSprite resetButton;
	public AnimatedSprite backButton;
	public AnimatedSprite nextButton;

	private LevelLoader levelLoader;
	/**
	 * currScore is also read by the share button to put the shown score into the message text.
	 */
	public TextSprite currScore;
	public TextSprite bestScore;
	public AnimatedSprite shareButton;

	/**
	 * levelArray and markGrid are ROWS x COLUMNS and are reused for every level: getLevel and
	 * getLevelMark overwrite and return these same arrays. elementGrid has three slots and is
	 * filled by getElementGrid.
	 */
	private int[][] levelArray;
	private int[] elementGrid;

	/**
	 * Reuse pools: a getter returns the first entry whose isInUse() is false and otherwise creates
	 * and appends a new one. Nothing here ever removes entries, so each pool only grows.
	 */
	private ArrayList<JewelSprite> jewels;
	private ArrayList<ElementJewel> elements;
	private ArrayList<BombSprite> jewelBombs;
	private ArrayList<BombSprite> bombRays;

	private ArrayList<MarkSprite> marks;
	private ArrayList<MarkBomb> markbombs;
	private int[][] markGrid;

	/**
	 * Each map is keyed by level number and holds that level's raw attribute text from the level
	 * asset. An attribute missing from the asset is stored as an empty string, and timeArray holds
	 * the required time value.
	 */
	private SparseArray<String> diamondArray;
	private SparseArray<String> hammerArray;
	private SparseArray<String> bombArray;
	private SparseIntArray timeArray;
	private SparseArray<String> stoneArray;
	private SparseArray<String> clockArray;
	private SparseArray<String> wallArray;
	private SparseArray<String> elementArray;
	private SparseArray<String> iceArray;
	private SparseArray<String> lockArray;

	/**
	 * Assigned in onCreateScene and null before then, which is why onKeyDown checks it.
	 */
	public Game game;

	public int currLevel;

	/**
	 * Read from the "data" preferences in loadSounds, with true as the default. The button
	 * handlers consult MainActivity.effectState, not this field.
	 */
	public static boolean effectState;
	public boolean musicState;

	/**
	 * Only created when CAMERA_HEIGHT differs from 720, so the lifecycle methods null-check it.
	 */
	private AdView adView;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// The Handler is created along with the activity on the main thread, so the ad calls run
		// there whatever thread sent the message. what 0 shows the interstitial only if it has
		// finished loading and otherwise does nothing; any other value starts a load. showIMAd
		// sends 0 and loadAd sends 1.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			} else {
				interstitial.loadAd(interAdRequest);
			}
		}
	};

	@Override
	public void onPopulateScene(Scene pScene, OnPopulateSceneCallback pOnPopulateSceneCallback) throws Exception {
		// The scene is already complete when onCreateScene returns, so population reports that it
		// is finished straight away.
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		// The sizes are copied before the camera is built, so the camera, the menu layouts and the
		// touch-to-grid mapping all use MainActivity's resolution. FillResolutionPolicy stretches
		// the camera to fill the screen. Sound and music support are enabled here because
		// SoundFactory in loadSounds needs the engine's sound manager.
		CAMERA_WIDTH = MainActivity.CAMERA_WIDTH;
		CAMERA_HEIGHT = MainActivity.CAMERA_HEIGHT;
		mCamera = new ShakeCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.PORTRAIT_FIXED, new FillResolutionPolicy(), mCamera);
		engineOptions.getAudioOptions().setNeedsSound(true).setNeedsMusic(true);
		return engineOptions;
	}

	@Override
	public void onCreateResources(org.andengine.ui.IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) throws Exception {
		// Grids and pools are allocated first because the loaders and later getters write into
		// them. Textures, sounds and levels all load before the callback, and AndEngine only moves
		// on to onCreateScene after that callback, so Game.init can rely on everything here.
		levelArray = new int[ROWS][COLUMNS];
		markGrid = new int[ROWS][COLUMNS];
		elementGrid = new int[3];
		jewels = new ArrayList<JewelSprite>();
		elements = new ArrayList<ElementJewel>();
		jewelBombs = new ArrayList<BombSprite>();
		bombRays = new ArrayList<BombSprite>();
		marks = new ArrayList<MarkSprite>();
		markbombs = new ArrayList<MarkBomb>();
		loadTextures();
		loadSounds();
		loadLevels();
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	private void loadSounds() {
		// Both settings default to on when they have never been saved.
		SharedPreferences sharedPre = getSharedPreferences("data", Context.MODE_APPEND);
		effectState = sharedPre.getBoolean("effect", true);
		musicState = sharedPre.getBoolean("music", true);
		try {
			// File names are resolved under audio/, so the loop loads jewel0.ogg to jewel6.ogg
			// into seven slots. Either exception ends the whole try block: sounds loaded before
			// the failing file are kept and all later ones stay null.
			SoundFactory.setAssetBasePath("audio/");
			jewelBombSounds = new Sound[7];
			for (int i = 0; i < jewelBombSounds.length; i++) {
				jewelBombSounds[i] = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "jewel" + i + ".ogg");
			}

			coinSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "coin.ogg");
			coinokSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "coinok.ogg");

			takeEnergySound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "takeenergy.ogg");

			toolSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "tool.ogg");

			// Three slots, loaded from starok0.ogg to starok2.ogg.
			starOkSounds = new Sound[3];

			for (int i = 0; i < starOkSounds.length; i++) {
				starOkSounds[i] = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "starok" + i + ".ogg");
			}
			winSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "win.ogg");
			loseSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "lose.ogg");

			hammerSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "hammer.ogg");
			forkSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "fork.ogg");
			iceSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "ice.ogg");
			lockSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "lock.ogg");

			nomoveSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "nomove.ogg");

			toolOkSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "toolok.ogg");
			countSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "count.ogg");

			groupSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "group.ogg");

			swapbackSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "swapback.ogg");

		} catch (final IllegalStateException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void loadTextures() {
		// Every region in this method is added to this one atlas and only packed by the build call
		// at the end, so a new image must be added before build().
		mBuildableTexture = new BuildableBitmapTextureAtlas(mEngine.getTextureManager(), 2048, 2048, TextureOptions.BILINEAR);
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		// The background depends on the theme: an index of 2 from MainActivity.getThemeIndex()
		// loads gfx/bg2.tex.
		this.bgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "bg"
				+ MainActivity.getThemeIndex() + ".tex");
		this.gameGridRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/gamegrid.tex");
		this.menuRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/menu.tex", 2,
				1);
		this.timebgRegion = BitmapTextureAtlasTextureRegionFactory
				.createFromAsset(mBuildableTexture, this, "game/timebg.tex");
		this.timebarRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/timebar.tex");
		// 12 columns and 1 row give 12 frames in one strip.
		this.jewelsRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/jewels.tex",
				12, 1);
		this.selectedRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/selected.tex");
		this.jewelbombRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this,
				"game/jewelbomb.tex", 7, 2);
		this.nomoveRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/nomoves.tex");
		// Four font images, font0.tex to font3.tex, each split into ten frames in a row;
		// fontRegions[2] is the one used by the win panel's score displays.
		this.fontRegions = new TiledTextureRegion[4];
		for (int i = 0; i < fontRegions.length; i++) {
			this.fontRegions[i] = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/font"
					+ i + ".tex", 10, 1);
		}

		this.touchRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/touch.tex",
				5, 2);
		this.energylightRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this,
				"game/energylight.tex", 5, 2);
		this.bombrayRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this,
				"game/bombray.tex", 4, 4);

		this.markRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/mark.tex", 4,
				1);
		this.markbombRegions = new TiledTextureRegion[2];
		for (int i = 0; i < markbombRegions.length; i++) {
			this.markbombRegions[i] = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this,
					"game/markbomb" + i + ".tex", 4, 4);
		}

		this.levelRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/level.tex");
		this.starNumRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this,
				"game/starnum.tex", 1, 4);
		// 9 columns by 14 rows give 126 frames for element jewels.
		this.elementRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this,
				"game/element.tex", 9, 14);
		this.elementbgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/elementbg.tex");
		this.coinRegion = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromAsset(mBuildableTexture, this, "game/coin.tex", 8, 6);
		this.winbgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/winbg.tex");

		this.resetRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/reset.tex",
				2, 1);
		this.backRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/back.tex",
				2, 1);
		this.nextRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/next.tex",
				2, 1);
		this.starRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/star.tex");
		this.losebgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/losebg.tex");
		this.pauseRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBuildableTexture, this, "game/pause.tex");

		this.resumeRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/resume.tex",
				2, 1);
		this.shareRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBuildableTexture, this, "game/share.tex",
				2, 1);

		try {
			// Packing can throw; the error is only printed and load() still runs on the unpacked
			// atlas.
			this.mBuildableTexture.build(new BlackPawnTextureAtlasBuilder<>(0, 1, 1));
		} catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			e.printStackTrace();
		}
		this.mBuildableTexture.load();

	}

	private void loadLevels() {
		// The level number comes from the launching intent's "level" extra and defaults to 1.
		currLevel = getIntent().getIntExtra("level", 1);

		levelLoader = new LevelLoader();
		levelLoader.setAssetBasePath("level/");
		// The "level" root element carries no data; returning null adds no entity to any scene.
		levelLoader.registerEntityLoader("level", new IEntityLoader() {
			@Override
			public IEntity onLoadEntity(String pEntityName, Attributes pAttributes) {
				return null;
			}
		});
		// Each "entity" element describes one level. "level" and "time" are required integers and
		// make loading throw if absent, while the other attributes default to "". A repeated level
		// number replaces the earlier entry because SparseArray.put overwrites.
		levelLoader.registerEntityLoader("entity", new IEntityLoader() {
			@Override
			public IEntity onLoadEntity(final String pEntityName, final Attributes pAttributes) {
				final int level = SAXUtils.getIntAttributeOrThrow(pAttributes, "level");
				final String diamondString = SAXUtils.getAttribute(pAttributes, "diamond", "");
				final String hammerString = SAXUtils.getAttribute(pAttributes, "hammer", "");
				final String bombString = SAXUtils.getAttribute(pAttributes, "bomb", "");
				final String clockString = SAXUtils.getAttribute(pAttributes, "clock", "");
				final String stoneString = SAXUtils.getAttribute(pAttributes, "stone", "");
				final String lockString = SAXUtils.getAttribute(pAttributes, "lock", "");
				final String iceString = SAXUtils.getAttribute(pAttributes, "ice", "");
				final String wallString = SAXUtils.getAttribute(pAttributes, "wall", "");
				final String elementString = SAXUtils.getAttribute(pAttributes, "element", "");
				final int timeInt = SAXUtils.getIntAttributeOrThrow(pAttributes, "time");
				diamondArray.put(level, diamondString);
				hammerArray.put(level, hammerString);
				bombArray.put(level, bombString);
				clockArray.put(level, clockString);
				stoneArray.put(level, stoneString);
				lockArray.put(level, lockString);
				iceArray.put(level, iceString);
				wallArray.put(level, wallString);
				elementArray.put(level, elementString);
				timeArray.put(level, timeInt);
				return null;
			}
		});

		// The maps are created after the loaders are registered but before loadLevelFromAsset,
		// which is when the callbacks run. Moving these lines after the load call would make the
		// callbacks write into null maps.
		diamondArray = new SparseArray<String>();
		hammerArray = new SparseArray<String>();
		bombArray = new SparseArray<String>();
		clockArray = new SparseArray<String>();
		stoneArray = new SparseArray<String>();
		lockArray = new SparseArray<String>();
		iceArray = new SparseArray<String>();
		wallArray = new SparseArray<String>();
		elementArray = new SparseArray<String>();
		timeArray = new SparseIntArray();
		try {
			// level.db is read from the level/ asset folder; an IOException is only printed and
			// leaves the maps empty.
			levelLoader.loadLevelFromAsset(getAssets(), "level.db");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback) throws Exception {
		// Game receives the scene and this activity. The update handler forwards each frame's
		// elapsed seconds to game.update, and its reset does nothing.
		final Scene scene = new Scene();
		game = new Game(scene, this);
		game.init();
		scene.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				game.update(pSecondsElapsed);
			}

			@Override
			public void reset() {

			}
		});
		// The three menus are built after game.init and before the scene is handed to the engine.
		initWinScene();
		initLoseScene();
		initPauseScene();
		scene.setOnSceneTouchListener(this);
		// With binding on, AndEngine delivers the later move and up events of a gesture to the
		// touch area that received the down event.
		scene.setTouchAreaBindingOnActionDownEnabled(true);
		pOnCreateSceneCallback.onCreateSceneFinished(scene);
	}

	private void initWinScene() {
		// With the background disabled, the game scene stays visible beneath the panel.
		winScene = new MenuScene(mCamera);
		winScene.setBackgroundEnabled(false);
		Sprite overBg = new Sprite(0, 0, winbgRegion, mEngine.getVertexBufferObjectManager());
		// The panel is centred: a panel 400 wide on a 480-wide camera gets x = (480 - 400) / 2 =
		// 40.
		overBg.setPosition((CAMERA_WIDTH - overBg.getWidthScaled()) / 2, (CAMERA_HEIGHT - overBg.getHeightScaled()) / 2);
		winScene.attachChild(overBg);

		currScore = new TextSprite(6, 150, 30, true, fontRegions[2], winScene, this);
		currScore.attach();
		currScore.setPosition(overBg.getX() + 20, overBg.getY() + 154);

		bestScore = new TextSprite(6, 150, 30, true, fontRegions[2], winScene, this);
		bestScore.attach();
		bestScore.setPosition(overBg.getX() + 210, overBg.getY() + 154);

		// Each star gets its own copy of the region and alpha blending, and they sit 61px apart on
		// the same row.
		star1Sprite = new Sprite(0, 0, starRegion.deepCopy(), mEngine.getVertexBufferObjectManager());
		winScene.attachChild(star1Sprite);
		star1Sprite.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		star1Sprite.setPosition(overBg.getX() + 98, overBg.getY() + 198);

		star2Sprite = new Sprite(0, 0, starRegion.deepCopy(), mEngine.getVertexBufferObjectManager());
		winScene.attachChild(star2Sprite);
		star2Sprite.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		star2Sprite.setPosition(overBg.getX() + 159, overBg.getY() + 198);

		star3Sprite = new Sprite(0, 0, starRegion.deepCopy(), mEngine.getVertexBufferObjectManager());
		winScene.attachChild(star3Sprite);
		star3Sprite.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		star3Sprite.setPosition(overBg.getX() + 220, overBg.getY() + 198);

		resetButton = initResetButton();
		// This y puts the button's centre on the panel's bottom edge: with the panel bottom at 500
		// and a button 80 high, y is 460. The back and next buttons reuse this y.
		resetButton.setPosition(overBg.getX() + 14, overBg.getY() + overBg.getHeightScaled() - resetButton.getHeightScaled() / 2);
		winScene.attachChild(resetButton);
		winScene.registerTouchArea(resetButton);

		backButton = initBackMenuButton();
		backButton.setPosition(overBg.getX() + 138, resetButton.getY());
		winScene.attachChild(backButton);
		winScene.registerTouchArea(backButton);

		nextButton = initNextButton();
		nextButton.setPosition(overBg.getX() + 260, resetButton.getY());
		winScene.attachChild(nextButton);
		winScene.registerTouchArea(nextButton);
		shareButton = initShareButton();
		shareButton.setPosition(overBg.getX() + 290, overBg.getY() + overBg.getHeightScaled() - 100);
		winScene.attachChild(shareButton);
		winScene.registerTouchArea(shareButton);
	}

	private void initLoseScene() {
		// Built the same way as the win panel, but it holds only the reset and back buttons.
		loseScene = new MenuScene(mCamera);
		loseScene.setBackgroundEnabled(false);
		Sprite overBg = new Sprite(0, 0, losebgRegion, mEngine.getVertexBufferObjectManager());
		overBg.setPosition((CAMERA_WIDTH - overBg.getWidthScaled()) / 2, (CAMERA_HEIGHT - overBg.getHeightScaled()) / 2);
		loseScene.attachChild(overBg);

		AnimatedSprite resetLoseButton = initResetButton();
		resetLoseButton.setPosition(overBg.getX() + 26, overBg.getY() + overBg.getHeightScaled() - resetLoseButton.getHeightScaled() / 2);
		loseScene.attachChild(resetLoseButton);
		loseScene.registerTouchArea(resetLoseButton);

		AnimatedSprite backLoseButton = initBackMenuButton();
		backLoseButton.setPosition(overBg.getX() + 246, resetLoseButton.getY());
		loseScene.attachChild(backLoseButton);
		loseScene.registerTouchArea(backLoseButton);
	}

	private void initPauseScene() {
		pauseScene = new MenuScene(mCamera);
		pauseScene.setBackgroundEnabled(false);
		// A full-screen black rectangle at 80% alpha dims the paused board beneath the menu.
		Rectangle pauseBg = new Rectangle(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, mEngine.getVertexBufferObjectManager());
		pauseBg.setPosition(0, 0);
		pauseScene.attachChild(pauseBg);
		pauseBg.setColor(0, 0, 0);
		pauseBg.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		pauseBg.setAlpha(0.8f);
		Sprite pauseTitle = new Sprite(0, 0, pauseRegion, mEngine.getVertexBufferObjectManager());
		// Vertical positions are offsets within a 720-high layout, moved down by any extra height:
		// with CAMERA_HEIGHT at 800 the title sits at y 200, resume at 410 and the menu button at
		// 510.
		pauseTitle.setPosition((CAMERA_WIDTH - pauseTitle.getWidthScaled()) / 2, CAMERA_HEIGHT - 720 + 120);
		AnimatedSprite resumeButton = initResumeButton();
		resumeButton.setPosition((CAMERA_WIDTH - resumeButton.getWidthScaled()) / 2, CAMERA_HEIGHT - 720 + 330);
		AnimatedSprite menuButton = initBackMenuButton();
		menuButton
				.setPosition((CAMERA_WIDTH - resumeButton.getWidthScaled()) / 2, CAMERA_HEIGHT - 720 + 430);
		pauseScene.attachChild(resumeButton);
		pauseScene.attachChild(menuButton);
		pauseScene.registerTouchArea(resumeButton);
		pauseScene.registerTouchArea(menuButton);
		// The title is attached last, so it is drawn after the buttons and the dimming rectangle.
		pauseScene.attachChild(pauseTitle);
	}

	/**
	 * On a press it plays the button sound, runs the press animation and then opens the system
	 * chooser with an ACTION_SEND plain-text message.
	 */
	private AnimatedSprite initShareButton() {
		AnimatedSprite shareButton = new AnimatedSprite(0, 0, shareRegion, this.mEngine.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

				// Only a down event on a visible button triggers it, but true is returned for
				// every event, so touches on this area are always consumed.
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()) {
					if (MainActivity.effectState) {
						MainActivity.buttonSound.play();
					}
					// Frames 0, 1, 0 at 50 ms each make a 150 ms press animation. A loop count of
					// 0 plays it once, and the action runs only from onAnimationFinished.
					this.animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0, new IAnimationListener() {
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
							runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									// The message reads the score display and currLevel at the
									// moment the action runs.
									String shareBody = "I get a very high score with " + currScore.getNumber() + " ponits in level " + currLevel + ".Try to beat me!" + " " +
											"\nhttps://play.google.com/store/apps/details?id=com.melravan.gemsmission";
									Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
									sharingIntent.setType("text/plain");
									sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Share Via");
									sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try to beat me");
									sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
									startActivity(Intent.createChooser(sharingIntent, getTitle()));
								}
							});
						}
					});
				}
				return true;
			}
		};
		return shareButton;
	}

	/**
	 * A fresh sprite with its own copy of the region is made on each call, because this button
	 * appears in the win, lose and pause scenes. After the animation it restarts
	 * MainActivity.backMusic if music is on and the music is not already playing, then finish()
	 * closes this activity.
	 */
	private AnimatedSprite initBackMenuButton() {
		AnimatedSprite backMenuButton = new AnimatedSprite(0, 0, backRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()) {
					if (MainActivity.effectState) {
						MainActivity.buttonSound.play();
					}
					this.animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0, new IAnimationListener() {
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
							if (MainActivity.musicState) {
								if (MainActivity.backMusic != null && !MainActivity.backMusic.isPlaying()) {
									MainActivity.backMusic.play();
								}
							}
							finish();
						}
					});
				}
				return true;
			}
		};
		return backMenuButton;
	}

	/**
	 * Replays the current level: currLevel is left unchanged and game.gotoLevel runs on the update
	 * thread, the thread that also calls game.update.
	 */
	private AnimatedSprite initResetButton() {
		AnimatedSprite resetButton = new AnimatedSprite(0, 0, resetRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()) {
					if (MainActivity.effectState) {
						MainActivity.buttonSound.play();
					}

					this.animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0, new IAnimationListener() {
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
							runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									game.gotoLevel();
								}
							});
						}
					});
				}
				return true;
			}
		};
		return resetButton;
	}

	/**
	 * Advances to the next level before game.gotoLevel and wraps past the last one: with currLevel
	 * at LEVELS the next value is 1.
	 */
	private AnimatedSprite initNextButton() {
		AnimatedSprite nextButton = new AnimatedSprite(0, 0, nextRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN && isVisible()) {
					if (MainActivity.effectState) {
						MainActivity.buttonSound.play();
					}

					this.animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0, new IAnimationListener() {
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
							runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									currLevel = currLevel + 1;
									if (currLevel > LEVELS) {
										currLevel = 1;
									}
									game.gotoLevel();
								}
							});
						}
					});
				}
				return true;
			}
		};
		return nextButton;
	}

	/**
	 * Unlike the other buttons it does not check isVisible(), so any down press it receives
	 * triggers the resume.
	 */
	private AnimatedSprite initResumeButton() {
		AnimatedSprite resumeButton = new AnimatedSprite(0, 0, resumeRegion, this.mEngine.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					if (MainActivity.effectState) {
						MainActivity.buttonSound.play();
					}

					this.animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0, new IAnimationListener() {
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
							resumeGame();
						}
					});
				}
				return true;
			}
		};
		return resumeButton;
	}

	/**
	 * The call is queued onto the engine's update thread, the same thread that calls game.update.
	 */
	private void resumeGame() {
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				game.resumeGame();
			}
		});
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back go to the default handling, and its result is returned.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key only pauses, on the update thread like resumeGame; while the level is
			// still loading or a child scene is already showing it is ignored.
			// Returning true consumes the key, so the activity is not closed by the default back
			// handling.
			if (game != null) {
				runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						if (!game.gameScene.hasChildScene()) {
							game.gamePaused = true;
							if (MainActivity.musicState) {
								if (MainActivity.backMusic != null) {
									MainActivity.backMusic.pause();
								}
							}
							game.gameScene.setChildScene(pauseScene);
							showIMAd();
						}
					}
				});
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		// Touches reach Game only while gameState is STATE_TOUCH and no menu scene is showing;
		// true is returned in every case, so the event is always consumed.
		if (game.gameState == STATE_TOUCH && !game.gameScene.hasChildScene()) {
			if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
				// The down position is stored on game before the board check, so a press outside
				// the board still updates it.
				int x = (int) pSceneTouchEvent.getX();
				int y = (int) pSceneTouchEvent.getY();
				game.downX = x;
				game.downY = y;
				// The 8x8 board starts 24px from the left and 526px above the bottom, with 54px cells
				if (x >= offsetX && y >= (CAMERA_HEIGHT - offsetBottom)) {
					// Integer division maps pixels to cells: a y that is 2 * BLOCK_SIZE + 5 below
					// the board's top edge gives row 2. The check above rules out negative values
					// and the next line rules out values past the last row or column.
					int row = (y - (CAMERA_HEIGHT - offsetBottom)) / BLOCK_SIZE;
					int column = (x - offsetX) / BLOCK_SIZE;
					if ((row >= 0 && row < ROWS) && (column >= 0 && column < COLUMNS))
						game.touchDownRowColumn(row, column);
				}
			} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_MOVE) {
				// Move events are forwarded with the unrounded float coordinates; up events are
				// ignored.
				game.touchMoveXY(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
			} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {

			}
		}
		return true;
	}

	@Override
	protected int getLayoutID() {
		// The XML layout the activity inflates; getRenderSurfaceViewID names the surface inside it
		// that AndEngine renders into.
		return R.layout.game;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.andengine_surface;
	}

	/**
	 * Views may only be changed on the UI thread, so the change is posted with runOnUiThread and
	 * the method can be called from the engine thread.
	 */
	public void hideLoadingImage() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				((ImageView) findViewById(R.id.loadingImage)).setVisibility(View.GONE);
			}
		});

	}

	/**
	 * The text is comma-separated "column row" pairs. The column is counted from 1 at the left and
	 * the row is counted from the bottom, so "3 1" sets levelArray[ROWS - 1][2]. An empty string
	 * leaves the grid unchanged.
	 */
	private void parseSparseArray(SparseArray<String> stringArray, int level, int jewelType) {
		String arrayString = stringArray.get(level);
		if (!arrayString.equals("")) {
			String[] arrayRCS = arrayString.split(",");
			for (int i = 0; i < arrayRCS.length; i++) {
				String[] rowColumn = arrayRCS[i].split(" ");
				int row = ROWS - Integer.parseInt(rowColumn[1]);
				int column = Integer.parseInt(rowColumn[0]) - 1;
				levelArray[row][column] = jewelType;
			}
		} else {
			return;
		}
	}

	/**
	 * Every cell is reset to 1 before the per-type lists are applied. The array returned is the
	 * shared levelArray, which the next call overwrites.
	 */
	public int[][] getLevel(int level) {
		for (int i = 0; i < levelArray.length; i++) {
			for (int j = 0; j < levelArray[i].length; j++) {
				levelArray[i][j] = 1;
			}
		}

		// Later passes overwrite earlier ones, so a cell listed under several attributes ends up
		// with the last type applied here, with wall (BLOCKSTABLE_JEWEL) winning over all others.
		parseSparseArray(diamondArray, level, COIN_JEWEL);
		parseSparseArray(hammerArray, level, HAMMER_JEWEL);
		parseSparseArray(bombArray, level, BOMB_JEWEL);
		parseSparseArray(stoneArray, level, STONE_JEWEL);
		parseSparseArray(clockArray, level, CLOCK_JEWEL);
		parseSparseArray(wallArray, level, BLOCKSTABLE_JEWEL);
		return levelArray;
	}

	/**
	 * Entries are "column row count" triples using the same column and row mapping as
	 * parseSparseArray. A count of 1 maps to typeMin, so "2 3 2" with MARK_ICE_MIN sets
	 * markGrid[ROWS - 3][1] to MARK_ICE_MIN + 1.
	 */
	private void parseMarkSparseArray(SparseArray<String> stringArray, int level, int typeMin) {
		String arrayString = stringArray.get(level);
		if (!arrayString.equals("")) {
			String[] arrayRCS = arrayString.split(",");
			for (int i = 0; i < arrayRCS.length; i++) {
				String[] rowColumn = arrayRCS[i].split(" ");
				int row = ROWS - Integer.parseInt(rowColumn[1]);
				int column = Integer.parseInt(rowColumn[0]) - 1;
				markGrid[row][column] = Integer.parseInt(rowColumn[2]) + typeMin - 1;
			}
		} else {
			return;
		}
	}

	/**
	 * The grid is cleared to 0, then ice and then lock entries are applied, so a lock entry
	 * replaces an ice entry on the same cell. The returned array is the shared markGrid.
	 */
	public int[][] getLevelMark(int level) {
		for (int i = 0; i < markGrid.length; i++) {
			for (int j = 0; j < markGrid[i].length; j++) {
				markGrid[i][j] = 0;
			}
		}

		parseMarkSparseArray(iceArray, level, MARK_ICE_MIN);
		parseMarkSparseArray(lockArray, level, MARK_LOCK_MIN);
		return markGrid;
	}

	/**
	 * SparseIntArray.get returns 0 for a level that has no entry.
	 */
	public int getLevelTime(int level) {
		return timeArray.get(level);
	}

	/**
	 * The element text is space-separated integers copied into the shared three-slot array, so "4
	 * 0 2" gives {4, 0, 2}. If there are fewer values, the later slots keep what the previous call
	 * left there.
	 */
	public int[] getElementGrid(int level) {
		String[] elements = elementArray.get(level).split(" ");
		for (int i = 0; i < elements.length; i++) {
			elementGrid[i] = Integer.parseInt(elements[i]);
		}
		return elementGrid;
	}

	/**
	 * A reused jewel has its modifiers, alpha, scale, state and type reset; a new one gets its own
	 * copy of the tiled region and alpha blending. Neither path marks the jewel as in use, so the
	 * caller must do that, or the next call returns the same object.
	 */
	public JewelSprite getJewelSprite(int type) {
		JewelSprite jewel;
		for (int i = 0; i < jewels.size(); i++) {
			jewel = jewels.get(i);
			if (!jewel.isInUse()) {
				jewel.clearEntityModifiers();
				jewel.setAlpha(1);
				jewel.setScale(1.0f);
				jewel.setJewelState(JewelSprite.JEWEL_NORMAL);
				jewel.setType(type);
				return jewel;
			}
		}

		jewel = new JewelSprite(0, 0, JEWEL_SIZE, JEWEL_SIZE, jewelsRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager());
		jewel.setType(type);
		jewel.setInUse(false);
		jewels.add(jewel);
		jewel.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		jewel.setJewelState(JewelSprite.JEWEL_NORMAL);
		return jewel;
	}

	/**
	 * Works like getJewelSprite, but with the element pool and the element region.
	 */
	public ElementJewel getElementJewel(int elementType) {
		ElementJewel element;
		for (int i = 0; i < elements.size(); i++) {
			element = elements.get(i);
			if (!element.isInUse()) {
				element.clearEntityModifiers();
				element.setAlpha(1);
				element.setScale(1.0f);
				element.setJewelState(JewelSprite.JEWEL_NORMAL);
				// Element jewels always carry type ELEMENT_JEWEL; the element kind is held separately in
				// elementType.
				element.setType(ELEMENT_JEWEL);
				element.setElementType(elementType);
				return element;
			}
		}
		element = new ElementJewel(0, 0, JEWEL_SIZE, JEWEL_SIZE, elementRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager());
		element.setType(ELEMENT_JEWEL);
		element.setElementType(elementType);
		element.setInUse(false);
		elements.add(element);
		element.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		element.setJewelState(JewelSprite.JEWEL_NORMAL);
		return element;
	}

	/**
	 * A reused bomb is returned as it is, with no reset of modifiers or alpha. As with the other
	 * pools, the caller marks it in use.
	 */
	public BombSprite getBombSprite() {
		BombSprite jewelbomb;
		for (int i = 0; i < jewelBombs.size(); i++) {
			jewelbomb = jewelBombs.get(i);
			if (!jewelbomb.isInUse()) {
				return jewelbomb;
			}
		}

		jewelbomb = new BombSprite(0, 0, jewelbombRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager());
		jewelbomb.setInUse(false);
		jewelBombs.add(jewelbomb);
		return jewelbomb;
	}

	public BombSprite getBombRay() {
		BombSprite bombray;
		for (int i = 0; i < bombRays.size(); i++) {
			bombray = bombRays.get(i);
			if (!bombray.isInUse()) {
				return bombray;
			}
		}

		bombray = new BombSprite(0, 0, bombrayRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager());
		bombray.setInUse(false);
		bombRays.add(bombray);
		return bombray;
	}

	/**
	 * A reused mark gets its alpha and modifiers reset, and new marks are sized BLOCK_SIZE rather
	 * than JEWEL_SIZE.
	 */
	public MarkSprite getMarkSprite() {
		MarkSprite mark;
		for (int i = 0; i < marks.size(); i++) {
			mark = marks.get(i);
			if (!mark.isInUse()) {
				mark.setAlpha(1);
				mark.clearEntityModifiers();
				return mark;
			}
		}

		mark = new MarkSprite(0, 0, BLOCK_SIZE, BLOCK_SIZE, markRegion.deepCopy(), this.mEngine.getVertexBufferObjectManager());
		mark.setInUse(false);
		mark.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		marks.add(mark);
		return mark;
	}

	/**
	 * A pooled bomb is reused only if it is free and of the requested type. The type also indexes
	 * markbombRegions, which has two entries, so it must be 0 or 1.
	 */
	public MarkBomb getMarkBomb(int type) {
		MarkBomb markbomb;
		for (int i = 0; i < markbombs.size(); i++) {
			markbomb = markbombs.get(i);
			if (!markbomb.isInUse() && markbomb.getType() == type) {
				return markbomb;
			}
		}
		markbomb = new MarkBomb(0, 0, markbombRegions[type].deepCopy(), this.mEngine.getVertexBufferObjectManager());
		markbomb.setType(type);
		markbomb.setInUse(false);
		markbombs.add(markbomb);
		return markbomb;
	}

	@Override
	public void onResumeGame() {
		// When the engine resumes, the shared background music restarts only if music is enabled
		// and it is not already playing.
		super.onResumeGame();
		if (MainActivity.musicState) {
			if (MainActivity.backMusic != null && !MainActivity.backMusic.isPlaying()) {
				MainActivity.backMusic.play();
			}

		}
	}

	@Override
	public void onPauseGame() {
		// When the engine pauses, the music is paused only if it is enabled and playing, so an
		// already paused track is not touched.
		super.onPauseGame();
		if (MainActivity.musicState) {
			if (MainActivity.backMusic != null && MainActivity.backMusic.isPlaying()) {
				MainActivity.backMusic.pause();
			}
		}

	}

	@Override
	public void onPause() {
		// The banner is paused before the activity pauses; onResume resumes it after super, and
		// onDestroy destroys it before super.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// super.onCreate has already run onCreateEngineOptions by this point, so CAMERA_HEIGHT
		// holds MainActivity's value. A banner is added at the top centre only when that height is
		// not 720.
		if (CAMERA_HEIGHT != 720) {
			// Create the adView
			adView = new AdView(this);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
					);
			p.topMargin = 0;
			p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			addContentView(adView, p);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		// The interstitial and its request are always created here, but nothing is loaded until
		// loadAd is called.
		this.interstitial = new InterstitialAd(this);
		this.interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		this.interAdRequest = new AdRequest.Builder().build();
	}
	/**
	 * Used by the handler above. They are set in onCreate, which runs before any message can be
	 * sent.
	 */
	private InterstitialAd interstitial;
	private AdRequest interAdRequest;

	/**
	 * Posting to the handler lets this be called from the update thread, as onKeyDown does.
	 * Nothing is shown unless an earlier loadAd has finished loading.
	 */
	public void showIMAd() {
		handler.sendEmptyMessage(0);
	}

	/**
	 * Posts a message that starts loading the interstitial on the main thread.
	 */
	public void loadAd() {
		handler.sendEmptyMessage(1);
	}
}
