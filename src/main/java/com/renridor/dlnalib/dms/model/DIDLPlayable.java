/*
 * Wraps a Cling MusicTrack as an IPlayable for the playback library. The constructor reads the
 * stream URI, MIME type, bitrate, duration and album-art URI once, and builds the DIDL-Lite
 * metadata through MetadataXmlHelper, so those getters return fixed snapshots. Title, description,
 * artist and album are read from the wrapped track on each call instead, so later edits to it show
 * there. The item reports itself ready at all times.
 */
package com.renridor.dlnalib.dms.model;

import com.renridor.dlnalib.dms.MediaServerUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;

import java.net.URI;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.MusicTrack;

public class DIDLPlayable implements IPlayable {

    /**
     * Stored from the caller and only handed back by getOwnerKey; nothing here reads it.
     */
    private String ownerKey;
    private String metadata;

    private MusicTrack musicTrack;

    private String uri;
    private String mimeType;
    private String albumArtUri;
    private int duration;
    private String durationText;
    private long bitrate;

    public DIDLPlayable(String ownerKey, MusicTrack musicTrack) {
        this.ownerKey = ownerKey;

        this.musicTrack = musicTrack;

        // Left empty when the first resource carries no value, so getURI does not return null from
        // this path.
        this.uri = "";
        if (musicTrack.getResources() != null && musicTrack.getResources().get(0) != null) {
            String value = musicTrack.getResources().get(0).getValue();
            if (value != null) {
                uri = value;
            }
        }

        // Null when the track has no upnp:albumArtURI property, and getAlbumArt passes that null
        // on.
        URI albumArtUriObj = musicTrack.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (albumArtUriObj == null) {
            this.albumArtUri = null;
        } else {
            this.albumArtUri = albumArtUriObj.toString();
        }

        this.mimeType = musicTrack.getFirstResource().getProtocolInfo().getContentFormat();
        this.bitrate = musicTrack.getFirstResource().getBitrate();
        String durationFull = musicTrack.getFirstResource().getDuration();
        // drop fractional seconds before parsing
        int dotIndex = durationFull.indexOf(".");
        // Example: "0:03:25.500" is cut to "0:03:25", which fromTimeString turns into 205 seconds.
        if (dotIndex != -1) {
            durationFull = durationFull.substring(0, dotIndex);
        }
        this.duration = (int) ModelUtil.fromTimeString(durationFull);
        // The text form is built from the truncated whole-second value, not from the resource's
        // own duration string.
        this.durationText = MediaServerUtil.toTimeString(duration);

        this.metadata = MetadataXmlHelper.getMetadata(musicTrack);
    }

    public MusicTrack getMusicTrack() {
        return musicTrack;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void prepare(IPlayablePrepareListener listener) {

    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String getMetaData() {
        return metadata;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getTitle() {
        return musicTrack.getTitle();
    }

    @Override
    public String getDescription() {
        return musicTrack.getDescription();
    }

    @Override
    public String getArtist() {
        // Returns dc:creator, whereas the metadata XML built in the constructor prefers the first
        // upnp:artist when one exists.
        return musicTrack.getCreator();
    }

    @Override
    public String getAlbum() {
        return musicTrack.getAlbum();
    }

    @Override
    public String getAlbumArt() {
        return albumArtUri;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public String getDurationText() {
        return durationText;
    }

    @Override
    public long getBitrate() {
        return bitrate;
    }

    @Override
    public String getOwnerKey() {
        return ownerKey;
    }
}
