// Stand-in for the 2D engine: calls its callback once, when its time has passed.
package org.andengine.engine.handler.timer;

import org.andengine.engine.handler.IUpdateHandler;

public class TimerHandler implements IUpdateHandler {
	private final float mSeconds;
	private final ITimerCallback mCallback;
	private float mElapsed;
	private boolean mFired;

	public TimerHandler(float pSeconds, ITimerCallback pCallback) {
		mSeconds = pSeconds;
		mCallback = pCallback;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if (!mFired) {
			mElapsed += pSecondsElapsed;
			if (mElapsed >= mSeconds) {
				mFired = true;
				mCallback.onTimePassed(this);
			}
		}
	}

	@Override
	public void reset() {
		mElapsed = 0;
		mFired = false;
	}
}
