/*
 * Drives AutoSetupActivity against a SpeakerStandIn on the speaker TCP port and checks the packets
 * that arrive there. A ShadowAudioRecord source feeds the microphone a level that depends on how
 * many SET_TUNING packets have arrived so far. The tests cover a full five-band run, runs that end
 * in failure, and a microphone that never initialises. The speaker server, the main activity
 * controller and the static ArchtOneDeviceDB are shared for the length of one test, and tearDown
 * resets them.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Parcel;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        // The audio source is static in the shadow, so leaving it set would feed the next test's
        // recordings.
        ShadowAudioRecord.clearSource();
        speaker.close();
        // Only the first test builds MainActivity, so main stays null in the others.
        if (main != null) {
            main.pause().stop().destroy();
        }
        // ArchtOneDeviceDB is static, so devices added here would otherwise still be there in
        // later tests.
        ArchtOneDeviceDB.cleanUp();
    }

    private List<byte[]> sent(byte[] command) {
        return Host.sent(speaker, command);
    }

    /**
     * Bands 1 and 2 hear a quiet room, 3 and 4 a loud one, 5 silence: the microphone's level
     * follows the tuning mode the speaker was last set to.
     */
    private short level() {
        // The level is recomputed on every read from the packet count at that moment. With no
        // tuning sent yet the count is 0, which also gives 100; after the third SET_TUNING it
        // gives 20000, and after the fifth it gives 0.
        int band = sent(ArchtOneCommand.SET_TUNING).size();
        return (short) (band <= 2 ? 100 : band <= 4 ? 20000 : 0);
    }

    @Test
    public void eachBandIsMeasuredAndAdjusted() throws Exception {
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        HsUpnpHandler upnp = Host.startUpnpService();
        // MainActivity has to be running so it connects to the speaker registered next and handles
        // its answers, which the run needs to confirm a tuning.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        upnp.getRegistry().addDevice(Host.speaker("Archt One"));
        Eventually.until("connected", () -> ArchtOneDeviceDB.size() == 1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every read fills the whole requested range with one constant sample and reports
                // that size as read, so each buffer is full.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level());
                return sizeInShorts;
            }
        });

        Intent intent = new Intent().putExtra("DEVICE_KEY", ArchtOneDeviceDB.get(0).getKey());
        AutoSetupActivity activity = Robolectric.buildActivity(AutoSetupActivity.class, intent).setup().get();
        // The button is pressed twice, yet the checks below still expect exactly five SET_TUNING
        // packets.
        activity.findViewById(R.id.btnBegin).performClick();
        activity.findViewById(R.id.btnBegin).performClick();
        ProgressBar progress = activity.findViewById(R.id.progressBarAuto);

        // The activity finishes itself when the run ends; the long timeout allows for all five
        // bands.
        Eventually.until("the end of the run", 90000, activity::isFinishing);

        assertEquals(50, progress.getProgress());
        assertEquals(activity.getString(R.string.toast_optimised), ShadowToast.getTextOfLatestToast());
        List<byte[]> tunings = sent(ArchtOneCommand.SET_TUNING);
        assertEquals(5, tunings.size());
        for (int i = 0; i < 5; i++) {
            // Tuning payloads are single bytes 1 to 5, sent in order.
            assertArrayEquals(new byte[]{(byte) (i + 1)}, tunings.get(i));
        }
        int[] steps = new int[5];
        // Each SET_EQ payload is {band, value}, with 0-based bands, so EQ band 0 belongs to tuning
        // mode 1. Each band's n-th adjustment must move its value by n from 100. The quiet bands 0
        // and 1 go up, so band 0's third payload carries 103. The loud bands 2 and 3 go down, so
        // band 2's third carries 97.
        for (byte[] eq : sent(ArchtOneCommand.SET_EQ)) {
            int band = eq[0];
            steps[band]++;
            int expected = band <= 1 ? 100 + steps[band] : 100 - steps[band];
            assertEquals("band " + band, expected, eq[1]);
        }
        // Each measured band is adjusted at least three times, and the silent fifth band is never
        // adjusted.
        assertTrue(steps[0] >= 3 && steps[1] >= 3 && steps[2] >= 3 && steps[3] >= 3);
        assertEquals(0, steps[4]);
    }

    @Test
    public void aRunThatCannotTuneReportsFailure() throws Exception {
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        String failed = RuntimeEnvironment.getApplication().getString(R.string.toast_optimise_failed);

        // Without a DEVICE_KEY extra there is no device, and the run ends with the failure toast.
        AutoSetupActivity noDevice = Robolectric.buildActivity(AutoSetupActivity.class).setup().get();
        noDevice.findViewById(R.id.btnBegin).performClick();
        Eventually.until("the end of the run", noDevice::isFinishing);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // with no main page to hear the speaker's answers, no tuning is ever confirmed
        Intent intent = new Intent().putExtra("DEVICE_KEY", Host.connect("Archt One").getKey());
        ActivityController<AutoSetupActivity> closed = Robolectric.buildActivity(AutoSetupActivity.class, intent).setup();
        closed.get().findViewById(R.id.btnBegin).performClick();
        // The activity is destroyed right after the first tuning; the abandoned run must still
        // show a second toast within two seconds.
        Eventually.until("the first tuning", () -> sent(ArchtOneCommand.SET_TUNING).size() == 1);
        closed.pause().stop().destroy();
        Eventually.until("the end of the closed run", 2000, () -> ShadowToast.shownToastCount() == 2);

        // A fresh run on the same device ends in failure within ten seconds. The total of two
        // SET_TUNING packets means each run sent exactly one.
        AutoSetupActivity unconfirmed = Robolectric.buildActivity(AutoSetupActivity.class, intent).setup().get();
        unconfirmed.findViewById(R.id.btnBegin).performClick();
        Eventually.until("the end of the unconfirmed run", 10000, unconfirmed::isFinishing);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(2, sent(ArchtOneCommand.SET_TUNING).size());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aBusyMicrophoneHoldsTheRunBack() throws Exception {
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        Intent intent = new Intent().putExtra("DEVICE_KEY", Host.connect("Archt One").getKey());
        ActivityController<AutoSetupActivity> setup = Robolectric.buildActivity(AutoSetupActivity.class, intent).setup();
        setup.get().findViewById(R.id.btnBegin).performClick();
        // The sleep gives the run time to start; with the record uninitialised it must not reach
        // any tuning.
        Thread.sleep(1000);
        setup.pause().stop().destroy();
        Thread.sleep(500);
        assertEquals(0, sent(ArchtOneCommand.SET_TUNING).size());
    }

    /** A microphone that another app holds: the record never initialises. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * Reports a usable minimum buffer size, so the only failure comes from native_setup.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            return 4096;
        }

        /**
         * The parameter list has to match the hidden AudioRecord method of the SDK under test for
         * the shadow to apply. Returning AudioRecord.ERROR leaves the record uninitialised.
         */
        @Implementation
        protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attribution,
                long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            return AudioRecord.ERROR;
        }
    }
}
