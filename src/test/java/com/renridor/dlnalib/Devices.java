/*
 * Builds minimal Cling devices of a chosen UPnP device type for the handler and service tests, one
 * local and one remote. Each has a fresh random UUID as its UDN, a version-1 UDA type, test detail
 * strings and no services, and only the remote one carries a network identity, on the loopback
 * address.
 */
package com.renridor.dlnalib;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;

import java.net.InetAddress;
import java.net.URL;
import java.util.UUID;

/**
 * Bare UPnP devices of a given type, for the device bookkeeping tests.
 */
public final class Devices {

    /**
     * Private so the class is used only through its static builders.
     */
    private Devices() {
    }

    public static LocalDevice local(String type) throws Exception {
        // The cast to LocalService settles which constructor overload the null argument goes to.
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())), new UDADeviceType(type, 1),
                new DeviceDetails("local " + type, new ManufacturerDetails("test"), new ModelDetails(type)), (LocalService) null);
    }

    public static RemoteDevice remote(String type) throws Exception {
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 1800,
                new URL("http://127.0.0.1:49152/description.xml"), null, InetAddress.getLoopbackAddress());
        return new RemoteDevice(identity, new UDADeviceType(type, 1),
                new DeviceDetails("remote " + type, new ManufacturerDetails("test"), new ModelDetails(type)), (RemoteService) null);
    }
}
