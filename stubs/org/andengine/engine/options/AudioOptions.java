// Stand-in for the 2D engine: audio switches; sound and music always work here.
package org.andengine.engine.options;

public class AudioOptions {
	public AudioOptions setNeedsSound(boolean pNeedsSound) {
		return this;
	}

	public AudioOptions setNeedsMusic(boolean pNeedsMusic) {
		return this;
	}
}
