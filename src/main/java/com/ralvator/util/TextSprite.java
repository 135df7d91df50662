package com.ralvator.util;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * A number drawn with a font region whose tiles 0 to 9 are the digits. It has room for a fixed
 * count of digits in a fixed width; a number uses as many digits as it needs, centred in that
 * width or from its left edge. Longer numbers show their last digits.
 */
public class TextSprite {
	private final AnimatedSprite[] digits;
	private final float digitWidth;
	private final int width;
	private final boolean centred;
	private final Scene scene;
	private float x, y;
	private int number;

	public TextSprite(int digitCount, int width, int height, boolean centred, TiledTextureRegion font,
			Scene scene, BaseGameActivity activity) {
		this.width = width;
		this.centred = centred;
		this.scene = scene;
		digitWidth = (float) width / digitCount;
		digits = new AnimatedSprite[digitCount];
		for (int i = 0; i < digitCount; i++) {
			digits[i] = new AnimatedSprite(0, 0, digitWidth, height, font, activity.getVertexBufferObjectManager());
		}
		setNumber(0);
	}

	// Puts the digits on a layer (a child of the scene).
	public void attach(int layer) {
		attach(scene.getChildByIndex(layer));
	}

	// Puts the digits on the scene itself.
	public void attach() {
		attach(scene);
	}

	private void attach(IEntity parent) {
		for (AnimatedSprite digit : digits) {
			parent.attachChild(digit);
		}
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		layout();
	}

	public void setNumber(int number) {
		this.number = number;
		layout();
	}

	public int getNumber() {
		return number;
	}

	private void layout() {
		String text = Integer.toString(number);
		int shown = Math.min(text.length(), digits.length);
		float left = x + (centred ? (width - shown * digitWidth) / 2 : 0);
		for (int i = 0; i < digits.length; i++) {
			digits[i].setVisible(i < shown);
			if (i < shown) {
				digits[i].setCurrentTileIndex(text.charAt(text.length() - shown + i) - '0');
				digits[i].setPosition(left + i * digitWidth, y);
			}
		}
	}
}
