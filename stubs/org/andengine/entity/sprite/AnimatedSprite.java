// Stand-in for the 2D engine: a sprite on a tiled region that shows one tile and can step
// through tiles over time.
package org.andengine.entity.sprite;

import java.util.Arrays;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Extends Sprite here, whereas the engine's AnimatedSprite extends TiledSprite.
 */
public class AnimatedSprite extends Sprite {
	private final int mTileCount;
	private int mTileIndex;
	private boolean mRunning;
	private long[] mDurations;
	private int[] mFrames;
	private int mFrame, mLoopsLeft, mLoopCount;
	private float mFrameMillis;
	private IAnimationListener mListener;

	public AnimatedSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
		mTileCount = pTiledTextureRegion.getTileCount();
	}

	public AnimatedSprite(float pX, float pY, float pWidth, float pHeight, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
		mTileCount = pTiledTextureRegion.getTileCount();
	}

	/**
	 * Only stores the index in this stub; the engine's version also moves the sprite's texture
	 * coordinates to that tile.
	 */
	public void setCurrentTileIndex(int pTileIndex) {
		mTileIndex = pTileIndex;
	}

	public boolean isAnimationRunning() {
		return mRunning;
	}

	// Stops without telling the listener.
	public void stopAnimation(int pTileIndex) {
		mRunning = false;
		mTileIndex = pTileIndex;
	}

	// All tiles, looping forever.
	public void animate(long pFrameDuration) {
		animate(pFrameDuration, true, null);
	}

	public void animate(long pFrameDuration, boolean pLoop, IAnimationListener pListener) {
		long[] durations = new long[mTileCount];
		Arrays.fill(durations, pFrameDuration);
		animate(durations, null, pLoop ? -1 : 0, pListener);
	}

	// Shows pFrames (all tiles when null) for pDurations ms each; pLoopCount is how many times it
	// repeats after the first play, -1 for ever. A new animation replaces a running one.
	public void animate(long[] pDurations, int[] pFrames, int pLoopCount, IAnimationListener pListener) {
		mDurations = pDurations;
		mFrames = pFrames;
		mLoopsLeft = mLoopCount = pLoopCount;
		mListener = pListener;
		mFrame = 0;
		mFrameMillis = 0;
		mRunning = true;
		mTileIndex = tile(0);
		if (pListener != null) {
			pListener.onAnimationStarted(this, pLoopCount);
		}
	}

	private int tile(int pFrame) {
		return mFrames == null ? pFrame : mFrames[pFrame];
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		if (!mRunning) {
			return;
		}
		mFrameMillis += pSecondsElapsed * 1000;
		while (mRunning && mFrameMillis >= mDurations[mFrame]) {
			mFrameMillis -= mDurations[mFrame];
			int old = mFrame;
			if (++mFrame == mDurations.length) {
				if (mLoopsLeft == 0) {
					mFrame = old;
					mRunning = false;
					if (mListener != null) {
						mListener.onAnimationFinished(this);
					}
					return;
				}
				if (mLoopsLeft > 0) {
					mLoopsLeft--;
				}
				mFrame = 0;
				if (mListener != null) {
					mListener.onAnimationLoopFinished(this, mLoopsLeft, mLoopCount);
				}
			}
			mTileIndex = tile(mFrame);
			if (mListener != null) {
				mListener.onAnimationFrameChanged(this, old, mFrame);
			}
		}
	}

	public interface IAnimationListener {
		void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);

		void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);

		void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);

		void onAnimationFinished(AnimatedSprite pAnimatedSprite);
	}
}
