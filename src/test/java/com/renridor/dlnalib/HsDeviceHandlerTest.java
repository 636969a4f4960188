/*
 * Checks how HsDevice classifies wrapped Cling devices by UPnP type and locality. It also checks
 * how HsDeviceHandlerImpl keeps its all, local, remote and per-type views in step through adds,
 * removals and concurrent use. Devices come from Devices, so each has its own UDN and the remote
 * ones sit on loopback. Presence is judged by equality on the wrapped device, so a fresh HsDevice
 * around the same Cling device counts as the same entry.
 */
package com.renridor.dlnalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HsDeviceHandlerTest {

    @Test
    public void devicesAreTypedByTheirUpnpType() throws Exception {
        HsDevice renderer = new HsDevice(Devices.remote("MediaRenderer"));
        // A type name maps to one flag: MediaRenderer to dmr, MediaServer to dms, ShareMediaServer
        // to sdms, and another type such as Printer to none.
        assertTrue(renderer.isDmr() && !renderer.isDms() && !renderer.isSdms());
        assertFalse(renderer.isLocal());
        assertEquals("127.0.0.1", renderer.getIpAddress());

        HsDevice server = new HsDevice(Devices.local("MediaServer"));
        assertTrue(server.isDms() && !server.isDmr() && !server.isSdms());
        assertTrue(server.isLocal());
        // The local device was built without any network address, and getIpAddress gives null for
        // it.
        assertNull(server.getIpAddress());

        assertTrue(new HsDevice(Devices.local("ShareMediaServer")).isSdms());
        HsDevice other = new HsDevice(Devices.remote("Printer"));
        assertFalse(other.isDmr() || other.isDms() || other.isSdms());
        // Equality follows the wrapped Cling device, not the HsDevice instance.
        assertEquals(renderer, new HsDevice(renderer.getDevice()));
    }

    @Test
    public void theHandlerKeepsLocalRemoteAndTypeViews() throws Exception {
        HsDeviceHandler handler = new HsDeviceHandlerImpl();
        HsDevice renderer = new HsDevice(Devices.remote("MediaRenderer"));
        HsDevice server = new HsDevice(Devices.local("MediaServer"));
        HsDevice share = new HsDevice(Devices.remote("ShareMediaServer"));
        handler.add(renderer);
        handler.add(server);
        handler.add(share);
        // Adding the same renderer again still leaves three entries, so add keeps no duplicates.
        handler.add(renderer);

        assertEquals(3, handler.get().size());
        assertEquals(1, handler.getLocal().size());
        assertEquals(2, handler.getRemote().size());
        assertSame(renderer, handler.getDmr().iterator().next());
        assertSame(server, handler.getDms().iterator().next());
        assertSame(share, handler.getSdms().iterator().next());
        assertSame(server, handler.get(server.getKey()));
        // contains matches by equality, so a new wrapper around a held device is found.
        assertTrue(handler.contains(new HsDevice(renderer.getDevice())));

        handler.remove(renderer);
        assertFalse(handler.contains(renderer));
        assertTrue(handler.getDmr().isEmpty());

        // Removal works by object or by key, and each removal clears the device from every view it
        // sat in.
        handler.remove(share.getKey());
        assertTrue(handler.getRemote().isEmpty());
        assertTrue(handler.getSdms().isEmpty());

        handler.add(renderer);
        // removeAllRemote clears only remote devices: the local server stays, and the re-added
        // renderer is gone from key lookup as well.
        handler.removeAllRemote();
        assertTrue(handler.getRemote().isEmpty());
        assertEquals(1, handler.getLocal().size());
        assertNull(handler.get(renderer.getKey()));
    }

    @Test
    public void devicesAddedFromSeveralThreadsAreAllKept() throws Exception {
        HsDeviceHandler handler = new HsDeviceHandlerImpl();
        List<HsDevice> renderers = new ArrayList<>();
        // The 2000 distinct renderers are split below into four disjoint slices of 500, one slice
        // per thread.
        for (int i = 0; i < 2000; i++) {
            renderers.add(new HsDevice(Devices.remote("MediaRenderer")));
        }
        // the registry's threads add while another lists
        ExecutorService registry = Executors.newFixedThreadPool(4);
        List<Future<?>> adding = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            List<HsDevice> part = renderers.subList(t * 500, t * 500 + 500);
            adding.add(registry.submit(() -> {
                for (HsDevice device : part) {
                    handler.add(device);
                    // Listing after every add makes reads run alongside the other threads' writes.
                    handler.get();
                }
                return null;
            }));
        }
        for (Future<?> done : adding) {
            // get rethrows, wrapped in an ExecutionException, any exception a worker hit, which
            // fails the test.
            done.get();
        }
        registry.shutdown();
        // Every add must survive the concurrent use, with all 2000 present in both the remote and
        // dmr views.
        assertEquals(2000, handler.getRemote().size());
        assertEquals(2000, handler.getDmr().size());
    }
}
