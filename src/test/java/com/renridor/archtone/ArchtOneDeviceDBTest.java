/*
 * Checks that ArchtOneDeviceDB keeps one entry per HsDevice key. Adding a device with a key
 * already present drops the older entry and appends the new one at the end, and entries can be
 * removed by key or by instance.
 */
package com.renridor.archtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renridor.archtone.data.ArchtOneDevice;
import com.renridor.archtone.data.ArchtOneDeviceDB;
import com.renridor.dlnalib.Devices;
import com.renridor.dlnalib.HsDevice;

import org.junit.Test;

public class ArchtOneDeviceDBTest {

    @Test
    public void aDeviceWithTheSameKeyIsReplacedAndRemovedByKey() throws Exception {
        HsDevice first = new HsDevice(Devices.remote("MediaRenderer"));
        HsDevice second = new HsDevice(Devices.remote("MediaRenderer"));
        ArchtOneDevice one = new ArchtOneDevice(first, null);
        ArchtOneDevice two = new ArchtOneDevice(second, null);
        // Wraps the same HsDevice as one, so it has one's key and must replace one rather than add
        // a third entry.
        ArchtOneDevice oneAgain = new ArchtOneDevice(first, null);

        ArchtOneDeviceDB.add(one);
        ArchtOneDeviceDB.add(two);
        ArchtOneDeviceDB.add(oneAgain);
        assertEquals(2, ArchtOneDeviceDB.size());
        assertSame(two, ArchtOneDeviceDB.get(0));
        assertSame(oneAgain, ArchtOneDeviceDB.get(1));
        assertSame(oneAgain, ArchtOneDeviceDB.get(first.getKey()));
        // An index past the end gives null instead of throwing.
        assertNull(ArchtOneDeviceDB.get(2));

        // Removing a key that is not present leaves both entries in place.
        ArchtOneDeviceDB.remove("unknown");
        assertEquals(2, ArchtOneDeviceDB.size());
        ArchtOneDeviceDB.remove(first.getKey());
        assertNull(ArchtOneDeviceDB.get(first.getKey()));
        ArchtOneDeviceDB.remove(two);
        assertEquals(0, ArchtOneDeviceDB.size());
    }
}
