// Stand-in for the 2D engine: scales an entity.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class ScaleModifier extends ValueEntityModifier {
	public ScaleModifier(float pDuration, float pFromScale, float pToScale) {
		super(pDuration, pFromScale, pToScale, 0, 0, null);
	}

	@Override
	void apply(IEntity pItem, float pA, float pB) {
		pItem.setScale(pA);
	}
}
