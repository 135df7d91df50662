// Stand-in for the 2D engine: the engine's vertex buffer manager; it holds nothing.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
