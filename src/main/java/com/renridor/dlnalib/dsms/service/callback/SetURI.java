/*
 * Wraps the remote SetURI action as a Cling callback that selects an entry by its number, sent as
 * PlayableNo. Success and failure do nothing unless a subclass overrides them.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

public abstract class SetURI extends ActionCallback {

    public SetURI(Service service, int playableNo) {
        super(new ActionInvocation(service.getAction("SetURI")));
        // Accepts only 0 to 65535, the range of the two-byte unsigned type.
        getActionInvocation().setInput("PlayableNo", new UnsignedIntegerTwoBytes(playableNo));
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }
}
