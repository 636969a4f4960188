/*
 * Holds the fixed UPnP device type, service type names, version and description strings that the
 * share media server device and its services are built from.
 */
package com.renridor.dlnalib.dsms;

public interface Constant {

  int VERSION = 1;

  String DEVICE_TYPE = "ShareMediaServer";

  // 服务的类型名称
  String SHARE_PLAYLIST_SERVICE_TYPE = "SharePlaylist";
  String SHARE_MEDIA_CONTROLLER_SERVICE_TYPE = "ShareMediaController";


  String MANUFACTURER = "Platin";

  String MODEL_NAME = "Share Media Server";
  String FRIENDLY_NAME = "Share Media Server";
  String MODEL_NUMBER = "1.0.0";
}
