package com.renridor.dlnalib;

import java.util.Collection;

/**
 * Stores devices by key, split into local and remote, with separate views for renderers, servers
 * and ShareMediaServer devices.
 */
public interface HsDeviceHandler {

    /**
     * @return Collection of all Devices
     */
    public Collection<HsDevice> get();

    /**
     * Add Device
     *
     * @param device description
     */
    public void add(HsDevice device);

    /**
     * @param device description
     * @return true if the device is in the list
     */
    public boolean contains(HsDevice device);

    /**
     * @param key device
     * @return device description
     */
    public HsDevice get(String key);

    /**
     * Remove Device
     *
     * @param device description
     */
    public void remove(HsDevice device);

    /**
     * Remove Device
     *
     * @param key device
     */
    public void remove(String key);

    /**
     * Empties only the remote set. The renderer, server and ShareMediaServer views are left as
     * they are.
     */
    public void removeAllRemote();

    /**
     * Empties the local and remote sets only. The type views keep their entries.
     */
    public void clear();

    public Collection<HsDevice> getLocal();

    public Collection<HsDevice> getRemote();

    public Collection<HsDevice> getDmr();

    public Collection<HsDevice> getDms();

    public Collection<HsDevice> getSdms();
}
