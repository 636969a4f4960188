/*
 * Wraps a Cling Device and classifies it once, in the constructor, as local or remote and as a
 * renderer, a server or the type named by Constant.DEVICE_TYPE. HsDeviceHandlerImpl reads these
 * flags to choose which maps hold the device, and uses getKey as the map key. Equality and hashing
 * defer to the wrapped Device, so two wrappers built around equal devices compare equal.
 */
package com.renridor.dlnalib;

import com.renridor.dlnalib.dsms.Constant;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class HsDevice {

    private Device<?, ?, ?> mDevice;
    private LocalDevice mLocalDevice;
    private RemoteDevice mRemoteDevice;
    private boolean mIsLocal;
    private boolean mIsDmr;
    private boolean mIsDms;
    private boolean mIsSdms;

    public HsDevice(Device<?, ?, ?> device) {
        this.mDevice = device;

        // The instanceof checks decide which typed reference is kept; only the remote branch keeps
        // the reference that getIpAddress reads.
        if (mDevice instanceof LocalDevice) {
            mIsLocal = true;
            mLocalDevice = (LocalDevice) mDevice;
            mRemoteDevice = null;
        } else if (mDevice instanceof RemoteDevice) {
            mIsLocal = false;
            mLocalDevice = null;
            mRemoteDevice = (RemoteDevice) mDevice;
        }

        // Checks run in order and the first match wins, so at most one of the three type flags
        // becomes true. A device in another namespace, or of another type, leaves all three false
        // and is filed only as local or remote.
        if (mDevice.getType().getNamespace().equals(DeviceConstant.UPNP_NAMESPACE) &&
                mDevice.getType().getType().equals(DeviceConstant.DMR_TYPE)) {
            mIsDmr = true;
        } else if (mDevice.getType().getNamespace().equals(DeviceConstant.UPNP_NAMESPACE) &&
                mDevice.getType().getType().equals(DeviceConstant.DMS_TYPE)) {
            mIsDms = true;
        } else if (mDevice.getType().getNamespace().equals(DeviceConstant.UPNP_NAMESPACE) &&
                mDevice.getType().getType().equals(Constant.DEVICE_TYPE)) {
            mIsSdms = true;
        }
    }

    public boolean isDmr() {
        return mIsDmr;
    }

    public boolean isDms() {
        return mIsDms;
    }

    public boolean isSdms() {
        return mIsSdms;
    }

    public String getIpAddress() {
        if (!mIsLocal) {
            return mRemoteDevice.getIdentity().getDescriptorURL().getHost();
        } else {
            return null;
        }
    }

    public String getKey() {
        // The UDN string is the key shared by every handler map and by the device-key extra in
        // broadcast intents.
        return mDevice.getIdentity().getUdn().toString();
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public Device<?, ?, ?> getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getDetails().getFriendlyName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        HsDevice that = (HsDevice) o;

        // Compares the wrapped devices rather than the flags, so the result matches hashCode,
        // which also comes from the wrapped device.
        return mDevice.equals(that.getDevice());
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    @Override
    public String toString() {
        // Falls back to the device's display string when details or the friendly name are null;
        // for example, an unhydrated "Living Room" prints as "Living Room *".
        String name =
                getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null
                        ? getDevice().getDetails().getFriendlyName()
                        : getDevice().getDisplayString();
        // Display a little star while the device is being loaded
        return mDevice.isFullyHydrated() ? name : name + " *";
    }

    /**
     * Useful constants
     */
    interface DeviceConstant {
        public static final String UPNP_NAMESPACE = "schemas-upnp-org";

        // ================================================================================
        // DLNA MediaRenderer 相关常量
        public static final String DMR_TYPE = "MediaRenderer";

        // ================================================================================
        // DLNA MediaServer 相关常量
        public static final String DMS_TYPE = "MediaServer";
    }
}
