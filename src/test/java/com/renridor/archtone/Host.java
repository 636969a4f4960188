package com.renridor.archtone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.renridor.Eventually;
import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.dlnalib.HsDevice;
import com.renridor.socketlib.TcpClient;
import com.renridor.standin.SpeakerStandIn;

import com.renridor.archtone.data.ArchtOneCommand;
import com.renridor.dlnalib.HsUpnpHandler;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part: creates DeviceManagerService and hands its binder to the app's bindService,
 * and puts a speaker into the UPnP registry as the LAN would, on 127.0.0.1.
 */
public final class Host {

    private Host() {
    }

    public static HsUpnpHandler startUpnpService() {
        // create() runs onCreate; the binder from onBind is what bindService will deliver to the
        // app.
        DeviceManagerService service = Robolectric.buildService(DeviceManagerService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DeviceManagerService.class), binder);
        // The cast relies on the service's binder also being the HsUpnpHandler whose registry
        // tests add devices to.
        return (HsUpnpHandler) binder;
    }

    /**
     * Connects a TcpClient to the speaker stand-in and keeps it in ArchtOneDeviceDB, as MainActivity
     * does for a speaker it finds.
     */
    public static ArchtOneDevice connect(String friendlyName) throws Exception {
        // TcpClient.connect hands the client back in a message on the main looper; Eventually
        // drains that looper so handleMessage runs while this method waits.
        AtomicReference<TcpClient> client = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                client.set((TcpClient) msg.obj);
            }
        };
        RemoteDevice upnpDevice = speaker(friendlyName);
        // The client is tagged with the device's UDN string and connects to the local speaker
        // port.
        TcpClient.connect(upnpDevice.getIdentity().getUdn().toString(), "127.0.0.1", ArchtOneCommand.TCP_PORT,
                handler, 1);
        Eventually.until("connected", () -> client.get() != null);
        // The HsDevice wraps the same RemoteDevice, so the entry's key matches the identity used
        // for the connection.
        ArchtOneDevice device = new ArchtOneDevice(new HsDevice(upnpDevice), client.get());
        ArchtOneDeviceDB.add(device);
        return device;
    }

    /** Payloads of every packet the speaker stand-in received with this command id. */
    public static List<byte[]> sent(SpeakerStandIn speaker, byte[] command) {
        List<byte[]> payloads = new ArrayList<>();
        for (byte[] packet : speaker.received()) {
            // The first two bytes of a packet are its command id and the rest is its payload. For
            // example, a SET_TUNING packet ending in {3} yields the payload {3}.
            if (packet[0] == command[0] && packet[1] == command[1]) {
                payloads.add(Arrays.copyOfRange(packet, 2, packet.length));
            }
        }
        return payloads;
    }

    public static RemoteDevice speaker(String friendlyName) throws Exception {
        // Each call draws a random UDN, so two speakers never share a key. The descriptor URL
        // points at the loopback address on the speaker port.
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 1800,
                new URL("http://127.0.0.1:" + ArchtOneCommand.TCP_PORT + "/description.xml"), null,
                InetAddress.getLoopbackAddress());
        // A MediaRenderer version 1 with ArchtOneCommand.MODEL_NAME as its model and no services.
        return new RemoteDevice(identity, new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Renridor"), new ModelDetails(ArchtOneCommand.MODEL_NAME)),
                (RemoteService) null);
    }
}
