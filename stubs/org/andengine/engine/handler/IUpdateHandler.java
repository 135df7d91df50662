// Stand-in for the 2D engine: something run on every update of the entity it is registered on.
package org.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
