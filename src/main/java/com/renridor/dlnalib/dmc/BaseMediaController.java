/*
 * Abstract base for playback controllers that keeps the state they share: playlist, shuffle mode,
 * current playable, elapsed time, duration, volume bounds, an active flag, the playback state and
 * a list of listeners. Subclasses override the command methods and call the base version first,
 * which marks the controller active (except stop) and returns false. The fire methods update
 * playbackState where an event implies a state, then notify every listener while holding
 * listenersLock. The constructor registers the controller as its own first listener, so its own On
 * callbacks run before those of listeners added later.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaybackListener;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;
import com.renridor.playbacklib.PlaylistImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseMediaController implements IPlayback, IPlaybackListener {
    /**
     * Guarded by listenersLock for every add, remove and notification loop; events are delivered
     * in registration order.
     */
    protected List<IPlaybackListener> listeners = new ArrayList<IPlaybackListener>();
    protected final Object listenersLock = new Object();
    protected int elapsed = 0;
    protected int duration = 0;
    /**
     * Volume bounds default to 0..100; the setters store any value and do not check that min stays
     * below max.
     */
    protected int minVolume = 0;
    protected int maxVolume = 100;
    protected boolean rapidVolumeUpdate = false;
    /**
     * False after construction; the command methods (except stop) set it to true.
     */
    protected boolean isActive;
    protected IPlayable currentPlayable;

    /**
     * addListener(this) runs last, after playlist and state exist, so the controller receives its
     * own events from the first fire call on.
     */
    public BaseMediaController(PlayShuffle shuffle, List<IPlayable> items) {
        this.playShuffle = shuffle;
        this.playlist = new PlaylistImpl(shuffle, items);
        this.playbackState = PlaybackState.getDefault();
        this.isActive = false;
        addListener(this);
    }

    /**
     * Chains to the main constructor with the default shuffle mode and an empty item list.
     */
    public BaseMediaController() {
        this(PlayShuffle.getDefault());
    }

    public BaseMediaController(PlayShuffle shuffle) {
        this(shuffle, new ArrayList<>());
    }

    // playlist
    protected IPlaylist playlist;

    public IPlaylist getPlaylist() {
        return playlist;
    }

    /**
     * Pushes the controller's current shuffle mode into the new list so the two agree; a null list
     * throws NullPointerException here.
     */
    public void setPlaylist(IPlaylist list) {
        this.playlist = list;
        this.playlist.setPlayShuffle(this.playShuffle);
    }

    // shuffle
    protected PlayShuffle playShuffle;

    public PlayShuffle getPlayShuffle() {
        return playShuffle;
    }

    /**
     * Keeps the playlist's shuffle mode in step with the controller's field; both must change
     * together.
     */
    public void setPlayShuffle(PlayShuffle shuffle) {
        this.playShuffle = shuffle;
        this.playlist.setPlayShuffle(shuffle);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Two controllers are equal when their getKey values match, whatever object they are; a null
     * key on this side throws NullPointerException.
     */
    public boolean equalTo(IPlayback playback) {
        return getKey().equals(playback.getKey());
    }
    
    protected PlaybackState playbackState;

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public IPlayable getPlayable() {
        return this.currentPlayable;
    }

    public int getElapsed() {
        return elapsed;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Only records the playable and marks the controller active; the subclass override loads the
     * media and returns its own result.
     */
    public boolean setURI(IPlayable playable) {
        // means the playable will be played on the playback
        // calling methods implemented in sub-classes
        setActive(true);
        currentPlayable = playable;
        return false;
    }

    public boolean play() {
        setActive(true);
        return false;
    }

    public boolean pause() {
        setActive(true);
        return false;
    }

    /**
     * Unlike the other commands, stop leaves isActive unchanged.
     */
    public boolean stop() {
        return false;
    }

    public boolean triggerPlayPause() {
        setActive(true);
        return false;
    }

    public boolean next(boolean isNext, boolean fromUser) {
        setActive(true);
        return false;
    }

    public void addListener(IPlaybackListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    public void removeListener(IPlaybackListener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    // listener interface

    public void OnMetadataChanged(IPlayable playable) {
        // A null playable is ignored; otherwise elapsed restarts at 0 and the duration comes from
        // the new playable.
        if (playable != null) {
            this.elapsed = 0;
            this.duration = playable.getDuration();
            this.currentPlayable = playable;
        }
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getMinVolume() {
        return minVolume;
    }

    public void setMaxVolume(int max) {
        maxVolume = max;
    }

    public void setMinVolume(int min) {
        minVolume = min;
    }

    public void setRapidVolumeUpdate(boolean rapidVolumeUpdate) {
        this.rapidVolumeUpdate = rapidVolumeUpdate;
    }

    /**
     * Failure notification leaves playbackState unchanged.
     */
    protected void fireOnFailure(String message) {
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnFailure(message);
            }
        }
    }

    /**
     * The state is set to STOPPED before listeners run, so any listener calling getPlaybackState
     * already sees the new state; the other state-setting fire methods follow the same order.
     */
    protected void fireOnSetURI(IPlayable playable) {
        this.playbackState = PlaybackState.STOPPED;
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnSetURI(playable);
            }
        }
    }

    protected void fireOnPlaying() {
        this.playbackState = PlaybackState.PLAYING;
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnPlaying();
            }
        }
    }

    protected void fireOnPaused() {
        this.playbackState = PlaybackState.PAUSED;
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnPaused();
            }
        }
    }

    protected void fireOnStopped() {
        this.playbackState = PlaybackState.STOPPED;
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnStopped();
            }
        }
    }

    /**
     * Volume, position, completion and metadata events only notify listeners and do not change
     * playbackState.
     */
    protected void fireOnVolumeChanged(int newVolume) {
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnVolumeChanged(newVolume);
            }
        }
    }

    protected void fireOnPositionChanged(long elapsedInSeconds, long durationInSeconds) {
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnPositionChanged(elapsedInSeconds, durationInSeconds);
            }
        }
    }

    protected void fireOnCompletion() {
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnCompletion();
            }
        }
    }

    protected void fireOnMetadataChanged(IPlayable playable) {
        synchronized (listenersLock) {
            Iterator<IPlaybackListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                IPlaybackListener listener = iter.next();
                listener.OnMetadataChanged(playable);
            }
        }
    }
}
