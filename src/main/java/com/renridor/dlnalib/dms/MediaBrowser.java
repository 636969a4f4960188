/*
 * Browses a remote media server's content directory for the direct children of one container and
 * reports each outcome to a single listener. The content directory service is looked up once, when
 * the object is built. After that, browse either fails at once or hands an asynchronous Browse
 * action to the control point. That action's callbacks pass back the result along with the
 * caller's three keys, unchanged, so the listener can match replies to requests.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.HsConstant;
import com.renridor.dlnalib.HsDevice;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;

public class MediaBrowser implements IMediaBrowser {
    private IMediaBrowserListener listener;
    private ControlPoint controlPoint;
    private HsDevice device;
    /**
     * Null when the device offers no service of the content directory type; browse checks this on
     * every call.
     */
    private Service contentDirectoryService;

    public MediaBrowser(HsDevice device, ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        this.device = device;
        this.contentDirectoryService = device.getDevice().findService(new ServiceType(HsConstant.DMS_NAMESPACE, HsConstant.CONTENT_DIRECTORY_SERVICE_TYPE));
    }

    @Override
    public void browse(final String parentKey, final String containerId, final String containerTitle) {
        if (this.contentDirectoryService == null) {
            // This failure is reported on the caller's thread right away, while the success and
            // failure paths below arrive later from the control point's callback.
            fireOnBrowseFailEvent(parentKey, containerId, containerTitle, "Service not found");
        }
        else {
            controlPoint.execute(new Browse(this.contentDirectoryService, containerId, BrowseFlag.DIRECT_CHILDREN) {

                @Override
                public void received(ActionInvocation actionInvocation, DIDLContent didlContent) {
                    fireOnBrowseSuccessEvent(parentKey, containerId, containerTitle, didlContent);
                }

                // Progress updates are ignored; only the final result or failure reaches the
                // listener.
                @Override
                public void updateStatus(Status status) {
                }

                @Override
                public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String defaultMsg) {
                    fireOnBrowseFailEvent(parentKey, containerId, containerTitle, defaultMsg);
                }
            });
        }
    }

    @Override
    public void setListener(IMediaBrowserListener listener) {
        this.listener = listener;
    }

    @Override
    public HsDevice getDevice() {
        return device;
    }

    /**
     * The listener is read when the event is delivered, so one set after browse starts but before
     * the reply arrives still gets it; with none set, the result is dropped.
     */
    private void fireOnBrowseSuccessEvent(String parentKey, String containerId, String containerTitle, DIDLContent result) {
        if (listener != null) {
            listener.onBrowseSuccess(parentKey, containerId, containerTitle, result);
        }
    }

    private void fireOnBrowseFailEvent(String parentKey, String containerId, String containerTitle, String message) {
        if (listener != null) {
            listener.onBrowseFail(parentKey, containerId, containerTitle, message);
        }
    }
}
