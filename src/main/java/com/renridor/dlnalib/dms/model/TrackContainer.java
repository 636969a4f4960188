/*
 * Container subclass whose only change is the fixed DIDL class object.container.alltrack, set on
 * construction.
 */
package com.renridor.dlnalib.dms.model;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

public class TrackContainer extends Container {
    public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.container.alltrack");

    public TrackContainer() {
        setClazz(CLASS);
    }
}
