/*
 * Callbacks reporting a position, a scale value and a touch point.
 */
package com.brirovio.apps.foodz.design;

public interface GestureImageViewListener {
	public void onPosition(float pointX,float pointY);
	public void onScale(float scale);
	public void onTouch(float pointX,float pointY);
}
