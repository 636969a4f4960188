/*
 * Drives a device's Wi-Fi on behalf of a caller that listens on an Android Handler: scans for
 * networks, joins an open hotspot or a protected network, and can push a network's settings to a
 * remote device over a TcpClient before joining that network itself. Every long step runs on its
 * own short-lived thread, and results come back only as Handler messages whose what codes are in
 * MsgID. scan registers a broadcast receiver once and cleanUp removes it, with isRegistered shared
 * between them. setupWiFi sends its commands, waits, then hands off to connectWiFi.
 */
package com.renridor.socketlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns at most one registered scan receiver, so callers should pair scan with cleanUp
 * before dropping it.
 */
public class WifiUtils {

    private static final String TAG = "WifiUtils";

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnManager;
    /**
     * Target of every result message; worker threads post through it, so the caller's code runs on
     * the handler's thread rather than on these threads.
     */
    private final Handler mHandler;

    /**
     * True between the first scan and cleanUp; it keeps the receiver from being registered twice
     * and keeps cleanUp from unregistering a receiver that was never added, which Android rejects
     * with an exception.
     */
    private boolean isRegistered;

    /**
     * Holds the network, the password and five command prefixes that setupWiFi turns into packets,
     * in the fixed order SSID, cipher, security, password, apply.
     */
    public class WiFiParameter {
        ScanResult network;
        String password;

        byte[] cmdSsid;
        byte[] cmdCipher;
        byte[] cmdSecurity;
        byte[] cmdPassword;
        byte[] cmdApply;

        public WiFiParameter(ScanResult network, String password, byte[] cmdSsid, 
                byte[] cmdCipher, byte[] cmdSecurity, byte[] cmdPassword, byte[] cmdApply) {
            this.network = network;
            this.password = password;
            this.cmdSsid = cmdSsid;
            this.cmdCipher = cmdCipher;
            this.cmdSecurity = cmdSecurity;
            this.cmdPassword = cmdPassword;
            this.cmdApply = cmdApply;
        }
    }

    /**
     * The what codes of messages sent to the handler; connect results carry the SSID string as
     * obj, and SSID_FOUND_NEW carries a ScanResult.
     */
    public interface MsgID {
        public static final int SSID_FOUND_NEW = 112;
        public static final int SSID_FOUND_NONE = 113;
        public static final int SSID_SCAN_DONE = 114;
        public static final int HOTSPOT_CONNECT_OK = 115;
        public static final int HOTSPOT_CONNECT_FAILED = 116;
        public static final int WIFI_CONNECT_OK = 117;
        public static final int WIFI_CONNECT_FAILED = 118;
    }

    /**
     * Polling passes allowed before a connect gives up; each pass sleeps one second, so about 40
     * seconds in all.
     */
    private static final int CONNECT_TIMEOUT = 40;

    /**
     * Text values sent as the security field by setupWiFi, chosen by getSecurity.
     */
    public static final String SECURITY_NONE = "NONE";
    public static final String SECURITY_WEP = "WEP";
    public static final String SECURITY_WPA = "WPA-PSK";
    public static final String SECURITY_WPA2 = "WPA2";

    /**
     * Text values sent as the cipher field by setupWiFi, chosen by getCipher.
     */
    public static final String CIPHER_NONE = "NONE";
    public static final String CIPHER_TKIP = "TKIP";
    public static final String CIPHER_AES = "AES";

    public WifiUtils(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only turns Wi-Fi on, and never off, so building an instance may change the device's
        // Wi-Fi state.
        if (mWifiManager.isWifiEnabled() == false) {
            mWifiManager.setWifiEnabled(true);
        }

        isRegistered = false;
    }

    public void cleanUp() {
        if (isRegistered == true) {
            mContext.unregisterReceiver(mWiFiReceiver);
            isRegistered = false;
        }
    }

