// Stand-in for the 2D engine: the root entity. A touch goes to the child scene first, then to the
// touch areas (last registered first), then to the scene touch listener; the first to return true
// takes it. The child scene is updated along with this one.
package org.andengine.entity.scene;

import java.util.ArrayList;

import org.andengine.entity.Entity;
import org.andengine.input.touch.TouchEvent;

public class Scene extends Entity {
	private final ArrayList<Entity> mTouchAreas = new ArrayList<>();
	private IOnSceneTouchListener mOnSceneTouchListener;
	private boolean mTouchAreaBinding;
	private Entity mBoundTouchArea;
	private Scene mChildScene;

	public void registerTouchArea(Entity pTouchArea) {
		mTouchAreas.add(pTouchArea);
	}

	public void setOnSceneTouchListener(IOnSceneTouchListener pOnSceneTouchListener) {
		mOnSceneTouchListener = pOnSceneTouchListener;
	}

	// When on, the moves and the up of a gesture go to the area that took its down.
	public void setTouchAreaBindingOnActionDownEnabled(boolean pTouchAreaBinding) {
		mTouchAreaBinding = pTouchAreaBinding;
	}

	// Nothing is drawn, so there is no background to turn off.
	public void setBackgroundEnabled(boolean pEnabled) {
	}

	public void setChildScene(Scene pChildScene) {
		mChildScene = pChildScene;
	}

	public void clearChildScene() {
		mChildScene = null;
	}

	public boolean hasChildScene() {
		return mChildScene != null;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		if (mChildScene != null) {
			mChildScene.onUpdate(pSecondsElapsed);
		}
	}

	public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
		if (mChildScene != null && mChildScene.onSceneTouchEvent(pSceneTouchEvent)) {
			return true;
		}
		float x = pSceneTouchEvent.getX();
		float y = pSceneTouchEvent.getY();
		int action = pSceneTouchEvent.getAction();
		Entity bound = action == TouchEvent.ACTION_DOWN ? null : mBoundTouchArea;
		if (action != TouchEvent.ACTION_MOVE) {
			mBoundTouchArea = null;
		}
		if (bound != null) {
			// A bound gesture skips the other areas.
			float[] local = bound.toLocal(x, y);
			if (bound.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
				return true;
			}
		} else {
			ArrayList<Entity> areas = new ArrayList<>(mTouchAreas);
			for (int i = areas.size() - 1; i >= 0; i--) {
				Entity area = areas.get(i);
				float[] local = area.toLocal(x, y);
				if (area.contains(x, y) && area.onAreaTouched(pSceneTouchEvent, local[0], local[1])) {
					if (mTouchAreaBinding && action == TouchEvent.ACTION_DOWN) {
						mBoundTouchArea = area;
					}
					return true;
				}
			}
		}
		return mOnSceneTouchListener != null && mOnSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
	}
}
