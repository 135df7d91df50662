// Stand-in for the 2D engine: what all entity modifiers share; the listener hears the first
// update as the start and the update that ends the modifier as the finish.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

abstract class EntityModifier implements IEntityModifier, Cloneable {
	private final IEntityModifierListener mListener;
	private boolean mStarted, mAutoUnregister = true;
	boolean mFinished;

	EntityModifier(IEntityModifierListener pListener) {
		mListener = pListener;
	}

	// Runs for up to pSeconds, sets mFinished when done; returns the seconds used.
	abstract float step(float pSeconds, IEntity pItem);

	@Override
	public float onUpdate(float pSecondsElapsed, IEntity pItem) {
		if (mFinished) {
			return 0;
		}
		if (!mStarted) {
			mStarted = true;
			if (mListener != null) {
				mListener.onModifierStarted(this, pItem);
			}
		}
		float used = step(pSecondsElapsed, pItem);
		if (mFinished && mListener != null) {
			mListener.onModifierFinished(this, pItem);
		}
		return used;
	}

	@Override
	public IEntityModifier deepCopy() {
		try {
			EntityModifier copy = (EntityModifier) clone();
			copy.copyChildren();
			copy.reset();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	// Groups replace their children by copies here.
	void copyChildren() {
	}

	@Override
	public void reset() {
		mStarted = false;
		mFinished = false;
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public void setAutoUnregisterWhenFinished(boolean pAutoUnregisterWhenFinished) {
		mAutoUnregister = pAutoUnregisterWhenFinished;
	}

	@Override
	public boolean isAutoUnregisterWhenFinished() {
		return mAutoUnregister;
	}
}
