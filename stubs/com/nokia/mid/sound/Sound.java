// Stand-in for Nokia's Sound, the phone's sound device, which no registry serves: it takes the
// sound's data and format and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int format) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
