/*
 * Configures a Cling LastChange parser for playlist events. It hands over the shared
 * SharePlaylistVariable.ALL set, which lists the evented value classes PlaylistJson and
 * CurrentPlayableNo that the parser may instantiate.
 */
package com.renridor.dlnalib.dsms.service.lastchange;

import java.util.Set;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChangeParser;

public class SharePlaylistLastChangeParser extends LastChangeParser {

    public final static String NAMESPACE_URI = "urn:schemas-upnp-org:sharemediaserver-1-0/SPL/";

    @Override
    protected String getNamespace() {
        return null;
    }

    @Override
    protected Set<Class<? extends EventedValue<?>>> getEventedVariables() {
        return SharePlaylistVariable.ALL;
    }

}
