/*
 * Contract for an ordered list of playables addressed by number. It tracks a current entry, uses a
 * PlayShuffle mode when choosing nextPlayable, and can be copied.
 */
package com.renridor.playbacklib;

import java.util.List;

public interface IPlaylist {
    void append(List<IPlayable> playable);
    void append(IPlayable playable);
    void replace(List<IPlayable> playable);
    void replace(IPlayable playable);
    void remove(int no);
    void move(int oldNo, int newNo);
    IPlayable getPlayable(int no);
    boolean setCurrentNo(int no);
    int getCurrentNo();
    int getTotalNo();
    IPlayable currentPlayable();
    IPlayable nextPlayable(boolean isUserTriggered, boolean isShuffleTrigger);
    List<IPlayable> getPlaylist();
    PlayShuffle getPlayShuffle();
    void setPlayShuffle(PlayShuffle playShuffle);
    /**
     * Object.clone is protected, so redeclaring clone here makes copying callable through the
     * interface type.
     */
    IPlaylist clone();
}
