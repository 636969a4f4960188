/*
 * Builds DIDL-Lite XML describing one IPlayable as a music track, using Android's XmlPull
 * serializer. A static table, parsed once from a tokenised string, maps lower-case keys to MIME
 * types. getMetadata reads the playable, looks up its format and assembles protocolInfo. It then
 * writes a root holding one item with text elements and a res element whose text is the media URI.
 * Tag and Attribute supply the names written.
 */
package com.renridor.playbacklib;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlSerializer;

public class MetadataXmlHelper {
    /**
     * Filled once by the static block below, before any static method here runs.
     */
    static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // StringTokenizer splits on spaces and tabs alike, so the tokens alternate key and value,
        // for example "mp3" then "audio/mpeg".
        StringTokenizer st = new StringTokenizer(
                "css\t\ttext/css " +
                        "js\t\t\ttext/javascript " +
                        "htm\t\ttext/html " +
                        "html\t\ttext/html " +
                        "txt\t\ttext/plain " +
                        "asc\t\ttext/plain " +
                        "gif\t\timage/gif " +
                        "jpg\t\timage/jpeg " +
                        "jpeg\t\timage/jpeg " +
                        "png\t\timage/png " +
                        "mp3\t\taudio/mpeg " +
                        "wav\t\taudio/wav " +
                        "flac\t\taudio/x-flac " +
                        "wma\t\taudio/x-ms-wma " +
                        "m3u\t\taudio/mpeg-url " +
                        "m4a\t\taudio/mp4 " +
                        "aac\t\taudio/mp4 " +
                        "aiff\t\taudio/x-aiff " +
                        "pdf\t\tapplication/pdf " +
                        "doc\t\tapplication/msword " +
                        "ogg\t\tapplication/ogg " +
                        "zip\t\tapplication/octet-stream " +
                        "exe\t\tapplication/octet-stream " +
                        "class\t\tapplication/octet-stream ");

