/*
 * An animated mark sprite with an in-use flag and a type that also selects which tile is
 * displayed.
 */
package com.melravan.gemsmission.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MarkSprite extends AnimatedSprite {
	private boolean inUse;
	private int type;

	public MarkSprite(float pX, float pY, float pWidth, float pHeight,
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
	
	public void setType(int type) {
		this.type = type;
		// Type is one-based: type 1 shows tile 0 and type 3 shows tile 2, while a type of 0 would
		// request tile -1.
		setCurrentTileIndex(this.type - 1);
	}
	
	public int getType() {
		return type;
	}

}
