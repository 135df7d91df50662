/*
 * A jewel sprite that also holds an element type and a flag for whether it has reached its final
 * position.
 */
package com.melravan.gemsmission.util;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ElementJewel extends JewelSprite {
	private int elementType;
	private boolean inFinalPosition;

	public ElementJewel(float pX, float pY, float pWidth, float pHeight,
			TiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion,
				pVertexBufferObjectManager);
	}

	public void setElementType(int elementType) {
		this.elementType = elementType;
		// Unlike JewelSprite.setType, the type is used directly as the tile index with no minus
		// one, so element type 0 shows the first tile and the value must be a valid tile index of
		// the region.
		setCurrentTileIndex(elementType);
	}

	public int getElementType() {
		return elementType;
	}

	public void setInFinalPosition(boolean inFinalPosition) {
		this.inFinalPosition = inFinalPosition;
	}

	public boolean isInFinalPosition() {
		return inFinalPosition;
	}

}
