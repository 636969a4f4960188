package com.renridor.dlnalib;

/**
 * Thrown by the controllers and the shared playlist when they are given a device of the wrong
 * type.
 */
public class HsUpnpException extends Exception {

    public enum ErrorCode {
        ILLEGAL_DEVICE_TYPE
    }

    public HsUpnpException(ErrorCode errorCode) {
        // The message is the code's name, e.g. "ILLEGAL_DEVICE_TYPE".
        super(errorCode.name());
    }
}
