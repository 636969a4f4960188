/*
 * Runs a share media server and a RendererStandIn in one Robolectric UPnP stack, then has a second
 * phone work against them. The phone edits the shared playlist through SharePlaylistImpl, and its
 * own copy follows the server's events. It then drives the renderer through
 * SharePlaybackController, first through the server and then directly. A GENA subscription records
 * the server's controller events so their LastChange text can be checked. A second test
 * round-trips a playlist through JSON with no network.
 */
package com.renridor.dlnalib.dsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.renridor.Eventually;
import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.HsUpnpException;
import com.renridor.dlnalib.HsUpnpHandler;
import com.renridor.dlnalib.HsUpnpService;
import com.renridor.dlnalib.dmc.PlaybackController;
import com.renridor.dlnalib.dmc.SharePlaybackController;
import com.renridor.dlnalib.dmc.Tracks;
import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.dlnalib.dsms.model.MetadataJsonHelper;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.standin.RendererStandIn;

import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.TransportState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareMediaServerTest {

    /** The services event LastChange at most every 500 ms, so a phone's edits are that far apart. */
    private static final long EVENT_RATE = 1000;

    private RendererStandIn renderer;

    /**
     * Waits on URI and state together, so a state left over from an earlier track cannot end the
     * wait.
     */
    private void awaitRenderer(String uri, TransportState state) throws Exception {
        Eventually.until(uri + " " + state, () -> uri.equals(renderer.getURI()) && renderer.getTransportState() == state);
    }

    @Test
    public void anotherPhoneEditsAndControlsTheSharedPlaylist() throws Exception {
        HsUpnpHandler upnp = (HsUpnpHandler) Robolectric.buildService(HsUpnpService.class).create().get()
                .onBind(new Intent());
        renderer = new RendererStandIn("Renderer");
        upnp.getRegistry().addDevice(renderer.getDevice());
        ShareMediaServer.create(RuntimeEnvironment.getApplication(), upnp.get());
        // Both devices share one registry, and the wait ends once exactly one renderer and one
        // share media server are listed.
        Eventually.until("devices", () -> upnp.getDeviceHandler().getDmr().size() == 1
                && upnp.getDeviceHandler().getSdms().size() == 1);
        HsDevice dmr = upnp.getDeviceHandler().getDmr().iterator().next();
        HsDevice sdms = upnp.getDeviceHandler().getSdms().iterator().next();

        ShareMediaServer server = ShareMediaServer.getInstance();
        // The server's own controller plays the server's playlist. Once set on the server, it
        // carries the phone's commands in sharing mode to the renderer.
        PlaybackController serverPlayback = new PlaybackController(upnp.getControlPoint(), dmr);
        serverPlayback.setPlaylist(server.getPlaylist());
        server.setPlayback(serverPlayback);
        List<String> controllerEvents = new CopyOnWriteArrayList<>();
        // Subscribes to the controller service and keeps each event's LastChange text; the other
        // callbacks do nothing.
        upnp.getControlPoint().execute(new SubscriptionCallback(sdms.getDevice().findService(
                new ServiceType("schemas-upnp-org", Constant.SHARE_MEDIA_CONTROLLER_SERVICE_TYPE))) {
            @Override
            protected void failed(GENASubscription s, UpnpResponse r, Exception e, String msg) {
            }

            @Override
            protected void established(GENASubscription s) {
            }

            @Override
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse r) {
            }

            @Override
            protected void eventReceived(GENASubscription s) {
                controllerEvents.add(s.getCurrentValues().get("LastChange").toString());
            }

            @Override
            protected void eventsMissed(GENASubscription s, int missed) {
            }
        });

        // another phone appends, moves and removes; its own list follows the server's events
        SharePlaylistImpl shared = new SharePlaylistImpl(upnp.getControlPoint(), sdms);
        DIDLPlayable a = Tracks.track("a", "0:01:00");
        DIDLPlayable b = Tracks.track("b", "0:01:00");
        Thread.sleep(EVENT_RATE);
        // Appending goes to the server over UPnP, so the test waits for the server's list. The
        // phone's own list changes only when the server's event comes back, hence the second wait.
        shared.append(Arrays.<IPlayable>asList(a, b));
        Eventually.until("appended", () -> server.getPlaylist().getTotalNo() == 2);
        // The owner key and DIDL metadata must arrive unchanged, and index 1 is b.
        assertEquals("owner", server.getPlaylist().getPlayable(1).getOwnerKey());
        assertEquals(b.getMetaData(), server.getPlaylist().getPlayable(1).getMetaData());
        Eventually.until("the phone's list", () -> shared.getTotalNo() == 2);
        assertEquals("b", shared.getPlayable(1).getTitle());

        Thread.sleep(EVENT_RATE);
        // Moving index 0 to index 1 swaps the two items, putting b first.
        shared.move(0, 1);
        Eventually.until("moved", () -> b.getMetaData().equals(server.getPlaylist().getPlayable(0).getMetaData()));
        Thread.sleep(EVENT_RATE);
        // After the move a sits at index 1, so removing it leaves b alone at index 0.
        shared.remove(1);
        Eventually.until("removed", () -> server.getPlaylist().getTotalNo() == 1);
        assertEquals("b", shared.getPlayable(0).getTitle());
        assertEquals(1, shared.getTotalNo());

        // in sharing mode the phone drives the renderer through the server
        Thread.sleep(EVENT_RATE);
        SharePlaybackController phone = new SharePlaybackController(upnp.getControlPoint(), dmr);
        phone.setPlaylist(shared);
        phone.setShareMediaServer(sdms);
        // setURI alone makes the renderer play. With a share server set the command goes through
        // the server, and b, the only item, is the current one.
        assertTrue(phone.setURI(shared.currentPlayable()));
        awaitRenderer(b.getURI(), TransportState.PLAYING);
        phone.pause();
        awaitRenderer(b.getURI(), TransportState.PAUSED_PLAYBACK);
        phone.play();
        awaitRenderer(b.getURI(), TransportState.PLAYING);
        phone.stop();
        awaitRenderer(b.getURI(), TransportState.STOPPED);

        // Every controller event naming a renderer must carry this renderer's key and current item
        // 0, b's index. The wait first makes sure at least one such event arrived.
        Eventually.until("controller event", () -> controllerEvents.stream().anyMatch(e -> e.contains("RendererKey")));
        for (String event : controllerEvents) {
            if (event.contains("RendererKey")) {
                LastChange lastChange = new LastChange(new ShareMediaControllerLastChangeParser(), event);
                assertEquals(dmr.getKey(), lastChange.getEventedValue(0, ShareMediaControllerVariable.RendererKey.class).getValue());
                assertEquals(0, lastChange.getEventedValue(0, ShareMediaControllerVariable.CurrentPlayableNo.class)
                        .getValue().getValue().intValue());
            }
        }

        // out of sharing mode the phone drives the renderer itself
        phone.setShareMediaServer(null);
        // With the share server cleared, setURI reaches the renderer directly and plays a, though
        // a is no longer in the shared list.
        assertTrue(phone.setURI(a));
        awaitRenderer(a.getURI(), TransportState.PLAYING);

        try {
            // A renderer is not a share media server, so the constructor throws with the error
            // code's name as its message.
            new SharePlaylistImpl(upnp.getControlPoint(), dmr);
            fail("a renderer is not a share media server");
        } catch (HsUpnpException e) {
            assertEquals(HsUpnpException.ErrorCode.ILLEGAL_DEVICE_TYPE.name(), e.getMessage());
        }
        renderer.dispose();
    }

    @Test
    public void playlistsTravelAsJson() throws Exception {
        DIDLPlayable a = Tracks.track("a", "0:01:00");
        // The owner key, metadata, URI and title all survive writing one playable to JSON and
        // reading it back.
        List<IPlayable> read = MetadataJsonHelper.toPlaylist(MetadataJsonHelper.toJsonString(Arrays.<IPlayable>asList(a)));
        assertEquals(1, read.size());
        assertEquals("owner", read.get(0).getOwnerKey());
        assertEquals(a.getMetaData(), read.get(0).getMetaData());
        assertEquals(a.getURI(), read.get(0).getURI());
        assertEquals("a", read.get(0).getTitle());

        // Empty or missing input gives null in both directions, not an empty string or list.
        assertNull(MetadataJsonHelper.toJsonString(Collections.<IPlayable>emptyList()));
        assertNull(MetadataJsonHelper.toPlaylist(null));
        assertNull(MetadataJsonHelper.toPlaylist(new String()));  // an empty value, as an event parses it
    }
}
