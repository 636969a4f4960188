/*
 * Files discovered devices by UDN key, placing each by its local or remote flag and by its
 * renderer, server or other-type flag as add receives it. Both remove methods take the key out of
 * every type map, whatever the device's flags. Lookups by key check the remote map before the
 * local one.
 */
package com.renridor.dlnalib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backed by ConcurrentHashMaps, as the registry's listener calls come from its own threads. Each
 * device sits in one of the local or remote maps and in at most one type map.
 */
public class HsDeviceHandlerImpl implements HsDeviceHandler {

    private Map<String, HsDevice> mLocalDevices;

    private Map<String, HsDevice> mRemoteDevices;
    private Map<String, HsDevice> mDmrDevices;
    private Map<String, HsDevice> mDmsDevices;

    private Map<String, HsDevice> mSdmsDevices;

    public HsDeviceHandlerImpl() {
        mLocalDevices = new ConcurrentHashMap<>();
        mRemoteDevices = new ConcurrentHashMap<>();

        mDmrDevices = new ConcurrentHashMap<>();
        mDmsDevices = new ConcurrentHashMap<>();
        mSdmsDevices = new ConcurrentHashMap<>();
    }

    @Override
    public Collection<HsDevice> get() {
        // Unlike the other getters, this builds a new list, local devices first and then remote,
        // so later changes do not show in it.
        Collection<HsDevice> join = new ArrayList<HsDevice>();
        for (HsDevice dev : mLocalDevices.values()) {
            join.add(dev);
        }
        for (HsDevice dev : mRemoteDevices.values()) {
            join.add(dev);
        }

        return join;
    }

    @Override
    public void add(HsDevice device) {
        if (device.isLocal()) {
            // put replaces any entry with the same UDN, so adding a device twice leaves one entry
            // holding the newer wrapper.
            mLocalDevices.put(device.getKey(), device);
        } else {
            mRemoteDevices.put(device.getKey(), device);
        }

        if (device.isDmr()) {
            mDmrDevices.put(device.getKey(), device);
        } else if (device.isDms()) {
            mDmsDevices.put(device.getKey(), device);
        } else if (device.isSdms()) {
            mSdmsDevices.put(device.getKey(), device);
        }
    }

    @Override
    public void remove(HsDevice device) {
        if (device.isLocal()) {
            mLocalDevices.remove(device.getKey());
        } else {
            mRemoteDevices.remove(device.getKey());
        }

        // All three type maps are cleared by key, so a device's flags do not need to match the map
        // it was filed in; removing a key that is absent does nothing.
        mDmrDevices.remove(device.getKey());
        mDmsDevices.remove(device.getKey());
        mSdmsDevices.remove(device.getKey());
    }

    @Override
    public boolean contains(HsDevice device) {
        // Only the local or the remote map is consulted, chosen by the device's own flag; the type
        // maps are not checked.
        if (device.isLocal()) {
            return mLocalDevices.containsKey(device.getKey());
        } else {
            return mRemoteDevices.containsKey(device.getKey());
        }
    }

    @Override
    public HsDevice get(String key) {
        // Returns the remote entry when the key is there, otherwise the local entry, or null when
        // neither map has the key.
        return mRemoteDevices.containsKey(key) ? mRemoteDevices.get(key) : mLocalDevices.get(key);
    }

    @Override
    public void remove(String key) {
        // Removal by key cannot see the local flag, so it tries every map.
        mRemoteDevices.remove(key);
        mLocalDevices.remove(key);

        mDmrDevices.remove(key);
        mDmsDevices.remove(key);
        mSdmsDevices.remove(key);
    }

    @Override
    public Collection<HsDevice> getLocal() {
        // These getters return live map views, not copies. They change as the handler changes;
        // iterating one during an add or remove sees some of the change and does not throw.
        return mLocalDevices.values();
    }

    @Override
    public Collection<HsDevice> getRemote() {
        return mRemoteDevices.values();
    }

    @Override
    public Collection<HsDevice> getDmr() {
        return mDmrDevices.values();
    }

    @Override
    public Collection<HsDevice> getDms() {
        return mDmsDevices.values();
    }

    @Override
    public Collection<HsDevice> getSdms() {
        return mSdmsDevices.values();
    }

    @Override
    public void removeAllRemote() {
        mRemoteDevices.clear();
    }

    @Override
    public void clear() {
        mLocalDevices.clear();
        mRemoteDevices.clear();
    }
}
