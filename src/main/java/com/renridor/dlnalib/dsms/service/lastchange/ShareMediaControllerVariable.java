/*
 * Declares the evented values a controller reports, a string RendererKey and a numeric
 * CurrentPlayableNo. Their classes are collected in ALL, which the controller LastChange parser
 * returns as its variable set.
 */
package com.renridor.dlnalib.dsms.service.lastchange;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.EventedValueString;
import org.fourthline.cling.support.lastchange.EventedValueUnsignedIntegerTwoBytes;

public class ShareMediaControllerVariable {

    /**
     * Built as an anonymous HashSet subclass whose instance initialiser adds both classes. The
     * field is public, static and not final, so every reader shares one mutable set.
     */
    static public Set<Class<? extends EventedValue<?>>> ALL = new HashSet<Class<? extends EventedValue<?>>>() {
        {
            add(RendererKey.class);
            add(CurrentPlayableNo.class);
        }
    };

    static public class RendererKey extends EventedValueString {
        public RendererKey(String value) {
            super(value);
        }

        /**
         * The attribute-array constructor builds a value from parsed event attributes, while the
         * other constructor wraps a value given in code.
         */
        public RendererKey(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }
    }

    /**
     * Its two-byte unsigned type limits it to 0 to 65535.
     */
    static public class CurrentPlayableNo extends EventedValueUnsignedIntegerTwoBytes {
        public CurrentPlayableNo(UnsignedIntegerTwoBytes value) {
            super(value);
        }

        public CurrentPlayableNo(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }
    }
}
