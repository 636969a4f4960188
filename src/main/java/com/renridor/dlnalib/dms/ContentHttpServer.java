/*
 * Serves media files over HTTP for the media server. serve decodes the request path into a content
 * id and looks it up in the MediaServer singleton's tree. It streams a file only for a music track
 * item or a music album container, using the node's stored path. serveFile resolves that path
 * under the filesystem root, picks a MIME type from the extension and answers with a byte range
 * (206), a 304 when the ETag matches, or the whole file. Every other case ends in a plain-text
 * error status.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.LogUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * serveFile() implements partial content requests (byte range requests).
 */


public class ContentHttpServer extends NanoHTTPD {

    /**
     * Used when the file has no extension or MediaServer.MIME_TYPES has no entry for it.
     */
    private static final String MIME_DEFAULT_BINARY = "application/octet-stream";

    private static final String TAG = ContentHttpServer.class.getSimpleName();
    /**
     * Node paths are resolved against this directory. Both constructors set it to "/", so the
     * stored paths act as absolute paths.
     */
    private File myRootDir;

    public ContentHttpServer(int port) {
        super(port);
        myRootDir = new File("/");
    }

    public ContentHttpServer(String hostname, int port) {
        super(hostname, port);
        myRootDir = new File("/");
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;

        Method method = session.getMethod();
        String uri = session.getUri();

        // The method and URI are logged at debug level, and every header and parameter at verbose
        // level.
        LogUtil.d(TAG, method + " '" + uri + "' ");
        Map<String, String> headers = session.getHeaders();
        for (String key : headers.keySet()) {
            LogUtil.v(TAG, "  HDR: '" + key + "' = '" + headers.get(key) + "'");
        }
        Map<String, String> parms = session.getParms();
        for (String key : parms.keySet()) {
            LogUtil.v(TAG, "  PRM: '" + key + "' = '" + parms.get(key) + "'");
        }

        // The whole decoded path, leading slash included, is used as the content id. For example,
        // "/external/audio/albums" is looked up as is.
        String fileId = uri;
        try {
            fileId = URLDecoder.decode(fileId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch does not run in practice.
            // If it did, it would answer 404.
            e.printStackTrace();
            response = new Response(
                    Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.NOT_FOUND.getDescription());

            return response;
        }

        MediaServer mediaServer = MediaServer.getInstance();
        // With no media server instance, no node can be found, so the answer is 404.
        if (mediaServer == null) {
            response = new Response(
                    Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.NOT_FOUND.getDescription());

        } else {
            ContentNode node = mediaServer.getNode(fileId);
            if (node == null) {
                response = new Response(
                        Response.Status.NOT_FOUND,
                        NanoHTTPD.MIME_PLAINTEXT,
                        Response.Status.NOT_FOUND.getDescription());

            } else {
                // Both served kinds pass the request headers to serveFile, because it needs them
                // for Range and If-None-Match.
                if (node.isItem() && node.getItem() instanceof MusicTrack) {
                    response = serveFile(node.getFullPath(), myRootDir, session.getHeaders());

                } else if (!node.isItem() && node.getContainer() instanceof MusicAlbum) {
                    // serve album art
                    response = serveFile(node.getFullPath(), myRootDir, session.getHeaders());

                } else {
                    // Any other node kind, such as a plain container, gets 404 even though it
                    // exists in the tree.
                    response = new Response(
                            Response.Status.NOT_FOUND,
                            NanoHTTPD.MIME_PLAINTEXT,
                            Response.Status.NOT_FOUND.getDescription());
                }
            }
        }

        return response;
    }

    @Deprecated
    private Response serveImage(String id) {
        MediaServer mediaServer = MediaServer.getInstance();
        if (mediaServer == null) {
            return new NanoHTTPD.Response(
                    Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.NOT_FOUND.getDescription());

        } else {
            InputStream inputStream = mediaServer.getAlbumArt(id);
            if (inputStream == null) {
                return new NanoHTTPD.Response(
                        Response.Status.NOT_FOUND,
                        NanoHTTPD.MIME_PLAINTEXT,
                        Response.Status.NOT_FOUND.getDescription());

            } else {
                try {
                    Response response = new Response(Response.Status.OK, "image/jpeg", inputStream);
                    response.addHeader("Content-Length", "" + inputStream.available());
                    String etag = Integer.toHexString(id.hashCode());
                    response.addHeader("ETag", etag);

                    return response;

                } catch (IOException ioe) {
                    return new NanoHTTPD.Response(
                            Response.Status.NOT_FOUND,
                            NanoHTTPD.MIME_PLAINTEXT,
                            Response.Status.NOT_FOUND.getDescription());
                }
            }
        }
    }

    // Serve a file specified by the uri
    private Response serveFile(String uri, File homeDir, Map<String, String> header) {
        // Checks run in this order: root is a directory, path is non-empty, query is cut, no "..",
        // file exists, not a directory. Each failed check returns at once, without the
        // Accept-Ranges header.
        Response response = null;

        // Make sure we won't die of an exception later
        if (!homeDir.isDirectory()) {
            response = new Response(
                    Response.Status.INTERNAL_ERROR,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.INTERNAL_ERROR.getDescription());

            return response;
        }

        // A null or empty path is refused with 403 before any file access.
        if (uri == null || uri.equals("")) {
            response = new Response(
                    Response.Status.FORBIDDEN,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.FORBIDDEN.getDescription());

            return response;
        }

        // Remove URL arguments
        uri = uri.trim().replace(File.separatorChar, '/');
        // Platform separators have just become '/'. Anything from the first '?' is then cut, so
        // "a.mp3?x=1" becomes "a.mp3".
        int qmi = uri.indexOf('?');
        if (qmi >= 0) {
            uri = uri.substring(0, qmi);
        }

        // Prohibit getting out of current directory
        if (uri.startsWith("..") || uri.endsWith("..") || uri.indexOf("..") >= 0) {
            // A path containing ".." anywhere, even inside a name such as "a..b.mp3", gets 403.
            response = new Response(
                    Response.Status.FORBIDDEN,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.FORBIDDEN.getDescription());

            return response;
        }

        // A path starting with '/' is joined to the root directory, so "/music/a.mp3" names the
        // file /music/a.mp3.
        File file = new File(homeDir, uri);
        if (!file.exists()) {
            response = new Response(
                    Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.NOT_FOUND.getDescription());

            return response;
        }

        // Directories are refused with 403 rather than listed.
        if (file.isDirectory()) {
            response = new Response(
                    Response.Status.FORBIDDEN,
                    NanoHTTPD.MIME_PLAINTEXT,
                    Response.Status.FORBIDDEN.getDescription());

            return response;
        }

        try {
            // Get MIME type from file name extension, if possible
            String mime = null;
            // The MIME key is the text after the last dot of the canonical path, lowercased.
            // "/x/Song.MP3" looks up "mp3". A dot only in a folder name, as in "/a.b/song", gives
            // "b/song", which misses the table and falls back to binary.
            int dot = file.getCanonicalPath().lastIndexOf('.');
            if (dot >= 0)
                mime = MediaServer.MIME_TYPES.get(file.getCanonicalPath().substring(dot + 1).toLowerCase());
            if (mime == null)
                mime = MIME_DEFAULT_BINARY;

            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() +
                    file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 means "up to the end of the file".
            long endAt = -1;
            // The header is read by the lowercase name "range".
            String range = header.get("range");
            if (range != null) {
                // A Range header without the "bytes=" unit keeps startFrom 0 and endAt -1, but
                // range stays non-null. Such a request is still answered below as a 206 covering
                // the whole file.
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    // Only "start-end" with a start is parsed. An open end like "bytes=100-" fails
                    // on the empty end only, which leaves endAt at -1: up to the end of the file.
                    if (minus > 0) {
                        // startFrom is set before endAt is parsed, so a bad end keeps a good
                        // start. A suffix form like "bytes=-500" has its dash at index 0, is
                        // skipped, and so yields the whole file.
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();

            // startFrom cannot be negative here, because the text before the first dash holds no
            // minus sign. So any Range header leads into this branch.
            if (range != null && startFrom >= 0) {
                // A start at or past the length gets 416. For example, start 1000 on a 1000-byte
                // file fails, since the last byte is 999.
                if (startFrom >= fileLen) {
                    response = new Response(
                            Response.Status.RANGE_NOT_SATISFIABLE,
                            NanoHTTPD.MIME_PLAINTEXT,
                            Response.Status.RANGE_NOT_SATISFIABLE.getDescription());

                    response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    response.addHeader("ETag", etag);

                } else {
                    // Example: startFrom 100, no end, fileLen 1000 gives endAt 999 and newLen 900.
                    // An end past the file is cut to its last byte.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    // The length goes negative when the end comes before the start. For example,
                    // "bytes=500-100" gives -399, which is clamped to 0.
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // available() is overridden to report the range length instead of the bytes
                    // left in the file.
                    FileInputStream fis = new FileInputStream(file) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };
                    fis.skip(startFrom);

                    response = new Response(Response.Status.PARTIAL_CONTENT, mime, fis);
                    response.addHeader("Content-Length", "" + dataLen);
                    // For example, "bytes=100-199" on a 1000-byte file gives "bytes 100-199/1000"
                    // and a Content-Length of 100.
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } else {
                // Without a Range header, a matching If-None-Match gives 304. The ETag is the hex
                // hash of absolute path, modification time and length joined together, so editing
                // or resizing the file normally yields a new tag.
                if (etag.equals(header.get("if-none-match"))) {
                    response = new Response(
                            Response.Status.NOT_MODIFIED,
                            mime,
                            Response.Status.NOT_MODIFIED.getDescription());

                } else {
                    FileInputStream fis = new FileInputStream(file);
                    response = new Response(Response.Status.OK, mime, fis);
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any IOException becomes 403 with a fixed message. That includes a failed canonical
            // path or a file that cannot be opened.
            response = new Response(
                    Response.Status.FORBIDDEN,
                    NanoHTTPD.MIME_PLAINTEXT,
                    "FORBIDDEN: " + "Reading file failed.");
        }

        // Reached by every response past the early returns, including 304, 416 and the 403 from a
        // read failure.
        response.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return response;
    }
}
