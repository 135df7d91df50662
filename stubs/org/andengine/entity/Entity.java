// Stand-in for the 2D engine: a node with position, size, scale about its centre, alpha,
// visibility, children, update handlers and entity modifiers. It draws nothing.
package org.andengine.entity;

import java.util.ArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;

public class Entity implements IEntity {
	protected float mRotation, mRotationCenterX, mRotationCenterY;
	private float mX, mY, mWidth, mHeight, mScale = 1, mAlpha = 1;
	private boolean mVisible = true;
	private Entity mParent;
	private final ArrayList<Entity> mChildren = new ArrayList<>();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<>();
	private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<>();

	public Entity() {
	}

	public Entity(float pX, float pY, float pWidth, float pHeight) {
		setPosition(pX, pY);
		setWidth(pWidth);
		mHeight = pHeight;
		mRotationCenterY = pHeight / 2;
	}

	// An entity that has a parent is moved to this one.
	@Override
	public void attachChild(IEntity pEntity) {
		Entity child = (Entity) pEntity;
		child.detachSelf();
		child.mParent = this;
		mChildren.add(child);
	}

	public void detachSelf() {
		if (mParent != null) {
			mParent.mChildren.remove(this);
			mParent = null;
		}
	}

	public IEntity getChildByIndex(int pIndex) {
		return mChildren.get(pIndex);
	}

	@Override
	public void setPosition(float pX, float pY) {
		mX = pX;
		mY = pY;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public void setWidth(float pWidth) {
		mWidth = pWidth;
		mRotationCenterX = pWidth / 2;
	}

	public float getWidthScaled() {
		return mWidth * mScale;
	}

	public float getHeightScaled() {
		return mHeight * mScale;
	}

	@Override
	public void setScale(float pScale) {
		mScale = pScale;
	}

	@Override
	public void setRotation(float pRotation) {
		mRotation = pRotation;
	}

	@Override
	public void setAlpha(float pAlpha) {
		mAlpha = pAlpha;
	}

	public float getAlpha() {
		return mAlpha;
	}

	public void setVisible(boolean pVisible) {
		mVisible = pVisible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	// Colour and blending only matter for drawing, which this stand-in does not do.
	public void setColor(float pRed, float pGreen, float pBlue) {
	}

	public void setBlendFunction(int pSourceBlendFunction, int pDestinationBlendFunction) {
	}

	// Would turn the drawing matrix; never called, since nothing is drawn.
	protected void applyRotation(GLState pGLState) {
	}

	// A scene point in this entity's own unscaled coordinates (scale is about the centre).
	public float[] toLocal(float pX, float pY) {
		for (Entity parent = mParent; parent != null; parent = parent.mParent) {
			pX -= parent.mX;
			pY -= parent.mY;
		}
		return new float[] { (pX - mX - mWidth / 2) / mScale + mWidth / 2, (pY - mY - mHeight / 2) / mScale + mHeight / 2 };
	}

	public boolean contains(float pX, float pY) {
		float[] local = toLocal(pX, pY);
		return local[0] >= 0 && local[0] < mWidth && local[1] >= 0 && local[1] < mHeight;
	}

	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		return false;
	}

	public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
		mUpdateHandlers.add(pUpdateHandler);
	}

	public void unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
		mUpdateHandlers.remove(pUpdateHandler);
	}

	public void registerEntityModifier(IEntityModifier pEntityModifier) {
		mEntityModifiers.add(pEntityModifier);
	}

	public void clearEntityModifiers() {
		mEntityModifiers.clear();
	}

	// Modifiers, then update handlers, then children, visible or not. Each runs over a snapshot,
	// so callbacks may change the lists; what they remove is skipped, what they add runs next time.
	public void onUpdate(float pSecondsElapsed) {
		for (IEntityModifier modifier : new ArrayList<>(mEntityModifiers)) {
			if (mEntityModifiers.contains(modifier)) {
				modifier.onUpdate(pSecondsElapsed, this);
				if (modifier.isFinished() && modifier.isAutoUnregisterWhenFinished()) {
					mEntityModifiers.remove(modifier);
				}
			}
		}
		for (IUpdateHandler handler : new ArrayList<>(mUpdateHandlers)) {
			if (mUpdateHandlers.contains(handler)) {
				handler.onUpdate(pSecondsElapsed);
			}
		}
		for (Entity child : new ArrayList<>(mChildren)) {
			if (child.mParent == this) {
				child.onUpdate(pSecondsElapsed);
			}
		}
	}
}