    /**
     * Returns what startScan reports; results arrive later through mWiFiReceiver, not through this
     * return value.
     */
    public boolean scan() {
        if (isRegistered == false) {
            isRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(mWiFiReceiver, filter);
        }

        return mWifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    /**
     * Joins an open network by name on a background thread and reports HOTSPOT_CONNECT_OK or
     * HOTSPOT_CONNECT_FAILED with the name as obj.
     */
    public void connectHotSpot(String ssid) {
        final String hotSpot = ssid;

        Log.d(TAG, "connecting: " + hotSpot);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String connSSID = null;
                boolean isConnected = false;

                WifiConfiguration wifiConf = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID wrapped in double quotes, so "Cam"
                // is stored as "\"Cam\"".
                wifiConf.SSID = String.format("\"%s\"", hotSpot);
                wifiConf.allowedAuthAlgorithms.clear();
                wifiConf.allowedGroupCiphers.clear();
                wifiConf.allowedPairwiseCiphers.clear();
                wifiConf.allowedProtocols.clear();
                wifiConf.allowedKeyManagement.clear();
                wifiConf.priority = 1;
                // Key management NONE with no key set makes this an open network entry.
                wifiConf.allowedKeyManagement.set(KeyMgmt.NONE);

                int netID = mWifiManager.addNetwork(wifiConf);
                // addNetwork returns -1 when the entry is refused; failure is reported at once,
                // without polling.
                if (netID == -1) {
                    Log.e(TAG, "add network failed: " + hotSpot);
                    mHandler.obtainMessage(MsgID.HOTSPOT_CONNECT_FAILED, hotSpot).sendToTarget();
                    return;
                }

                // Saves the entry, drops the current link, enables only this network (true
                // disables the others) and asks the driver to connect again.
                mWifiManager.saveConfiguration();
                mWifiManager.disconnect();
                mWifiManager.enableNetwork(netID, true);
                mWifiManager.reconnect();

                // Counts failed passes; both "not connected" and "connected to another network"
                // advance it, and the loop ends when it reaches CONNECT_TIMEOUT.
                int curIter = 0;
                while (true) {
                    try {
                        Thread.sleep(1000);

                        // isWifiConnected only says some active network is connected, so the SSID
                        // check below confirms it is the requested one.
                        if (isWifiConnected() == false) {
                            if (++curIter == CONNECT_TIMEOUT) {
                                break;
                            }
                            continue;
                        }

                        connSSID = getConnectedSSID();
                        // getConnectedSSID strips the surrounding quotes, so a plain name compares
                        // with the name the caller passed in.
                        if (hotSpot.equals(connSSID)) {
                            isConnected = true;
                            Log.i(TAG, "hotspot connect ok: " + hotSpot);
                            break;
                        } else {
                            Log.w(TAG, "hotspot connect missed: " + hotSpot + ", " + connSSID);

                            // The device joined some other network, so the enable-and-reconnect
                            // sequence is repeated before counting this pass.
                            mWifiManager.disconnect();
                            mWifiManager.enableNetwork(netID, true);
                            mWifiManager.reconnect();

                            if (++curIter == CONNECT_TIMEOUT) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (isConnected == true) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MsgID.HOTSPOT_CONNECT_OK;
                    msg.obj = hotSpot;
                    msg.sendToTarget();
                } else {
                    Log.w(TAG, "hotspot connect failed: " + hotSpot);

                    Message msg = mHandler.obtainMessage();
                    msg.what = MsgID.HOTSPOT_CONNECT_FAILED;
                    msg.obj = hotSpot;
                    msg.sendToTarget();
                }
            }
        });
        t.start();
    }

