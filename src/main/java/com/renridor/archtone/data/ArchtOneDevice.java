/*
 * Wraps one discovered UPnP device and its TCP connection, together with a settings object whose
 * name starts as the UPnP friendly name. getName and setName go through those settings, so a
 * rename changes only the settings state. getKey comes from the UPnP device and is what
 * ArchtOneDeviceDB uses to identify it.
 */
package com.renridor.archtone.data;

import com.renridor.dlnalib.HsDevice;
import com.renridor.socketlib.TcpClient;

public class ArchtOneDevice {
    private HsDevice upnpDevice;
    private TcpClient socket;
    private ArchtOneSettings settings;

    public ArchtOneDevice(HsDevice upnpDevice, TcpClient socket) {
        this.upnpDevice = upnpDevice;
        this.socket = socket;
        this.settings = new ArchtOneSettings();
        settings.setName(upnpDevice.getDevice().getDetails().getFriendlyName());
    }

    public String getKey() {
        return upnpDevice.getKey();
    }

    public String getName() {
        return getSettings().getName();
    }

    public void setName(String name) {
        getSettings().setName(name);
    }

    public void cleanUp() {
        socket.shutdown();
    }

    public TcpClient getSocket() {
        return socket;
    }

    public ArchtOneSettings getSettings() {
        return settings;
    }
}
