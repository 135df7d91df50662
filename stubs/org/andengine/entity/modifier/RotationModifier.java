// Stand-in for the 2D engine: turns an entity (degrees).
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class RotationModifier extends ValueEntityModifier {
	public RotationModifier(float pDuration, float pFromRotation, float pToRotation) {
		super(pDuration, pFromRotation, pToRotation, 0, 0, null);
	}

	@Override
	void apply(IEntity pItem, float pA, float pB) {
		pItem.setRotation(pA);
	}
}
