/*
 * Tests FirmwareUpgradeActivity against a firmware config served by a local HttpServer.
 * ArchtOneFwUpgradeInfo.FW_CONFIG_URL is pointed at that server, and a SpeakerStandIn receives the
 * upgrade commands. Speakers are connected through Host with chosen firmware and BT versions. The
 * tests check which INTERNET_UPGRADE URLs reach the SpeakerStandIn, what the latest-version label
 * shows, and how a version string is parsed. ArchtOneFwUpgradeInfo's static fields are reset in
 * setUp, so each test waits for its own fetch.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.archtone.data.ArchtOneFwUpgradeInfo;
import com.renridor.standin.SpeakerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeActivityTest {

    /**
     * These URLs are never fetched; they only travel as text in the config and in the upgrade
     * packets.
     */
    private static final String URL1 = "http://127.0.0.1/type1.bin";
    private static final String URL8 = "http://127.0.0.1/type8.bin";

    private SpeakerStandIn speaker;
    private HttpServer server;
    /**
     * Counts config requests served. It is incremented after the response is closed, so a count of
     * 1 means a body was fully sent.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Not final, so a test can swap the body; the handler reads it on every request.
     */
    private String config = "{\"version\": \"1.115.0\", \"url1\": \"" + URL1 + "\", \"url8\": \"" + URL8 + "\"}";

    @Before
    public void setUp() throws Exception {
        // FW_UPGRADE_INFO is a static cache of the parsed config; clearing it makes open() wait
        // for this test's fetch.
        ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO = null;
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        // Port 0 lets the system choose a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/FirmwareUpdateConfig.txt", exchange -> {
            byte[] body = config.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
        ArchtOneFwUpgradeInfo.FW_CONFIG_URL =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/FirmwareUpdateConfig.txt";
    }

    @After
    public void tearDown() throws Exception {
        ArchtOneDeviceDB.cleanUp();
        speaker.close();
        server.stop(0);
    }

    /**
     * The versions are set on the device object after it connects, so the activity built
     * afterwards sees them. In these tests BT version 8 is answered with URL8 and BT version 1
     * with URL1.
     */
    private ArchtOneDevice speakerWith(String name, int fwVersion, int btVersion) throws Exception {
        ArchtOneDevice device = Host.connect(name);
        device.getSettings().setFwVersion(fwVersion);
        device.getSettings().setBtVersion(btVersion);
        return device;
    }

    private FirmwareUpgradeActivity open() throws Exception {
        FirmwareUpgradeActivity activity = Robolectric.buildActivity(FirmwareUpgradeActivity.class).setup().get();
        // First waits for the config to be parsed, then for the label to show the version from it.
        Eventually.until("the config", () -> ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO != null);
        Eventually.until("the latest version", () -> latest(activity).endsWith("1.115.0"));
        return activity;
    }

    private static String latest(FirmwareUpgradeActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtLatestFw)).getText().toString();
    }

    private static void tapUpgradeIcon(FirmwareUpgradeActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list_devices_firmware);
        // populateItems lays out the adapter rows so that getChildAt can return the row views.
        shadowOf(list).populateItems();
        list.getChildAt(position).findViewById(R.id.imgFwUpgrade).performClick();
    }

    /**
     * A set, so repeated upgrade packets for one URL count once. The payload bytes are decoded
     * with the default charset.
     */
    private Set<String> upgradesSent() {
        Set<String> urls = new HashSet<>();
        for (byte[] url : Host.sent(speaker, ArchtOneCommand.INTERNET_UPGRADE)) {
            urls.add(new String(url));
        }
        return urls;
    }

    @Test
    public void aSpeakerBelowTheLatestUpgradesWithItsTypesUrl() throws Exception {
        // Firmware 112 is below the served 1.115.0, and BT version 8 selects URL8.
        speakerWith("Type eight", 112, 8);
        FirmwareUpgradeActivity activity = open();
        assertEquals(activity.getString(R.string.txt_latest_firmware) + "1.115.0", latest(activity));

        tapUpgradeIcon(activity, 0);

        Eventually.until("upgrade sent", () -> upgradesSent().contains(URL8));
        assertEquals(FwUpgradingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeAllSkipsCurrentAndUnsupportedSpeakers() throws Exception {
        // Two speakers are behind the latest and are supported (BT versions 1 and 8), one is
        // already at 115, and one is below SUPPORTED_VERSION_NO.
        speakerWith("Type one", 112, 1);
        speakerWith("Type eight", 114, 8);
        speakerWith("Current", 115, 1);
        speakerWith("Too old", ArchtOneFwUpgradeInfo.SUPPORTED_VERSION_NO - 1, 8);
        FirmwareUpgradeActivity activity = open();

        activity.findViewById(R.id.btnUpgradeAll).performClick();

        Eventually.until("two upgrades", () -> upgradesSent().size() == 2);
        assertEquals(Set.of(URL1, URL8), upgradesSent());
        // Exactly two packets reach the speaker, so the current and the too-old speakers are sent
        // nothing at all.
        assertEquals(2, speaker.received().size());
    }

    @Test
    public void aSpeakerBelowTheSupportedVersionOpensTheManual() throws Exception {
        speakerWith("Too old", ArchtOneFwUpgradeInfo.SUPPORTED_VERSION_NO - 1, 1);
        FirmwareUpgradeActivity activity = open();

        tapUpgradeIcon(activity, 0);

        // An unsupported speaker gets a PDF viewer intent instead of an upgrade command.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(0, speaker.received().size());
    }

    @Test
    public void theServerDownOrABadConfigLeaveNoVersion() throws Exception {
        // With the server stopped, the fetch fails and the label shows the internet error text.
        server.stop(0);
        FirmwareUpgradeActivity down = Robolectric.buildActivity(FirmwareUpgradeActivity.class).setup().get();
        Eventually.until("the error", () -> latest(down).equals(down.getString(R.string.txt_internet_firmware)));

        // A new server on a new port serves a body that is not JSON. config.length() equals its
        // byte count because the text is ASCII.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        config = "<html>not json</html>";
        server.createContext("/FirmwareUpdateConfig.txt", exchange -> {
            exchange.sendResponseHeaders(200, config.length());
            exchange.getResponseBody().write(config.getBytes());
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
        ArchtOneFwUpgradeInfo.FW_CONFIG_URL =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/FirmwareUpdateConfig.txt";
        FirmwareUpgradeActivity bad = Robolectric.buildActivity(FirmwareUpgradeActivity.class).setup().get();
        // The stopped first server never handled a request, so the count of 1 belongs to this
        // fetch.
        Eventually.until("the request", () -> requests.get() == 1);
        // The sleep gives the fetching thread time to post its result, and the following poll
        // drains the looper once so the label updates.
        Thread.sleep(300);
        Eventually.until("idle", () -> true);
        assertEquals(bad.getString(R.string.txt_firmware_info_error), latest(bad));
        assertNull(ArchtOneFwUpgradeInfo.FW_UPGRADE_INFO);
    }

    @Test
    public void theVersionNumberIsTheSecondPartOrZero() {
        // The version number is the middle dot-separated field, so "1.112.3" gives 112. A
        // non-numeric field, a string with no dots, or null gives 0.
        assertEquals(112, new ArchtOneFwUpgradeInfo("1.112.3", URL1, URL8).getVersionNo());
        assertEquals(0, new ArchtOneFwUpgradeInfo("1.x.3", URL1, URL8).getVersionNo());
        assertEquals(0, new ArchtOneFwUpgradeInfo("112", URL1, URL8).getVersionNo());
        assertEquals(0, new ArchtOneFwUpgradeInfo(null, URL1, URL8).getVersionNo());
    }
}
