/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, the phone's tone player. The player
 * is a device that the emulator lacks, so this one takes the tune and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
