/*
 * Callback receiving one movement delta along each axis.
 */
package com.brirovio.apps.foodz.design;

public interface MoveAnimationListener {
	
	public void onMove(float deltaX, float deltaY);

}
