/*
 * Acts as a client-side copy of the playlist held by a remote share media server and keeps it in
 * step over UPnP. The constructor checks that the device is such a server, finds its SharePlaylist
 * service and subscribes to its events. Each event that carries a LastChange replaces the whole
 * local list and the current number. Local edits go to the server as Append, Move and Remove
 * actions. move and remove change the local copy first, while append leaves it alone until the
 * server's next event brings the new list back.
 */
package com.renridor.dlnalib.dsms;

import com.renridor.dlnalib.HsConstant;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.dsms.model.MetadataJsonHelper;
import com.renridor.dlnalib.dsms.service.callback.Append;
import com.renridor.dlnalib.dsms.service.callback.Move;
import com.renridor.dlnalib.dsms.service.callback.Remove;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.IPlaylistListener;
import com.renridor.playbacklib.PlaylistImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.lastchange.LastChange;
import org.json.JSONException;

public class SharePlaylistImpl extends PlaylistImpl implements IPlaylistListener {

  /**
   * Target of the subscription and of every action this class sends.
   */
  private final Service sharePlaylist;
  private final HsDevice device;
  private final ControlPoint controlPoint;

  public SharePlaylistImpl(ControlPoint controlPoint, HsDevice device) throws HsUpnpException {

    // Only devices reporting isSdms are accepted; others fail with ILLEGAL_DEVICE_TYPE before
    // anything is subscribed.
    if (!device.isSdms()) {
      throw new HsUpnpException(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE);
    }

    this.controlPoint = controlPoint;
    this.device = device;

    Device d = this.device.getDevice();
    this.sharePlaylist = d.findService(
        new ServiceType(HsConstant.UPNP_NAMESPACE, Constant.SHARE_PLAYLIST_SERVICE_TYPE));

    // Subscribing last, after the fields are set, lets the callback use sharePlaylist and the
    // inherited list as soon as events arrive.
    this.subscriptionEvent();
  }

  /**
   * Mirrors the server's playlist: each LastChange of the SharePlaylist service carries the whole
   * list and the current number.
   */
  private void subscriptionEvent() {
    controlPoint.execute(new SubscriptionCallback(this.sharePlaylist) {
      @Override
      protected void failed(GENASubscription subscription, UpnpResponse responseStatus,
          Exception exception, String defaultMsg) {
        // Subscription failures are passed on to OnFailure, which does nothing in this class.
        OnFailure(defaultMsg);
      }

      @Override
      protected void established(GENASubscription subscription) {
      }

      @Override
      protected void ended(GENASubscription subscription, CancelReason reason,
          UpnpResponse responseStatus) {
      }

      @Override
      protected void eventReceived(GENASubscription subscription) {
        Map<String, StateVariableValue> values = subscription.getCurrentValues();
        // Events without a LastChange variable carry nothing this class reads, so they are
        // ignored.
        if (!values.containsKey("LastChange")) {
          return;
        }
        try {
          // Parsed with the same parser the server uses. Both values are read for instance 0,
          // where the server writes them. Either value may be absent, and each is applied only
          // when present.
          LastChange lastChange = new LastChange(new SharePlaylistLastChangeParser(),
              values.get("LastChange").toString());
          SharePlaylistVariable.PlaylistJson json =
              lastChange.getEventedValue(0, SharePlaylistVariable.PlaylistJson.class);
          if (json != null) {
            List<IPlayable> list = MetadataJsonHelper.toPlaylist(json.getValue());
            // A missing or empty playlist string makes toPlaylist return null, which becomes an
            // empty list so the local copy is cleared rather than left stale.
            OnPlaylistUpdated(list == null ? new ArrayList<IPlayable>() : list);
          }
          SharePlaylistVariable.CurrentPlayableNo no =
              lastChange.getEventedValue(0, SharePlaylistVariable.CurrentPlayableNo.class);
          if (no != null) {
            OnCurrentPlayableChanged(no.getValue().getValue().intValue());
          }
        } catch (Exception e) {
          // Parse failures are only printed; the local copy keeps its previous list and number.
          e.printStackTrace();
        }
      }

      @Override
      protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
      }
    });
  }

  @Override
  public void append(final IPlayable playable) {
    List<IPlayable> list = new ArrayList<IPlayable>() {{
      add(playable);
    }};
    // A single playable goes through the list version as a one-item list.
    this.append(list);
  }

  @Override
  public void append(final List<IPlayable> appendList) {
    try {
      // The local list is not changed here; it changes when the server, after appending, sends the
      // new list in its next event.
      String json = MetadataJsonHelper.toJsonString(appendList);
      controlPoint.execute(new Append(this.sharePlaylist, json) {
        @Override
        public void success(ActionInvocation invocation) {
          super.success(invocation);
        }

        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
          super.failure(invocation, operation, defaultMsg);
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void replace(final IPlayable playable) {
  }

  @Override
  public void replace(final List<IPlayable> replaceList) {
  }

  @Override
  public void move(final int from, final int to) {
    // The local copy moves at once; the server's next event then replaces it with the server's own
    // order.
    super.move(from, to);
    // A move to the same place sends no action.
    if (from == to) {
      return;
    }
    controlPoint.execute(new Move(this.sharePlaylist, from, to) {
      @Override
      public void success(ActionInvocation invocation) {
        super.success(invocation);
      }

      @Override
      public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        super.failure(invocation, operation, defaultMsg);
      }
    });
  }

  @Override
  public void remove(final int which) {
    // Bounds are checked against the local copy, so an index outside it changes nothing and sends
    // no action.
    if (which < 0 || which >= this.playlist.size()) {
      return;
    }
    super.remove(which);
    controlPoint.execute(new Remove(this.sharePlaylist, which) {
      @Override
      public void success(ActionInvocation invocation) {
        super.success(invocation);
      }

      @Override
      public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        super.failure(invocation, operation, defaultMsg);
      }
    });
  }

  @Override
  public IPlaylist clone() {
    // TODO: 远程分享的播放列表还不支持这个方法
    return null;
  }

  @Override
  public void OnFailure(String errorMsg) {
  }

  @Override
  public void OnPlaylistUpdated(List<IPlayable> playlist) {
    // The list is cleared and refilled while holding editLock, so code that synchronises on that
    // lock never sees it half-filled.
    synchronized (editLock) {
      this.playlist.clear();
      this.playlist.addAll(playlist);
      this.shuffle();
    }
  }

  @Override
  public void OnCurrentPlayableChanged(int currentNo) {
    // Applies the number taken from the server's CurrentPlayableNo value.
    this.setCurrentNo(currentNo);
  }

  @Override
  public List<IPlayable> getPlaylist() {
    // Returns the inherited list object itself, which OnPlaylistUpdated refills in place.
    return this.playlist;
  }
}
