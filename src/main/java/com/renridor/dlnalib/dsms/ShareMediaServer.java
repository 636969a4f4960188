/*
 * Publishes a local UPnP device that offers two services, a shared playlist and a shared playback
 * controller, and holds the state those services act on. create builds the single instance. It
 * reads the Wi-Fi IPv4 address and derives the device UDN from it. It then binds both annotated
 * service classes, wraps each in a LastChange-aware manager and adds the device to the registry of
 * the given UpnpService. The service classes reach the shared playlist and the current playback
 * through getInstance, and call the two fire methods to push their LastChange values to
 * subscribers. The playback is set separately through setPlayback and is null until then.
 */
package com.renridor.dlnalib.dsms;

import android.content.Context;
import android.os.Build;

import com.renridor.dlnalib.HsUtil;
import com.renridor.dlnalib.LogUtil;
import com.renridor.dlnalib.dsms.service.ShareMediaControllerService;
import com.renridor.dlnalib.dsms.service.SharePlaylistService;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlaylistImpl;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.lastchange.LastChangeAwareServiceManager;

public class ShareMediaServer {

  private static final String TAG = ShareMediaServer.class.getSimpleName();
  /**
   * The single instance; it stays null until create succeeds, so getInstance returns null before
   * that.
   */
  private static ShareMediaServer shareMediaServer = null;

  private final String wifiIpAddress;                      // 本地设备网络IP地址
  private final Context context;                           // 本地设备上下文
  private final UpnpService upnpService;                   // upnp服务
  private final IPlaylist playlist;                        // 本地设备播放列表管理
  private final LocalDevice localDevice;                   // 本地设备对象
  /**
   * Not final: it is set by setPlayback after construction and is null until then.
   */
  private IPlayback playback;                              // 继承接口，根据播放体实现

  /**
   * Both service fields are assigned inside buildLocalDevice, and the two fire methods rely on
   * that.
   */
  private LocalService sharePlaylistService;               // 分享的播放列表服务
  private LocalService shareMediaControllerService;        // 分享的播放控制服务

  /**
   * 创建share-media-service本地服务器
   *
   * @param context
   * @param upnpService
   * @throws ValidationException
   */
  public static void create(Context context, UpnpService upnpService)
      throws ValidationException {

    // Only the first successful call builds the server, and later calls ignore their arguments. If
    // the constructor throws, the field stays null and a later call tries again.
    if (shareMediaServer == null) {
      shareMediaServer = new ShareMediaServer(context, upnpService);
    }
  }

  public static ShareMediaServer getInstance() {
    return shareMediaServer;
  }

  private ShareMediaServer(Context context, UpnpService upnpService)
      throws ValidationException {

    this.context = context;
    this.upnpService = upnpService;

    // Must be set before buildLocalDevice runs, because uniqueSystemIdentifier reads this address
    // to form the UDN.
    this.wifiIpAddress = HsUtil.getWifiIpv4Address(this.context);
    this.localDevice = buildLocalDevice();
    // Adding the local device to the registry is what makes it and its two services visible to
    // control points on the network.
    this.upnpService.getRegistry().addDevice(this.localDevice);
    this.playlist = new PlaylistImpl();

    LogUtil.d(TAG, "Local ShareMediaServer added, " + this.localDevice.toString());
  }

  private LocalDevice buildLocalDevice() throws ValidationException {

    DeviceIdentity identity = new DeviceIdentity(
        uniqueSystemIdentifier(Constant.FRIENDLY_NAME));
    DeviceType type = new UDADeviceType(Constant.DEVICE_TYPE, Constant.VERSION);
    DeviceDetails details = new DeviceDetails(Constant.FRIENDLY_NAME,
        new ManufacturerDetails(Constant.MANUFACTURER),
        new ModelDetails(Constant.MODEL_NAME,
            Constant.MODEL_NAME,
            Constant.MODEL_NUMBER));

    // Reads the UPnP actions and state variables from the annotations on the service class. The
    // manager is LastChange-aware so the class's LastChange field is sent as events, written and
    // read by the matching parser. Remote subscribers in SharePlaylistImpl parse with the same
    // SharePlaylistLastChangeParser.
    this.sharePlaylistService = new AnnotationLocalServiceBinder().read(SharePlaylistService.class);
    this.sharePlaylistService.setManager(new LastChangeAwareServiceManager<SharePlaylistService>(
        this.sharePlaylistService,
        SharePlaylistService.class,
        new SharePlaylistLastChangeParser()));

    this.shareMediaControllerService = new AnnotationLocalServiceBinder()
        .read(ShareMediaControllerService.class);
    this.shareMediaControllerService.setManager(new LastChangeAwareServiceManager<ShareMediaControllerService>(
        this.shareMediaControllerService,
        ShareMediaControllerService.class,
        new ShareMediaControllerLastChangeParser()));

    return new LocalDevice(identity, type, details, new LocalService[]{sharePlaylistService, shareMediaControllerService});
  }

  /**
   * Sends the SharePlaylist service's pending LastChange to subscribers; the cast holds because
   * buildLocalDevice installed a LastChangeAwareServiceManager.
   */
  public void fireLastChangeOnPlaylistService() {
    ((LastChangeAwareServiceManager<SharePlaylistService>) this.sharePlaylistService.getManager())
        .fireLastChange();
  }

  public void fireLastChangeOnControllerService() {
    ((LastChangeAwareServiceManager<ShareMediaControllerService>) this.shareMediaControllerService.getManager())
        .fireLastChange();
  }

  /**
   * Builds a UDN that stays the same while the Wi-Fi address and Build.MODEL stay the same, so the
   * device keeps its identity across restarts. The MD5 digest of address plus model is read as a
   * negative BigInteger, and its low 64 bits become the UUID's high half. The name's int hash,
   * sign-extended, becomes the low half. Example: the same address and model give the same digest
   * and so the same UDN, while a new address gives a new UDN.
   */
  private UDN uniqueSystemIdentifier(String name) {

    StringBuilder value = new StringBuilder();
    value.append(this.wifiIpAddress);
    value.append(Build.MODEL);

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] data = md.digest(value.toString().getBytes("UTF-8"));
      // 使用系统相关的信息来生成UUID
      return new UDN(new UUID(new BigInteger(-1, data).longValue(),
          name.hashCode()));

    } catch (Exception ex) {

      // Any failure, such as a missing MD5 algorithm or charset, is rethrown unchecked, so create
      // fails instead of publishing a device.
      ex.printStackTrace();
      // 创建失败将导致运行失败
      throw new RuntimeException(ex);
    }
  }

  public IPlaylist getPlaylist() {
    return playlist;
  }

  public IPlayback getPlayback() {
    return playback;
  }

  /**
   * The controller service calls this playback on every action without a null check, so it must be
   * set before remote control points call play, pause, stop or setURI.
   */
  public void setPlayback(IPlayback playback) {
    this.playback = playback;
  }
}
