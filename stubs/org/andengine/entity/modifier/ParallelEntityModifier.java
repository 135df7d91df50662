// Stand-in for the 2D engine: runs its modifiers together; done when all are.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class ParallelEntityModifier extends GroupEntityModifier {
	public ParallelEntityModifier(IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	/**
	 * An empty list is accepted and finishes at once; AndEngine throws IllegalArgumentException.
	 */
	public ParallelEntityModifier(IEntityModifierListener pListener, IEntityModifier... pModifiers) {
		super(pListener, pModifiers);
	}

	@Override
	float step(float pSeconds, IEntity pItem) {
		float used = 0;
		boolean finished = true;
		for (IEntityModifier modifier : mModifiers) {
			if (!modifier.isFinished()) {
				used = Math.max(used, modifier.onUpdate(pSeconds, pItem));
			}
			finished &= modifier.isFinished();
		}
		mFinished = finished;
		return used;
	}
}
