package com.renridor.dlnalib;

import android.content.Context;
import android.net.wifi.WifiManager;

public class HsUtil {

    /**
     * The dotted IPv4 address of the Wi-Fi connection. WifiInfo holds it as an int with the first
     * octet in the low byte, so 0x0100A8C0 gives "192.168.0.1".
     */
    public static String getWifiIpv4Address(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // >> keeps the sign, but & 0xff drops it, so each octet is 0 to 255.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
