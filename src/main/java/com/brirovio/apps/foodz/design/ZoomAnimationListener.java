/*
 * Callbacks for each zoom step with its focus point, then completion.
 */
package com.brirovio.apps.foodz.design;

public interface ZoomAnimationListener {
	
	public void onZoom(float scaleFactor, float pointX, float pointY);
	
	public void onComplete();

}
