// Stand-in for the 2D engine: the engine's texture manager; it holds nothing.
package org.andengine.opengl.texture;

public class TextureManager {
}
