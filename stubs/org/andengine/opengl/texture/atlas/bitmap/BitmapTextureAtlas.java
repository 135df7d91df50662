// Stand-in for the 2D engine: a texture that images are placed on at given points. Nothing is
// uploaded or drawn; pConfig is the pixel format the texture would have.
package org.andengine.opengl.texture.atlas.bitmap;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;

public class BitmapTextureAtlas {
	public BitmapTextureAtlas(TextureManager pTextureManager, int pWidth, int pHeight, Bitmap.Config pConfig, TextureOptions pTextureOptions) {
	}

	public void load() {
	}

	public void clearTextureAtlasSources() {
	}
}
