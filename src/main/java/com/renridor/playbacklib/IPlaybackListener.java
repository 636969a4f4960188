/*
 * Events a playback pushes to its listeners. The nine MSG_ constants, 0xa0 to 0xa8, match the nine
 * callbacks by name and in declaration order.
 */
package com.renridor.playbacklib;

public interface IPlaybackListener {
    int MSG_ON_FAILURE = 0xa0;
    int MSG_ON_SETURI = 0xa1;
    int MSG_ON_PLAYING = 0xa2;
    int MSG_ON_PAUSED = 0xa3;
    int MSG_ON_STOPPED = 0xa4;
    int MSG_ON_COMPLETION = 0xa5;
    int MSG_ON_VOLUME_CHANGEED = 0xa6;
    int MSG_ON_POSITION_CHANGED = 0xa7;
    int MSG_ON_METADATA_CHANGED = 0xa8;

    void OnFailure(String msg);

    /**
     * On SetURI
     * @param playable
     */
    void OnSetURI(IPlayable playable);
    void OnPlaying();
    void OnPaused();
    void OnStopped();
    void OnCompletion();
    void OnVolumeChanged(int volume);
    /**
     * Takes a long position and duration, whereas IPlayback.getElapsed and getDuration return int.
     */
    void OnPositionChanged(long position, long duration);
    void OnMetadataChanged(IPlayable playable);
}
