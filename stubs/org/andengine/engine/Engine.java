// Stand-in for the 2D engine: while started it ticks on the main looper every 1/60 s, running the
// queued update runnables, then the camera, then the scene. It draws nothing.
package org.andengine.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {
	private static final long TICK_MILLIS = 1000 / 60;

	private final Camera mCamera;
	private final TextureManager mTextureManager = new TextureManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final MusicManager mMusicManager = new MusicManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final ArrayList<Runnable> mUpdateRunnables = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTick = this::onTick;
	private Scene mScene;
	private boolean mRunning;
	private long mLastTick;

	public Engine(EngineOptions pEngineOptions) {
		mCamera = pEngineOptions.getCamera();
	}

	public Camera getCamera() {
		return mCamera;
	}

	public void setScene(Scene pScene) {
		mScene = pScene;
	}

	public TextureManager getTextureManager() {
		return mTextureManager;
	}

	public SoundManager getSoundManager() {
		return mSoundManager;
	}

	public MusicManager getMusicManager() {
		return mMusicManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return mVertexBufferObjectManager;
	}

	// Runs at the start of the next tick.
	public void runOnUpdateThread(Runnable pRunnable) {
		mUpdateRunnables.add(pRunnable);
	}

	public void onTouch(TouchEvent pTouchEvent) {
		if (mScene != null) {
			mScene.onSceneTouchEvent(pTouchEvent);
		}
	}

	public void start() {
		if (!mRunning) {
			mRunning = true;
			mLastTick = SystemClock.uptimeMillis();
			mHandler.postDelayed(mTick, TICK_MILLIS);
		}
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mTick);
	}

	private void onTick() {
		long now = SystemClock.uptimeMillis();
		float seconds = (now - mLastTick) / 1000f;
		mLastTick = now;

		// Runnables queued while these run wait for the next tick.
		ArrayList<Runnable> runnables = new ArrayList<>(mUpdateRunnables);
		mUpdateRunnables.clear();
		for (Runnable runnable : runnables) {
			runnable.run();
		}
		mCamera.onUpdate(seconds);
		if (mScene != null) {
			mScene.onUpdate(seconds);
		}
		// An update may have paused the activity, which stops the engine.
		if (mRunning) {
			mHandler.postDelayed(mTick, TICK_MILLIS);
		}
	}
}
