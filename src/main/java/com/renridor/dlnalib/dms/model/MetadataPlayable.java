/*
 * Holds the DIDL-Lite string it was built with, plus fields that are filled in through setters
 * after construction. Each IPlayable getter returns a stored field or a fixed value; nothing is
 * parsed here, so the fields match the metadata only as far as the creator set them.
 */
package com.renridor.dlnalib.dms.model;

import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;

/**
 * A playable read back from DIDL-Lite metadata by MetadataXmlHelper.getPlayableFromMetadata. It
 * keeps the metadata string as it came, and is ready to play as built.
 */
public class MetadataPlayable implements IPlayable {

    /**
     * Set once in the constructor and returned unchanged by getMetaData.
     */
    private final String metadata;
    private String ownerKey;
    private String title;
    private String artist;
    private String album;
    private String albumArt;
    private String uri;
    private int duration;
    private String durationText;

    public MetadataPlayable(String metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean isReady() {
        // Always ready, since nothing has to be fetched before playback.
        return true;
    }

    @Override
    public void prepare(IPlayablePrepareListener listener) {
        // Calls back at once on the caller's thread; the listener must not be null.
        listener.onPrepared();
    }

    @Override
    public String getOwnerKey() {
        return ownerKey;
    }

    /**
     * The owner key is kept apart from the metadata and is only what the creator sets.
     */
    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    @Override
    public String getMimeType() {
        // Mime type and description are not kept, so both are null, and the bitrate is 0.
        return null;
    }

    @Override
    public String getURI() {
        return uri;
    }

    /**
     * Backs getURI; until it is set, getURI returns null.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    /**
     * Duration and its text have separate setters, and nothing keeps the two in step.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    @Override
    public long getBitrate() {
        // No bitrate is stored, so 0 is returned.
        return 0;
    }

    @Override
    public String getMetaData() {
        return metadata;
    }
}
