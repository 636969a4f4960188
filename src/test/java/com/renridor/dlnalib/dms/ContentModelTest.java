/*
 * Exercises the media server's content model without a network: the cache's key format and browse
 * stack, the fixed tree of root containers, and the time strings. It also checks that track
 * metadata survives being written to DIDL XML and read back. Each test builds its own objects, so
 * no state passes between them.
 */
package com.renridor.dlnalib.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.dlnalib.dms.model.MetadataPlayable;
import com.renridor.dlnalib.dms.model.MetadataXmlHelper;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class ContentModelTest {

    @Test
    public void theCacheKeysContentAndKeepsABrowseStackWithABottom() {
        ContentCache cache = new ContentCache();
        // Keys join the parent id and the content id with '#', so parent "0" and the albums path
        // give "0#/external/audio/albums".
        String key = ContentCache.createKey("0", "/external/audio/albums");
        assertEquals("0#/external/audio/albums", key);
        assertFalse(cache.contains(key));
        DIDLContent content = new DIDLContent();
        cache.putCache(key, "Albums", content);
        assertTrue(cache.contains(key));
        assertSame(content, cache.getContent(key));
        assertEquals("Albums", cache.getTitle(key));

        // A new cache is at its bottom. Two pushes and one pop leave one entry, which peekStack
        // reads without removing; that one entry already counts as not at the bottom.
        assertTrue(cache.isStackBottom());
        cache.pushStack("0");
        cache.pushStack("/external/audio/albums");
        assertEquals("/external/audio/albums", cache.popStack());
        assertEquals("0", cache.peekStack());
        assertFalse(cache.isStackBottom());
        cache.clearStack();
        assertTrue(cache.isStackBottom());
    }

    @Test
    public void theTreeStartsWithFourContainersAndCountsChildren() {
        ContentTree tree = new ContentTree();
        // A new tree has exactly four containers under the root. The playlist id has no node until
        // one is added, so getNode returns null for it.
        assertEquals(4, tree.getRootNode().getContainer().getChildCount().intValue());
        ContentNode albums = tree.getNode(ContentTree.AUDIO_ALBUMS_ID);
        assertEquals(ContentTree.ROOT_ID, albums.getContainer().getParentID());
        assertNull(tree.getNode(ContentTree.AUDIO_PLAYLIST_ID));

        MusicAlbum album = new MusicAlbum();
        String id = ContentTree.getContentId(ContentTree.AUDIO_ALBUMS_ID, "5");
        assertEquals("/external/audio/albums/5", id);
        album.setId(id);
        // addNode both counts the child on the parent container and sets the album's parent id, so
        // no separate setParentID call is made here.
        tree.addNode(id, new ContentNode(id, album, "/art.png"), albums);
        assertTrue(tree.hasNode(id));
        assertEquals(1, albums.getContainer().getChildCount().intValue());
        assertEquals(ContentTree.AUDIO_ALBUMS_ID, album.getParentID());
        assertEquals("/art.png", tree.getNode(id).getFullPath());
    }

    @Test
    public void timesAreMinutesAndSecondsUnderAnHour() {
        // Under an hour only minutes and seconds appear, so 3599 s gives 59:59. 3725 s is 1 h 2
        // min 5 s and gives 01:02:05. The second argument only swaps the separator.
        assertEquals("00:00", MediaServerUtil.toTimeString(0));
        assertEquals("01:15", MediaServerUtil.toTimeString(75));
        assertEquals("59:59", MediaServerUtil.toTimeString(3599));
        assertEquals("01:02:05", MediaServerUtil.toTimeString(3725));
        assertEquals("01.02.05", MediaServerUtil.toTimeString(3725, MediaServerUtil.TIME_SEPARATOR_DOT));
    }

    @Test
    public void trackMetadataReadsBackTheSame() {
        MusicTrack track = new MusicTrack();
        track.setId("/external/audio/tracks/100");
        track.setParentID("/external/audio/tracks");
        track.setTitle("Blue Train");
        track.setCreator("John Coltrane");
        track.setArtists(new PersonWithRole[]{new PersonWithRole("John Coltrane")});
        track.setAlbum("Blue Train");
        track.setOriginalTrackNumber(1);
        track.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create("http://127.0.0.1:57421/external/audio/albums/1")));
        // The duration "0:10:43.500" is read back as 643 seconds (10 × 60 + 43, with the fraction
        // dropped) and shown as 10:43.
        track.addResource(new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 1000L, "0:10:43.500",
                0L, "http://127.0.0.1:57421/external/audio/tracks/100"));

        // Three playables are checked alike: one read from XML written for the track, one wrapping
        // the track directly, and one read from the wrapper's own metadata. So the XML round trip
        // must lose none of the fields asserted below.
        MetadataPlayable read = MetadataXmlHelper.getPlayableFromMetadata(MetadataXmlHelper.getMetadata(track));
        DIDLPlayable didl = new DIDLPlayable("owner", track);
        MetadataPlayable readAgain = MetadataXmlHelper.getPlayableFromMetadata(didl.getMetaData());
        for (com.renridor.playbacklib.IPlayable playable : new com.renridor.playbacklib.IPlayable[]{read, didl, readAgain}) {
            assertEquals("Blue Train", playable.getTitle());
            assertEquals("John Coltrane", playable.getArtist());
            assertEquals("Blue Train", playable.getAlbum());
            assertEquals("http://127.0.0.1:57421/external/audio/albums/1", playable.getAlbumArt());
            assertEquals("http://127.0.0.1:57421/external/audio/tracks/100", playable.getURI());
            assertEquals(643, playable.getDuration());
            assertEquals("10:43", playable.getDurationText());
        }
        assertEquals("owner", didl.getOwnerKey());
        // The MIME type is the third field of the resource's protocol info.
        assertEquals("audio/mpeg", didl.getMimeType());
    }
}
