/*
 * Implements the SharePlaylist UPnP service, which lets remote control points edit the playlist
 * held by ShareMediaServer. append takes a JSON text in MetadataJsonHelper's format, while move
 * and remove take ui2 positions. After each edit, the whole list re-serialised to JSON and the
 * current playable number are written into the LastChange for instance 0. They are then sent
 * through the server's fire method, so subscribers such as SharePlaylistImpl replace their copy on
 * each event. appendCurrentState supplies the same two values from the current playlist.
 */
package com.renridor.dlnalib.dsms.service;

import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dsms.Constant;
import com.renridor.dlnalib.dsms.ShareMediaServer;
import com.renridor.dlnalib.dsms.model.MetadataJsonHelper;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlaylist;

import java.beans.PropertyChangeSupport;
import java.util.List;

import org.fourthline.cling.binding.annotations.UpnpAction;
import org.fourthline.cling.binding.annotations.UpnpInputArgument;
import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;
import org.fourthline.cling.binding.annotations.UpnpStateVariable;
import org.fourthline.cling.binding.annotations.UpnpStateVariables;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeDelegator;
import org.json.JSONException;

@UpnpService(
    serviceId = @UpnpServiceId(Constant.SHARE_PLAYLIST_SERVICE_TYPE),
    serviceType = @UpnpServiceType(value = Constant.SHARE_PLAYLIST_SERVICE_TYPE, version = Constant.VERSION),
    stringConvertibleTypes = {LastChange.class}    // Can deliver state variable events with a LastChange
)
@UpnpStateVariables({
    // These four variables serve only as argument types for the actions and none is evented
    // itself; changes go out through LastChange.
    @UpnpStateVariable(
        name = "PlaylistJson",
        datatype = "string",
        sendEvents = false),
    @UpnpStateVariable(
        name = "From",
        datatype = "ui2",
        sendEvents = false),
    @UpnpStateVariable(
        name = "To",
        datatype = "ui2",
        sendEvents = false),
    @UpnpStateVariable(
        name = "Which",
        datatype = "ui2",
        sendEvents = false)
})
public class SharePlaylistService implements LastChangeDelegator {

    private static final String TAG = SharePlaylistService.class.getSimpleName();

    /**
     * UPnP 基础的属性修改支持
     */
    protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * 支持合同中的属性修改事件
     */
    @UpnpStateVariable(eventMaximumRateMilliseconds = 500)
    protected final LastChange lastChange = new LastChange(new SharePlaylistLastChangeParser());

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
    public void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes unsignedIntegerFourBytes)
            throws Exception {

        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
        // Needs create to have run, since the playlist comes from the server instance; an empty
        // playlist serialises to null.
        String json = MetadataJsonHelper.toJsonString(playlist.getPlaylist());

        lc.setEventedValue(
                0,
                new EventedValue[]{

                        new SharePlaylistVariable.CurrentPlayableNo(
                                new UnsignedIntegerTwoBytes(playlist.getCurrentNo())) ,

                        new SharePlaylistVariable.PlaylistJson(json)
                });
    }

    /**
     * 追加分享数据到当前存储的播放列表
     *
     * @param playlistJson
     */
    @UpnpAction
    public void append(@UpnpInputArgument(name = "PlaylistJson") String playlistJson) throws ActionException {

        LogUtil.d(TAG, "append: " + playlistJson);
        try {
            // Bad JSON becomes an ARGUMENT_VALUE_INVALID action error for the caller, and no event
            // is sent.
            List<IPlayable> appendList = MetadataJsonHelper.toPlaylist(playlistJson);
            IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
            playlist.append(appendList);
            this.setLastChangeEvent();
        } catch (JSONException e) {
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, e.getMessage(), e);
        }
    }

    /**
     * 移动播放体位置
     *
     * @param from
     * @param to
     */
    @UpnpAction
    public void move(@UpnpInputArgument(name = "From") UnsignedIntegerTwoBytes from,
                     @UpnpInputArgument(name = "To") UnsignedIntegerTwoBytes to) {

        LogUtil.d(TAG, "move: " + from.toString() + ", " + to.toString());
        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
        // The ui2 arguments give positions between 0 and 65535; any check against the list size is
        // left to the playlist.
        playlist.move(from.getValue().intValue(), to.getValue().intValue());
        this.setLastChangeEvent();
    }

    /**
     * 移除指定位置的播放体
     *
     * @param which
     */
    @UpnpAction
    public void remove(@UpnpInputArgument(name = "Which") UnsignedIntegerTwoBytes which) {

        LogUtil.d(TAG, "remove: " + which.toString());
        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
        // The index is passed on as is; the playlist decides what happens for a position past its
        // end.
        playlist.remove(which.getValue().intValue());
        this.setLastChangeEvent();
    }

    /**
     * 修改播放列表序列后，修改事件
     */
    private void setLastChangeEvent() {
        // The full list is sent every time rather than only the change, so one event is enough for
        // a subscriber to rebuild its copy.
        IPlaylist playlist = ShareMediaServer.getInstance().getPlaylist();
        try {
            this.lastChange.setEventedValue(
                    0,
                    new EventedValue[]{

                            new SharePlaylistVariable.CurrentPlayableNo(
                                    new UnsignedIntegerTwoBytes(playlist.getCurrentNo())),

                            new SharePlaylistVariable.PlaylistJson(
                                    MetadataJsonHelper.toJsonString(playlist.getPlaylist()))
                    });
            ShareMediaServer.getInstance().fireLastChangeOnPlaylistService();
        } catch (JSONException e) {
            // If serialising fails, nothing is fired and subscribers keep the previous list.
            e.printStackTrace();
        }
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // No instance IDs are listed; every evented value in this service uses instance 0.
        return new UnsignedIntegerFourBytes[]{};
    }
}
