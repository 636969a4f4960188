/*
 * Tests MainActivity's speaker page against a SpeakerStandIn that answers GET commands with stored
 * payloads. The UPnP service binder is registered before the activity is built. Adding a speaker
 * to its registry makes the page connect, ask its questions and show the answers. The tests then
 * check the volume bar, source choice, LED switch, standby image, socket loss and the refresh
 * splash.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.standin.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SpeakerStandIn speaker;
    private HsUpnpHandler upnp;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        speaker = new SpeakerStandIn(ArchtOneCommand.TCP_PORT);
        // Stored answers: name "Living room", volume 12 and the Bluetooth source.
        speaker.hold(ArchtOneCommand.GET_DEVICE_NAME, "Living room".getBytes());
        speaker.hold(ArchtOneCommand.GET_VOLUME, new byte[]{12});
        speaker.hold(ArchtOneCommand.GET_SOURCE, new byte[]{ArchtOneCommand.SOURCE_BLUETOOTH});
        upnp = Host.startUpnpService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        speaker.close();
        controller.pause().stop().destroy();
    }

    /** Connects the speaker and waits until the page shows the last answer it is asked for. */
    private void connectSpeaker() throws Exception {
        upnp.getRegistry().addDevice(Host.speaker("Archt One 1"));
        // Waits for at least nine received packets, then for the name, since the page only updates
        // once the answers are handled on the main looper.
        Eventually.until("all answers", () -> speaker.received().size() >= 9);
        Eventually.until("the page", () -> "Living room".equals(text(R.id.textName)));
    }

    /**
     * The pager's first child is the page of the first speaker, or the no-speaker page when there
     * is none.
     */
    private View page() {
        ViewGroup pager = activity.findViewById(R.id.viewPager);
        return pager.getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    @Test
    public void aSpeakerAppearsWithItsNameVolumeAndSource() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.install_button).getVisibility());

        connectSpeaker();

        assertEquals(1, ArchtOneDeviceDB.size());
        assertEquals(12, ((SeekBar) activity.findViewById(R.id.seek_volume)).getProgress());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.install_button).getVisibility());
        ImageButton source = page().findViewById(R.id.btnSource);
        assertEquals(R.mipmap.bluetooth, shadowOf(source.getBackground()).getCreatedFromResId());
    }

    @Test
    public void draggingTheVolumeSendsIt() throws Exception {
        connectSpeaker();
        SeekBar volume = activity.findViewById(R.id.seek_volume);
        // Gives the bar a width, so a touch at x=250 falls about three quarters along it, above
        // the held volume of 12.
        volume.layout(0, 0, 330, 40);
        long now = SystemClock.uptimeMillis();
        volume.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 20, 0));
        volume.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 250, 20, 0));
        int progress = volume.getProgress();
        assertTrue(progress > 12);

        // Waits until the SpeakerStandIn holds a SET_VOLUME payload, then checks it is the dragged
        // progress as one byte.
        Eventually.until("SET_VOLUME", () -> speaker.held(ArchtOneCommand.SET_VOLUME) != null);
        assertArrayEquals(new byte[]{(byte) progress}, speaker.held(ArchtOneCommand.SET_VOLUME));
    }

    @Test
    public void choosingASourceSendsItAndChangesTheIcon() throws Exception {
        connectSpeaker();
        page().findViewById(R.id.btnSource).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseSourceActivity choose = Robolectric.buildActivity(ChooseSourceActivity.class, chooser).setup().get();

        // the LED switch goes straight to the speaker
        choose.findViewById(R.id.toggleLed).performClick();
        Eventually.until("SET_LED_MODE", () -> speaker.held(ArchtOneCommand.SET_LED_MODE) != null);
        assertArrayEquals(new byte[]{ArchtOneCommand.LED_ON}, speaker.held(ArchtOneCommand.SET_LED_MODE));

        ListView list = choose.findViewById(R.id.listItems);
        shadowOf(list).populateItems();
        // SOURCE_USB_INDEX is the USB row's position in the list. The chooser's result is handed
        // back to the main activity by hand.
        shadowOf(list).performItemClick(ArchtOneCommand.SOURCE_USB_INDEX);
        shadowOf(activity).receiveResult(chooser, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        Eventually.until("SET_SOURCE", () -> speaker.held(ArchtOneCommand.SET_SOURCE) != null);
        assertArrayEquals(new byte[]{ArchtOneCommand.SOURCE_USB}, speaker.held(ArchtOneCommand.SET_SOURCE));
        ImageButton source = page().findViewById(R.id.btnSource);
        assertEquals(R.mipmap.usb, shadowOf(source.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aStandbyAnswerGreysTheSpeaker() throws Exception {
        // The standby answer is stored before connecting, so it is the first reply the page gets.
        speaker.hold(ArchtOneCommand.GET_STANDBY_MODE, new byte[]{ArchtOneCommand.MODE_STANDBY_ON});
        connectSpeaker();
        ImageView image = page().findViewById(R.id.imageView);
        Eventually.until("grey speaker",
                () -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.mipmap.speaker_gray);
    }

    @Test
    public void aClosedSocketTakesThePageAway() throws Exception {
        connectSpeaker();
        // Closing the sockets makes the app drop the device, show the install button again and
        // show the no-speaker text.
        speaker.dropConnections();
        Eventually.until("no speaker", () -> ArchtOneDeviceDB.size() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.install_button).getVisibility());
        assertEquals(activity.getString(R.string.no_speaker), text(R.id.textName));
    }

    @Test
    public void theRefreshSplashClosesOnceASpeakerIsConnected() throws Exception {
        // Building MainActivity starts RefreshActivity straight away.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(RefreshActivity.class.getName(), splash.getComponent().getClassName());
        connectSpeaker();
        RefreshActivity refresh = Robolectric.buildActivity(RefreshActivity.class, splash).setup().get();
        // Six seconds of looper time pass; by then a speaker is connected, so the splash has
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(refresh.isFinishing());
    }
}
