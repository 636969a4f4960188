/*
 * Starts the media server in a Robolectric application and talks to it as a client would. Its
 * content comes from a content provider that serves MediaStore-like rows, and its Wi-Fi address is
 * the loopback address. The provider reads static tables that setUp refills before each test;
 * setUp then creates and starts the server and waits until the UPnP handler lists it, and tearDown
 * disposes it. The tests browse the content tree through MediaBrowser, browse a device without a
 * content directory, and fetch track bytes over HTTP with ranges and an ETag.
 */
package com.renridor.dlnalib.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renridor.Eventually;
import com.renridor.dlnalib.Devices;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.dlnalib.HsUpnpService;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    private static final int PORT = 57431;
    /**
     * The tables are static because Robolectric instantiates MediaStoreProvider itself, so static
     * fields are the only route from the test to it. setUp clears and refills each one so rows
     * never carry over between tests.
     */
    private static final List<Map<String, Object>> ALBUMS = new ArrayList<>();
    private static final List<Map<String, Object>> ARTISTS = new ArrayList<>();
    private static final List<Map<String, Object>> GENRES = new ArrayList<>();
    private static final List<Map<String, Object>> TRACKS = new ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HsUpnpHandler upnp;
    /**
     * Each byte is its own index cast to byte, so any slice served back can be compared position
     * by position with the file.
     */
    private byte[] song;

    /** MediaStore as the host serves it: rows by table, columns as projected (aliases included). */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Picks the table by how the URI path ends, and any path not ending in albums, artists or
         * genres gets the tracks. Selection, arguments and sort order are not read, so every row
         * of the chosen table comes back.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<Map<String, Object>> table = uri.getPath().endsWith("albums") ? ALBUMS
                    : uri.getPath().endsWith("artists") ? ARTISTS : uri.getPath().endsWith("genres") ? GENRES : TRACKS;
            String[] columns = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A projected "expr AS alias" entry is looked up by the text after its last " AS
                // ", so rows are keyed by alias. An entry without " AS " is used whole, and a key
                // a row lacks yields a null cell.
                String[] alias = projection[i].split(" AS ");
                columns[i] = alias[alias.length - 1];
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : table) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Takes alternating keys and values, so the arguments must come in pairs. A HashMap is used
     * because cells such as album_art may be null.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /**
     * The file lives in the TemporaryFolder rule's folder, which JUnit deletes after each test.
     */
    private File write(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        song = new byte[1000];
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        File track1 = write("blue_train.mp3", song);
        File track2 = write("so_what.mp3", new byte[500]);
        File art = write("blue_train.png", new byte[]{1, 2, 3});
        ALBUMS.clear();
        ALBUMS.add(row("_id", 1, "album", "Blue Train", "artist", "John Coltrane", "album_art", art.getPath()));
        // The second album has no art path, so a null cell reaches the server.
        ALBUMS.add(row("_id", 2, "album", "Kind of Blue", "artist", "Miles Davis", "album_art", null));
        ARTISTS.clear();
        ARTISTS.add(row("_id", 10, "artist", "John Coltrane"));
        ARTISTS.add(row("_id", 11, "artist", "Miles Davis"));
        GENRES.clear();
        GENRES.add(row("_id", 20, "name", "Jazz"));
        TRACKS.clear();
        // Durations are in milliseconds: 643000 is 10 min 43 s, which browsing shows as 00:10:43.
        // album_id ties each track to one album row, and GENRES_ID puts both tracks in genre 20.
        TRACKS.add(row("_id", 100, "title", "Blue Train", "is_music", 1, "mime_type", "audio/mpeg", "duration", 643000,
                "_size", 1000, "track", 1, "_display_name", "blue_train.mp3", "composer", "Coltrane", "artist_id", 10,
                "artist", "John Coltrane", "album_id", 1, "album", "Blue Train", "_data", track1.getPath(), "GENRES_ID", 20));
        TRACKS.add(row("_id", 101, "title", "So What", "is_music", 1, "mime_type", "audio/mpeg", "duration", 545000,
                "_size", 500, "track", 1, "_display_name", "so_what.mp3", "composer", "Davis", "artist_id", 11,
                "artist", "Miles Davis", "album_id", 2, "album", "Kind of Blue", "_data", track2.getPath(), "GENRES_ID", 20));
        // Registers the provider under the authority "media", so content queries with that
        // authority are answered from the tables above.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The permission and the loopback Wi-Fi address are set before MediaServer.create below.
        // The loopback address is the host in the URLs the browse test expects.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        upnp = (HsUpnpHandler) Robolectric.buildService(HsUpnpService.class).create().get().onBind(new Intent());
        // create must come before getInstance. The wait holds the test until the handler lists a
        // media server, since the tests take the first one listed.
        MediaServer.create(context, upnp.get(), PORT);
        MediaServer.getInstance().start();
        Eventually.until("the local media server", () -> !upnp.getDeviceHandler().getDms().isEmpty());
    }

    @After
    public void tearDown() {
        // Pairs with the create in setUp, so every test starts from a fresh server.
        MediaServer.dispose();
    }

    /**
     * Turns the listener callbacks into a future. Success completes it with the content; failure
     * completes it with an AssertionError carrying the error text, which get rethrows inside an
     * ExecutionException. The 10 s limit makes a missing callback fail with a TimeoutException
     * instead of hanging.
     */
    private DIDLContent browse(IMediaBrowser browser, String id) throws Exception {
        CompletableFuture<DIDLContent> result = new CompletableFuture<>();
        browser.setListener(new IMediaBrowser.IMediaBrowserListener() {
            @Override
            public void onBrowseSuccess(String parentId, String currentId, String displayTitle, DIDLContent content) {
                result.complete(content);
            }

            @Override
            public void onBrowseFail(String parentId, String currentId, String displayTitle, String errDesc) {
                result.completeExceptionally(new AssertionError(errDesc));
            }
        });
        browser.browse("parent", id, "title");
        return result.get(10, TimeUnit.SECONDS);
    }

    private static List<String> titles(List<? extends DIDLObject> objects) {
        List<String> titles = new ArrayList<>();
        for (DIDLObject object : objects) {
            titles.add(object.getTitle());
        }
        return titles;
    }

    @Test
    public void browsingListsTheTreeDownToTheTracks() throws Exception {
        // The first media server listed must be this test's own local device, found in the
        // registry by its UDN.
        HsDevice server = upnp.getDeviceHandler().getDms().iterator().next();
        assertNotNull(upnp.getRegistry().getLocalDevice(((LocalDevice) server.getDevice()).getIdentity().getUdn(), true));
        MediaBrowser browser = new MediaBrowser(server, upnp.getControlPoint());

        List<Container> root = browse(browser, ContentTree.ROOT_ID).getContainers();
        assertEquals(List.of("Albums", "Artists", "Genres", "All Tracks"), titles(root));
        List<Container> albums = browse(browser, root.get(0).getId()).getContainers();
        assertEquals(List.of("Blue Train", "Kind of Blue"), titles(albums));
        assertEquals(List.of("Jazz"), titles(browse(browser, ContentTree.AUDIO_GENRES_ID).getContainers()));
        assertEquals(2, browse(browser, ContentTree.AUDIO_TRACKS_ID).getItems().size());

        // Album 1 holds only track 100, the one row with album_id 1.
        List<Item> tracks = browse(browser, albums.get(0).getId()).getItems();
        assertEquals(1, tracks.size());
        Item track = tracks.get(0);
        assertEquals("Blue Train", track.getTitle());
        assertEquals("John Coltrane", track.getCreator());
        // The 643000 ms duration appears with hours, unlike toTimeString's form under an hour.
        // Album art and track URLs point at the server's own paths on the loopback host, not at
        // the files' paths.
        assertEquals("00:10:43", track.getFirstResource().getDuration());
        assertEquals("http://127.0.0.1:" + PORT + "/external/audio/albums/1",
                track.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString());
        assertEquals("http://127.0.0.1:" + PORT + "/external/audio/tracks/100", track.getFirstResource().getValue());
    }

    @Test
    public void browsingADeviceWithoutContentDirectoryFailsAtOnce() throws Exception {
        // Devices.local gives a device that browsing reports as lacking the service. The failure
        // arrives before browse returns, so the list is checked straight after the call without
        // waiting.
        MediaBrowser browser = new MediaBrowser(new HsDevice(Devices.local("MediaServer")), upnp.getControlPoint());
        List<String> failures = new ArrayList<>();
        browser.setListener(new IMediaBrowser.IMediaBrowserListener() {
            @Override
            public void onBrowseSuccess(String parentId, String currentId, String displayTitle, DIDLContent result) {
            }

            @Override
            public void onBrowseFail(String parentId, String currentId, String displayTitle, String errDesc) {
                failures.add(currentId + ": " + errDesc);
            }
        });
        browser.browse("0", "/external/audio/albums", "Albums");
        assertEquals(List.of("/external/audio/albums: Service not found"), failures);
    }

    /**
     * Opening a connection sends nothing; the request goes out at the first response call. So
     * headers can still be added afterwards, as the 304 check does.
     */
    private HttpURLConnection get(String path, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theHttpServerServesWholeTracksRangesAndErrors() throws Exception {
        String track = "/external/audio/tracks/100";
        // A plain GET returns the whole 1000-byte file with status 200 and an ETag, kept for the
        // conditional request at the end.
        HttpURLConnection whole = get(track, null, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("1000", whole.getHeaderField("Content-Length"));
        String etag = whole.getHeaderField("ETag");
        assertNotNull(etag);
        assertArrayEquals(song, body(whole));

        // Range ends are inclusive, so bytes 10 to 19 are 10 bytes. The server answers with 206
        // and a Content-Range that gives the total size.
        HttpURLConnection range = get(track, "Range", "bytes=10-19");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 10-19/1000", range.getHeaderField("Content-Range"));
        byte[] expected = new byte[10];
        System.arraycopy(song, 10, expected, 0, 10);
        assertArrayEquals(expected, body(range));
        // an end past the file is cut to its last byte
        HttpURLConnection tail = get(track, "Range", "bytes=990-1999");
        assertEquals("bytes 990-999/1000", tail.getHeaderField("Content-Range"));
        // Cut to 990-999, the length is 999 − 990 + 1 = 10.
        assertEquals("10", tail.getHeaderField("Content-Length"));
        assertEquals(10, body(tail).length);

        // A range starting at 5000, past the 1000-byte file, gets 416. An unknown track id gets
        // 404, and so does an artist path, though artist 10 exists in the provider.
        assertEquals(416, get(track, "Range", "bytes=5000-5010").getResponseCode());
        assertEquals(404, get("/external/audio/tracks/999", null, null).getResponseCode());
        assertEquals(404, get("/external/audio/artists/10", null, null).getResponseCode());
        // last: the 304 comes with a body, so its connection is not used again
        HttpURLConnection notModified = get(track, "If-None-Match", etag);
        notModified.setRequestProperty("Connection", "close");
        // The ETag from the first response, sent back in If-None-Match, makes the server answer
        // 304.
        assertEquals(304, notModified.getResponseCode());
    }
}
