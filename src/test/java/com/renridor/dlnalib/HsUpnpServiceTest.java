/*
 * Runs HsUpnpService under Robolectric and works on the HsUpnpHandler its binder returns, adding
 * and removing Cling devices in its registry. It checks that registry changes reach the handler's
 * device views and are announced by exactly one broadcast each. It also checks that research
 * clears remote devices from both the handler and the registry while keeping local ones. Results
 * that arrive by broadcast are polled with Eventually.
 */
package com.renridor.dlnalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renridor.Eventually;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HsUpnpServiceTest {

    private HsUpnpHandler upnp;

    @Before
    public void setUp() {
        HsUpnpService service = Robolectric.buildService(HsUpnpService.class).create().get();
        // onBind returns the binder, which is used as the HsUpnpHandler API; each test gets a
        // newly created service.
        upnp = (HsUpnpHandler) service.onBind(new Intent());
    }

    /**
     * Counts the broadcasts with the given action among all intents the application has sent
     * during this test, as recorded by Robolectric.
     */
    private long broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }

    @Test
    public void addAndRemoveAreBroadcastOnceEach() throws Exception {
        RemoteDevice renderer = Devices.remote("MediaRenderer");
        upnp.getRegistry().addDevice(renderer);
        // The second add of the same device must not produce a second ADD broadcast.
        upnp.getRegistry().addDevice(renderer);
        Eventually.until("added", () -> broadcasts(HsUpnpService.ACTION_UPNP_DEVICE_ADD) == 1);
        // The handler keys devices by the UDN's string form.
        String key = renderer.getIdentity().getUdn().toString();
        assertNotNull(upnp.getDeviceHandler().get(key));
        assertEquals(1, upnp.getDeviceHandler().getDmr().size());

        upnp.getRegistry().removeDevice(renderer);
        Eventually.until("removed", () -> broadcasts(HsUpnpService.ACTION_UPNP_DEVICE_REMOVE) == 1);
        assertNull(upnp.getDeviceHandler().get(key));
        // Removal must not announce the add again.
        assertEquals(1, broadcasts(HsUpnpService.ACTION_UPNP_DEVICE_ADD));
    }

    @Test
    public void researchDropsTheRemoteDevices() throws Exception {
        LocalDevice server = Devices.local("MediaServer");
        upnp.getRegistry().addDevice(server);
        upnp.getRegistry().addDevice(Devices.remote("MediaRenderer"));
        Eventually.until("both added", () -> upnp.getDeviceHandler().get().size() == 2);

        // research is checked right after it returns, with no polling, so its clearing of remote
        // devices is expected to be complete by then.
        upnp.research();

        assertEquals(0, upnp.getDeviceHandler().getRemote().size());
        assertEquals(0, upnp.getRegistry().getRemoteDevices().size());
        assertEquals(1, upnp.getDeviceHandler().getLocal().size());
        assertNotNull(upnp.getRegistry().getLocalDevice(server.getIdentity().getUdn(), true));
    }
}
