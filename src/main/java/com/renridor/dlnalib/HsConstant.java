/*
 * String constants for UPnP and DLNA device types and their service names. The shared
 * schemas-upnp-org namespace is reused by both the renderer and server namespace constants. The
 * MediaRenderer type goes with the AVTransport and RenderingControl services, and the MediaServer
 * type goes with ContentDirectory. The rest are descriptive values for a media server: creator,
 * friendly-name prefix, manufacturer, model name and model number.
 */
package com.renridor.dlnalib;

public interface HsConstant {
    public static final String UPNP_NAMESPACE = "schemas-upnp-org";

    // ================================================================================
    // DLNA MediaRenderer 相关常量
    public static final String DMR_TYPE = "MediaRenderer";
    public static final String DMR_NAMESPACE = UPNP_NAMESPACE;
    public static final String AVTRANSPORT_SERVICE_TYPE = "AVTransport";
    public static final String RENDERING_CONTROL_SERVICE_TYPE = "RenderingControl";

    // ================================================================================
    // DLNA MediaServer 相关常量
    public static final String DMS_TYPE = "MediaServer";
    public static final String DMS_NAMESPACE = UPNP_NAMESPACE;
    public static final String CONTENT_DIRECTORY_SERVICE_TYPE = "ContentDirectory";

    static public final String DMS_CREATOR = "Platin MediaServer";
    static public final String DMS_FRIENDLY_NAME_PREFIX = "Media Server";
    static public final String DMS_MANUFACTURER = "Platin";
    static public final String DMS_MODEL_NAME = "Platin Media Server";
    static public final String DMS_MODEL_NUMBER = "1.0.0";

}
