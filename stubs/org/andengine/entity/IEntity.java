// Stand-in for the 2D engine: the entity calls made through this type (by callers and modifiers).
package org.andengine.entity;

public interface IEntity {
	void attachChild(IEntity pEntity);

	void setPosition(float pX, float pY);

	void setAlpha(float pAlpha);

	void setScale(float pScale);

	void setRotation(float pRotation);
}
