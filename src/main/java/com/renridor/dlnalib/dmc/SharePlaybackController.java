/*
 * Extends the base playback controller so that, once a device carrying the share-media controller
 * service is set, setURI, play, pause, stop, triggerPlayPause and next send their actions to that
 * service through the control point. setShareMediaServer switches the mode, and while the sharing
 * flag is false every override just delegates to the superclass. In sharing mode an action is
 * handed to the control point and the method returns true without waiting for the reply. The
 * success and failure callbacks only run the default handling. triggerPlayPause and next call the
 * overridden play, pause and setURI, so they reach the shared service as well.
 */
package com.renridor.dlnalib.dmc;

import com.renridor.dlnalib.HsConstant;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.dsms.Constant;
import com.renridor.dlnalib.dsms.service.callback.Pause;
import com.renridor.dlnalib.dsms.service.callback.Play;
import com.renridor.dlnalib.dsms.service.callback.SetURI;
import com.renridor.dlnalib.dsms.service.callback.Stop;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;

import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;

/**
 * 特殊的PlaybackController，分享时将播放控制交给sdms上的ShareMediaController服务
 */
public class SharePlaybackController extends PlaybackController {
    /**
     * The service found on the share server, and the target of every action sent while sharing.
     */
    protected Service shareMediaController;
    protected HsDevice shareMediaServer;
    /**
     * Decides, in each override, between the share service path and the superclass path.
     * setShareMediaServer sets it to true only together with the server and its service.
     */
    protected boolean isRenderersharing = false;

    /**
     * Each constructor only forwards to the matching superclass constructor, so sharing stays off
     * until setShareMediaServer is given a usable device.
     */
    public SharePlaybackController(ControlPoint controlPoint, HsDevice renderer) throws HsUpnpException {
        super(controlPoint, renderer);
    }

    public SharePlaybackController(ControlPoint controlPoint, HsDevice renderer, PlayShuffle shuffle) throws HsUpnpException {
        super(controlPoint, renderer, shuffle);
    }

    public SharePlaybackController(ControlPoint controlPoint, HsDevice renderer, PlayShuffle playShuffle, List<IPlayable> playList) throws HsUpnpException {
        super(controlPoint, renderer, playShuffle, playList);
    }

    /**
     * A null argument leaves sharing mode and clears both references. A non-null device that is
     * not an sdms, or has no ShareMediaController service, is ignored, so the previous sharing
     * state is kept.
     */
    public void setShareMediaServer(HsDevice sdms) {
        if (sdms == null) {
            isRenderersharing = false;
            shareMediaController = null;
            shareMediaServer = null;
        } else {
            if (sdms.isSdms()) {
                Device<?, ?, ?> device = sdms.getDevice();
                // The lookup key joins the library's UPnP namespace with the share controller
                // service type.
                Service<?, ?> service = device.findService(new ServiceType(HsConstant.UPNP_NAMESPACE, Constant.SHARE_MEDIA_CONTROLLER_SERVICE_TYPE));
                if (service != null) {
                    // The three fields are set together, so sharing is on only when both the
                    // server and its service are known.
                    isRenderersharing = true;
                    shareMediaServer = sdms;
                    shareMediaController = service;
                }
            }
        }
    }

    @Override
    public synchronized boolean setURI(IPlayable playable) {
        // In sharing mode only the playlist's current entry may be sent, and the service receives
        // its position number rather than the playable.
        if (isRenderersharing) {
            // Any other playable is refused with false, and no action is sent.
            if (!playlist.currentPlayable().equals(playable)) {
                return false;
            }

            controlPoint.execute(new SetURI(shareMediaController, playlist.getCurrentNo()) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);

                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    super.failure(invocation, operation, defaultMsg);

                }
            });
        } else {
            return super.setURI(playable);
        }

        // True means the action was queued, not that the service accepted it. A failure reaches
        // only the callback's default handling.
        return true;
    }

    @Override
    public boolean play() {
        if (isRenderersharing) {
            // The empty overrides here and in pause and stop keep only the base callback
            // behaviour, so local state is not updated from the reply.
            controlPoint.execute(new Play(shareMediaController) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);

                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    super.failure(invocation, operation, defaultMsg);

                }

            });
        } else {
            return super.play();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (isRenderersharing) {
            controlPoint.execute(new Pause(shareMediaController) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);

                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    super.failure(invocation, operation, defaultMsg);
                }
            });
        } else {
            return super.pause();
        }
        return true;
    }

    @Override
    public boolean stop() {
        if (isRenderersharing) {
            controlPoint.execute(new Stop(shareMediaController) {
                @Override
                public void success(ActionInvocation invocation) {
                    super.success(invocation);

                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    super.failure(invocation, operation, defaultMsg);

                }
            });
        } else {
            return super.stop();
        }
        return true;
    }

    @Override
    public boolean triggerPlayPause() {
        if (isRenderersharing) {
            // Toggles by the locally held playbackState: PLAYING pauses and PAUSED plays. Any
            // other state sends the current playable's URI, or returns false when there is none.
            if (playbackState.equals(PlaybackState.PLAYING)) {
                return pause();
            } else if (playbackState.equals(PlaybackState.PAUSED)) {
                return play();
            } else {
                return getPlayable() != null ? setURI(getPlayable()) : false;
            }
        } else {
            return super.triggerPlayPause();
        }
    }

    @Override
    public boolean next(boolean increase, boolean byManual) {
        if (isRenderersharing) {
            // The playlist picks the entry from the increase and byManual flags. Null gives false
            // and sends nothing. Otherwise the entry goes through setURI and must pass its
            // current-entry check.
            IPlayable playable = playlist.nextPlayable(increase, byManual);
            return playable == null ? false : setURI(playable);
        } else {
            return super.next(increase, byManual);
        }
    }
}
