/*
 * Converts seek values by adding an offset for the protocol and subtracting it back.
 */
package com.renridor.socketlib;

/**
 * 命令协议类。
 */
public class CommandProtocol {

	public static int getSeekProtocolVal(int _real, int _delta) {
		return _real + _delta;
	}

	public static int getSeekRealVal(int _protocol, int _delta) {
		return _protocol - _delta;
	}
}
