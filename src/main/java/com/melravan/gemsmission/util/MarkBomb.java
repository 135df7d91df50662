/*
 * An animated sprite with an in-use flag and a stored type. Unlike MarkSprite, setType here only
 * records the number and leaves the shown tile unchanged, so the frame must be chosen separately.
 */
package com.melravan.gemsmission.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MarkBomb extends AnimatedSprite {
	private boolean inUse;
	private int type;

	public MarkBomb(float pX, float pY,
			ITiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}
	
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	public boolean isInUse() {
		return inUse;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

}
