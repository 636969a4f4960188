/*
 * Checks PlaylistImpl's rules without any device. It covers how nextPlayable steps or stops in
 * each PlayShuffle mode and whether shuffle orders visit each item once, starting from the current
 * one. It also checks that move and remove keep the current item, how shuffle modes cycle, and how
 * transport states map to playback states. The helpers build distinct MetadataPlayable items and
 * turn a returned playable back into its index, which is -1 for a null result.
 */
package com.renridor.playbacklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renridor.dlnalib.dmc.PlaybackController;
import com.renridor.dlnalib.dms.model.MetadataPlayable;

import org.fourthline.cling.support.model.TransportState;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistRulesTest {

    private static List<IPlayable> items(int count) {
        List<IPlayable> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new MetadataPlayable("item " + i));
        }
        return items;
    }

    private static int no(PlaylistImpl playlist, IPlayable playable) {
        return playlist.getPlaylist().indexOf(playable);
    }

    @Test
    public void orderedModesStopWrapOrRepeat() {
        PlaylistImpl normal = new PlaylistImpl(PlayShuffle.NORMAL, items(3));
        // The first flag picks the direction, and in NORMAL both values of the second flag
        // advance. At the last item, a forward step with the second flag false returns null and
        // leaves the current number at 2.
        assertEquals(1, no(normal, normal.nextPlayable(true, true)));
        assertEquals(2, no(normal, normal.nextPlayable(true, false)));
        assertNull(normal.nextPlayable(true, false));
        assertEquals(2, normal.getCurrentNo());
        assertEquals(1, no(normal, normal.nextPlayable(false, true)));

        PlaylistImpl all = new PlaylistImpl(PlayShuffle.REPEAT_ALL, items(3));
        // REPEAT_ALL wraps both ways: back from 0 lands on 2, and forward from 2 lands on 0.
        assertEquals(2, no(all, all.nextPlayable(false, true)));
        assertEquals(0, no(all, all.nextPlayable(true, false)));

        PlaylistImpl one = new PlaylistImpl(PlayShuffle.REPEAT_ONE, items(3));
        // In REPEAT_ONE a forward step with the second flag false repeats item 0, and a backward
        // step from item 0 stays on it. Only a forward step with the second flag true advances, to
        // item 1.
        assertEquals(0, no(one, one.nextPlayable(true, false)));
        assertEquals(0, no(one, one.nextPlayable(false, true)));
        assertEquals(1, no(one, one.nextPlayable(true, true)));

        assertNull(new PlaylistImpl(PlayShuffle.SHUFFLE_ALL).nextPlayable(true, true));
    }

    @Test
    public void shuffleOrdersArePermutationsStartingAtTheCurrentItem() {
        // Fifty rounds, since each shuffle order is random. Switching to SHUFFLE at item 3 makes
        // it the start of the order, so five forward steps plus item 3 cover all six, and a sixth
        // step returns null.
        for (int round = 0; round < 50; round++) {
            PlaylistImpl shuffle = new PlaylistImpl(PlayShuffle.NORMAL, items(6));
            shuffle.setCurrentNo(3);
            shuffle.setPlayShuffle(PlayShuffle.SHUFFLE);
            Set<Integer> seen = new HashSet<>();
            seen.add(shuffle.getCurrentNo());
            for (int i = 0; i < 5; i++) {
                seen.add(no(shuffle, shuffle.nextPlayable(true, false)));
            }
            assertEquals(6, seen.size());
            assertNull(shuffle.nextPlayable(true, false));
            // stepping back from the first in the order lands on the current item
            for (int i = 0; i < 6; i++) {
                shuffle.nextPlayable(false, true);
            }
            // Six backward steps outnumber the five forward ones, so the walk ends on item 3.
            assertEquals(3, shuffle.getCurrentNo());
        }

        PlaylistImpl all = new PlaylistImpl(PlayShuffle.SHUFFLE_ALL, items(4));
        IPlayable first = all.currentPlayable();
        for (int i = 0; i < 4; i++) {
            all.nextPlayable(true, false);
        }
        // SHUFFLE_ALL wraps, so four forward steps through four items return to the first.
        assertSame(first, all.currentPlayable());

        PlaylistImpl one = new PlaylistImpl(PlayShuffle.SHUFFLE_ONE, items(4));
        IPlayable current = one.currentPlayable();
        // SHUFFLE_ONE repeats the current item when the second flag is false and moves to another
        // item when it is true.
        assertSame(current, one.nextPlayable(true, false));
        assertNotSame(current, one.nextPlayable(true, true));
    }

    @Test
    public void moveAndRemoveKeepTheCurrentItem() {
        PlaylistImpl playlist = new PlaylistImpl(PlayShuffle.NORMAL, items(5));
        playlist.setCurrentNo(2);
        IPlayable current = playlist.currentPlayable();
        // The current item starts at index 2. Moving item 0 to the end shifts it to 1, and moving
        // it back restores 2. Moving the current item itself puts it at 3, and currentPlayable
        // follows each time.
        playlist.move(0, 4);
        assertSame(current, playlist.currentPlayable());
        playlist.move(4, 0);
        assertSame(current, playlist.currentPlayable());
        playlist.move(2, 3);
        assertSame(current, playlist.currentPlayable());
        playlist.remove(0);
        assertSame(current, playlist.currentPlayable());
        playlist.remove(4);
        assertSame(current, playlist.currentPlayable());
        playlist.remove(playlist.getCurrentNo());
        assertEquals(3, playlist.getTotalNo());
        playlist.setCurrentNo(2);
        // Removing the current item when it is last makes item 0 current, not the item before it.
        playlist.remove(2);
        assertEquals(0, playlist.getCurrentNo());

        // after a remove, a shuffle order walks only the items still there
        for (int round = 0; round < 50; round++) {
            // After one of five items is removed, three forward steps past the current item must
            // still find items, so the order skips the removed one.
            PlaylistImpl shuffled = new PlaylistImpl(PlayShuffle.SHUFFLE, items(5));
            shuffled.remove(4);
            for (int i = 0; i < 3; i++) {
                assertNotNull(shuffled.nextPlayable(true, false));
            }
        }
    }

    @Test
    public void shuffleModesStepAndStatesMap() {
        // Without the flag, getNext cycles within the ordered modes NORMAL, REPEAT_ALL and
        // REPEAT_ONE, and within the shuffled ones. With the flag, a mode switches to its
        // counterpart in the other group, for example REPEAT_ALL to SHUFFLE_ALL.
        assertEquals(PlayShuffle.REPEAT_ALL, PlayShuffle.getNext(PlayShuffle.NORMAL, false));
        assertEquals(PlayShuffle.REPEAT_ONE, PlayShuffle.getNext(PlayShuffle.REPEAT_ALL, false));
        assertEquals(PlayShuffle.NORMAL, PlayShuffle.getNext(PlayShuffle.REPEAT_ONE, false));
        assertEquals(PlayShuffle.SHUFFLE_ALL, PlayShuffle.getNext(PlayShuffle.SHUFFLE, false));
        assertEquals(PlayShuffle.SHUFFLE, PlayShuffle.getNext(PlayShuffle.SHUFFLE_ONE, false));
        assertEquals(PlayShuffle.SHUFFLE_ALL, PlayShuffle.getNext(PlayShuffle.REPEAT_ALL, true));
        assertEquals(PlayShuffle.NORMAL, PlayShuffle.getNext(PlayShuffle.SHUFFLE, true));
        assertEquals(PlayShuffle.REPEAT_ONE, PlayShuffle.getNext(PlayShuffle.SHUFFLE_ONE, true));

        assertEquals(PlaybackState.PAUSED, PlaybackState.valueOrCustomOf("PAUSED"));
        // A name with no matching constant maps to CUSTOM, which then reports the name it was
        // given.
        PlaybackState custom = PlaybackState.valueOrCustomOf("NO_MEDIA_PRESENT");
        assertEquals(PlaybackState.CUSTOM, custom);
        assertEquals("NO_MEDIA_PRESENT", custom.getValue());

        // NO_MEDIA_PRESENT maps to INITIAL. A state with no counterpart, such as RECORDING,
        // becomes CUSTOM.
        assertEquals(PlaybackState.PAUSED, PlaybackController.fromTransportState(TransportState.PAUSED_PLAYBACK));
        assertEquals(PlaybackState.INITIAL, PlaybackController.fromTransportState(TransportState.NO_MEDIA_PRESENT));
        assertEquals(PlaybackState.TRANSITIONING, PlaybackController.fromTransportState(TransportState.TRANSITIONING));
        assertEquals(PlaybackState.CUSTOM, PlaybackController.fromTransportState(TransportState.RECORDING));
    }
}
