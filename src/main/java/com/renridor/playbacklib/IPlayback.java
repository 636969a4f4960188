/*
 * Contract for one playback target identified by a key. It holds an IPlaylist and a PlayShuffle
 * mode, reports a PlaybackState, elapsed time and duration, and keeps volume within settable
 * bounds. It notifies registered IPlaybackListener objects and has a dispose step.
 */
package com.renridor.playbacklib;

public interface IPlayback {
    int getMinVolume();
    int getMaxVolume();
    String getKey();
    IPlaylist getPlaylist();
    void setPlaylist(IPlaylist playlist);
    IPlayable getPlayable();
    PlaybackState getPlaybackState();
    int getElapsed();
    int getDuration();
    boolean setURI(IPlayable playable);
    boolean play();
    boolean pause();
    boolean stop();
    boolean triggerPlayPause();
    boolean equalTo(IPlayback other);
    void setActive(boolean isActive);
    boolean isActive();
    String getPlayer();
    int getVolume();

    @SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
    boolean setVolume(int volume);

    /**
     * Two seek forms: a position in milliseconds, or a position as text.
     */
    boolean seek(long posInMs);
    boolean seek(String posText);
    void setRapidVolumeUpdate(boolean isRapidVolumeUpdate);
    void setMinVolume(int minVolume);
    void setMaxVolume(int maxVolume);
    void addListener(IPlaybackListener listener);
    void removeListener(IPlaybackListener listener);
    void dispose();
    PlayShuffle getPlayShuffle();
    void setPlayShuffle(PlayShuffle playShuffle);
    /**
     * Takes the same two flags as IPlaylist.nextPlayable and PlayShuffle.getNext.
     */
    boolean next(boolean isUserTriggered, boolean isShuffleTrigger);
}
