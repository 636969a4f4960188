/*
 * Playback states, where CUSTOM carries any state name the enum does not list.
 */
package com.renridor.playbacklib;

public enum PlaybackState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED,
    INITIAL,
    CUSTOM;

    String value;

    PlaybackState() {
        value = name();
    }

    public String getValue() {
        return value;
    }

    public PlaybackState setValue(String value) {
        this.value = value;
        return this;
    }

    public @SuppressWarnings("WeakerAccess")
    static PlaybackState getDefault() {
        return INITIAL;
    }

    public static PlaybackState valueOrCustomOf(String name) {
        PlaybackState playbackState;

        try {
            playbackState = PlaybackState.valueOf(name);
        } catch(IllegalArgumentException e) {
            // CUSTOM is a single shared constant, so each unknown name, for example "NO_MEDIA",
            // replaces the value seen by every holder of CUSTOM. A null name throws
            // NullPointerException from valueOf instead.
            playbackState = PlaybackState.CUSTOM.setValue(name);
        }

        return playbackState;
    }

}
