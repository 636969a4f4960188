/*
 * Publishes the phone's music library as a UPnP media server. A singleton reads albums, artists,
 * genres and music tracks from the Android media store into a content tree, builds a local device
 * offering connection manager and content directory services, and holds an HTTP content server.
 * The constructor builds the base URI from the Wi-Fi IPv4 address first, because every resource
 * and album art URI is that prefix followed by a node id. Scanning runs on a background thread,
 * and the device is added to the registry only after all four scans finish. The HTTP server is
 * started separately through start.
 */
package com.renridor.dlnalib.dms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renridor.dlnalib.HsConstant;
import com.renridor.dlnalib.HsUtil;
import com.renridor.dlnalib.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.UUID;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.item.MusicTrack;

public class MediaServer {
    private final static String TAG = MediaServer.class.getSimpleName();

    public static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        // The tokenizer splits on any whitespace, so the tabs and trailing spaces only separate
        // words and each extension is directly followed by its MIME type.
        StringTokenizer st = new StringTokenizer("css\t\ttext/css "+
                "js\t\t\ttext/javascript "+
                "htm\t\ttext/html "+
                "html\t\ttext/html "+
                "txt\t\ttext/plain "+
                "asc\t\ttext/plain "+
                "gif\t\timage/gif "+
                "jpg\t\timage/jpeg "+
                "jpeg\t\timage/jpeg "+
                "png\t\timage/png "+
                "mp3\t\taudio/mpeg "+
                "wav\t\taudio/wav "+
                "flac\t\taudio/x-flac "+
                "wma\t\taudio/x-ms-wma "+
                "m3u\t\taudio/mpeg-url "+
                "m4a\t\taudio/mp4 "+
                "aac\t\taudio/mp4 "+
                "aiff\t\taudio/x-aiff "+
                "pdf\t\tapplication/pdf "+
                "doc\t\tapplication/msword "+
                "ogg\t\tapplication/ogg "+
                "zip\t\tapplication/octet-stream "+
                "exe\t\tapplication/octet-stream "+
                "class\t\tapplication/octet-stream ");
        // Each pass takes two tokens, key then value, so the list must hold an even number of
        // tokens or the second nextToken throws during class initialization; a repeated extension
        // would replace the earlier entry.
        while ( st.hasMoreTokens())
            MIME_TYPES.put(st.nextToken(), st.nextToken());
    }

    /**
     * Used only by the deprecated two-argument create.
     */
    private static int HTTP_PORT = 57421;
    /**
     * Null until create succeeds, and null again after dispose.
     */
    private static MediaServer mediaServer = null;

    private Context context;
    private UpnpService upnpService;
    private LocalDevice localDevice;
    private ContentHttpServer contentServer;
    private ContentTree contentTree;
    /**
     * Read once in the constructor, so every URI built later uses the Wi-Fi address the device had
     * when the server was created.
     */
    private String wifiIpAddress;
    private int httpPort;
    private String uriPrefix;

    private MediaServer() {}

    private MediaServer(Context context, UpnpService upnpService, int httpPort) throws ValidationException {
        this.context = context;
        this.upnpService = upnpService;
        this.httpPort = httpPort;
        wifiIpAddress = HsUtil.getWifiIpv4Address(context);
        // Must be set before scanMediaStore runs, since album art and track resource URIs are made
        // by appending a node id directly to this prefix.
        uriPrefix = "http://" + wifiIpAddress + ":" + httpPort;

        this.contentTree = new ContentTree();
        // Only constructed here; the server is started by start and stopped by stop or dispose.
        this.contentServer = new ContentHttpServer(httpPort);
        // Built before the scan thread starts so the registry call at its end has a device to add;
        // a ValidationException here propagates out of create and leaves the singleton null.
        this.localDevice = buildLocalDevice();
        scanMediaStore(context.getContentResolver());
    }

    private void scanMediaStore(final ContentResolver contentResolver) {
        // create returns before the tree is filled and before the device is announced, so anything
        // reading the tree meanwhile may see it partly populated.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Albums, artists and genres must be added before tracks, because scanAllTracks
                // looks up those nodes to file copies of each track under them; a parent that is
                // not found just leaves the track under all tracks only.
                try {
                    scanAlbums(contentResolver);
                    scanArtists(contentResolver);
                    scanGenres(contentResolver);
                    scanAllTracks(contentResolver);
                    // Reached only if every scan completes; any throwable in a scan is printed and
                    // the device is then never added.
                    upnpService.getRegistry().addDevice(localDevice);
                    LogUtil.d(TAG, "Local DMS added, " + localDevice.toString());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }

    private void scanAlbums(ContentResolver contentResolver) {
        String[] albumProjection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART
        };
        Cursor albumCursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumProjection, null, null, null);
        // An empty result adds nothing. This method expects the AUDIO_ALBUMS_ID node to
        // already exist in ContentTree.
        if (albumCursor.moveToFirst()) {
            String objectId = ContentTree.AUDIO_ALBUMS_ID;
            ContentNode albumTopNode = contentTree.getNode(objectId);
            int albumIdColumn = albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
            int albumTitleColumn = albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
            int albumArtistColumn = albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
            int albumArtColumn = albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
            do {
                int id = albumCursor.getInt(albumIdColumn);
                String title = albumCursor.getString(albumTitleColumn);
                String artist = albumCursor.getString(albumArtistColumn);
                String albumArt = albumCursor.getString(albumArtColumn);
                LogUtil.v(TAG, "album: " + id + ", " + title + ", " + artist + ", " + albumArt);

                MusicAlbum musicAlbum = new MusicAlbum();
                // The album id joins the albums container id with the media store album id;
                // scanAllTracks rebuilds the same id from a track's ALBUM_ID to find this node.
                musicAlbum.setId(ContentTree.getContentId(objectId, "" + id));
                musicAlbum.setTitle(title);
                musicAlbum.setCreator(artist);
                musicAlbum.setRestricted(true);
                musicAlbum.setSearchable(true);
                musicAlbum.setWriteStatus(WriteStatus.NOT_WRITABLE);
                musicAlbum.setChildCount(0);
                musicAlbum.setArtists(new PersonWithRole[] { new PersonWithRole(artist) });
                // The album art URI points back at this server: the prefix followed by the album's
                // own id.
                musicAlbum.setAlbumArtURIs(new URI[] { URI.create(uriPrefix + musicAlbum.getId()) });

                // The third argument keeps the media store's album art path together with the
                // album container.
                ContentNode albumNode = new ContentNode(musicAlbum.getId(), musicAlbum, albumArt);
                contentTree.addNode(albumNode.getId(), albumNode, albumTopNode);
            } while (albumCursor.moveToNext());
        }
        albumCursor.close();
    }

    private void scanArtists(ContentResolver contentResolver) {
        String[] artistProjection = new String[] {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
        };
        Cursor artistCursor = contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistProjection, null, null, null);
        if (artistCursor.moveToFirst()) {
            String objectId = ContentTree.AUDIO_ARTISTS_ID;
            ContentNode artistTopNode = contentTree.getNode(objectId);
            int artistIdColumn = artistCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
            int artistTitleColumn = artistCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
            do {
                int id = artistCursor.getInt(artistIdColumn);
                String title = artistCursor.getString(artistTitleColumn);
                LogUtil.v(TAG, "artist: " + id + ", " + title);

                MusicArtist musicArtist = new MusicArtist();
                musicArtist.setId(ContentTree.getContentId(objectId, "" + id));
                musicArtist.setTitle(title);
                // The artist name serves as both title and creator.
                musicArtist.setCreator(title);
                musicArtist.setRestricted(true);
                musicArtist.setSearchable(true);
                musicArtist.setWriteStatus(WriteStatus.NOT_WRITABLE);
                musicArtist.setChildCount(0);

                // Artists have no file path, so the two-argument node constructor is used.
                ContentNode artistNode = new ContentNode(musicArtist.getId(), musicArtist);
                this.contentTree.addNode(artistNode.getId(), artistNode, artistTopNode);
            } while (artistCursor.moveToNext());
        }
        artistCursor.close();
    }

    private void scanGenres(ContentResolver contentResolver) {
        String[] genresProjection = new String[] {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };
        Cursor genresCursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genresProjection, null, null, null);
        if (genresCursor.moveToFirst()) {
            String objectId = ContentTree.AUDIO_GENRES_ID;
            ContentNode genresTopNode = this.contentTree.getNode(objectId);
            int genresIdColumn = genresCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
            int genresTitleColumn = genresCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
            do {
                int id = genresCursor.getInt(genresIdColumn);
                String title = genresCursor.getString(genresTitleColumn);
                LogUtil.v(TAG, "genres: " + id + ", " + title);

                MusicGenre musicGenre = new MusicGenre();
                musicGenre.setId(ContentTree.getContentId(objectId, "" + id));
                musicGenre.setTitle(title);
                // As with artists, the genre name serves as both title and creator.
                musicGenre.setCreator(title);
                musicGenre.setRestricted(true);
                musicGenre.setSearchable(true);
                musicGenre.setWriteStatus(WriteStatus.NOT_WRITABLE);
                musicGenre.setChildCount(0);

                ContentNode genresNode = new ContentNode(musicGenre.getId(), musicGenre);
                this.contentTree.addNode(genresNode.getId(), genresNode, genresTopNode);
            } while (genresCursor.moveToNext());
        }
        genresCursor.close();
    }

    private void scanAllTracks(ContentResolver contentResolver) {
        // A subquery column aliased GENRES_ID adds one genre id to each track row; the alias is
        // the name passed to getColumnIndexOrThrow below.
        final String GENRE = "(SELECT genre_id FROM audio_genres_map WHERE audio._id=audio_genres_map.audio_id) AS GENRES_ID";
        String[] tracksProjection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                GENRE,
        };
        // Only rows flagged as music are returned, so other audio files are not listed.
        final String tracksSelection = MediaStore.Audio.Media.IS_MUSIC + "=1";
        Cursor tracksCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tracksProjection, tracksSelection, null, null);
        if (tracksCursor.moveToFirst()) {
            String alltracksContainerID = ContentTree.AUDIO_TRACKS_ID;
            ContentNode alltracksNode = this.contentTree.getNode(alltracksContainerID);
            int idColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int titleColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int mimeTypeColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
            int durationColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int sizeColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int trackColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
            int displayNameColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            int composerColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER);
            int artistIDColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID);
            int artistColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int albumIDColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int albumColumn = tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            int pathColumn =tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int genresIdColumn = tracksCursor.getColumnIndexOrThrow("GENRES_ID");
            do {
                int id = tracksCursor.getInt(idColumn);
                String title = tracksCursor.getString(titleColumn);
                String mimeType = tracksCursor.getString(mimeTypeColumn);
                long duration = tracksCursor.getLong(durationColumn);
                long size = tracksCursor.getLong(sizeColumn);
                int trackNr = tracksCursor.getInt(trackColumn);
                String displayName = tracksCursor.getString(displayNameColumn);
                String compose = tracksCursor.getString(composerColumn);
                // Artist, album and genre ids are read as strings, so a missing value comes back
                // null and the matching category is skipped below.
                String artistID = tracksCursor.getString(artistIDColumn);
                String artist = tracksCursor.getString(artistColumn);
                String albumID = tracksCursor.getString(albumIDColumn);
                String album = tracksCursor.getString(albumColumn);
                String path = tracksCursor.getString(pathColumn);
                String genresID = tracksCursor.getString(genresIdColumn);
                LogUtil.v(TAG, "track: " + id + ", " + title + ", " + mimeType + ", " + duration
                        + ", " + size + ", " + trackNr + ", \n" + displayName + ", " + compose + ", "
                        + artistID + ", " + artist + ", " + albumID + ", " + album + ", " + genresID
                        + ", \n" + path);

                MusicTrack musicTrack = new MusicTrack();
                musicTrack.setId(ContentTree.getContentId(alltracksContainerID, "" + id));
                musicTrack.setTitle(title);
                musicTrack.setCreator(artist);
                musicTrack.setRestricted(true);
                musicTrack.setWriteStatus(WriteStatus.NOT_WRITABLE);
                musicTrack.setOriginalTrackNumber(trackNr);
                musicTrack.setAlbum(album);
                musicTrack.setArtists(new PersonWithRole[] { new PersonWithRole(artist) });
                // The media store gives milliseconds; integer division truncates to whole seconds,
                // so 185700 ms becomes 185 seconds before formatting.
                String durationString = ModelUtil.toTimeString(duration/1000);
                // The resource carries the track's MIME type, byte size and duration, a bitrate of
                // 0, and a URI formed from the server prefix and this track's all-tracks id.
                Res res = new Res(mimeType, size, durationString, 0l, URI.create(uriPrefix + musicTrack.getId()).toString());
                musicTrack.getResources().add(res);

                String albumNodeID = "";
                ContentNode albumNode = null;
                if (albumID != null) {
                    albumNodeID = ContentTree.getContentId(ContentTree.AUDIO_ALBUMS_ID, albumID);
                    // The track refers to its album's art through the album node id, which gives
                    // the same URI scanAlbums set on the album.
                    DIDLObject.Property<URI> albumArtProperty = new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(uriPrefix + albumNodeID));
                    musicTrack.addProperty(albumArtProperty);

                    // Null if scanAlbums added no album with this id; in that case no album copy
                    // is made.
                    albumNode = contentTree.getNode(albumNodeID);
                }

                String artistNodeID = "";
                ContentNode artistNode = null;
                if (artistID != null) {
                    artistNodeID = ContentTree.getContentId(ContentTree.AUDIO_ARTISTS_ID, artistID);
                    artistNode = contentTree.getNode(artistNodeID);
                }

                String genresNodeID = "";
                ContentNode genresNode = null;
                if (genresID != null) {
                    genresNodeID = ContentTree.getContentId(ContentTree.AUDIO_GENRES_ID, genresID);
                    genresNode = contentTree.getNode(genresNodeID);
                    if (genresNode != null) {
                        // The genre text is the title of the genre container found in the tree; a
                        // genre id with no matching node adds no genre property.
                        DIDLObject.Property<String> genresProperty = new DIDLObject.Property.UPNP.GENRE(genresNode.getContainer().getTitle());
                        musicTrack.addProperty(genresProperty);
                    }
                }

                if (albumNode != null) {
                    // Each category gets its own track built from the original and given an id
                    // under that category's node, so one media store row can appear under up to
                    // four parents, all with the same file path.
                    MusicTrack albumMusicTrack = new MusicTrack(musicTrack);
                    albumMusicTrack.setId(ContentTree.getContentId(albumNodeID, "" + id));
                    ContentNode albumTrackNode = new ContentNode(albumMusicTrack.getId(), albumMusicTrack, path);
                    this.contentTree.addNode(albumTrackNode.getId(), albumTrackNode, albumNode);
                }
                if (artistNode != null) {
                    MusicTrack artistMusicTrack = new MusicTrack(musicTrack);
                    artistMusicTrack.setId(ContentTree.getContentId(artistNodeID, "" + id));
                    ContentNode artistTrackNode = new ContentNode(artistMusicTrack.getId(), artistMusicTrack, path);
                    this.contentTree.addNode(artistTrackNode.getId(), artistTrackNode, artistNode);
                }
                if (genresNode != null) {
                    MusicTrack genresMusicTrack = new MusicTrack(musicTrack);
                    genresMusicTrack.setId(ContentTree.getContentId(genresNodeID, "" + id));
                    ContentNode genresTrackNode = new ContentNode(genresMusicTrack.getId(), genresMusicTrack, path);
                    this.contentTree.addNode(genresTrackNode.getId(), genresTrackNode, genresNode);
                }

                // Every row reaches the all-tracks node, whatever categories were found for it.
                ContentNode trackNode = new ContentNode(musicTrack.getId(), musicTrack, path);
                this.contentTree.addNode(trackNode.getId(), trackNode, alltracksNode);
            } while (tracksCursor.moveToNext());
        }
        tracksCursor.close();
    }

    private LocalDevice buildLocalDevice() throws ValidationException {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with an empty string turns a null result into the text "null", so the
        // hashCode calls below never receive null.
        String tmDevice = "" + tm.getDeviceId();
        String tmSerial = "" + tm.getSimSerialNumber();
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The high 64 bits are the Android id hash. The low 64 bits hold the device id hash in
        // their upper half and the SIM serial hash in their lower half. The mask stops a negative
        // int from sign-extending over the upper half: a hash of -1 becomes 0xFFFFFFFF, not all
        // ones. Since String hashes are fixed, the same three values always give the same UDN.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));

        // Create a device type.
        DeviceType localDeviceType = new UDADeviceType(HsConstant.DMS_TYPE, 1);

        // Create a device details.
        DeviceDetails localDeviceDetails =
                new DeviceDetails(
                        HsConstant.DMS_FRIENDLY_NAME_PREFIX + " (" + Build.MODEL + ")",
                        new ManufacturerDetails(HsConstant.DMS_MANUFACTURER),
                        new ModelDetails(
                                HsConstant.DMS_MODEL_NAME,
                                HsConstant.DMS_MODEL_NAME,
                                HsConstant.DMS_MODEL_NUMBER
                        )
                );

        // Each service is read from its annotated class and given a DefaultServiceManager that
        // provides the implementation of that class; the content directory service is the one
        // remote browsers query.
        LocalService connectionService = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connectionService.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionService, ConnectionManagerService.class));

        LocalService contentDirectoryService = new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
        contentDirectoryService.setManager(new DefaultServiceManager<ContentDirectoryService>(contentDirectoryService, ContentDirectoryService.class));

        return new LocalDevice(
                new DeviceIdentity(new UDN(deviceUuid)),
                localDeviceType,
                localDeviceDetails,
                new LocalService[] { connectionService, contentDirectoryService }
        );
    }

    /**
     * Uses the fixed default port.
     */
    @Deprecated
    public static void create(Context context, UpnpService upnpService) throws ValidationException {
        create(context, upnpService, HTTP_PORT);
    }

    /**
     * Only the first call builds the instance; later calls are ignored even if they pass another
     * context or port.
     */
    public static void create(Context context, UpnpService upnpService, int httpPort) throws ValidationException {
        if (mediaServer == null) {
            mediaServer = new MediaServer(context, upnpService, httpPort);
        }
    }

    public static MediaServer getInstance() {
        return mediaServer;
    }

    /**
     * Stops the HTTP server before dropping the instance; a later create builds a new one and
     * scans the media store again.
     */
    public static void dispose() {
        if (mediaServer != null)
            mediaServer.stop();
        mediaServer = null;
    }

    /**
     * Checks hasNode first, so an unknown id yields null.
     */
    public ContentNode getNode(String objectId) {
        return this.contentTree.hasNode(objectId) ? this.contentTree.getNode(objectId) : null;
    }

    /**
     * An IOException from starting is printed, not thrown, so the caller cannot tell that the
     * server did not start.
     */
    public void start() {
        if (contentServer != null) {
            try {
                contentServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        if (contentServer != null) {
            contentServer.stop();
        }
    }

    @Deprecated
    public InputStream getAlbumArt(String albumId) {
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        Uri artUri = Uri.withAppendedPath(albumArtUri, albumId);
        ContentResolver res = context.getContentResolver();
        InputStream imageStream = null;
        try {
            imageStream = res.openInputStream(artUri);
        } catch (FileNotFoundException e) {
        }
        return imageStream;
    }
}
