// Stand-in for the 2D engine: repeats a modifier, endlessly or pLoopCount times (0 plays it once).
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class LoopEntityModifier extends GroupEntityModifier {
	private final int mLoopCount;
	private int mLoop;

	public LoopEntityModifier(IEntityModifier pModifier) {
		this(pModifier, -1, null);
	}

	public LoopEntityModifier(IEntityModifier pModifier, int pLoopCount, IEntityModifierListener pListener) {
		super(pListener, new IEntityModifier[] { pModifier });
		mLoopCount = pLoopCount;
	}

	@Override
	float step(float pSeconds, IEntity pItem) {
		IEntityModifier modifier = mModifiers[0];
		float used = 0, round;
		do {
			round = modifier.onUpdate(pSeconds - used, pItem);
			used += round;
			if (!modifier.isFinished()) {
				break;
			}
			if (mLoopCount >= 0 && ++mLoop >= mLoopCount) {
				mFinished = true;
				break;
			}
			modifier.reset();
		} while (round > 0 && used < pSeconds);
		return used;
	}

	@Override
	public void reset() {
		super.reset();
		mLoop = 0;
	}
}
