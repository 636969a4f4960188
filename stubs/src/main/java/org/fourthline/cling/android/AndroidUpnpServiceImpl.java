// Stand-in for Cling's Android layer (not served by any registry): an Android Service that runs a
// jUPnP UpnpServiceImpl whose router is an AndroidRouter, and binds clients to it.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

/**
 * Starts a jUPnP UpnpServiceImpl on create, stops it on destroy and hands it to clients through
 * its Binder; unlike Cling's AndroidUpnpServiceImpl, it has no createConfiguration() hook and
 * always builds jUPnP's default configuration.
 */
public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;

    protected Binder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        // false: jUPnP's own Android check is skipped, this class being its Android layer.
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(false) {
        }) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return AndroidUpnpServiceImpl.this.createRouter(getConfiguration(), protocolFactory,
                        AndroidUpnpServiceImpl.this);
            }
        };
        upnpService.startup();
    }

    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration,
                                         ProtocolFactory protocolFactory, Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public UpnpService get() {
            return upnpService;
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
