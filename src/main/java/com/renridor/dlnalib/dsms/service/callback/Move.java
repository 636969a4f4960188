/*
 * Wraps the remote Move action as a Cling callback that carries two positions, From and To.
 * Subclasses override the empty success and failure hooks as needed.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

public abstract class Move extends ActionCallback {

    public Move(Service service, int from, int to) {
        super(new ActionInvocation(service.getAction("Move")));
        // Both ints become two-byte unsigned values, so each must lie between 0 and 65535.
        getActionInvocation().setInput("From", new UnsignedIntegerTwoBytes(from));
        getActionInvocation().setInput("To", new UnsignedIntegerTwoBytes(to));
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }
}
