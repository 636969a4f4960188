/*
 * Converts between a Cling MusicTrack and a DIDL-Lite XML string. getMetadata collects the track's
 * ids, class, title, creator, artist, album, optional album art and track number, plus the first
 * resource's protocolInfo, bitrate, sample rate, channels, size, duration and URI, and writes them
 * as one item under a DIDL-Lite root with Android's XmlSerializer. getPlayableFromMetadata runs a
 * pull parser over such a string and hands each start tag to parseTag, which fills a
 * MetadataPlayable with title, artist, album, album art, duration and URI. Writer and reader match
 * elements by the same prefixed names in Tag.
 */
package com.renridor.dlnalib.dms.model;

import android.util.Xml;

import com.renridor.dlnalib.dms.MediaServerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Description: write DIDL-Lite metadata for a music track and read it back into a playable
 */
public class MetadataXmlHelper {
    private static final String TAG = MetadataXmlHelper.class.getSimpleName();

    public static final String NAMESPACE = "";

    /**
     * Element names carry their prefix literally, and parseTag compares rebuilt prefix:name
     * strings against these same constants.
     */
    interface Tag {
        String DIDL_Lite = "DIDL-Lite";
        String item = "item";
        String dc_title = "dc:title";
        String upnp_class = "upnp:class";
        String upnp_album = "upnp:album";
        String upnp_artist = "upnp:artist";
        String dc_creator = "dc:creator";
        String res = "res";
        String upnp_albumArtURI = "upnp:albumArtURI";
        String upnp_originalTrackNumber = "upnp:originalTrackNumber";
    }

    /**
     * Namespace declarations are written as plain attributes on the root element, which is what
     * binds the literal prefixes used in Tag.
     */
    interface Attribute {
        String xmlns = "xmlns";
        String xmlns_value = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite";

        String xmlns_upnp = "xmlns:upnp";
        String xmlns_upnp_value = "urn:schemas-upnp-org:metadata-1-0/upnp/";

        String xmlns_dc = "xmlns:dc";
        String xmlns_dc_value = "http://purl.org/dc/elements/1.1/";

        String xmlns_dlna = "xmlns:dlna";
        String xmlns_dlna_value = "urn:schemas-dlna-org:metadata-1-0/";

        String item_id = "id";
        String item_parentID = "parentID";
        String item_restricted = "restricted";


        String res_protocolInfo = "protocolInfo";
        /**
         * Used in place of a wildcard fourth field of protocolInfo; see getMetadata.
         */
        String res_protocolInfo_dlna_value = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        String res_bitrate = "bitrate";
        String res_sampleFrequency = "sampleFrequency";
        String res_nrAudioChannels = "nrAudioChannels";
        String res_size = "size";
        String res_duration = "duration";
    }

