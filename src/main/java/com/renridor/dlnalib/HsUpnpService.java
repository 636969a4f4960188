/*
 * Android service built on Cling's AndroidUpnpServiceImpl. It registers a registry listener after
 * the UPnP stack starts and removes it on destroy. The listener wraps each added or removed device
 * in HsDevice, updates one shared HsDeviceHandlerImpl, and broadcasts an intent carrying the
 * device key. Clients bind to get a Binder implementing HsUpnpHandler, which runs searches and
 * exposes that handler. A network type change triggers a re-search followed by a network-change
 * broadcast.
 */
package com.renridor.dlnalib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.transport.RouterException;

public class HsUpnpService extends AndroidUpnpServiceImpl {

    private static final String TAG = HsUpnpService.class.getSimpleName();

    public final static String DMR_TYPE = "MediaRenderer";
    public final static String DMR_NAMESPACE = "schemas-upnp-org";

    public final static String DMS_TYPE = "MediaServer";
    public final static String DMS_NAMESPACE = "schemas-upnp-org";

    public final static String ACTION_NETWORK_CHANGE =
            "com.renridor.dlnalib.HsUpnpService.ACTION_NETWORK_CHANGE";

    /**
     * Together with ACTION_NETWORK_CHANGE and ACTION_UPNP_DEVICE_REMOVE, this is registered by
     * getDeviceUpdateIntentFilter, which receivers should use to get all three broadcasts.
     */
    public final static String ACTION_UPNP_DEVICE_ADD =
            "com.renridor.dlnalib.HsUpnpService.ACTION_UPNP_DEVICE_ADD";

    public final static String ACTION_UPNP_DEVICE_REMOVE =
            "com.renridor.dlnalib.HsUpnpService.ACTION_UPNP_DEVICE_REMOVE";

    /**
     * Holds the device's UDN string from getKey; a receiver can pass it to
     * getDeviceHandler().get(key) to look the device up, although after a removal the entry is
     * already gone.
     */
    public final static String BUNDLE_UPNP_DEVICE_KEY =
            "com.renridor.dlnalib.HsUpnpService.BUNDLE_UPNP_DEVICE_KEY";

    /**
     * Created at field initialisation so the router's network-change callback can call research on
     * it.
     */
    protected HsUpnpService.Binder mBinder = new Binder();

    protected HsRegistryListener mRegistryListener = new HsRegistryListener();

    /**
     * A single handler per service instance, written by the registry listener and read through the
     * binder.
     */
    protected HsDeviceHandler mDeviceHandler = new HsDeviceHandlerImpl();

    public static IntentFilter getDeviceUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NETWORK_CHANGE);
        intentFilter.addAction(ACTION_UPNP_DEVICE_ADD);
        intentFilter.addAction(ACTION_UPNP_DEVICE_REMOVE);

        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // upnpService is set up by super.onCreate, so the listener can only be added after that
        // call.
        upnpService.getRegistry().addListener(mRegistryListener);
    }

    @Override
    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration,
                                         ProtocolFactory protocolFactory, Context context) {
        return new AndroidRouter(configuration, protocolFactory, context) {
            @Override
            protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork)
                    throws RouterException {
                super.onNetworkTypeChange(oldNetwork, newNetwork);

                // Re-searching drops remote devices from the handler and the registry and then
                // searches again; the broadcast that follows carries no device key.
                mBinder.research();
                broadcastEvents(ACTION_NETWORK_CHANGE);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Guarded because upnpService can be null here, and the listener must be removed before
        // the superclass tears the service down.
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(mRegistryListener);
        }
        super.onDestroy();
    }

    /**
     * 发出Device更新广播
     *
     * @param event  事件
     * @param device 更新的设备
     */
    protected void broadcastDeviceUpdate(String event, HsDevice device) {
        Intent intent = new Intent(event);
        // Only the key is put in the intent, so receivers must fetch the device object from the
        // handler.
        intent.putExtra(BUNDLE_UPNP_DEVICE_KEY, device.getKey());
        sendBroadcast(intent);
    }

    protected void broadcastEvents(String event) {
        Intent intent = new Intent(event);
        sendBroadcast(intent);
    }

    /**
     * 监听Device上线或下线
     */
    protected class HsRegistryListener implements RegistryListener {

        /**
         * Discovery start, discovery failure and updates are ignored; only added and removed
         * callbacks change the handler and broadcast.
         */
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice remoteDevice) {

        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice remoteDevice,
                                                Exception e) {

        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {
            deviceAdded(remoteDevice);
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice remoteDevice) {

        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
            deviceRemoved(remoteDevice);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice localDevice) {
            deviceAdded(localDevice);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice localDevice) {
            deviceRemoved(localDevice);
        }

        @Override
        public void beforeShutdown(Registry registry) {

        }

        @Override
        public void afterShutdown() {

        }

        /**
         * Device 上线
         *
         * @param device Device
         */
        public void deviceAdded(Device<?, ?, ?> device) {
            // A fresh wrapper is enough for the lookup because the handler matches by UDN key, not
            // by wrapper identity.
            HsDevice d = new HsDevice(device);
            // Skipping devices already stored means a repeated added callback sends no second ADD
            // broadcast.
            if (mDeviceHandler.contains(d)) {
                return;
            }

            mDeviceHandler.add(d);
            broadcastDeviceUpdate(ACTION_UPNP_DEVICE_ADD, d);
        }

        /**
         * Device 下线
         *
         * @param device Device
         */
        public void deviceRemoved(Device<?, ?, ?> device) {
            HsDevice d = new HsDevice(device);
            // The REMOVE broadcast is sent whether or not the key was stored.
            mDeviceHandler.remove(d);
            broadcastDeviceUpdate(ACTION_UPNP_DEVICE_REMOVE, d);
        }
    }

    protected class Binder extends AndroidUpnpServiceImpl.Binder implements HsUpnpHandler {

        protected Binder() {
            super();
        }

        @Override
        public void addRegistryListener(RegistryListener listener) {
            // Listeners added here sit on the same registry as HsRegistryListener and receive the
            // same callbacks beside it.
            getRegistry().addListener(listener);
        }

        @Override
        public void research() {
            // The handler's remote devices are dropped first, then the registry's, so neither
            // keeps devices found before the re-search; MediaRenderer and MediaServer searches
            // then follow.
            mDeviceHandler.removeAllRemote();
            getRegistry().removeAllRemoteDevices();
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMR_TYPE)));
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMS_TYPE)));

        }

        @Override
        public void search() {
            // Searches the same two device types as research but keeps current entries, so devices
            // that answer again are skipped by deviceAdded.
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMR_TYPE)));
            getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType(DMS_TYPE)));
        }

        @Override
        public void search(final UpnpHeader<?> searchType) {
            // Sends whatever search header the caller gives, for example a search for another
            // device type.
            getControlPoint().search(searchType);
        }

        @Override
        public HsDeviceHandler getDeviceHandler() {
            return mDeviceHandler;
        }
    }
}
