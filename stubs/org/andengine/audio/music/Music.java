// Stand-in for the 2D engine: a music track that only keeps its playing state; nothing is heard.
package org.andengine.audio.music;

public class Music {
	private boolean mPlaying;

	Music() {
	}

	public void play() {
		mPlaying = true;
	}

	public void pause() {
		mPlaying = false;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void setLooping(boolean pLooping) {
	}
}
