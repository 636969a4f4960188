// Stand-in for Cling's Android layer (not served by any registry): a jUPnP router that is on only
// while the active network is Wi-Fi or Ethernet, and hears connectivity broadcasts.
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

/**
 * Keeps the jUPnP router enabled only while the active connected network is Wi-Fi or Ethernet, and
 * restarts it when a connectivity broadcast changes the network type; unlike Cling's
 * AndroidRouter, which takes a Wi-Fi multicast lock when it enables on Wi-Fi, this stub takes no
 * lock.
 */
public class AndroidRouter extends RouterImpl {

    private static final String TAG = AndroidRouter.class.getSimpleName();

    protected final Context context;
    private NetworkInfo networkInfo;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo oldNetwork = networkInfo;
            networkInfo = activeNetwork();
            if (typeOf(oldNetwork) == typeOf(networkInfo)) {
                return;
            }
            try {
                onNetworkTypeChange(oldNetwork, networkInfo);
            } catch (RouterException e) {
                Log.e(TAG, "network change failed", e);
            }
        }
    };

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory,
                         Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.networkInfo = activeNetwork();
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean enable() throws RouterException {
        return isLan(networkInfo) && super.enable();
    }

    /**
     * Turns the router on for a LAN and off for anything else.
     */
    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork)
            throws RouterException {
        Log.i(TAG, "network type: " + typeOf(oldNetwork) + " -> " + typeOf(newNetwork));
        disable();
        enable();
    }

    @Override
    public void shutdown() throws RouterException {
        context.unregisterReceiver(connectivityReceiver);
        super.shutdown();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    private static int typeOf(NetworkInfo info) {
        return info == null ? -1 : info.getType();
    }

    private static boolean isLan(NetworkInfo info) {
        return typeOf(info) == ConnectivityManager.TYPE_WIFI
                || typeOf(info) == ConnectivityManager.TYPE_ETHERNET;
    }
}
