// Stand-in for the 2D engine: the view the game would be drawn in. It draws nothing; its touches
// go to the engine's scene in camera units.
package org.andengine.opengl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.input.touch.TouchEvent;

public class RenderSurfaceView extends View {
	private Engine mEngine;

	public RenderSurfaceView(Context pContext) {
		super(pContext);
	}

	public RenderSurfaceView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setEngine(Engine pEngine) {
		mEngine = pEngine;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (mEngine == null) {
			return false;
		}
		// View pixels to camera units; raw values while the view has no size yet.
		Camera camera = mEngine.getCamera();
		float x = getWidth() > 0 ? pEvent.getX() * camera.getWidth() / getWidth() : pEvent.getX();
		float y = getHeight() > 0 ? pEvent.getY() * camera.getHeight() / getHeight() : pEvent.getY();
		mEngine.onTouch(new TouchEvent(pEvent.getActionMasked(), x, y));
		return true;
	}
}
