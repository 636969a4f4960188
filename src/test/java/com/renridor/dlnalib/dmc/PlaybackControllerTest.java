/*
 * Drives a RendererStandIn over UPnP through HsUpnpService's control point, using
 * PlaybackController and its Service, Internet and Share variants. setUp binds the service, adds
 * the renderer's device to the registry and waits until the handler lists it as a renderer, and
 * tearDown disposes the renderer. Checks read the renderer's own URI, transport state, position
 * and volume through awaitRenderer or Eventually, and Tracks.Heard records the listener events.
 * Tests cover a playlist running through completion to the next track, volume in both directions,
 * refusal of a non-renderer, preparing a playable that is not ready, and stops or skips near a
 * track's end that must not count as completion.
 */
package com.renridor.dlnalib.dmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.renridor.Eventually;
import com.renridor.dlnalib.Devices;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.dlnalib.HsUpnpService;
import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.dlnalib.dms.model.MetadataPlayable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaybackState;
import com.renridor.standin.RendererStandIn;

import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

    private HsUpnpHandler upnp;
    private RendererStandIn renderer;
    private HsDevice dmr;
    /**
     * first lasts three seconds so its completion comes within the test; second lasts a minute so
     * it is still playing when paused, sought to 20 s and stopped.
     */
    private final DIDLPlayable first = Tracks.track("first", "0:00:03");
    private final DIDLPlayable second = Tracks.track("second", "0:01:00");

    @Before
    public void setUp() throws Exception {
        upnp = (HsUpnpHandler) Robolectric.buildService(HsUpnpService.class).create().get().onBind(new Intent());
        renderer = new RendererStandIn("Renderer");
        upnp.getRegistry().addDevice(renderer.getDevice());
        Eventually.until("the renderer", () -> !upnp.getDeviceHandler().getDmr().isEmpty());
        dmr = upnp.getDeviceHandler().getDmr().iterator().next();
    }

    @After
    public void tearDown() {
        renderer.dispose();
    }

    /**
     * jUPnP's local subscription hands over the renderer's first event before it listens for
     * changes, so a change made in between would never reach the controller.
     */
    private static void awaitFirstEvent(PlaybackController controller) throws Exception {
        Eventually.until("the first event", () -> controller.getPlaybackState() != PlaybackState.INITIAL);
    }

    private void awaitRenderer(String uri, TransportState state) throws Exception {
        // The URI and the transport state must match at the same time, so a state left over from
        // the previous track does not satisfy the wait.
        Eventually.until(uri + " " + state, () -> uri.equals(renderer.getURI()) && renderer.getTransportState() == state);
    }

    @Test
    public void aPlaylistPlaysThroughOnTheRenderer() throws Exception {
        PlaybackController controller = new PlaybackController(upnp.getControlPoint(), dmr, PlayShuffle.NORMAL,
                Arrays.asList(first, second));
        // The listener is added only after the first event, so heard holds what follows from
        // setURI on.
        awaitFirstEvent(controller);
        Tracks.Heard heard = new Tracks.Heard();
        controller.addListener(heard);

        assertTrue(controller.setURI(controller.getPlaylist().currentPlayable()));
        awaitRenderer(first.getURI(), TransportState.PLAYING);
        assertEquals(first.getMetaData(), renderer.getMetadata());
        Eventually.until("playing heard", () -> heard.events.contains("playing"));
        assertTrue(heard.events.indexOf("seturi first") < heard.events.indexOf("playing"));

        // the renderer stops at the end of the first track, and the second one follows
        Eventually.until("completion", 15000, () -> heard.events.contains("completion"));
        awaitRenderer(second.getURI(), TransportState.PLAYING);
        assertEquals(1, controller.getPlaylist().getCurrentNo());

        controller.pause();
        awaitRenderer(second.getURI(), TransportState.PAUSED_PLAYBACK);
        // Seek takes an h:mm:ss string, and 0:00:20 is checked on the renderer as 20 seconds.
        controller.seek("0:00:20");
        Eventually.until("seeked", () -> renderer.getPositionSeconds() == 20);
        controller.stop();
        awaitRenderer(second.getURI(), TransportState.STOPPED);
        Eventually.until("stopped heard", () -> heard.events.contains("stopped"));

        // second is the last item in NORMAL order, so next returns false.
        assertFalse(controller.next(true, true));
        controller.dispose();
    }

    @Test
    public void volumeIsSetOnAndHeardFromTheRenderer() throws Exception {
        PlaybackController controller = new PlaybackController(upnp.getControlPoint(), dmr);
        Tracks.Heard heard = new Tracks.Heard();
        controller.addListener(heard);

        // a value asked for while the first is on its way (the renderer held) is sent after it
        synchronized (renderer) {
            controller.setVolume(40);
            // The call for 45 returns false because the call for 40 is still pending; the wait
            // below checks that 45 is still sent afterwards rather than dropped.
            assertFalse(controller.setVolume(45));
        }
        Eventually.until("volume set", () -> renderer.getVolume() == 45);

        // Changes the volume on the renderer side. The controller's first getVolume result is not
        // checked, and the listener must hear 55 before getVolume is expected to return it.
        renderer.setVolume(55);
        controller.getVolume();
        Eventually.until("volume heard", () -> heard.events.contains("volume 55"));
        assertEquals(55, controller.getVolume());
        controller.dispose();
    }

    @Test
    public void theOtherControllersDriveTheRendererAndRefuseOtherDevices() throws Exception {
        try {
            // A MediaServer is refused at construction, with the ILLEGAL_DEVICE_TYPE name as the
            // exception message.
            new PlaybackController(upnp.getControlPoint(), new HsDevice(Devices.local("MediaServer")));
            fail("a media server is not a renderer");
        } catch (HsUpnpException e) {
            assertEquals(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE.name(), e.getMessage());
        }

        ServicePlaybackController service = new ServicePlaybackController(upnp.getControlPoint(), dmr);
        assertTrue(service.setURI(second));
        awaitRenderer(second.getURI(), TransportState.PLAYING);

        // The one-element array lets the anonymous class change a flag the test reads; isReady
        // stays false until prepare runs, and prepare reports back at once.
        boolean[] prepared = {false};
        MetadataPlayable unready = new MetadataPlayable(first.getMetaData()) {
            @Override
            public boolean isReady() {
                return prepared[0];
            }

            @Override
            public void prepare(IPlayablePrepareListener listener) {
                prepared[0] = true;
                listener.onPrepared();
            }
        };
        unready.setUri(first.getURI());
        InternetPlaybackController internet = new InternetPlaybackController(upnp.getControlPoint(), dmr);
        assertTrue(internet.setURI(unready));
        // InternetPlaybackController prepared the not-ready playable within setURI, before
        // returning true, and then sent it to the renderer.
        assertTrue(prepared[0]);
        awaitRenderer(first.getURI(), TransportState.PLAYING);
        internet.dispose();

        // a share server without its ShareMediaController leaves playback on the renderer
        SharePlaybackController share = new SharePlaybackController(upnp.getControlPoint(), dmr);
        share.setShareMediaServer(new HsDevice(Devices.remote("ShareMediaServer")));
        assertTrue(share.setURI(second));
        awaitRenderer(second.getURI(), TransportState.PLAYING);
        share.dispose();
    }

    @Test
    public void aStopOrSkipInTheLastSecondsIsNoCompletion() throws Exception {
        DIDLPlayable closing = Tracks.track("closing", "0:00:07");
        // closing lasts 7 s so its last seconds come quickly, and the third item means any
        // wrongful advance past index 1 would also show.
        PlaybackController controller = new PlaybackController(upnp.getControlPoint(), dmr, PlayShuffle.NORMAL,
                Arrays.asList(closing, second, Tracks.track("third", "0:01:00")));
        awaitFirstEvent(controller);

        controller.setURI(closing);
        // isAlmostCompleted is read directly as a field and polled until the controller marks the
        // track as in its last seconds.
        Eventually.until("the last seconds", () -> controller.isAlmostCompleted);
        controller.stop();
        awaitRenderer(closing.getURI(), TransportState.STOPPED);
        // A fixed second gives a late completion time to show up. The renderer must still be
        // stopped and the playlist still at index 0, so a stop in the last seconds is not taken as
        // the end of the track.
        Thread.sleep(1000);
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        assertEquals(0, controller.getPlaylist().getCurrentNo());

        controller.setURI(closing);
        Eventually.until("the last seconds again", () -> controller.isAlmostCompleted);
        assertTrue(controller.next(true, true));
        // the STOPPED event of the skip's own stop may come at any time from here on
        assertFalse(controller.isAlmostCompleted);
        awaitRenderer(second.getURI(), TransportState.PLAYING);
        // After the skip's own stop, the playlist must stay at index 1 with second still loaded,
        // rather than counting that stop as completion and moving on to third.
        Thread.sleep(1000);
        assertEquals(1, controller.getPlaylist().getCurrentNo());
        assertEquals(second.getURI(), renderer.getURI());
        controller.dispose();
    }
}
