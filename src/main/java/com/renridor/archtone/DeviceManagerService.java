/*
 * Declares a service that adds nothing to HsUpnpService and inherits all of its behavior.
 */
package com.renridor.archtone;

import com.renridor.dlnalib.HsUpnpService;

public class DeviceManagerService extends HsUpnpService {
}
