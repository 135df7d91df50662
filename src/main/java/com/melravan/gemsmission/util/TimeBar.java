/*
 * A sprite whose visible width can be changed at runtime, resizing both the sprite and the part of
 * its texture that it samples.
 */
package com.melravan.gemsmission.util;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Time Bar
 * */
public class TimeBar extends Sprite {

	public TimeBar(float pX, float pY, ITextureRegion pTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
	}
	
	/** Set the width of the sprite,
	 * and update texture.
	 */
	public void setBarWidth(float width) {
		// Casts to the concrete TextureRegion, so the region given to the constructor must be one.
		// Setting the texture width crops the image rather than squashing it: width 100 on a
		// 200-wide region shows the left half.
		TextureRegion texture = (TextureRegion) getTextureRegion();
		texture.setTextureWidth(width);
		setWidth(width);
		// Texture coordinates in the vertex buffer are not rebuilt by the region change alone, so
		// without this call the old crop keeps being drawn.
		this.getVertexBufferObject().onUpdateTextureCoordinates(this);
	}
}
