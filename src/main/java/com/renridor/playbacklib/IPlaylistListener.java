/*
 * Playlist callbacks, with MSG_ constants 0xb0 to 0xb2 kept apart from the 0xa0 range of
 * IPlaybackListener.
 */
package com.renridor.playbacklib;

import java.util.List;

public interface IPlaylistListener {
    int MSG_ON_FAILURE = 0xb0;
    int MSG_ON_PLAYLIST_UPDATED = 0xb1;
    int MSG_ON_CURRENT_PLAYABLE_CHANGED = 0xb2;

    void OnFailure(String msg);
    void OnPlaylistUpdated(List<IPlayable> playlist);
    void OnCurrentPlayableChanged(int no);
}
