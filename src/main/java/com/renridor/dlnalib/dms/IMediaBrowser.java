/*
 * Contract for browsing a device's content. A caller sets a listener and then calls browse. The
 * result, or an error description, arrives through the listener along with a parent id, current id
 * and display title.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.HsDevice;

import org.fourthline.cling.support.model.DIDLContent;

public interface IMediaBrowser {
    interface IMediaBrowserListener {
        void onBrowseSuccess(String parentId, String currentId, String displayTitle, DIDLContent result);
        void onBrowseFail(String parentId, String currentId, String displayTitle, String errDesc);
    }

    HsDevice getDevice();
    void setListener(IMediaBrowserListener listener);
    void browse(String parentId, String currentId, String displayTitle);
}
