// Stand-in for the 2D engine: moves up to two values linearly over a duration, ending exactly on
// the targets; on its own (a delay) it changes nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

class ValueEntityModifier extends EntityModifier {
	private final float mDuration, mFromA, mToA, mFromB, mToB;
	private float mElapsed;

	ValueEntityModifier(float pDuration, float pFromA, float pToA, float pFromB, float pToB, IEntityModifierListener pListener) {
		super(pListener);
		mDuration = pDuration;
		mFromA = pFromA;
		mToA = pToA;
		mFromB = pFromB;
		mToB = pToB;
	}

	void apply(IEntity pItem, float pA, float pB) {
	}

	@Override
	float step(float pSeconds, IEntity pItem) {
		if (mElapsed + pSeconds >= mDuration) {
			float used = Math.max(0, mDuration - mElapsed);
			mElapsed = mDuration;
			mFinished = true;
			apply(pItem, mToA, mToB);
			return used;
		}
		mElapsed += pSeconds;
		float t = mElapsed / mDuration;
		apply(pItem, mFromA + (mToA - mFromA) * t, mFromB + (mToB - mFromB) * t);
		return pSeconds;
	}

	@Override
	public void reset() {
		super.reset();
		mElapsed = 0;
	}
}
