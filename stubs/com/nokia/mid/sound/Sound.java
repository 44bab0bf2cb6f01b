/*
 * Stand-in for the Nokia UI API's Sound, which the phone provides. The phone's speaker is a device
 * that is not rebuilt here: this Sound keeps its state (SOUND_PLAYING from play until stop or init)
 * and tells its listener of every change, but plays nothing. Only what the game calls is here.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;
    private SoundListener listener;

    public Sound(final byte[] data, final int type) {
        init(data, type);
    }

    public void init(final byte[] data, final int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        setState(SOUND_STOPPED);
    }

    public void setGain(final int gain) {
        // Nothing is heard, so the volume changes nothing.
    }

    public void setSoundListener(final SoundListener listener) {
        this.listener = listener;
    }

    /**
     * The loop count is ignored, and the state stays SOUND_PLAYING until stop. On a Nokia phone, a
     * sound with a finite loop count stops by itself and reports SOUND_STOPPED.
     */
    public void play(final int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    public int getState() {
        return state;
    }

    private void setState(final int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.soundStateChanged(this, newState);
            }
        }
    }
}
