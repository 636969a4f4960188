/*
 * Plays playables on the local device through Android's MediaPlayer and reports each step through
 * the inherited fire methods. setURI resets the player, sets the data source and starts
 * asynchronous preparation; the prepared listener then starts playback and fires OnPlaying. play,
 * pause, stop and seek act only from the states recorded in playbackState. A background thread
 * polls the player every second, updating elapsed and duration and firing position events while it
 * plays and the controller is active. On completion, the controller (its own listener) advances to
 * the next playlist item; dispose ends polling, drops listeners and releases the player.
 */
package com.renridor.dlnalib.dmc;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.renridor.dlnalib.LogUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.ModelUtil;

/*
 * 控制Android媒体播放
 */
public class MediaPlayerController extends BaseMediaController {
    /**
     * Serves as log tag, controller key and player name.
     */
    public static final String TAG = MediaPlayerController.class.getSimpleName();
    /**
     * Milliseconds the polling thread sleeps between checks.
     */
    private static final int UPDATE_INTERVAL = 1000;

    /**
     * Volatile so the polling thread sees the false written by dispose and leaves its loop.
     */
    private volatile boolean isRunning;
    private Thread updatePositionThread;
    private MediaPlayer mediaPlayer;
    /**
     * Completion is forwarded only while active, so an inactive controller does not advance the
     * playlist on its own.
     */
    private final MediaPlayer.OnCompletionListener mediaOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (isActive)
                fireOnCompletion();
        }
    };
    /**
     * Returning false tells MediaPlayer the error was not handled, so it calls the completion
     * listener next, which can move on to the next item.
     */
    private MediaPlayer.OnErrorListener mediaOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                LogUtil.e(TAG, "Media Error, Server Died " + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                LogUtil.e(TAG, "Media Error, Error Unknown " + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
                LogUtil.e(TAG, "Media Error, IO " + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                LogUtil.e(TAG, "Media Error, Mal Formed " + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                LogUtil.e(TAG, "Media Error, Not valid for progressive playback " + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                LogUtil.e(TAG, "Media Error, Timed out " + extra);
            } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                LogUtil.e(TAG, "Media Error, Unsupported " + extra);
            }
            return false;
        }
    };
    /**
     * Called once prepareAsync finishes; starting here means playback begins as soon as the source
     * is ready, and fireOnPlaying moves the state to PLAYING.
     */
    private MediaPlayer.OnPreparedListener mediaOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            fireOnPlaying();
        }
    };

    public MediaPlayerController(PlayShuffle shuffle, List<IPlayable> items) {
        super(shuffle, items);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(mediaOnCompletionListener);
        mediaPlayer.setOnErrorListener(mediaOnErrorListener);
        mediaPlayer.setOnPreparedListener(mediaOnPreparedListener);
        // Overrides the false set by the base constructor, so a new local controller starts
        // active.
        isActive = true;
        isRunning = true;

        // The thread is started last, after the player and listeners exist, and polls until
        // dispose clears isRunning.
        updatePositionThread = new Thread(new UpdatePosition());
        updatePositionThread.start();
    }

    public MediaPlayerController() {
        this(PlayShuffle.getDefault());
    }

    public MediaPlayerController(PlayShuffle shuffle) {
        this(shuffle, new ArrayList<>());
    }

    @Override
    public void setActive(boolean active) {
        // pause() marks the controller active, so it runs before the new value is set.
        if (!active)
            pause();
        super.setActive(active);
    }

    @Override
    public String getKey() {
        return TAG;
    }

    @Override
    public PlaybackState getPlaybackState() {
        return super.getPlaybackState();
    }

    /**
     * Returns true once preparation has started, not when playback begins. A null playable or
     * empty URI returns false without touching the player, though the base call has already stored
     * the playable and marked the controller active.
     */
    @Override
    public boolean setURI(IPlayable playable) {
        super.setURI(playable);
        boolean result = false;
        try {
            if (playable != null) {
                String url = playable.getURI();
                LogUtil.i(TAG, url);
                if (!"".equals(url)) {
                    // Firing first sets the state to STOPPED and, through OnSetURI, resets elapsed
                    // and duration before the player is reset for the new source.
                    fireOnSetURI(playable);
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepareAsync();
                    result = true;
                }
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "play on local failed, illegal url");
            fireOnFailure(e.getMessage());
        } catch (SecurityException e) {
            LogUtil.e(TAG, "play on local failed, security issue");
            fireOnFailure(e.getMessage());
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "play on local failed, illegal device state");
            fireOnFailure(e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, "play on local failed, io exception");
            fireOnFailure(e.getMessage());
        }
        return result;
    }

    /**
     * Only resumes from PAUSED; from STOPPED it returns false, and playback must restart through
     * setURI or triggerPlayPause.
     */
    @Override
    public boolean play() {
        super.play();
        try {
            if (playbackState.equals(PlaybackState.PAUSED)) {
                mediaPlayer.start();
                fireOnPlaying();
                return true;
            }
        } catch (IllegalStateException e) {
            fireOnFailure(e.getMessage());
        }
        return false;
    }

    /**
     * Only acts from PLAYING; in any other state it returns false without calling the player.
     */
    @Override
    public boolean pause() {
        super.pause();
        try {
            if (playbackState.equals(PlaybackState.PLAYING)) {
                mediaPlayer.pause();
                fireOnPaused();
                return true;
            }
        } catch (IllegalStateException e) {
            fireOnFailure(e.getMessage());
        }
        return false;
    }

    /**
     * After MediaPlayer.stop the player must be prepared again, which setURI does through reset
     * and prepareAsync.
     */
    @Override
    public boolean stop() {
        super.stop();
        try {
            if (playbackState.equals(PlaybackState.PLAYING) || playbackState.equals(PlaybackState.PAUSED)) {
                mediaPlayer.stop();
                fireOnStopped();
                return true;
            }
        } catch (IllegalStateException e) {
            fireOnFailure(e.getMessage());
        }
        return false;
    }

    @Override
    public boolean triggerPlayPause() {
        super.triggerPlayPause();
        // Example: PLAYING calls pause, PAUSED calls play, and STOPPED reloads the current
        // playable through setURI, or returns false when no playable has been set.
        return playbackState.equals(PlaybackState.PLAYING) ? pause() : playbackState.equals(PlaybackState.PAUSED) ? play() : getPlayable() == null ? false : setURI(getPlayable());
    }

    @Override
    public boolean next(boolean isNext, boolean fromUser) {
        super.next(isNext, fromUser);
        // The playlist picks the item and applies the shuffle mode; null means there is no item to
        // move to, and the method returns false.
        IPlayable next = playlist.nextPlayable(isNext, fromUser);
        return next == null ? false : setURI(next);
    }

    @Override
    public boolean seek(String position) {
        // ModelUtil.fromTimeString turns a time string into seconds, for example "00:01:30" into
        // 90.
        return seek(ModelUtil.fromTimeString(position));
    }

    @Override
    public boolean seek(long positionInSeconds) {
        try {
            if (playbackState.equals(PlaybackState.PLAYING) || playbackState.equals(PlaybackState.PAUSED)) {
                // Seconds become milliseconds for MediaPlayer, for example 90 becomes 90000;
                // seeking is refused unless media is loaded and playing or paused.
                mediaPlayer.seekTo((int) (positionInSeconds * 1000));// seconds to milliseconds
                return true;
            }
        } catch (IllegalStateException e) {
            fireOnFailure(e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setVolume(int percent) {
        return false;
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public String getPlayer() {
        return TAG;
    }

    @Override
    public void dispose() {
        // Errors during release are swallowed so dispose never throws. Listeners are cleared under
        // listenersLock, as the polling thread may be firing to them.
        try {
            this.isRunning = false;
            synchronized (listenersLock) {
                listeners.clear();
            }
            // Released after the listeners are cleared, so polling errors after this point reach
            // no listener.
            mediaPlayer.release();
        } catch (Throwable e) {
        }
    }

    @Override
    public void OnFailure(String description) {
    }

    @Override
    public void OnSetURI(IPlayable playable) {
        // Called through fireOnSetURI, which setURI only reaches with a non-null playable.
        this.elapsed = 0;
        this.duration = playable.getDuration();
    }

    @Override
    public void OnPlaying() {

    }

    @Override
    public void OnPaused() {

    }

    @Override
    public void OnStopped() {
    }

    @Override
    public void OnCompletion() {
        // Passes fromUser false so the playlist can tell an automatic advance from a user skip.
        next(true, false);
    }

    @Override
    public void OnVolumeChanged(int percent) {
    }

    @Override
    public void OnPositionChanged(long elapsedInSeconds, long durationInSeconds) {
        // The polling thread has already written these fields before firing, so for its events
        // this stores the same values again.
        this.elapsed = (int) elapsedInSeconds;
        this.duration = (int) durationInSeconds;
    }

    /**
     * Polling loop run on updatePositionThread; it reads isActive and writes elapsed and duration
     * from outside the main thread.
     */
    class UpdatePosition implements Runnable {
        public void run() {
            while (MediaPlayerController.this.isRunning) {
                try {
                    if (mediaPlayer.isPlaying() && isActive) {
                        // Integer division truncates, for example 65432 ms becomes 65 s.
                        elapsed = mediaPlayer.getCurrentPosition() / 1000;// millisecond to seconds
                        duration = mediaPlayer.getDuration() / 1000;// millisecond to seconds
                        fireOnPositionChanged(elapsed, duration);
                        // Both branches sleep, so the loop waits one interval per pass even when
                        // nothing is playing.
                        Thread.sleep(UPDATE_INTERVAL);
                    } else {
                        Thread.sleep(UPDATE_INTERVAL);
                    }
                } catch (Throwable e) {
                    // Any throwable, such as an IllegalStateException from a released player, is
                    // printed and the loop keeps going until isRunning is false.
                    e.printStackTrace();
                }
            }
        }
    }
}
