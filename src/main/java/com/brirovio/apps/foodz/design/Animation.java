/*
 * Advances an animation on a view by the elapsed milliseconds; FlingAnimation returns false once
 * finished.
 */
package com.brirovio.apps.foodz.design;

public interface Animation {
	
	boolean update(GestureImageView view, long deltaTimeMillis);

}
