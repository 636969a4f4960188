/*
 * Tests WifiUtils on Robolectric's shadowed Wi-Fi. Setup packets travel over a TcpClient to a
 * SpeakerStandIn listening on the speaker's TCP port, and join results come back as Handler
 * messages with the SSID in obj. connectedTo sets which network the shadow WifiManager reports,
 * and the tests expect that report to decide between success and failure. The last test checks how
 * scan capability strings map to security and cipher names, and from there to the protocol's byte
 * codes.
 */
package com.renridor.socketlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.standin.SpeakerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {

    private static final byte[] SSID = {0x03, 0x01};
    private static final byte[] CIPHER = {0x03, 0x03};
    private static final byte[] SECURITY = {0x03, 0x02};
    private static final byte[] PASSWORD = {0x03, 0x04};
    private static final byte[] APPLY = {0x03, 0x07};

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles each Message after handleMessage returns, so a copy is stored.
            messages.add(Message.obtain(msg));
        }
    };
    private WifiUtils wifiUtils;
    /**
     * Its capability string is the first row of the capabilities table, so setup is expected to
     * send WPA2 and AES for it.
     */
    private final ScanResult home = ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2412);

    @Before
    public void setUp() {
        wifiUtils = new WifiUtils(RuntimeEnvironment.getApplication(), handler);
    }

    /** Robolectric's Wi-Fi reports this SSID connected, as the host's radio would. */
    private static void connectedTo(String ssid) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so the shadow is given it in
        // that form.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private Message await(int what) throws Exception {
        Eventually.until("message " + what, 60000, () -> messages.stream().anyMatch(m -> m.what == what));
        // The match stays in the list, so a second await for the same what finds this same message
        // again.
        return messages.stream().filter(m -> m.what == what).findFirst().get();
    }

    @Test
    public void setupWiFiSendsFivePacketsThenJoinsAndAHotspotJoins() throws Exception {
        SpeakerStandIn speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        TcpClient.connect("speaker", "127.0.0.1", ArchtOneCommand.TCP_PORT, handler, 1);
        TcpClient client = (TcpClient) await(1).obj;
        // The radio must already report home when setup runs, because the test expects
        // WIFI_CONNECT_OK for it.
        connectedTo("home");

        // WiFiParameter is an inner class of WifiUtils, so it is built through the instance. Its
        // five command ids are given in the order the packets are expected to arrive.
        wifiUtils.setupWiFi(client, home, "secret", wifiUtils.new WiFiParameter(home, "secret", SSID, CIPHER, SECURITY, PASSWORD, APPLY));

        assertEquals("home", await(WifiUtils.MsgID.WIFI_CONNECT_OK).obj);
        List<byte[]> received = speaker.received();
        assertEquals(5, received.size());
        assertArrayEquals("home".getBytes(), payload(received.get(0), SSID));
        assertArrayEquals("AES".getBytes(), payload(received.get(1), CIPHER));
        assertArrayEquals("WPA2".getBytes(), payload(received.get(2), SECURITY));
        assertArrayEquals("secret".getBytes(), payload(received.get(3), PASSWORD));
        // The apply packet is only its id, so its payload is empty.
        assertArrayEquals(new byte[0], payload(received.get(4), APPLY));
        speaker.close();

        // The hotspot join is expected to succeed once the radio reports the hotspot's SSID.
        connectedTo("speaker-ap");
        wifiUtils.connectHotSpot("speaker-ap");
        assertEquals("speaker-ap", await(WifiUtils.MsgID.HOTSPOT_CONNECT_OK).obj);
    }

    @Test
    public void connectWiFiFailsWhileAnotherNetworkStaysConnected() throws Exception {
        // the radio keeps rejoining the neighbour's network, whatever is enabled
        Thread neighbour = new Thread(() -> {
            // The loop checks the interrupt flag between sleeps, and an interrupt that arrives
            // during a sleep ends the thread through the catch.
            while (!Thread.currentThread().isInterrupted()) {
                connectedTo("neighbour");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        neighbour.start();
        wifiUtils.connectWiFi(home, "secret");
        assertEquals("home", await(WifiUtils.MsgID.WIFI_CONNECT_FAILED).obj);
        neighbour.interrupt();
    }

    @Test
    public void capabilitiesMapToSecurityAndCipherCodes() {
        // Each row holds a capability string, the expected security name and the expected cipher
        // name. The mixed WPA and WPA2 row shows that WPA2 and CCMP take priority.
        String[][] cases = {
                {"[WPA2-PSK-CCMP][ESS]", "WPA2", "AES"},
                {"[WPA-PSK-TKIP][ESS]", "WPA-PSK", "TKIP"},
                {"[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP]", "WPA2", "AES"},
                {"[WEP][ESS]", "WEP", "NONE"},
                {"[ESS]", "NONE", "NONE"},
        };
        byte[] securityCodes = {ArchtOneCommand.SECURITY_WPA2, ArchtOneCommand.SECURITY_WPA,
                ArchtOneCommand.SECURITY_WPA2, ArchtOneCommand.SECURITY_WEP, ArchtOneCommand.SECURITY_NONE};
        // These codes are index-aligned with cases. The WEP and open rows name the cipher NONE,
        // yet they expect CIPHER_TKIP as its code.
        byte[] cipherCodes = {ArchtOneCommand.CIPHER_AES, ArchtOneCommand.CIPHER_TKIP, ArchtOneCommand.CIPHER_AES,
                ArchtOneCommand.CIPHER_TKIP, ArchtOneCommand.CIPHER_TKIP};
        for (int i = 0; i < cases.length; i++) {
            ScanResult network = ShadowScanResult.newInstance("n", "00:00:00:00:00:00", cases[i][0], -50, 2412);
            // The capability string is the failure message, so a failing assertion names its row.
            assertEquals(cases[i][0], cases[i][1], WifiUtils.getSecurity(network));
            assertEquals(cases[i][0], cases[i][2], WifiUtils.getCipher(network));
            assertEquals(cases[i][0], securityCodes[i], ArchtOneCommand.Protocol.getSecurity(WifiUtils.getSecurity(network)));
            assertEquals(cases[i][0], cipherCodes[i], ArchtOneCommand.Protocol.getCipher(WifiUtils.getCipher(network)));
        }
    }

    /**
     * Treats a recorded packet as a two-byte command id followed by the payload, checks the id and
     * returns the rest. APPLY's two-byte packet therefore gives an empty array.
     */
    private static byte[] payload(byte[] packet, byte[] command) {
        assertArrayEquals(command, new byte[]{packet[0], packet[1]});
        byte[] payload = new byte[packet.length - 2];
        System.arraycopy(packet, 2, payload, 0, payload.length);
        return payload;
    }
}
