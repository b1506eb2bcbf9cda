/*
 * Turns a fling velocity into per-step moves. Each update converts the current velocity into a
 * distance over the elapsed time, then decays the velocity by factor. The listener gets every
 * move, plus onComplete on the step where motion stops. The return value tells the caller whether
 * to call again.
 */
package com.brirovio.apps.foodz.design;

public class FlingAnimation implements Animation {
	
	private float velocityX;
	
	private float velocityY;
	
	private float factor = 0.95f;
	
	private float threshold = 10.0f;
	
	private FlingAnimationListener listener;

	public boolean update(GestureImageView view, long deltaTimeMillis) {
		// With 16 ms elapsed and velocityX 1000, deltaX is 1000 × 0.016 = 16.
		float deltaTimeSeconds = deltaTimeMillis / 1000f;
	      
      float deltaX = velocityX * deltaTimeSeconds;
      float deltaY = velocityY * deltaTimeSeconds;
      
      // Decay is applied per call, not per second, so the same fling slows sooner at a higher call
      // rate. The first step still uses the full velocity that was set.
      velocityX = velocityX * factor;
      velocityY = velocityY * factor;
      // Either axis above the threshold keeps the fling going. Starting from 1000 with factor
      // 0.95, the velocity falls below 10 after 90 calls.
      boolean moving = Math.abs(velocityX) > threshold || Math.abs(velocityY) > threshold;
      
      if (listener != null) {
      	listener.onMove(deltaX, deltaY);
      	if (!moving) {
        		listener.onComplete();
        	}
      }
      
      return moving;
	}
	
	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}
	
	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}
	
	public void setFactor(float factor) {
		this.factor = factor;
	}
	
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}

}
