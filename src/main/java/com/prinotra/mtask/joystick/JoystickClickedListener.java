/*
 * Callback contract for a press, signalled by OnClicked, and its later release.
 */
package com.prinotra.mtask.joystick;

interface JoystickClickedListener {
	public void OnClicked();

	public void OnReleased();

}
