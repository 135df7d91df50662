// Stand-in for the 2D engine: the engine's sound manager; it holds nothing.
package org.andengine.audio.sound;

public class SoundManager {
}
