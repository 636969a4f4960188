/*
 * Drives ManualSetupActivity under Robolectric against a SpeakerStandIn on the speaker's command
 * port. It checks which commands reach the speaker when the user drags an equalizer bar, picks a
 * preset, switches channel or DSP, saves or renames, and when a settings broadcast arrives. Each
 * test gets a fresh speaker, a connected ArchtOneDevice and an activity opened with that device's
 * key. Commands are read back per command code through sent, and awaitSent polls until enough have
 * arrived before exact assertions are made. The preset and rename screens are built from the
 * intent the activity started, and their result is handed back by hand.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renridor.Eventually;
import com.renridor.archtone.customui.VerticalSeekBar;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.archtone.data.PresetEQ;
import com.renridor.standin.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManualSetupActivityTest {

    private SpeakerStandIn speaker;
    private ArchtOneDevice device;
    private ManualSetupActivity activity;

    @Before
    public void setUp() throws Exception {
        // The speaker is opened before Host.connect and before the activity is built, and the
        // activity learns which connected device to control only through the DEVICE_KEY extra.
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        device = Host.connect("Archt One");
        Intent intent = new Intent().putExtra("DEVICE_KEY", device.getKey());
        activity = Robolectric.buildActivity(ManualSetupActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Both steps undo setUp, so the next test starts with an empty device database and can
        // open its SpeakerStandIn on the same fixed port.
        ArchtOneDeviceDB.cleanUp();
        speaker.close();
    }

    /**
     * Returns the payloads recorded for one command code, one byte array per send, in send order
     * as the channel test relies on.
     */
    private List<byte[]> sent(byte[] command) {
        return Host.sent(speaker, command);
    }

    /**
     * Polls for at least count payloads, not exactly count, so callers still assert the exact
     * number afterwards.
     */
    private void awaitSent(byte[] command, int count) throws Exception {
        Eventually.until("sent " + count, () -> sent(command).size() >= count);
    }

    @Test
    public void endingADragSendsThatBand() throws Exception {
        VerticalSeekBar seek1k = activity.findViewById(R.id.seek1k);
        // Gives the bar a fixed 40 by 240 size so the touch coordinates below land at known points
        // along it; the drag from y 200 up to y 40 ends at progress 10.
        seek1k.layout(0, 0, 40, 240);
        long now = SystemClock.uptimeMillis();
        seek1k.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 200, 0));
        seek1k.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 40, 0));
        seek1k.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 40, 0));
        assertEquals(10, seek1k.getProgress());

        // Going by the expected values here and in the preset test, progress 10 goes out as byte
        // 104 and is stored as 4, and progress 5 goes out as 99. One SET_EQ is expected for the
        // whole gesture, not one per move event.
        awaitSent(ArchtOneCommand.SET_EQ, 1);
        assertEquals(1, sent(ArchtOneCommand.SET_EQ).size());
        assertArrayEquals(new byte[]{ArchtOneCommand.EQ_1K, 104}, sent(ArchtOneCommand.SET_EQ).get(0));
        assertEquals(activity.getString(R.string.eq_custom), ((TextView) activity.findViewById(R.id.eqName)).getText());
        assertEquals(4, device.getSettings().getEq1k());
    }

    @Test
    public void aPresetSendsAllFiveBandsAndMovesTheBars() throws Exception {
        // The preset screen is built from the intent the activity started for a result, and its
        // result is passed back through receiveResult as the framework would on return.
        activity.findViewById(R.id.txtPreset).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        EqPresetActivity presets = Robolectric.buildActivity(EqPresetActivity.class, request).setup().get();
        ListView list = presets.findViewById(R.id.listItems);
        // Creates the list's item views so performItemClick has a row to click at INDEX_ROCK.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(PresetEQ.INDEX_ROCK);
        shadowOf(activity).receiveResult(request, shadowOf(presets).getResultCode(), shadowOf(presets).getResultIntent());

        awaitSent(ArchtOneCommand.SET_EQ_ALL, 1);
        assertArrayEquals(new byte[]{104, 103, 99, 100, 104}, sent(ArchtOneCommand.SET_EQ_ALL).get(0));
        assertEquals(PresetEQ.ROCK_NAME, ((TextView) activity.findViewById(R.id.eqName)).getText());
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.seek60)).getProgress());
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seek1k)).getProgress());
        // Moving the five bars to the preset must not also send per-band SET_EQ commands.
        assertEquals(0, sent(ArchtOneCommand.SET_EQ).size());
    }

    @Test
    public void channelsDspAndSaveAreSent() throws Exception {
        // Each click waits for its command before the next one, so the payload list is in click
        // order; radio0, radio1 and radio2 send 2, 1 and 0.
        activity.findViewById(R.id.radio0).performClick();
        awaitSent(ArchtOneCommand.SET_SOUND_CHANNEL, 1);
        activity.findViewById(R.id.radio1).performClick();
        awaitSent(ArchtOneCommand.SET_SOUND_CHANNEL, 2);
        activity.findViewById(R.id.radio2).performClick();
        awaitSent(ArchtOneCommand.SET_SOUND_CHANNEL, 3);
        List<byte[]> channels = sent(ArchtOneCommand.SET_SOUND_CHANNEL);
        assertArrayEquals(new byte[]{2}, channels.get(0));
        assertArrayEquals(new byte[]{1}, channels.get(1));
        assertArrayEquals(new byte[]{0}, channels.get(2));

        activity.findViewById(R.id.toggleDsp).performClick();
        awaitSent(ArchtOneCommand.SET_DSP_STATUS, 1);
        assertArrayEquals(new byte[]{ArchtOneCommand.DSP_ON}, sent(ArchtOneCommand.SET_DSP_STATUS).get(0));
        assertEquals(activity.getString(R.string.dsp_on), ((TextView) activity.findViewById(R.id.txtDsp)).getText());

        activity.findViewById(R.id.textRight).performClick();
        awaitSent(ArchtOneCommand.SET_SAVE_SETTINGS, 1);
    }

    /**
     * Opens the rename screen from the device name, checks that it starts filled with the current
     * name, enters newName, confirms with ok and returns the result to the activity.
     */
    private void rename(String newName) {
        activity.findViewById(R.id.deviceName).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        RenameSpeakerActivity rename = Robolectric.buildActivity(RenameSpeakerActivity.class, request).setup().get();
        EditText edit = rename.findViewById(R.id.editName);
        assertEquals(device.getName(), edit.getText().toString());
        edit.setText(newName);
        rename.findViewById(R.id.ok).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
    }

    @Test
    public void aRenameSendsTheNewNameAndAnEmptyOneNothing() throws Exception {
        rename("Kitchen");
        awaitSent(ArchtOneCommand.SET_DEVICE_NAME, 1);
        assertArrayEquals("Kitchen".getBytes(), sent(ArchtOneCommand.SET_DEVICE_NAME).get(0));
        assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());

        // A blank name sends nothing. The channel click gives a later command to wait for, so the
        // name count is checked only after something sent after the blank rename has reached the
        // speaker.
        rename("  ");
        activity.findViewById(R.id.radio2).performClick();
        awaitSent(ArchtOneCommand.SET_SOUND_CHANNEL, 1);
        assertEquals(1, sent(ArchtOneCommand.SET_DEVICE_NAME).size());
        assertEquals("Kitchen", device.getName());
    }

    @Test
    public void onlyASettingsBroadcastForThisSpeakerMovesTheControls() throws Exception {
        // Changes the stored band directly without touching the view; stored 3 later shows as
        // progress 9, while a bar still at its initial 6 shows that no refresh has happened.
        device.getSettings().setEq60(3);
        Intent other = new Intent(MainActivity.ACTION_DEVICE_SETTINGS_UPDATE)
                .putExtra(MainActivity.BUNDLE_DEVICE_KEY, "uuid:another-speaker");
        activity.sendBroadcast(other);
        Eventually.until("delivered", () -> true);
        SeekBar seek60 = activity.findViewById(R.id.seek60);
        assertEquals(6, seek60.getProgress());

        activity.sendBroadcast(new Intent(MainActivity.ACTION_DEVICE_SETTINGS_UPDATE)
                .putExtra(MainActivity.BUNDLE_DEVICE_KEY, device.getKey()));
        // A broadcast carrying this device's key moves the bar to 3 plus 6.
        Eventually.until("controls moved", () -> seek60.getProgress() == 9);
    }
}
