// Stand-in for the 2D engine: waits, changing nothing.
package org.andengine.entity.modifier;

public class DelayModifier extends ValueEntityModifier {
	public DelayModifier(float pDuration) {
		super(pDuration, 0, 0, 0, 0, null);
	}
}
