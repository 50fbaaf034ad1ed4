/*
 * Stand-in for Nokia's sound API class com.nokia.mid.sound.Sound, which no registry serves: it
 * stands for the phone's sound device and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;

    public Sound(byte[] data, int format) {
        init(data, format);
    }

    public void init(byte[] data, int format) {
    }

    /**
     * Empty body: the device's class plays the sound, but this one makes none.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
