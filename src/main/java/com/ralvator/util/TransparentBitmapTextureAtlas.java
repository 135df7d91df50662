package com.ralvator.util;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

/**
 * A bitmap atlas with an alpha channel, so the area no image covers is transparent. The music and
 * effect icons are redrawn on it at 0,0 when toggled.
 */
public class TransparentBitmapTextureAtlas extends BitmapTextureAtlas {

	public TransparentBitmapTextureAtlas(TextureManager pTextureManager, int pWidth, int pHeight,
			TextureOptions pTextureOptions) {
		super(pTextureManager, pWidth, pHeight, Bitmap.Config.ARGB_8888, pTextureOptions);
	}
}
