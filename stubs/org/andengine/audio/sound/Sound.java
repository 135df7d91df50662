// Stand-in for the 2D engine: a sound effect; playing it does nothing.
package org.andengine.audio.sound;

public class Sound {
	Sound() {
	}

	public void play() {
	}
}