    /**
     * Returns the serialized item, or an empty string if the serializer throws IOException. No XML
     * declaration is written because startDocument is never called.
     */
    public static String getMetadata(MusicTrack musicTrack) {
        String uri = "";
        // Same URI rule as DIDLPlayable: the first resource's value, or empty when it has none; it
        // becomes the text of res.
        if (musicTrack.getResources() != null && musicTrack.getResources().get(0) != null) {
            String value = musicTrack.getResources().get(0).getValue();
            if (value != null) {
                uri = value;
            }
        }
        String id = musicTrack.getId();
        String parentID = musicTrack.getParentID();
        String restricted = musicTrack.isRestricted() ? "1" : "0";
        String clazz = musicTrack.getClazz().getValue();
        String album = musicTrack.getAlbum();
        String albumArtUri = null;
        URI albumArtUriObj = musicTrack.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (albumArtUriObj != null) {
            albumArtUri = albumArtUriObj.toString();
        }
        // Artist starts as dc:creator and is replaced by the first upnp:artist's name when the
        // track has one; dc:creator is still written unchanged below.
        String artist = musicTrack.getCreator();
        PersonWithRole firstArtist = musicTrack.getFirstArtist();
        if (firstArtist != null) {
            artist = firstArtist.getName();
        }

        Integer originalTrackNumber = musicTrack.getOriginalTrackNumber();

        String protocol = musicTrack.getFirstResource().getProtocolInfo().getProtocol().toString();
        String network = musicTrack.getFirstResource().getProtocolInfo().getNetwork();
        String contentFormat = musicTrack.getFirstResource().getProtocolInfo().getContentFormat();
        // Example: protocolInfo http-get:*:audio/mpeg:* has additionalInfo "*", so it is rebuilt
        // as http-get:*:audio/mpeg: followed by the fixed DLNA value; any other additionalInfo
        // keeps the original string.
        String protocolInfo = musicTrack.getFirstResource().getProtocolInfo().toString();
        // use default DLNA flags when no additional info is given
        String additionalInfo = musicTrack.getFirstResource().getProtocolInfo().getAdditionalInfo();
        if (additionalInfo.equals("*")) {
            protocolInfo = protocol + ":" + network + ":" + contentFormat + ":" + Attribute.res_protocolInfo_dlna_value;
        }

        // Bitrate, sample rate and channel count may be null and turn into optional attributes
        // below; size is always written.
        Long bitrate = musicTrack.getFirstResource().getBitrate();
        Long sampleFrequency = musicTrack.getFirstResource().getSampleFrequency();
        Long nrAudioChannels = musicTrack.getFirstResource().getNrAudioChannels();
        String size = musicTrack.getFirstResource().getSize().toString();
        String duration = musicTrack.getFirstResource().getDuration();

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag(NAMESPACE, Tag.DIDL_Lite);
            serializer.attribute(NAMESPACE, Attribute.xmlns, Attribute.xmlns_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_upnp, Attribute.xmlns_upnp_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_dc, Attribute.xmlns_dc_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_dlna, Attribute.xmlns_dlna_value);

            serializer.startTag(NAMESPACE, Tag.item);
            serializer.attribute(NAMESPACE, Attribute.item_id, id);
            serializer.attribute(NAMESPACE, Attribute.item_parentID, parentID);
            serializer.attribute(NAMESPACE, Attribute.item_restricted, restricted);

            serializer.startTag(NAMESPACE, Tag.upnp_class);
            serializer.text(clazz);
            serializer.endTag(NAMESPACE, Tag.upnp_class);

            serializer.startTag(NAMESPACE, Tag.dc_title);
            serializer.text(musicTrack.getTitle());
            serializer.endTag(NAMESPACE, Tag.dc_title);

            serializer.startTag(NAMESPACE, Tag.dc_creator);
            serializer.text(musicTrack.getCreator());
            serializer.endTag(NAMESPACE, Tag.dc_creator);

            serializer.startTag(NAMESPACE, Tag.upnp_artist);
            serializer.text(artist);
            serializer.endTag(NAMESPACE, Tag.upnp_artist);

            serializer.startTag(NAMESPACE, Tag.upnp_album);
            serializer.text(album);
            serializer.endTag(NAMESPACE, Tag.upnp_album);

            // upnp:albumArtURI is left out for a missing or empty URI, and
            // upnp:originalTrackNumber below for a null number, rather than written as empty
            // elements.
            if (albumArtUri != null && !albumArtUri.isEmpty()) {
                serializer.startTag(NAMESPACE, Tag.upnp_albumArtURI);
                serializer.text(albumArtUri);
                serializer.endTag(NAMESPACE, Tag.upnp_albumArtURI);
            }

            if (originalTrackNumber != null) {
                serializer.startTag(NAMESPACE, Tag.upnp_originalTrackNumber);
                serializer.text(originalTrackNumber.toString());
                serializer.endTag(NAMESPACE, Tag.upnp_originalTrackNumber);
            }

            serializer.startTag(NAMESPACE, Tag.res);
            serializer.attribute(NAMESPACE, Attribute.res_protocolInfo, protocolInfo);
            // A bitrate of 0 is treated like a missing one and leaves the attribute out; sample
            // rate and channels are left out only when null.
            if (bitrate != null && !bitrate.equals(0L)) {
                serializer.attribute(NAMESPACE, Attribute.res_bitrate, bitrate.toString());
            }
            if (sampleFrequency != null) {
                serializer.attribute(NAMESPACE, Attribute.res_sampleFrequency, sampleFrequency.toString());
            }
            if (nrAudioChannels != null) {
                serializer.attribute(NAMESPACE, Attribute.res_nrAudioChannels, nrAudioChannels.toString());
            }
            serializer.attribute(NAMESPACE, Attribute.res_size, size);
            serializer.attribute(NAMESPACE, Attribute.res_duration, duration);
            // Every attribute has to be set before this text, since XmlSerializer accepts
            // attributes only directly after startTag.
            serializer.text(uri);
            serializer.endTag(NAMESPACE, Tag.res);

            serializer.endTag(NAMESPACE, Tag.item);

            serializer.endTag(NAMESPACE, Tag.DIDL_Lite);

            // endDocument closes any open tags and flushes, so the writer holds the full document
            // when it is read next.
            serializer.endDocument();

            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a MetadataPlayable built on the given string with fields set from recognised
     * elements, or null if the XML cannot be parsed or read; other elements are ignored.
     */
    public static MetadataPlayable getPlayableFromMetadata(String metadata) {
        MetadataPlayable musicTrack = new MetadataPlayable(metadata);
        XmlPullParser parser = Xml.newPullParser();
        try {
            // With a null encoding the parser detects it from the bytes, which getBytes produces
            // in the platform default charset.
            parser.setInput(new ByteArrayInputStream(metadata.getBytes()), null);
            int eventType = parser.getEventType();
            // Handles the current event first, starting at the document start, then advances; the
            // loop stops once next reports END_DOCUMENT.
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        parseTag(musicTrack, parser);
                        break;
                    default:
                        break;
                }
                // parseTag may already have stepped onto a tag's text; this next then moves past
                // it, usually to the end tag.
                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return musicTrack;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For text elements it advances one event and copies the text only when that event is TEXT; an
     * empty element yields END_TAG and leaves the field as it was.
     */
    private static void parseTag(MetadataPlayable musicTrack, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Rebuilds prefix:name so matching works whether the parser reports the prefix separately
        // or, with namespace processing off, keeps it inside the name.
        String tagName = (parser.getPrefix() == null ? "" : parser.getPrefix() + ":") + parser.getName();
        if (tagName.equals(Tag.dc_title)) {
            parser.next();
            int tempEventType = parser.getEventType();
            if (tempEventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                musicTrack.setTitle(text);
            }
        } else if (tagName.equals(Tag.dc_creator)) {
            parser.next();
            int tempEventType = parser.getEventType();
            if (tempEventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                musicTrack.setArtist(text);
            }
        } else if (tagName.equals(Tag.upnp_artist)) {
            parser.next();
            int tempEventType = parser.getEventType();
            if (tempEventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                musicTrack.setArtist(text);
            }
        } else if (tagName.equals(Tag.upnp_album)) {
            parser.next();
            int tempEventType = parser.getEventType();
            if (tempEventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                musicTrack.setAlbum(text);
            }
        } else if (tagName.equals(Tag.upnp_albumArtURI)) {
            parser.next();
            int tempEventType = parser.getEventType();
            if (tempEventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                musicTrack.setAlbumArt(text);
            }
        } else if (tagName.equals(Tag.res)) {
            String durationFull = parser.getAttributeValue(null, Attribute.res_duration);
            if (durationFull != null) {
                // drop fractional seconds before parsing
                int dotIndex = durationFull.indexOf(".");
                // Same truncation as DIDLPlayable: "1:02:03.250" becomes "1:02:03", which is 3723
                // seconds.
                if (dotIndex != -1) {
                    durationFull = durationFull.substring(0, dotIndex);
                }
                int duration = (int) ModelUtil.fromTimeString(durationFull);
                String durationText = MediaServerUtil.toTimeString(duration);
                musicTrack.setDuration(duration);
                musicTrack.setDurationText(durationText);
            } else {
                // Without a duration attribute the track gets zero seconds and the shared zero
                // time string.
                musicTrack.setDuration(0);
                musicTrack.setDurationText(MediaServerUtil.TIME_STRING_ZERO);
            }
            // The duration attribute has to be read before this next, since it belongs to the
            // start tag the parser is leaving.
            parser.next();
            int tempEventType = parser.getEventType();
            if (tempEventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                musicTrack.setUri(text);
            }
        }
    }
}
