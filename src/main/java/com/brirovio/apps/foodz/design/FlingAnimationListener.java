/*
 * Receives FlingAnimation's per-step movement, then onComplete when motion stops.
 */
package com.brirovio.apps.foodz.design;

public interface FlingAnimationListener {
	
	public void onMove(float deltaX, float deltaY);
	
	public void onComplete();

}
