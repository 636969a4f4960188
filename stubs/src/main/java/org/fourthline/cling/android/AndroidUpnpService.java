// Stand-in for Cling's Android layer (not served by any registry): the binder interface that
// HsUpnpService's clients use to reach the UPnP stack.
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Lacks getConfiguration(), which Cling's interface also declares.
 */
public interface AndroidUpnpService {

    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
