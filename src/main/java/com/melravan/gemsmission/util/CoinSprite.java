package com.melravan.gemsmission.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The coin counter's coin, on the 8 x 6 frames of coin.tex.
 */
public class CoinSprite extends AnimatedSprite {
	private static final long FRAME_DURATION = 25;

	public CoinSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	// Spins the coin once through all its frames.
	public void animate() {
		animate(FRAME_DURATION, false, null);
	}
}
