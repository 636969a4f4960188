/*
 * Wraps the remote Append action as a Cling action callback that carries a playlist string as its
 * only input. The empty success and failure bodies leave both outcome hooks to subclasses.
 */
package com.renridor.dlnalib.dsms.service.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

public abstract class Append extends ActionCallback {

    public Append(Service service, String playlistJson) {
        // The service must declare an action named Append.
        super(new ActionInvocation(service.getAction("Append")));
        getActionInvocation().setInput("PlaylistJson", playlistJson);
    }

    @Override
    public void success(ActionInvocation invocation) {

    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

    }
}