    /**
     * Same flow as connectHotSpot but reports WIFI_CONNECT_OK or WIFI_CONNECT_FAILED with the scan
     * result's SSID, and sets a key when a password is given.
     */
    public void connectWiFi(ScanResult network, String password) {
        final ScanResult mNetwork = network;
        final String mPassword = password;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiConfiguration wifiConf = new WifiConfiguration();
                wifiConf.SSID = String.format("\"%s\"", mNetwork.SSID);
                wifiConf.allowedAuthAlgorithms.clear();
                wifiConf.allowedGroupCiphers.clear();
                wifiConf.allowedPairwiseCiphers.clear();
                wifiConf.allowedProtocols.clear();
                wifiConf.allowedKeyManagement.clear();

                // An empty password gives an open entry; any other value is quoted, which Android
                // reads as a text passphrase for WPA-PSK.
                if ("".equals(mPassword)) {
                    wifiConf.allowedKeyManagement.set(KeyMgmt.NONE);
                } else {
                    wifiConf.preSharedKey = String.format(
                            "\"%s\"", mPassword);
                    wifiConf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                }

                // All group ciphers, both pairwise ciphers and both RSN and WPA protocols are
                // allowed, so one entry fits WPA or WPA2 access points using TKIP or CCMP.
                wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConf.priority = 1;

                int netID = mWifiManager.addNetwork(wifiConf);
                if (netID == -1) {
                    Log.e(TAG, "add network failed: " + mNetwork.SSID);
                    mHandler.obtainMessage(MsgID.WIFI_CONNECT_FAILED, mNetwork.SSID).sendToTarget();
                    return;
                }

                mWifiManager.saveConfiguration();
                mWifiManager.disconnect();
                mWifiManager.enableNetwork(netID, true);
                mWifiManager.reconnect();

                // Polls the same way as connectHotSpot: up to CONNECT_TIMEOUT counted one-second
                // passes.
                int curIter = 0;
                boolean isConnected = false;
                while (true) {
                    try {
                        Thread.sleep(1000);
                        if (isWifiConnected() == false) {
                            if (++curIter == CONNECT_TIMEOUT) {
                                break;
                            }
                            continue;
                        }

                        String connSSID = getConnectedSSID();
                        // Compares against the raw ScanResult SSID, which carries no quotes, with
                        // the quote-stripped connected name.
                        if (mNetwork.SSID.equals(connSSID)) {
                            isConnected = true;

                            Log.i(TAG, "WiFi connected: " + mNetwork.SSID);
                            break;
                        } else {
                            Log.w(TAG, "WiFi connect missed: " + mNetwork.SSID + ", " + connSSID);

                            mWifiManager.disconnect();
                            mWifiManager.enableNetwork(netID, true);
                            mWifiManager.reconnect();

                            if (++curIter == CONNECT_TIMEOUT) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (isConnected == true) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MsgID.WIFI_CONNECT_OK;
                    msg.obj = mNetwork.SSID;
                    msg.sendToTarget();
                } else {
                    Log.w(TAG, "WiFi connect failed: " + mNetwork.SSID);

                    Message msg = mHandler.obtainMessage();
                    msg.what = MsgID.WIFI_CONNECT_FAILED;
                    msg.obj = mNetwork.SSID;
                    msg.sendToTarget();
                }
            }
        });
        t.start();
    }

    /**
     * Tells a remote device, via tcpClient, which network to join and how, then joins that same
     * network from this device.
     */
    public void setupWiFi(TcpClient tcpClient, ScanResult network, 
            String password, WiFiParameter parameter) {
        final ScanResult mNetwork = network;
        final String mPassword = password;
        final TcpClient mClient = tcpClient;
        final WiFiParameter mParameter = parameter;

        Log.i(TAG, "setup WiFi: " + network.toString());
        // A null password stops here with only a log line; no message is sent to the handler, so
        // callers see no result.
        if (password == null) {
            Log.e(TAG, "setup WiFi error: password is null");
            return;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds five packets in order; for a scan result with capabilities
                // "[WPA2-PSK-CCMP][ESS]" the cipher value is AES and the security value is WPA2.
                List<byte[]> commands = new ArrayList<byte[]>();
                commands.add(CommandUtils.getPacket(mParameter.cmdSsid, mNetwork.SSID));
                commands.add(CommandUtils.getPacket(mParameter.cmdCipher, 
                            WifiUtils.getCipher(mNetwork)));
                commands.add(CommandUtils.getPacket(mParameter.cmdSecurity, 
                            WifiUtils.getSecurity(mNetwork)));
                commands.add(CommandUtils.getPacket(mParameter.cmdPassword, mPassword));
                // The apply packet carries only its command prefix and no value.
                commands.add(CommandUtils.getPacket(mParameter.cmdApply));

                mClient.sendCommand(commands);

                try {
                    // Pauses two seconds after sending before this device switches networks.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // connectWiFi starts a further thread, so this thread ends right after the call
                // and the outcome comes from the WIFI_CONNECT_* messages.
                connectWiFi(mNetwork, mPassword);
            }
        });

        t.start();
    }

    /**
     * Returns false when there is no connectivity service or no active network; the active
     * network's type is not checked.
     */
    public boolean isWifiConnected() {
        NetworkInfo netInfo;
        boolean isConnected = false;

        if (mConnManager != null) {
            netInfo = mConnManager.getActiveNetworkInfo();
            if (netInfo != null) {
                isConnected = netInfo.getState().equals(NetworkInfo.State.CONNECTED);
            }
        }

        return isConnected;
    }

    /**
     * Returns the current Wi-Fi SSID without quotes, or null when there is no connection info or
     * no SSID.
     */
    public String getConnectedSSID() {
        String connSSID = null;

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        connSSID = wifiInfo.getSSID();
        if (connSSID == null) {
            return null;
        }

        // Android reports text SSIDs quoted, so "\"Home\"" becomes Home; an unquoted value is
        // returned unchanged.
        if (connSSID.startsWith("\"") && connSSID.endsWith("\"")) {
            connSSID = connSSID.substring(1, connSSID.length() - 1);
        }

        Log.d(TAG, "connected ssid: " + connSSID);
        return connSSID;
    }

    /**
     * WPA2 must be tested before WPA, because any capabilities string containing "WPA2" also
     * contains "WPA". Returns one of the SECURITY_* values, and SECURITY_NONE when nothing matches.
     */
    public static String getSecurity(ScanResult network) {
        String security = SECURITY_NONE;
        String capabilities = network.capabilities;

        if (capabilities.contains("WPA2")) {
            security = SECURITY_WPA2;
        } else if (capabilities.contains("WPA")) {
            security = SECURITY_WPA;
        } else if (capabilities.contains("WEP")) {
            security = SECURITY_WEP;
        }

        return security;
    }

    /**
     * CCMP is tested first, so a mixed "CCMP+TKIP" entry gives AES; with neither present, as for
     * "[WEP][ESS]", the result is CIPHER_NONE.
     */
    public static String getCipher(ScanResult network) {
        String cipher = CIPHER_NONE;
        String capabilities = network.capabilities;

        if (capabilities.contains("CCMP")) {
            cipher = CIPHER_AES;
        } else if (capabilities.contains("TKIP")) {
            cipher = CIPHER_TKIP;
        }

        return cipher;
    }

    /**
     * Called for each scan-results broadcast; it reads the current result list rather than
     * anything from the intent.
     */
    private BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> networks = mWifiManager.getScanResults();
            boolean hasFound = false;

            // Sends one SSID_FOUND_NEW per network, including any repeated names the list
            // contains.
            for (ScanResult network : networks) {
                hasFound = true;
                Log.d(TAG, "found wifi: " + network.SSID);

                Message msg = mHandler.obtainMessage();
                msg.what = MsgID.SSID_FOUND_NEW;
                msg.obj = network;
                msg.sendToTarget();
            }

            // An empty list yields only SSID_FOUND_NONE; otherwise SSID_SCAN_DONE follows the last
            // SSID_FOUND_NEW, so the handler sees it after all results.
            if (hasFound == false) {
                Message msg = mHandler.obtainMessage();
                msg.what = MsgID.SSID_FOUND_NONE;
                msg.sendToTarget();
            } else {
                Message msg = mHandler.obtainMessage();
                msg.what = MsgID.SSID_SCAN_DONE;
                msg.sendToTarget();
            }
        }
    };
}
