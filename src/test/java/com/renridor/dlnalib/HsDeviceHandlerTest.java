package com.renridor.dlnalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HsDeviceHandlerTest {

    @Test
    public void devicesAreTypedByTheirUpnpType() throws Exception {
        HsDevice renderer = new HsDevice(Devices.remote("MediaRenderer"));
        assertTrue(renderer.isDmr() && !renderer.isDms() && !renderer.isSdms());
        assertFalse(renderer.isLocal());
        assertEquals("127.0.0.1", renderer.getIpAddress());

        HsDevice server = new HsDevice(Devices.local("MediaServer"));
        assertTrue(server.isDms() && !server.isDmr() && !server.isSdms());
        assertTrue(server.isLocal());
        assertNull(server.getIpAddress());

        assertTrue(new HsDevice(Devices.local("ShareMediaServer")).isSdms());
        HsDevice other = new HsDevice(Devices.remote("Printer"));
        assertFalse(other.isDmr() || other.isDms() || other.isSdms());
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
        handler.add(renderer);

        assertEquals(3, handler.get().size());
        assertEquals(1, handler.getLocal().size());
        assertEquals(2, handler.getRemote().size());
        assertSame(renderer, handler.getDmr().iterator().next());
        assertSame(server, handler.getDms().iterator().next());
        assertSame(share, handler.getSdms().iterator().next());
        assertSame(server, handler.get(server.getKey()));
        assertTrue(handler.contains(new HsDevice(renderer.getDevice())));

        handler.remove(renderer);
        assertFalse(handler.contains(renderer));
        assertTrue(handler.getDmr().isEmpty());

        handler.remove(share.getKey());
        assertTrue(handler.getRemote().isEmpty());
        assertTrue(handler.getSdms().isEmpty());

        handler.add(renderer);
        handler.removeAllRemote();
        assertTrue(handler.getRemote().isEmpty());
        assertEquals(1, handler.getLocal().size());
        assertNull(handler.get(renderer.getKey()));
    }
}
