/*
 * Builds tracks shaped like the music items a media server lists, and records playback listener
 * callbacks as short strings so tests can check which events arrived and in what order.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlaybackListener;

import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks as a media server lists them, and a listener that writes down what it hears.
 */
public final class Tracks {

    private Tracks() {
    }

    /**
     * The id and the resource URL both come from the title, so tests need distinct titles to get
     * distinct tracks. The duration string goes into the resource as given, for example "0:01:00".
     * The owner key is always "owner", which tests compare against.
     */
    public static DIDLPlayable track(String title, String duration) {
        MusicTrack track = new MusicTrack();
        track.setId("/external/audio/tracks/" + title);
        track.setParentID("/external/audio/tracks");
        track.setTitle(title);
        track.setCreator("Artist");
        track.setAlbum("Album");
        track.addResource(new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 1000L, duration, 0L,
                "http://127.0.0.1:57421/" + title + ".mp3"));
        return new DIDLPlayable("owner", track);
    }

    public static class Heard implements IPlaybackListener {
        /**
         * A copy-on-write list lets callbacks on other threads append while a test thread reads
         * it. Position and metadata callbacks record nothing, so the list holds only state
         * changes, volume changes and failures.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void OnFailure(String msg) {
            events.add("failure");
        }

        @Override
        public void OnSetURI(IPlayable playable) {
            events.add("seturi " + playable.getTitle());
        }

        @Override
        public void OnPlaying() {
            events.add("playing");
        }

        @Override
        public void OnPaused() {
            events.add("paused");
        }

        @Override
        public void OnStopped() {
            events.add("stopped");
        }

        @Override
        public void OnCompletion() {
            events.add("completion");
        }

        @Override
        public void OnVolumeChanged(int volume) {
            events.add("volume " + volume);
        }

        @Override
        public void OnPositionChanged(long position, long duration) {
        }

        @Override
        public void OnMetadataChanged(IPlayable playable) {
        }
    }
}
