/*
 * Wraps the remote Remove action as a Cling callback that names one position through the Which
 * input. The success and failure hooks do nothing until a subclass overrides them.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

public abstract class Remove extends ActionCallback {

    public Remove(Service service, int which) {
        super(new ActionInvocation(service.getAction("Remove")));
        // The int must fit an unsigned two-byte value, 0 to 65535.
        getActionInvocation().setInput("Which", new UnsignedIntegerTwoBytes(which));
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }
}
