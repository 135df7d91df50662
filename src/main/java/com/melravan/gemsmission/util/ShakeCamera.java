package com.melravan.gemsmission.util;

import java.util.Random;

import org.andengine.engine.camera.Camera;

/**
 * A camera that can shake: each update of a shake moves its centre randomly by up to the
 * intensity, and the end of the shake puts the centre back where it was.
 */
public class ShakeCamera extends Camera {
	private final Random rand = new Random();
	private boolean shaking;
	private float duration, intensity, elapsed;
	private float centerX, centerY;

	public ShakeCamera(float pX, float pY, float pWidth, float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	// A shake during a shake restarts the time but keeps the original centre.
	public void shake(float duration, float intensity) {
		if (!shaking) {
			shaking = true;
			centerX = getCenterX();
			centerY = getCenterY();
		}
		this.duration = duration;
		this.intensity = intensity;
		elapsed = 0;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		if (shaking) {
			elapsed += pSecondsElapsed;
			if (elapsed < duration) {
				setCenter(centerX + (rand.nextFloat() * 2 - 1) * intensity, centerY + (rand.nextFloat() * 2 - 1) * intensity);
			} else {
				shaking = false;
				setCenter(centerX, centerY);
			}
		}
	}
}
