/*
 * An animated sprite that carries one extra boolean, inUse, which is read and written only through
 * its getter and setter. The flag starts false and nothing here changes it, so a caller must mark
 * the sprite as taken.
 */
package com.melravan.gemsmission.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class BombSprite extends AnimatedSprite {
	private boolean inUse;

	public BombSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	/**
	 * Unlike the first constructor, this one takes an explicit width and height and needs the
	 * concrete TiledTextureRegion type rather than the interface.
	 */
	public BombSprite(float pX, float pY, float pWidth, float pHeight,
			TiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isInUse() {
		return inUse;
	}

}
