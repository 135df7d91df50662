// Stand-in for the 2D engine: an entity showing a texture region, sized from it unless told.
package org.andengine.entity.sprite;

import org.andengine.entity.Entity;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Sprite extends Entity {
	// Nothing is drawn, so there are no texture coordinates to update.
	private static final IVertexBufferObject VERTEX_BUFFER_OBJECT = pSprite -> {
	};

	private final ITextureRegion mTextureRegion;

	public Sprite(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight(), pTextureRegion, pVertexBufferObjectManager);
	}

	public Sprite(float pX, float pY, float pWidth, float pHeight, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight);
		mTextureRegion = pTextureRegion;
	}

	public ITextureRegion getTextureRegion() {
		return mTextureRegion;
	}

	public IVertexBufferObject getVertexBufferObject() {
		return VERTEX_BUFFER_OBJECT;
	}

	public interface IVertexBufferObject {
		void onUpdateTextureCoordinates(Sprite pSprite);
	}
}
