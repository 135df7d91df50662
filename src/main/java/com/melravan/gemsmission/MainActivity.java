/*
 * Runs the game's start screen. It is an AndEngine layout activity whose GL surface draws a menu
 * scene and whose layout also holds a level-select grid; switchScene swaps which of the two views
 * is visible. Engine callbacks run in order: calScreenSize sets the camera size, then sounds and
 * textures load, then the scene and buttons are built, and music starts once the scene is
 * populated. Music and effect flags, best scores per level and the highest unlocked level all live
 * in the "data" shared preferences. onResumeGame and onPauseGame re-read or pause that state.
 */
package com.melravan.gemsmission;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravan.gemsmission.util.Constant;
import com.ralvator.util.ButtonSprite;
import com.ralvator.util.TransparentBitmapTextureAtlas;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.activity.LayoutGameActivity;
import org.andengine.util.math.MathUtils;

public class MainActivity extends LayoutGameActivity {

	/**
	 * Camera size in scene units, shared statically. calScreenSize may raise the height to 800 or
	 * 854 before the camera is built, and layout offsets later test for 720.
	 */
	public static int CAMERA_WIDTH = 480;
	public static int CAMERA_HEIGHT = 720;

	private Camera mCamera;
	private Scene mainScene;

	/**
	 * Indexes of the two Entity layers that onCreateScene attaches in this order. Backgrounds go
	 * under buttons because children draw in attach order.
	 */
	private static final int LAYER_BACK = 0;
	private static final int LAYER_BUTTON = 1;
	private static final int LAYER_COUNT = 2;

	public static Sound buttonSound;
	public static Music backMusic;
	/**
	 * Persisted in preferences under "music" and "effect". Read by loadSounds, flipped by the two
	 * toggle sprites, and tested before every click sound or music call.
	 */
	public static boolean musicState;
	public static boolean effectState;
	private Random rand;
	public static final int MAIN_SCENE = 1;
	public static final int OPTION_SCENE = 2;
	/**
	 * 0 until onSetContentView sets MAIN_SCENE. switchScene sets it to -1 while a switch is
	 * pending on the UI thread.
	 */
	private int currentScene = 0;

	private BuildableBitmapTextureAtlas mBuildableTexture;
	public TextureRegion bgRegion;
	public TextureRegion titleRegion;
	public TiledTextureRegion startRegion;
	public TiledTextureRegion moreRegion;
	public TiledTextureRegion shareRegion;
	public TiledTextureRegion helpRegion;

	private TextureRegion buttonbackRegion;
	private Sprite buttonBack;

	public TransparentBitmapTextureAtlas musicTexture;
	public TextureRegion musicRegion;

	public TransparentBitmapTextureAtlas effectTexture;
	public TextureRegion effectRegion;

	private RenderSurfaceView engineView;
	private FrameLayout optionView;
	private ArrayList<LevelInfo> mLevelList;
	private LevelAdapter arrayAdapter;
	/**
	 * Number of unlocked levels, read from "toplevel" with default 1. Grid positions below it are
	 * playable and the rest show a lock.
	 */
	private int topLevel;

	@Override
	public void onPopulateScene(Scene pScene,
			final OnPopulateSceneCallback pOnPopulateSceneCallback)
			throws Exception {

		pOnPopulateSceneCallback.onPopulateSceneFinished();

		// Music starts only after population is reported finished, and only if the saved flag
		// allows it.
		if (musicState) {
			backMusic.play();
		}
	}

