// Stand-in for the 2D engine: fades an entity's alpha.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class AlphaModifier extends ValueEntityModifier {
	public AlphaModifier(float pDuration, float pFromAlpha, float pToAlpha) {
		super(pDuration, pFromAlpha, pToAlpha, 0, 0, null);
	}

	@Override
	void apply(IEntity pItem, float pA, float pB) {
		pItem.setAlpha(pA);
	}
}
