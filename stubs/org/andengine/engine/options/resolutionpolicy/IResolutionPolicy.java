// Stand-in for the 2D engine: how the camera fills the view.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
