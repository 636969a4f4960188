/*
 * Plays a two-track playlist on MediaPlayerController over Robolectric's ShadowMediaPlayer. It
 * checks state changes, seeking, the automatic advance on completion, the order of events its
 * listeners hear, and deactivation. Track timing is driven by idling the main looper rather than
 * by real time.
 */
package com.renridor.dlnalib.dmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renridor.Eventually;
import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {

    @Test
    public void playsPausesSeeksAndAdvancesOnCompletion() throws Exception {
        DIDLPlayable first = Tracks.track("first", "0:00:05");
        DIDLPlayable second = Tracks.track("second", "0:00:05");
        for (DIDLPlayable track : Arrays.asList(first, second)) {
            // Registers each URI with the shadow player as 5000 ms long with no preparation delay;
            // without this the shadow player has no media info for the URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getURI()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        MediaPlayerController controller = new MediaPlayerController(PlayShuffle.NORMAL, Arrays.asList(first, second));
        Tracks.Heard heard = new Tracks.Heard();
        controller.addListener(heard);

        // setURI on the playlist's current item, index 0, starts playback without a separate play
        // call.
        assertTrue(controller.setURI(controller.getPlaylist().currentPlayable()));
        Eventually.until("playing", () -> controller.getPlaybackState() == PlaybackState.PLAYING);

        assertTrue(controller.pause());
        assertEquals(PlaybackState.PAUSED, controller.getPlaybackState());
        assertTrue(controller.seek(2));
        assertTrue(controller.play());
        // After seeking to 2 s and resuming, elapsed must reach at least 2.
        Eventually.until("position", () -> controller.getElapsed() >= 2);

        // Idling 4 s from about 2 s passes the 5 s track end, so completion fires and the
        // controller moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Eventually.until("the second track", () -> controller.getPlaylist().getCurrentNo() == 1
                && controller.getPlaybackState() == PlaybackState.PLAYING);
        // the controller hears its own events first, so it is on the second track before others hear completion
        assertEquals(Arrays.asList("seturi first", "playing", "paused", "playing", "seturi second", "completion", "playing"),
                heard.events);

        // a deactivated controller pauses and stays inactive
        controller.setActive(false);
        assertFalse(controller.isActive());
        assertEquals(PlaybackState.PAUSED, controller.getPlaybackState());
        controller.dispose();
    }
}
