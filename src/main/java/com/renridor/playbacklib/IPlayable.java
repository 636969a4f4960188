/*
 * Contract for a media item: asynchronous preparation reported to a listener, the URI and MIME
 * type to fetch, and title, artist, album, duration and bitrate metadata.
 */
package com.renridor.playbacklib;

public interface IPlayable {
    boolean isReady();
    void prepare(final IPlayablePrepareListener listener);
    String getOwnerKey();
    String getMimeType();
    String getURI();
    String getTitle();
    String getArtist();
    String getAlbum();
    String getAlbumArt();
    String getDescription();
    int getDuration();
    String getDurationText();
    long getBitrate();
    String getMetaData();
}
