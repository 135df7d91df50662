// Stand-in for the 2D engine: an image that goes into a bitmap atlas.
package org.andengine.opengl.texture.atlas.bitmap.source;

public interface IBitmapTextureAtlasSource {
}
