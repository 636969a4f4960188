/*
 * Keeps one app-wide static registry of devices in two views: a list for lookups by position and a
 * map keyed by getKey for lookups by key. Every mutator here updates both views, so they hold the
 * same devices, one per key.
 */
package com.renridor.archtone.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArchtOneDeviceDB {
    private static List<ArchtOneDevice> devices = new ArrayList<>();
    private static HashMap<String, ArchtOneDevice> devicesMap = new HashMap<>();

    /**
     * A device whose key is already present replaces the old entry, and the old one is dropped
     * from the list so the new one lands at the end; for example, re-adding key "a" to [a, b]
     * gives [b, a].
     */
    public static void add(ArchtOneDevice dev) {
        if (devicesMap.containsKey(dev.getKey())) {
            for (int i = 0; i < devices.size(); i++) {
                if (dev.getKey().equals(devices.get(i).getKey())) {
                    devices.remove(i);
                    break;
                }
            }
        }
        devices.add(dev);
        devicesMap.put(dev.getKey(), dev);
    }

    /**
     * Returns the live list, not a copy; changing it directly skips the map and breaks the pairing
     * between the two views.
     */
    public static List<ArchtOneDevice> getDevices() {
        return devices;
    }

    public static ArchtOneDevice get(String key) {
        return devicesMap.get(key);
    }

    /**
     * A negative position or one past the end gives null rather than throwing.
     */
    public static ArchtOneDevice get(int position) {
        if (position >= 0 && position < devices.size()) {
            return devices.get(position);
        }
        return null;
    }

    public static int size() {
        return devices.size();
    }

    public static boolean hasConnected() {
        for (ArchtOneDevice device : devices) {
            if (device.getSocket().isConnected()) {
                return true;
            }
        }
        return false;
    }

    public static void remove(String key) {
        int removePosition = 0;
        boolean found = false;
        for (int i = 0; i < devices.size(); i++) {
            if (key.equals(devices.get(i).getKey())) {
                found = true;
                removePosition = i;
                break;
            }
        }
        if (found) {
            devices.remove(removePosition);
            devicesMap.remove(key);
        }
    }

    public static void remove(ArchtOneDevice dev) {
        int removePosition = 0;
        boolean found = false;
        for (int i = 0; i < devices.size(); i++) {
            if (dev.getKey().equals(devices.get(i).getKey())) {
                found = true;
                removePosition = i;
                break;
            }
        }
        if (found) {
            devices.remove(removePosition);
            devicesMap.remove(dev.getKey());
        }
    }

    /**
     * Shuts down every device's socket first, then empties both collections.
     */
    public static void cleanUp() {
        for (ArchtOneDevice dev : devices) {
            dev.cleanUp();
        }
        devices.clear();
        devicesMap.clear();
    }
}
