package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker (Nokia UI Sound), which no registry serves. It takes the tone
 * data and plays nothing.
 */
public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
