/*
 * Implements the ShareMediaController UPnP service. Remote control points call setURI, play, pause
 * and stop, which act on the playback held by ShareMediaServer. After each action, the current
 * playable number and the playback's key are written into the LastChange variable for instance 0
 * and sent through the server's fire method. The annotation on lastChange limits its events to one
 * per 500 ms.
 */
package com.renridor.dlnalib.dsms.service;

import com.renridor.dlnalib.dsms.Constant;
import com.renridor.dlnalib.dsms.ShareMediaServer;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaylist;

import java.beans.PropertyChangeSupport;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeDelegator;

@UpnpService(
    serviceId = @UpnpServiceId(Constant.SHARE_MEDIA_CONTROLLER_SERVICE_TYPE),
    serviceType = @UpnpServiceType(value = Constant.SHARE_MEDIA_CONTROLLER_SERVICE_TYPE, version = Constant.VERSION),
    stringConvertibleTypes = {LastChange.class}    // Can deliver state variable events with a LastChange
)
@UpnpStateVariables({
    // PlayableNo serves only as the type of setURI's argument and is not evented; as ui2 it holds
    // 0 to 65535.
    @UpnpStateVariable(
        name = "PlayableNo",
        datatype = "ui2",
        sendEvents = false)
})
public class ShareMediaControllerService implements LastChangeDelegator {

  private static final String TAG = ShareMediaControllerService.class.getSimpleName();

  /**
   * UPnP 基础的属性修改支持
   */
  protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  /**
   * 支持合同中的属性修改事件, 可以使用RateLimite
   */
  @UpnpStateVariable(eventMaximumRateMilliseconds = 500)
  protected final LastChange lastChange = new LastChange(new ShareMediaControllerLastChangeParser());

  /**
   * 获取中间件的LastChange
   *
   * @return
   */
  @Override
  public LastChange getLastChange() {
    return this.lastChange;
  }

  /**
   * 获取当前状态
   *
   * @param lc
   * @param unsignedIntegerFourBytes
   * @throws Exception
   */
  @Override
  public void appendCurrentState(LastChange lc,
      UnsignedIntegerFourBytes unsignedIntegerFourBytes) throws Exception {
    // Falls back to number 0 and an empty renderer key when no playlist or playback is set, so
    // state can still be reported before setPlayback.
    IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
    IPlayback playback = ShareMediaServer.getInstance().getPlayback();

    int playableNo = 0;
    if (playlist != null) {
      playableNo = playlist.getCurrentNo();
    }
    String rendererKey = "";
    if (playback != null) {
      rendererKey = playback.getKey();
    }
    lc.setEventedValue(
        0,
        new EventedValue[]{
            new ShareMediaControllerVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(playableNo)) ,
            new ShareMediaControllerVariable.RendererKey(rendererKey)});
  }

  /**
   * 将需要播放的媒体位置信息，传达给媒体播放服务
   *
   * @param playableNo
   */
  @UpnpAction
  public void setURI(@UpnpInputArgument(name = "PlayableNo") UnsignedIntegerTwoBytes playableNo) {

    IPlayback playback = ShareMediaServer.getInstance().getPlayback();
    // The ui2 value gives an index between 0 and 65535.
    int index = playableNo.getValue().intValue();
    // Only when the playback's own playlist accepts the index does the rest run: the shared
    // playlist moves to the same number, the playable is loaded and an event is sent. A rejected
    // index changes nothing.
    if (playback.getPlaylist().setCurrentNo(index)) {
      IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
      playlist.setCurrentNo(index);
      IPlayable playable = playback.getPlaylist().currentPlayable();
      playback.setURI(playable);
      this.setLastChangeEvent();
    }
  }

  @UpnpAction
  public void play() {
    IPlayback playback = ShareMediaServer.getInstance().getPlayback();
    playback.play();
    // Each action fires an event even when the state is unchanged, carrying the same number and
    // key again.
    this.setLastChangeEvent();
  }

  @UpnpAction
  public void pause() {
    IPlayback playback = ShareMediaServer.getInstance().getPlayback();
    playback.pause();
    this.setLastChangeEvent();
  }

  @UpnpAction
  public void stop() {
    IPlayback playback = ShareMediaServer.getInstance().getPlayback();
    playback.stop();
    this.setLastChangeEvent();
  }

  // Reads the number from the playback's own playlist, which setURI keeps equal to the shared
  // playlist's number, and needs a playback to be set.
  private void setLastChangeEvent() {
    IPlayback playback = ShareMediaServer.getInstance().getPlayback();
    lastChange.setEventedValue(
        0,
        new EventedValue[]{
            new ShareMediaControllerVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(playback.getPlaylist().getCurrentNo())),
            new ShareMediaControllerVariable.RendererKey(playback.getKey())});
    ShareMediaServer.getInstance().fireLastChangeOnControllerService();
  }


  @Override
  public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
    // No instance IDs are listed; every evented value in this service uses instance 0.
    return new UnsignedIntegerFourBytes[]{};
  }

}
