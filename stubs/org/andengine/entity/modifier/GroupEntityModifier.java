// Stand-in for the 2D engine: a modifier made of other modifiers.
package org.andengine.entity.modifier;

abstract class GroupEntityModifier extends EntityModifier {
	IEntityModifier[] mModifiers;

	GroupEntityModifier(IEntityModifierListener pListener, IEntityModifier[] pModifiers) {
		super(pListener);
		mModifiers = pModifiers;
	}

	@Override
	void copyChildren() {
		mModifiers = mModifiers.clone();
		for (int i = 0; i < mModifiers.length; i++) {
			mModifiers[i] = mModifiers[i].deepCopy();
		}
	}

	@Override
	public void reset() {
		super.reset();
		for (IEntityModifier modifier : mModifiers) {
			modifier.reset();
		}
	}
}
