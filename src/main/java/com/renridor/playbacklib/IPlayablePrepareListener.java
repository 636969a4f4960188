/*
 * Receives the outcome of IPlayable.prepare as a bare success or failure call.
 */
package com.renridor.playbacklib;

public interface IPlayablePrepareListener {
    void onPrepared();
    void onFailed();
}
