// Stand-in for the 2D engine: the screen orientation (the manifest fixes it here).
package org.andengine.engine.options;

public enum ScreenOrientation {
	PORTRAIT_FIXED
}
