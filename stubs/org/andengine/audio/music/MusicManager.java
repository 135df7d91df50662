// Stand-in for the 2D engine: the engine's music manager; it holds nothing.
package org.andengine.audio.music;

public class MusicManager {
}
