/*
 * Binder-side interface for clients of the service: Cling's AndroidUpnpService plus calls to
 * search or re-search for devices, add registry listeners, and read the shared device handler.
 */
package com.renridor.dlnalib;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.registry.RegistryListener;

public interface HsUpnpHandler extends AndroidUpnpService {

    public void research();

    public void search();

    public void search(final UpnpHeader<?> searchType);

    public HsDeviceHandler getDeviceHandler();

    public void addRegistryListener(RegistryListener listener);
}
