// Stand-in for the 2D engine: a texture that images are placed on at given points. Nothing is
// uploaded or drawn; it keeps the names of the images placed on it. pConfig is the pixel format
// the texture would have.
package org.andengine.opengl.texture.atlas.bitmap;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;

public class BitmapTextureAtlas {
	private final ArrayList<String> mSources = new ArrayList<>();

	public BitmapTextureAtlas(TextureManager pTextureManager, int pWidth, int pHeight, Bitmap.Config pConfig, TextureOptions pTextureOptions) {
	}

	public void load() {
	}

	void addTextureAtlasSource(String pAssetPath) {
		mSources.add(pAssetPath);
	}

	public void clearTextureAtlasSources() {
		mSources.clear();
	}
}