	/**
	 * Picks a taller camera for long screens, testing the ratio both ways so orientation does not
	 * matter. A 1080x1920 display gives 1.78 and 854; an 800x1280 display gives 1.6 and 800. A
	 * 768x1024 display matches no branch and keeps the current static values, 480x720 when the
	 * class is first loaded.
	 */
	private void calScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if ((float) dm.widthPixels / dm.heightPixels >= 1.7f) {
			CAMERA_WIDTH = 480;
			CAMERA_HEIGHT = 854;
		} else if ((float) dm.heightPixels / dm.widthPixels >= 1.7f) {
			CAMERA_WIDTH = 480;
			CAMERA_HEIGHT = 854;
		} else if ((float) dm.widthPixels / dm.heightPixels >= 1.6f) {
			CAMERA_WIDTH = 480;
			CAMERA_HEIGHT = 800;
		} else if ((float) dm.heightPixels / dm.widthPixels >= 1.6f) {
			CAMERA_WIDTH = 480;
			CAMERA_HEIGHT = 800;
		}
	}

	@Override
	public EngineOptions onCreateEngineOptions() {

		// Must run before the Camera is created, since the camera copies the size at construction.
		calScreenSize();
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		final EngineOptions engineOptions = new EngineOptions(true,
				ScreenOrientation.PORTRAIT_FIXED, new FillResolutionPolicy(),
				mCamera);
		// Both audio systems must be enabled here, or the factories in loadSounds cannot create
		// music or sounds.
		engineOptions.getAudioOptions().setNeedsSound(true).setNeedsMusic(true);
		return engineOptions;
	}

	@Override
	public void onCreateResources(
			OnCreateResourcesCallback pOnCreateResourcesCallback)
			throws Exception {
		// rand must exist before loadSounds, which uses it to choose the music file.
		rand = new Random();
		loadSounds();
		loadTextures();

		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	private void loadSounds() {
		SharedPreferences sharedPre = getSharedPreferences("data",
				MODE_APPEND);

		// Both flags default to true when nothing has been saved yet.
		effectState = sharedPre.getBoolean("effect", true);

		musicState = sharedPre.getBoolean("music", true);
		try {
			MusicFactory.setAssetBasePath("audio/");
			// Chooses one of two looping background tracks at random. If loading throws, the
			// exception is printed and the field keeps its previous value.
			backMusic = MusicFactory.createMusicFromAsset(
					mEngine.getMusicManager(), this,
					"back" + rand.nextInt(2) + ".ogg");
			backMusic.setLooping(true);

			SoundFactory.setAssetBasePath("audio/");
			buttonSound = SoundFactory.createSoundFromAsset(getSoundManager(),
					this, "button.ogg");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadTextures() {
		// All menu images share one 1024x1024 atlas. Every region must be created before build()
		// places them, and load() must follow build().
		mBuildableTexture = new BuildableBitmapTextureAtlas(
				mEngine.getTextureManager(), 1024, 1024, TextureOptions.BILINEAR);

		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");

		bgRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				mBuildableTexture, this, "bg1.tex");
		titleRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				mBuildableTexture, this, "titleen.tex");

		// Tiled 2 by 1 gives each button two frames, index 0 and index 1, which the press
		// animation alternates.
		startRegion = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromAsset(mBuildableTexture, this, "start.tex", 2,
						1);
		helpRegion = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromAsset(mBuildableTexture, this, "help.tex", 2, 1);
		moreRegion = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromAsset(mBuildableTexture, this, "more.tex", 2, 1);

		buttonbackRegion = BitmapTextureAtlasTextureRegionFactory
				.createFromAsset(mBuildableTexture, this, "buttonback.tex");
		shareRegion = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromAsset(mBuildableTexture, this, "game/share.tex",
						2, 1);

		try {
			mBuildableTexture
					.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(
							0, 1, 1));
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			e.printStackTrace();
		}
		mBuildableTexture.load();

		// The music and effect icons get their own small atlases. Their single source at (0,0) can
		// then be cleared and replaced when toggled, without rebuilding the shared atlas.
		musicTexture = new TransparentBitmapTextureAtlas(getTextureManager(),
				256, 128, TextureOptions.BILINEAR);
		musicRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				musicTexture, this, musicState ? "musicon.tex"
						: "musicoff.tex", 0, 0);
		musicTexture.load();

		effectTexture = new TransparentBitmapTextureAtlas(getTextureManager(),
				256, 128, TextureOptions.BILINEAR);
		effectRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(
				effectTexture, this, effectState ? "effecton.tex"
						: "effectoff.tex", 0, 0);
		effectTexture.load();
	}

	@Override
	public void onCreateScene(OnCreateSceneCallback pOnCreateSceneCallback)
			throws Exception {

		mainScene = new Scene();

		// Creates the layers addressed later by LAYER_BACK and LAYER_BUTTON.
		for (int i = 0; i < LAYER_COUNT; i++) {
			mainScene.attachChild(new Entity());
		}
		mainScene.setBackgroundEnabled(false);
		// The background is stretched to the full camera size whatever the image size is.
		Sprite bg = new Sprite(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, bgRegion,
				getVertexBufferObjectManager());
		mainScene.getChildByIndex(LAYER_BACK).attachChild(bg);

		// 游戏标题
		Sprite titleSprite = new Sprite(0, 0, titleRegion,
				getVertexBufferObjectManager());
		titleSprite.setPosition((CAMERA_WIDTH - titleSprite.getWidthScaled()) / 2,
				5);
		mainScene.getChildByIndex(LAYER_BACK).attachChild(titleSprite);

		// 按钮背景
		buttonBack = new Sprite(0, 0, buttonbackRegion,
				getVertexBufferObjectManager());
		mainScene.getChildByIndex(LAYER_BUTTON).attachChild(buttonBack);
		// Centres the button panel horizontally. The panel sits 110 above the bottom on a 720-high
		// camera and 180 above it otherwise. With height 854 and a panel 300 high, y = 854 - 300 -
		// 180 = 374.
		buttonBack.setPosition(
				(CAMERA_WIDTH - buttonBack.getWidthScaled()) / 2,
				CAMERA_HEIGHT
						- buttonBack.getHeightScaled()
						- ((CAMERA_HEIGHT != 720) ? 180 : 110));

		// 开始,更多游戏等按钮
		initButton();
		initMusicButton();

		// Lets a touch that starts on a button keep going to that button even if the finger moves
		// off it.
		mainScene.setTouchAreaBindingOnActionDownEnabled(true);
		pOnCreateSceneCallback.onCreateSceneFinished(this.mainScene);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.main;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.main_surface;
	}

	/**
	 * Works from the value saved in curr. Setting -1 at once means onKeyDown handles neither scene
	 * until the UI thread finishes the swap, so a second back press cannot queue another switch.
	 */
	private void switchScene() {

		final int curr = currentScene;

		currentScene = -1;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (curr == MAIN_SCENE) {
					// Level data is re-read before the grid is shown, so scores saved elsewhere
					// appear.
					getLevelInfos();
					arrayAdapter.notifyDataSetChanged();

					engineView.setVisibility(View.GONE);
					optionView.setVisibility(View.VISIBLE);
					currentScene = OPTION_SCENE;
				} else {
					engineView.setVisibility(View.VISIBLE);
					optionView.setVisibility(View.GONE);
					currentScene = MAIN_SCENE;
				}
			}
		});

	}

	/**
	 * Reports whether the package manager knows the given package. A missing package throws
	 * NameNotFoundException, which is printed and yields false.
	 */
	private boolean isAvailable(String pkgName) {
		boolean available = false;
		PackageManager pManager = getPackageManager();
		try {
			PackageInfo pi = pManager.getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				available = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return available;
	}

	/**
	 * Each button plays the click sound if effects are on, shows frames 0, 1, 0 for 50 ms each
	 * (150 ms in all), and runs its action from onAnimationFinished. The action therefore happens
	 * only after the press flash.
	 */
	private void initButton() {
		ButtonSprite startButton = new ButtonSprite(0, 0, startRegion,
				getVertexBufferObjectManager()) {

			@Override
			public void buttonAction() {
				if (effectState) {
					buttonSound.play();
				}
				animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0,
						new IAnimationListener() {

							@Override
							public void onAnimationStarted(
									AnimatedSprite pAnimatedSprite,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFrameChanged(
									AnimatedSprite pAnimatedSprite,
									int pOldFrameIndex, int pNewFrameIndex) {

							}

							@Override
							public void onAnimationLoopFinished(
									AnimatedSprite pAnimatedSprite,
									int pRemainingLoopCount,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFinished(
									AnimatedSprite pAnimatedSprite) {
								// When the named package is installed, this moves to the level
								// grid; otherwise it opens the market search from showMoreApp.
								if (isAvailable("com.melravan.gemsmission")) {
									switchScene();
								} else {
									showMoreApp();
								}
							}
						});
			}
		};
		// Centres the start button inside buttonBack on both axes. The other buttons use fixed
		// offsets from buttonBack instead.
		startButton
				.setPosition(buttonBack.getX()
						+ (buttonBack.getWidthScaled() - startButton
								.getWidthScaled()) / 2, buttonBack.getY()
						+ (buttonBack.getHeightScaled() - startButton
								.getHeightScaled()) / 2);
		mainScene.getChildByIndex(LAYER_BUTTON).attachChild(startButton);
		mainScene.registerTouchArea(startButton);

		ButtonSprite helpButton = new ButtonSprite(0, 0, helpRegion,
				getVertexBufferObjectManager()) {

			@Override
			public void buttonAction() {
				if (effectState) {
					buttonSound.play();
				}
				animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0,
						new IAnimationListener() {

							@Override
							public void onAnimationStarted(
									AnimatedSprite pAnimatedSprite,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFrameChanged(
									AnimatedSprite pAnimatedSprite,
									int pOldFrameIndex, int pNewFrameIndex) {

							}

							@Override
							public void onAnimationLoopFinished(
									AnimatedSprite pAnimatedSprite,
									int pRemainingLoopCount,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFinished(
									AnimatedSprite pAnimatedSprite) {
								showHelpDialog();
							}
						});
			}
		};
		helpButton.setPosition(buttonBack.getX() + 160,
				buttonBack.getY() - 67);
		mainScene.getChildByIndex(LAYER_BUTTON).attachChild(helpButton);
		mainScene.registerTouchArea(helpButton);

		ButtonSprite moreButton = new ButtonSprite(0, 0, moreRegion,
				getVertexBufferObjectManager()) {

			@Override
			public void buttonAction() {
				if (effectState) {
					buttonSound.play();
				}
				animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0,
						new IAnimationListener() {

							@Override
							public void onAnimationStarted(
									AnimatedSprite pAnimatedSprite,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFrameChanged(
									AnimatedSprite pAnimatedSprite,
									int pOldFrameIndex, int pNewFrameIndex) {

							}

							@Override
							public void onAnimationLoopFinished(
									AnimatedSprite pAnimatedSprite,
									int pRemainingLoopCount,
									int pInitialLoopCount) {

							}

							// Sends a plain-text share message through the system chooser, titled
							// with the activity title.
							@Override
							public void onAnimationFinished(
									AnimatedSprite pAnimatedSprite) {
								String shareBody = "I find a great awesome game:Gems Mission.Come play with me.\nhttps://play.google.com/store/apps/details?id=com.melravan.gemsmission";
								Intent sharingIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TITLE,
										"Share Via");
								sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
										"Play With Me");

								sharingIntent.putExtra(Intent.EXTRA_TEXT,
										shareBody);
								startActivity(Intent.createChooser(
										sharingIntent, getTitle()));
							}
						});
			}
		};
		moreButton.setPosition(buttonBack.getX() - 94,
				buttonBack.getY() - 67);
		mainScene.getChildByIndex(LAYER_BUTTON).attachChild(moreButton);
		mainScene.registerTouchArea(moreButton);

		// This instance repeats the share action of moreButton.
		ButtonSprite shareButton = new ButtonSprite(0, 0, shareRegion,
				getVertexBufferObjectManager()) {

			@Override
			public void buttonAction() {
				if (effectState) {
					buttonSound.play();
				}
				animate(new long[] { 50, 50, 50 }, new int[] { 0, 1, 0 }, 0,
						new IAnimationListener() {

							@Override
							public void onAnimationStarted(
									AnimatedSprite pAnimatedSprite,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFrameChanged(
									AnimatedSprite pAnimatedSprite,
									int pOldFrameIndex, int pNewFrameIndex) {

							}

							@Override
							public void onAnimationLoopFinished(
									AnimatedSprite pAnimatedSprite,
									int pRemainingLoopCount,
									int pInitialLoopCount) {

							}

							@Override
							public void onAnimationFinished(
									AnimatedSprite pAnimatedSprite) {
								String shareBody = "I find a great awesome game:Gems Mission.Come play with me.\nhttps://play.google.com/store/apps/details?id=com.melravan.gemsmission";
								Intent sharingIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TITLE,
										"Share Via");
								sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
										"Play With Me");

								sharingIntent.putExtra(Intent.EXTRA_TEXT,
										shareBody);
								startActivity(Intent.createChooser(
										sharingIntent, getTitle()));
							}
						});
			}
		};
	}

	/**
	 * Dialog creation and display must happen on the UI thread, since button actions run on the
	 * engine's update thread.
	 */
	private void showHelpDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final HelpDialog dialog = new HelpDialog(MainActivity.this,
						R.style.customdialog);
				dialog.show();

				// The close button is looked up after show(). Closing dismisses the dialog and
				// then plays the click sound if effects are on.
				Button closeButton = (Button) dialog.findViewById(R.id.clbutton);
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						if (effectState) {
							buttonSound.play();
						}
					}
				});
			}
		});

	}

	public void showMoreApp() {
		// Picks one of two search queries for the market URI with equal chance.
		int choice = MathUtils.random(0, 1);
		Intent i = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pub:"
						+ ((choice == 0) ? "sampleStudio" : "SampleStudio")));
		startActivity(i);
	}

	/**
	 * Both toggles act only on ACTION_DOWN and return true for every action, so each touch is
	 * consumed. Each flips its flag, swaps the icon image in its own atlas, and commits the new
	 * value to preferences.
	 */
	private void initMusicButton() {
		Sprite musicButton = new Sprite(0, 0, musicRegion,
				getVertexBufferObjectManager()) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if (effectState) {
						buttonSound.play();
					}
					musicState = !musicState;

					// Clearing and then adding a new source at (0,0) of the same atlas redraws
					// musicRegion with the other image. The new region object returned by the
					// factory is not needed.
					musicTexture.clearTextureAtlasSources();

					BitmapTextureAtlasTextureRegionFactory.createFromAsset(
							musicTexture, MainActivity.this,
							musicState ? "musicon.tex" : "musicoff.tex", 0, 0);

					SharedPreferences sharedPre = getSharedPreferences("data",
							MODE_APPEND);
					SharedPreferences.Editor edit = sharedPre.edit();
					edit.putBoolean("music", musicState);
					edit.commit();

					// Pausing rather than stopping lets play() resume the track where it left off.
					if (musicState) {
						backMusic.play();
					} else {
						backMusic.pause();
					}
				}
				return true;
			}
		};
		musicButton.setPosition(buttonBack.getX() - 94,
				buttonBack.getY() + 253);
		mainScene.getChildByIndex(LAYER_BUTTON).attachChild(musicButton);
		mainScene.registerTouchArea(musicButton);

		Sprite effectButton = new Sprite(0, 0, effectRegion,
				getVertexBufferObjectManager()) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// The click plays based on the old flag. Switching effects off still clicks,
					// and switching them on is silent.
					if (effectState) {
						buttonSound.play();
					}
					effectState = !effectState;

					effectTexture.clearTextureAtlasSources();
					BitmapTextureAtlasTextureRegionFactory.createFromAsset(
							effectTexture, MainActivity.this,
							effectState ? "effecton.tex" : "effectoff.tex", 0,
							0);

					SharedPreferences sharedPre = getSharedPreferences("data",
							MODE_APPEND);
					SharedPreferences.Editor edit = sharedPre.edit();
					edit.putBoolean("effect", effectState);
					edit.commit();
				}
				return true;
			}
		};
		effectButton.setPosition(buttonBack.getX() + 160,
				buttonBack.getY() + 253);
		mainScene.getChildByIndex(LAYER_BUTTON).attachChild(effectButton);
		mainScene.registerTouchArea(effectButton);
	}

	@Override
	public void onResumeGame() {
		super.onResumeGame();

		// Returning from a level may have saved new scores or unlocked levels, so the visible grid
		// is refreshed.
		if (currentScene == OPTION_SCENE) {
			getLevelInfos();
			arrayAdapter.notifyDataSetChanged();
		}

		// backMusic can be null if resuming happens before loadSounds has run. The isPlaying check
		// avoids restarting a track that is already playing.
		if (musicState && backMusic != null) {
			if (!backMusic.isPlaying()) {
				backMusic.play();
			}
		}

	}

	@Override
	public void onPauseGame() {

		super.onPauseGame();

		if (musicState && backMusic != null) {
			if (backMusic.isPlaying()) {
				backMusic.pause();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean processed = false;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back goes from the grid to the menu, and from the menu to the exit dialog. During a
			// pending switch (-1), the key falls through to the superclass.
			if (currentScene == OPTION_SCENE) {
				processed = true;
				if (effectState) {
					buttonSound.play();
				}
				switchScene();

			} else if (currentScene == MAIN_SCENE) {
				processed = true;
				showExitDialog();
			}
		}

		if (!processed) {
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	private void showExitDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final ExitDialog dialog = new ExitDialog(MainActivity.this,
						R.style.customdialog);
				dialog.show();
			}
		});
	}

	@Override
	protected void onSetContentView() {
		// Runs after the layout is set, so both views can be found. The grid starts hidden and the
		// GL surface visible.
		super.onSetContentView();

		currentScene = MAIN_SCENE;
		engineView = (RenderSurfaceView) findViewById(R.id.main_surface);

		optionView = (FrameLayout) findViewById(R.id.optionview);

		engineView.setVisibility(View.VISIBLE);
		optionView.setVisibility(View.GONE);

		// The grid screen reuses the menu background image, decoded directly from the asset file.
		optionView.setBackgroundDrawable(new BitmapDrawable(getBitmap()));

		mLevelList = new ArrayList<LevelInfo>();
		getLevelInfos();

		GridView levelLayout = (GridView) findViewById(R.id.gridview);
		levelLayout.setAdapter(new LevelAdapter());
		// arrayAdapter is taken back from the grid so later refreshes notify the adapter the grid
		// really uses.
		arrayAdapter = (LevelAdapter) levelLayout.getAdapter();

		levelLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				// Locked cells ignore taps. Positions are 0-based and levels 1-based: with
				// topLevel 3, positions 0 to 2 start levels 1 to 3.
				if (pos < topLevel) {
					if (effectState) {
						buttonSound.play();
					}

					Intent intent = new Intent();
					intent.putExtra("level", pos + 1);
					intent.setClass(getApplicationContext(),
							GemsMissionActivity.class);
					startActivity(intent);
				}
			}
		});

		ImageButton backButton = (ImageButton) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (effectState) {
					buttonSound.play();
				}
				switchScene();
			}
		});
	}

	/**
	 * Shows a fixed grid of 114 level cells backed by mLevelList. getCount and the list size must
	 * agree, or getView reads past the list.
	 */
	class LevelAdapter extends BaseAdapter {

		/**
		 * Indexed by LevelInfo.starNum, which getLevelInfos keeps in 0 to 3.
		 */
		private int[] imageIds = new int[] { R.drawable.star0, R.drawable.star1,
				R.drawable.star2, R.drawable.star3 };

		private LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "level.ttf");

		@Override
		public int getCount() {
			return Constant.LEVELS;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup group) {

			// Reads mLevelList before inflating, so the list must already hold at least
			// Constant.LEVELS entries.
			LevelInfo levelInfo = mLevelList.get(pos);
			LevelHolder levelHolder;

			// Recycled cells keep their LevelHolder in the view tag, which avoids repeated
			// findViewById calls. Every branch below sets visibility again, because a reused cell
			// may come from the other state.
			if (v == null) {
				levelHolder = new LevelHolder();
				v = inflater.inflate(R.layout.levelitem, group, false);
				levelHolder.image = (ImageView) v.findViewById(R.id.levelimage);
				levelHolder.levelView = (TextView) v.findViewById(R.id.level);
				levelHolder.levelView.setTypeface(typeFace);

				levelHolder.starImage = (ImageView) v
						.findViewById(R.id.starimage);

				v.setTag(levelHolder);
			} else {
				levelHolder = (LevelHolder) v.getTag();
			}

			if (pos >= topLevel) {
				levelHolder.image.setBackgroundResource(R.drawable.lock);
				levelHolder.levelView.setVisibility(View.GONE);
				levelHolder.starImage.setVisibility(View.GONE);
			} else {
				levelHolder.image.setBackgroundResource(R.drawable.unlock);
				levelHolder.levelView.setVisibility(View.VISIBLE);
				levelHolder.levelView.setText(levelInfo.level + "");
				levelHolder.starImage.setVisibility(View.VISIBLE);
				levelHolder.starImage.setBackgroundResource(imageIds[levelInfo.starNum]);
			}

			return v;
		}
	}

	private class LevelHolder {
		ImageView image;
		TextView levelView;
		ImageView starImage;
	}

	private class LevelInfo {
		int level;
		int starNum;
		int topScore;
	}

	/**
	 * The list is filled only on the first call. Later calls update the same LevelInfo objects in
	 * place, so the adapter can simply be notified.
	 */
	private void getLevelInfos() {

		if (mLevelList.size() == 0) {
			for (int i = 0; i < Constant.LEVELS; i++) {
				mLevelList.add(new LevelInfo());
			}
		}

		SharedPreferences sharedPre = getSharedPreferences("data",
				MODE_APPEND);

		for (int i = 0; i < Constant.LEVELS; i++) {
			LevelInfo levelInfo = mLevelList.get(i);
			levelInfo.level = i + 1;
			// Scores are stored per level under "best" plus the 1-based number; an unplayed level
			// reads 0.
			levelInfo.topScore = sharedPre.getInt("best" + levelInfo.level, 0);

			// star count from the best score of the level
			if (levelInfo.topScore >= Constant.STAR_THREE_SCORE) {
				levelInfo.starNum = 3;
			} else if (levelInfo.topScore >= Constant.STAR_TWO_SCORE) {
				levelInfo.starNum = 2;
			} else if (levelInfo.topScore != 0) {
				levelInfo.starNum = 1;
			} else {
				levelInfo.starNum = 0;
			}
		}

		topLevel = sharedPre.getInt("toplevel", 1);

	}

	/**
	 * The stream is closed after decoding. Open and close failures are printed, not thrown.
	 */
	private Bitmap getBitmap() {
		InputStream in = null;
		AssetManager am = getAssets();
		try {
			in = am.open("gfx/bg1.tex");
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Maps the local hour to five time-of-day buckets: 0 to 7 gives 0, 8 to 10 gives 1, 11 to 16
	 * gives 2, 17 to 19 gives 3, and 20 to 23 gives 4. For example, 18:30 gives 3.
	 */
	public static int getThemeIndex() {
		int theme = 0;
		Calendar c = Calendar.getInstance(); // 当时的日期和时间
		int hour = c.get(Calendar.HOUR_OF_DAY);

		if (hour < 8) {
			theme = 0;
		} else if (hour < 11) {
			theme = 1;
		} else if (hour < 17) {
			theme = 2;
		} else if (hour < 20) {
			theme = 3;
		} else {
			theme = 4;
		}

		return theme;
	}
}
