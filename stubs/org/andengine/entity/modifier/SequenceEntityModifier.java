// Stand-in for the 2D engine: runs its modifiers one after another; time left over when one ends
// goes to the next.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class SequenceEntityModifier extends GroupEntityModifier {
	private int mIndex;

	public SequenceEntityModifier(IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	public SequenceEntityModifier(IEntityModifierListener pListener, IEntityModifier... pModifiers) {
		super(pListener, pModifiers);
	}

	@Override
	float step(float pSeconds, IEntity pItem) {
		float used = 0;
		while (mIndex < mModifiers.length) {
			used += mModifiers[mIndex].onUpdate(pSeconds - used, pItem);
			if (!mModifiers[mIndex].isFinished()) {
				break;
			}
			mIndex++;
		}
		mFinished = mIndex == mModifiers.length;
		return used;
	}

	@Override
	public void reset() {
		super.reset();
		mIndex = 0;
	}
}
