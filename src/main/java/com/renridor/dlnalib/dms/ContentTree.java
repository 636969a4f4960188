/*
 * Builds the fixed top of the media server's content tree and indexes nodes by id. The constructor
 * creates root "0" and then adds containers for albums, artists, genres and all tracks under it,
 * each restricted, searchable and not writable. addNode registers a node in the id map and, when
 * given a parent, attaches it through ContentNode.addChild. addChild sets the parent id and raises
 * the parent's child count. getNode returns null for an unknown id.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.dms.model.TrackContainer;

import java.util.HashMap;

import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Album;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.GenreContainer;
import org.fourthline.cling.support.model.container.PersonContainer;

public class ContentTree {

    /**
     * The root's parent id is set to "-1" in createRootNode to mark the top of the tree.
     */
    public static final String ROOT_ID = "0";
    /**
     * The audio container ids share this prefix. For example, AUDIO_ALBUMS_ID is
     * "/external/audio/albums".
     */
    public static final String AUDIO_ID = "/external/audio/";
    public static final String AUDIO_ARTISTS_ID = AUDIO_ID + "artists";
    public static final String AUDIO_ALBUMS_ID = AUDIO_ID + "albums";
    public static final String AUDIO_GENRES_ID = AUDIO_ID + "genres";
    public static final String AUDIO_TRACKS_ID = AUDIO_ID + "tracks";
    public static final String AUDIO_ALBUMART_ID = AUDIO_ID + "albumart";
    public static final String AUDIO_PLAYLIST_ID = AUDIO_ID + "playlist";

    public static final String AUDIO_ARTISTS_TITLE = "Artists";
    public static final String AUDIO_ALBUMS_TITLE = "Albums";
    public static final String AUDIO_GENRES_TITLE = "Genres";
    public static final String AUDIO_TRACKS_TITLE = "All Tracks";
    public static final String AUDIO_PLAYLIST_TITLE = "Playlists";


    public static final String SEPARATOR = "/";

    /**
     * Joins with "/". For example, parent "/external/audio/albums" and id "7" give
     * "/external/audio/albums/7".
     */
    public static String getContentId(String parentId, String id) {
        return parentId + SEPARATOR + id;
    }

    private HashMap<String, ContentNode> contentMap;
    private ContentNode rootNode;

    public ContentTree() {
        // The map must exist before createRootNode runs, because that method puts the root into
        // it. buildContentTree then needs rootNode as the parent.
        contentMap = new HashMap<>();
        rootNode = createRootNode();

        buildContentTree();
    }

    private ContentNode createRootNode() {
        Container root = new Container();
        root.setId(ROOT_ID);
        root.setParentID("-1");
        root.setTitle("Media Server root directory");
        root.setCreator("Example MediaServer");
        root.setRestricted(true);
        root.setSearchable(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        // The count starts at 0 and each addChild raises it, so after construction the root
        // reports 4.
        root.setChildCount(0);

        ContentNode rootNode = new ContentNode(ROOT_ID, root);
        contentMap.put(ROOT_ID, rootNode);

        return rootNode;
    }

    public ContentNode getRootNode() {
        return rootNode;
    }

    public ContentNode getNode(String id) {
        if (contentMap.containsKey(id)) {
            return contentMap.get(id);
        }
        return null;
    }

    public boolean hasNode(String id) {
        return contentMap.containsKey(id);
    }

    /**
     * A repeated id replaces the map entry, while the parent gains one more child on each call. A
     * null parent only registers the node in the map.
     */
    public void addNode(String id, ContentNode node, ContentNode parent) {
        contentMap.put(id, node);
        if (parent != null) {
            parent.addChild(node);
        }
    }

    private void buildContentTree() {
        // ⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇ build audio tree ⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇⬇
        // albums
        Container albums = new Album();
        albums.setId(AUDIO_ALBUMS_ID);
        albums.setTitle(AUDIO_ALBUMS_TITLE);
        albums.setCreator("Example MediaServer");
        albums.setRestricted(true);
        albums.setSearchable(true);
        albums.setWriteStatus(WriteStatus.NOT_WRITABLE);
        albums.setChildCount(0);

        // Each top container is keyed by its own id, so it can be fetched directly, for example
        // with getNode(AUDIO_ALBUMS_ID).
        ContentNode albumsNode = new ContentNode(albums.getId(), albums);
        addNode(albumsNode.getId(), albumsNode, rootNode);

        // artists
        Container artists = new PersonContainer();
        artists.setId(AUDIO_ARTISTS_ID);
        artists.setTitle(AUDIO_ARTISTS_TITLE);
        artists.setCreator("Example MediaServer");
        artists.setRestricted(true);
        artists.setSearchable(true);
        artists.setWriteStatus(WriteStatus.NOT_WRITABLE);
        artists.setChildCount(0);

        ContentNode artistsNode = new ContentNode(artists.getId(), artists);
        addNode(artistsNode.getId(), artistsNode, rootNode);

        // genres
        Container genres = new GenreContainer();
        genres.setId(AUDIO_GENRES_ID);
        genres.setTitle(AUDIO_GENRES_TITLE);
        genres.setCreator("Example MediaServer");
        genres.setRestricted(true);
        genres.setSearchable(true);
        genres.setWriteStatus(WriteStatus.NOT_WRITABLE);
        genres.setChildCount(0);

        ContentNode genresNode = new ContentNode(genres.getId(), genres);
        addNode(genresNode.getId(), genresNode, rootNode);

        // tracks
        Container tracks = new TrackContainer();
        tracks.setId(AUDIO_TRACKS_ID);
        tracks.setTitle(AUDIO_TRACKS_TITLE);
        tracks.setCreator("Example MediaServer");
        tracks.setRestricted(true);
        tracks.setSearchable(true);
        tracks.setWriteStatus(WriteStatus.NOT_WRITABLE);
        tracks.setChildCount(0);

        ContentNode tracksNode = new ContentNode(tracks.getId(), tracks);
        addNode(tracksNode.getId(), tracksNode, rootNode);
        // ⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆⬆
    }
}
