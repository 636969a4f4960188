/*
 * Prints what the main page shows after startup instead of asserting it. The speaker's answers are
 * held before anything connects, and the speaker reaches the registry only after MainActivity is
 * up. Results are read from the first pager page, the device database and the volume bar.
 */
package com.renridor.archtone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app. This does the host's part and no more: starts the speaker
 * stand-in on 127.0.0.1, binds DeviceManagerService, launches MainActivity, puts the speaker into
 * the UPnP registry as the LAN would, and prints what the main page then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SpeakerStandIn speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        // hold fixes the bytes the speaker returns for each query command, and the printed page,
        // firmware, volume and source are expected to reflect them, such as volume 16 of
        // MAX_VOLUME.
        speaker.hold(ArchtOneCommand.GET_DEVICE_NAME, "Living room".getBytes());
        speaker.hold(ArchtOneCommand.GET_VERSION, "1.115.0".getBytes());
        speaker.hold(ArchtOneCommand.GET_VOLUME, new byte[]{16});
        speaker.hold(ArchtOneCommand.GET_SOURCE, new byte[]{ArchtOneCommand.SOURCE_WIFI});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);

        // The UPnP service is started before MainActivity is built, and the speaker is added to
        // its registry afterwards, so the activity is already running when the device appears.
        HsUpnpHandler upnp = Host.startUpnpService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        upnp.getRegistry().addDevice(Host.speaker("Archt One"));
        // Waits until the speaker has received at least nine messages, rather than sleeping for a
        // fixed time, before reading the screen.
        Eventually.until("the speaker's answers", () -> speaker.received().size() >= 9);

        // The speaker's name is read from the first page view inside the pager.
        TextView name = ((ViewGroup) activity.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.textName);
        System.out.println("Speakers connected: " + ArchtOneDeviceDB.size());
        System.out.println("Page: " + name.getText());
        System.out.println("Firmware: " + ArchtOneDeviceDB.get(0).getSettings().getFirewareString());
        System.out.println("Volume: " + ((SeekBar) activity.findViewById(R.id.seek_volume)).getProgress()
                + " of " + ArchtOneCommand.MAX_VOLUME);
        byte source = ArchtOneDeviceDB.get(0).getSettings().getSource();
        // SOURCE_VALUE and SOURCE_NAME are parallel arrays: the name printed is the one at the
        // index whose value equals the source byte, and nothing is printed for a source missing
        // from the table.
        for (int i = 0; i < ArchtOneCommand.SOURCE_VALUE.length; i++) {
            if (ArchtOneCommand.SOURCE_VALUE[i] == source) {
                System.out.println("Source: " + ArchtOneCommand.SOURCE_NAME[i]);
            }
        }
        speaker.close();
    }
}
