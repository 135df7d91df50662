// Stand-in for the 2D engine: the drawing state; nothing is drawn, so these do nothing.
package org.andengine.opengl.util;

public class GLState {
	public void translateModelViewGLMatrixf(float pX, float pY, float pZ) {
	}

	public void rotateModelViewGLMatrixf(float pAngle, float pX, float pY, float pZ) {
	}
}
