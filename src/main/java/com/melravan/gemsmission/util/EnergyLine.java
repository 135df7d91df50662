/*
 * A drawn line that also stores an energy amount, clamped so it is never below zero.
 */
package com.melravan.gemsmission.util;

import org.andengine.entity.primitive.Line;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class EnergyLine extends Line {
	
	private float energyNum;

	public EnergyLine(float pX1, float pY1, float pX2, float pY2,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1, pX2, pY2, pVertexBufferObjectManager);
	}
	
	public void setEnergyNum(float energyNum) {
		this.energyNum = energyNum;
		// A negative input is replaced by 0, so -3.5 is stored as 0; there is no upper bound.
		if (this.energyNum < 0) {
			this.energyNum = 0f;
		}
	}
	
	public float getEnergyNum() {
		return energyNum;
	}

}
