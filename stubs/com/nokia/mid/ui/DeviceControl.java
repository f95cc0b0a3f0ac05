package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator (Nokia UI DeviceControl), which no registry serves. The
 * emulator has no vibrator, so nothing vibrates.
 */
public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
	}
}