        // Each pass consumes two tokens. The 24 pairs give 48 tokens, and an odd count would make
        // the last nextToken throw NoSuchElementException.
        while (st.hasMoreTokens())
            MIME_TYPES.put(st.nextToken(), st.nextToken());
    }

    private static final String TAG = MetadataXmlHelper.class.getSimpleName();

    public static final String NAMESPACE = "";

    /**
     * Returns the serialized XML, or an empty string if the serializer throws IOException. Each
     * call has its own serializer and writer, so calls share only the MIME table.
     */
    public static String getMetadata(IPlayable playable) {
        // The id, parentID and restricted attributes are fixed at "1" for every playable.
        String item_id = "1";
        String item_parentID = "1";
        String item_restricted = "1";
        String upnp_class = "object.item.audioItem.musicTrack";
        String upnp_album = playable.getAlbum();
        String upnp_albumArtURI = playable.getAlbumArt();
        String upnp_artist = playable.getArtist();
        Integer upnp_originalTrackNumber = 0;
        String res_url = playable.getURI();
        String res_protocolInfo_protocol = "http-get";
        String res_protocolInfo_network = "*";
        // The lower-cased getMimeType result is the table key, so it should be an extension such
        // as "mp3". An input of "MP3" also finds audio/mpeg, a null result throws
        // NullPointerException, and an unknown key yields null.
        String res_protocolInfo_contentFormat = MIME_TYPES.get(playable.getMimeType().toLowerCase());
        String res_protocolInfo_dlna = Attribute.res_protocolInfo_dlna_value;
        // Joins four colon-separated fields. For "mp3" this reads http-get:*:audio/mpeg: followed
        // by the fixed DLNA value, and a null lookup appears as the text "null".
        String res_protocolInfo = res_protocolInfo_protocol + ":" + res_protocolInfo_network + ":" +
                res_protocolInfo_contentFormat + ":" + res_protocolInfo_dlna;
        // Holds the playable's bitrate, which is written below as the bitrate attribute and left
        // out when zero.
        long res_size = playable.getBitrate();
        String res_duration = playable.getDurationText();

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String finalXml = "";

        try {
            // Output must be set before any tag is written. startDocument is never called, so no
            // XML declaration precedes the root.
            xmlSerializer.setOutput(writer);

            // start DIDL-Lite element
            xmlSerializer.startTag(NAMESPACE, Tag.DIDL_Lite);
            // The namespace declarations are written as ordinary attributes, and prefixed names
            // such as upnp:class are passed whole as tag names.
            xmlSerializer.attribute(NAMESPACE, Attribute.xmlns, Attribute.xmlns_value);
            xmlSerializer.attribute(NAMESPACE, Attribute.xmlns_upnp, Attribute.xmlns_upnp_value);
            xmlSerializer.attribute(NAMESPACE, Attribute.xmlns_dc, Attribute.xmlns_dc_value);
            xmlSerializer.attribute(NAMESPACE, Attribute.xmlns_dlna, Attribute.xmlns_dlna_value);
            {
                // Attributes must follow startTag directly, since XmlPull rejects attribute calls
                // once content has been written.
                xmlSerializer.startTag(NAMESPACE, Tag.item);
                xmlSerializer.attribute(NAMESPACE, Attribute.item_id, item_id);
                xmlSerializer.attribute(NAMESPACE, Attribute.item_parentID, item_parentID);
                xmlSerializer.attribute(NAMESPACE, Attribute.item_restricted, item_restricted);
                {
                    xmlSerializer.startTag(NAMESPACE, Tag.upnp_class);
                    xmlSerializer.text(upnp_class);
                    xmlSerializer.endTag(NAMESPACE, Tag.upnp_class);

                    xmlSerializer.startTag(NAMESPACE, Tag.dc_title);
                    xmlSerializer.text(playable.getTitle());
                    xmlSerializer.endTag(NAMESPACE, Tag.dc_title);

                    // Creator and upnp:artist both carry getArtist.
                    xmlSerializer.startTag(NAMESPACE, Tag.dc_creator);
                    xmlSerializer.text(playable.getArtist());
                    xmlSerializer.endTag(NAMESPACE, Tag.dc_creator);

                    xmlSerializer.startTag(NAMESPACE, Tag.upnp_artist);
                    xmlSerializer.text(upnp_artist);
                    xmlSerializer.endTag(NAMESPACE, Tag.upnp_artist);

                    xmlSerializer.startTag(NAMESPACE, Tag.upnp_album);
                    xmlSerializer.text(upnp_album);
                    xmlSerializer.endTag(NAMESPACE, Tag.upnp_album);

                    // Written only when the album art URI is non-null and non-empty.
                    if (upnp_albumArtURI != null && !upnp_albumArtURI.isEmpty()) {
                        xmlSerializer.startTag(NAMESPACE, Tag.upnp_albumArtURI);
                        xmlSerializer.text(upnp_albumArtURI);
                        xmlSerializer.endTag(NAMESPACE, Tag.upnp_albumArtURI);
                    }

                    if (upnp_originalTrackNumber != 0) {
                        xmlSerializer.startTag(NAMESPACE, Tag.upnp_originalTrackNumber);
                        xmlSerializer.text(upnp_originalTrackNumber.toString());
                        xmlSerializer.endTag(NAMESPACE, Tag.upnp_originalTrackNumber);
                    }
                    {
                        // The res element comes last, with protocolInfo, the optional bitrate and
                        // the duration as attributes and the media URI as its text.
                        xmlSerializer.startTag(NAMESPACE, Tag.res);
                        xmlSerializer.attribute(NAMESPACE, Attribute.res_protocolInfo, res_protocolInfo);
                        if (res_size != 0) {
                            xmlSerializer.attribute(NAMESPACE, Attribute.res_bitrate, "" + res_size);
                        }
                        // getDurationText is copied as given, without reformatting.
                        xmlSerializer.attribute(NAMESPACE, Attribute.res_duration, res_duration);
                        xmlSerializer.text(res_url);
                        xmlSerializer.endTag(NAMESPACE, Tag.res);
                    }

                }
                xmlSerializer.endTag(NAMESPACE, Tag.item);
            }
            xmlSerializer.endTag(NAMESPACE, Tag.DIDL_Lite);
            // endDocument closes any open tags and flushes the serializer, so the StringWriter
            // read afterwards holds the complete text.
            xmlSerializer.endDocument();

            finalXml = writer.toString();
        } catch(IOException e) {
            // The exception is only printed, and the method then returns the empty default.
            e.printStackTrace();
        }

        return finalXml;
    }

    interface Tag {
        String DIDL_Lite = "DIDL-Lite";

        String item = "item";
        String upnp_class = "upnp:class";
        String dc_title = "dc:title";
        String dc_creator = "dc:creator";
        String upnp_artist = "upnp:artist";
        String upnp_album = "upnp:album";
        String upnp_albumArtURI = "upnp:albumArtURI";
        String upnp_originalTrackNumber = "upnp:originalTrackNumber";
        String res = "res";
    }

    interface Attribute {
        String xmlns = "xmlns";
        String xmlns_value = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite";
        String xmlns_upnp = "xmlns:upnp";
        String xmlns_upnp_value = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        String xmlns_dc = "xmlns:dc";
        String xmlns_dc_value = "http://purl.org/dc/elements/1.1/";
        String xmlns_dlna = "xmlns_dlna";
        String xmlns_dlna_value = "urn:schemas-dlna-org:metadata-1-0/";

        String item_id = "id";
        String item_parentID = "parentID";
        String item_restricted = "restricted";

        String res_protocolInfo = "protocolInfo";
        /**
         * Appended verbatim as the fourth protocolInfo field.
         */
        String res_protocolInfo_dlna_value = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        String res_bitrate = "bitrate";
        String res_duration = "duration";
        String res_sampleFrequency = "sampleFrequency";
        String res_nrAudioChannels = "nrAudioChannels";
        String res_size = "size";
    }

}
