// Stand-in for the 2D engine: something that changes an item over time.
package org.andengine.util.modifier;

public interface IModifier<T> {
	// A fresh, unstarted copy with the same listeners and copied children.
	IModifier<T> deepCopy();

	// True by default: a finished modifier is then removed from its entity.
	void setAutoUnregisterWhenFinished(boolean pAutoUnregisterWhenFinished);

	boolean isAutoUnregisterWhenFinished();

	boolean isFinished();

	// Runs for up to pSecondsElapsed and returns the seconds used.
	float onUpdate(float pSecondsElapsed, T pItem);

	void reset();
}
