package com.renridor.archtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.standin.SpeakerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoSetupActivityTest {

    private SpeakerStandIn speaker;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        speaker.close();
        main.pause().stop().destroy();
    }

    private List<byte[]> sent(byte[] command) {
        return Host.sent(speaker, command);
    }

    /**
     * Bands 1 and 2 hear a quiet room, 3 and 4 a loud one, 5 silence: the microphone's level
     * follows the tuning mode the speaker was last set to.
     */
    private short level() {
        int band = sent(ArchtOneCommand.SET_TUNING).size();
        return (short) (band <= 2 ? 100 : band <= 4 ? 20000 : 0);
    }

    @Test
    public void eachBandIsMeasuredAndAdjusted() throws Exception {
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        HsUpnpHandler upnp = Host.startUpnpService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        upnp.getRegistry().addDevice(Host.speaker("Archt One"));
        Eventually.until("connected", () -> ArchtOneDeviceDB.size() == 1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level());
                return sizeInShorts;
            }
        });

        Intent intent = new Intent().putExtra("DEVICE_KEY", ArchtOneDeviceDB.get(0).getKey());
        AutoSetupActivity activity = Robolectric.buildActivity(AutoSetupActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnBegin).performClick();
        activity.findViewById(R.id.btnBegin).performClick();
        ProgressBar progress = activity.findViewById(R.id.progressBarAuto);

        Eventually.until("the end of the run", 90000, activity::isFinishing);

        assertEquals(50, progress.getProgress());
        assertEquals(activity.getString(R.string.toast_optimised), ShadowToast.getTextOfLatestToast());
        List<byte[]> tunings = sent(ArchtOneCommand.SET_TUNING);
        assertEquals(5, tunings.size());
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new byte[]{(byte) (i + 1)}, tunings.get(i));
        }
        int[] steps = new int[5];
        for (byte[] eq : sent(ArchtOneCommand.SET_EQ)) {
            int band = eq[0];
            steps[band]++;
            int expected = band <= 1 ? 100 + steps[band] : 100 - steps[band];
            assertEquals("band " + band, expected, eq[1]);
        }
        assertTrue(steps[0] >= 3 && steps[1] >= 3 && steps[2] >= 3 && steps[3] >= 3);
        assertEquals(0, steps[4]);
    }
}
