/*
 * Callback contract reporting pan and tilt values, release, and return to center.
 */
package com.prinotra.mtask.joystick;

interface JoystickMovedListener {
	public void OnMoved(int pan, int tilt);

	public void OnReleased();

	public void OnReturnedToCenter();
};
