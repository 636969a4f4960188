/*
 * Walks the install flow: pick a connected speaker, pick a scanned Wi-Fi network, then enter or
 * cancel a password. It checks the packets the SpeakerStandIn receives. Robolectric does not start
 * activities, so each next activity is built from the intent the previous one started, and each
 * result is handed back with receiveResult. Scan results are supplied through the WifiManager
 * shadow before the screens are built.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.standin.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallArchtOneActivityTest {

    private SpeakerStandIn speaker;
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        // One connected speaker is in ArchtOneDeviceDB before the install screen is built, so its
        // list has a row to pick.
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        Host.connect("Archt One");
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // The static device list is cleared before the server is closed.
        ArchtOneDeviceDB.cleanUp();
        speaker.close();
    }

    /** Opens the install screen, picks the speaker and scans, as a user would. */
    private ChooseWiFiActivity chooseNetwork(InstallArchtOneActivity install) {
        ListView speakers = install.findViewById(R.id.listItems);
        shadowOf(speakers).populateItems();
        assertEquals("Archt One", ((TextView) speakers.getChildAt(0)).getText().toString());
        // Picking the speaker starts ChooseWiFiActivity for a result; building it from that intent
        // gives it the same extras.
        shadowOf(speakers).performItemClick(0);
        Intent request = shadowOf(install).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChooseWiFiActivity.class, request).setup().get();
    }

    private NetworkPasswordActivity givePassword(InstallArchtOneActivity install, ChooseWiFiActivity choose) {
        ListView networks = choose.findViewById(R.id.listItems);
        shadowOf(networks).populateItems();
        // Picking the first network sets the chooser's result, which is passed back to the install
        // screen by hand so it can start the password screen.
        shadowOf(networks).performItemClick(0);
        shadowOf(install).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(),
                shadowOf(choose).getResultIntent());
        Intent request = shadowOf(install).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NetworkPasswordActivity.class, request).setup().get();
    }

    @Test
    public void theSpeakerIsSentTheChosenNetwork() throws Exception {
        // "home" advertises WPA2 with CCMP, and "cafe" is open.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("cafe", "00:11:22:33:44:66", "[ESS]", -70, 2437)));
        InstallArchtOneActivity install = Robolectric.buildActivity(InstallArchtOneActivity.class).setup().get();
        ChooseWiFiActivity choose = chooseNetwork(install);
        // Scan results reach the list asynchronously, so the test waits for both rows.
        Eventually.until("networks", () -> ((ListView) choose.findViewById(R.id.listItems)).getAdapter().getCount() == 2);
        NetworkPasswordActivity password = givePassword(install, choose);
        assertEquals(ChooseWiFiActivity.RESULT_CODE, shadowOf(choose).getResultCode());
        assertEquals("Password for home", ((TextView) password.findViewById(R.id.passwordFor)).getText().toString());

        ((EditText) password.findViewById(R.id.editPassword)).setText(" secret ");
        password.findViewById(R.id.ok).performClick();

        // The five packets come in a fixed order: SSID, security, cipher, password, apply. WPA2
        // with CCMP maps to SECURITY_WPA2 and CIPHER_AES. The apply packet has no payload, so the
        // whole packet equals the command id.
        Eventually.until("five packets", () -> speaker.received().size() == 5);
        List<byte[]> received = speaker.received();
        assertArrayEquals(packet(ArchtOneCommand.SET_WIFI_SSID, "home".getBytes()), received.get(0));
        assertArrayEquals(packet(ArchtOneCommand.SET_WIFI_SECURITY, new byte[]{ArchtOneCommand.SECURITY_WPA2}), received.get(1));
        assertArrayEquals(packet(ArchtOneCommand.SET_WIFI_CIPHER, new byte[]{ArchtOneCommand.CIPHER_AES}), received.get(2));
        assertArrayEquals(packet(ArchtOneCommand.SET_WIFI_PASSWORD, "secret".getBytes()), received.get(3));
        assertArrayEquals(ArchtOneCommand.SET_WIFI_APPLY, received.get(4));

        // Handing the password result back makes the install screen finish.
        shadowOf(install).receiveResult(password.getIntent(), shadowOf(password).getResultCode(),
                shadowOf(password).getResultIntent());
        assertTrue(install.isFinishing());
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        // A single WEP network, so the flow reaches the password screen.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("office", "00:11:22:33:44:77", "[WEP][ESS]", -50, 2462)));
        InstallArchtOneActivity install = Robolectric.buildActivity(InstallArchtOneActivity.class).setup().get();
        ChooseWiFiActivity choose = chooseNetwork(install);
        Eventually.until("networks", () -> ((ListView) choose.findViewById(R.id.listItems)).getAdapter().getCount() == 1);
        NetworkPasswordActivity password = givePassword(install, choose);

        password.findViewById(R.id.cancel).performClick();

        assertTrue(password.isFinishing());
        // The wait gives any stray send time to arrive. Cancel must send nothing and leave the
        // install screen open.
        Thread.sleep(600);
        assertEquals(0, speaker.received().size());
        assertTrue(!install.isFinishing());
    }

    @Test
    public void aScanWithNoNetworksSaysSo() throws Exception {
        shadowOf(wifiManager).setScanResults(Collections.emptyList());
        ChooseWiFiActivity choose = Robolectric.buildActivity(ChooseWiFiActivity.class).setup().get();
        // The broadcast delivers the scan-results action directly, with the empty list set above.
        choose.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TextView scanning = choose.findViewById(R.id.txtDialogScan);
        Eventually.until("no network", () -> choose.getString(R.string.wifi_scan_none).equals(scanning.getText().toString()));
    }

    /**
     * Builds the expected bytes as command id followed by payload. For example, SET_WIFI_SSID with
     * "home" gives six bytes.
     */
    private static byte[] packet(byte[] command, byte[] payload) {
        byte[] packet = new byte[2 + payload.length];
        packet[0] = command[0];
        packet[1] = command[1];
        System.arraycopy(payload, 0, packet, 2, payload.length);
        return packet;
    }
}
