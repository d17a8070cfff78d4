/* Plain stand-in for the Nokia UI API com.nokia.mid.sound.Sound: keeps its data and a playing flag, makes no sound. */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Only sets the flag, while the real Sound plays audio.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
