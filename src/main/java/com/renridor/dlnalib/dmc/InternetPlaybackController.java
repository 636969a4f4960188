/*
 * Controller for playables that may need preparing before they can be loaded. A playable that is
 * ready goes straight to the parent's setURI; otherwise prepare is started with a callback that
 * calls setURI again on success or reports a failure with the playable's title. The method is
 * synchronized on the controller, so the callback's call waits for any setURI already running.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.playbacklib.PlayShuffle;

import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;

public class InternetPlaybackController extends PlaybackController {
    public InternetPlaybackController(ControlPoint controlPoint, HsDevice connectedTo) throws HsUpnpException {
        super(controlPoint, connectedTo);
    }

    public InternetPlaybackController(ControlPoint controlPoint, HsDevice connectedTo, PlayShuffle shuffle) throws HsUpnpException {
        super(controlPoint, connectedTo, shuffle);
    }

    public InternetPlaybackController(ControlPoint controlPoint, HsDevice connectedTo, PlayShuffle shuffle, List<IPlayable> items) throws HsUpnpException {
        super(controlPoint, connectedTo, shuffle, items);
    }

    @Override
    public synchronized boolean setURI(final IPlayable playable) {
        // When onPrepared calls back in, the isReady check runs again before any delegation.
        if (playable.isReady())
            return super.setURI(playable);
        else {
            playable.prepare(new IPlayablePrepareListener() {
                @Override
                public void onPrepared() {
                    setURI(playable);
                }

                @Override
                public void onFailed() {
                    // The failure message is the fixed prefix followed by the playable's title.
                    fireOnFailure("prepare failed: " + playable.getTitle());
                }
            });
            // Returns true once preparation has started, before knowing whether it succeeds; a
            // failed prepare reaches the listeners through OnFailure.
            return true;
        }
    }
}
