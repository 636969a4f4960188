/*
 * Gathers the integer message codes that the app's handlers switch on: device list changes, socket
 * events, audio recording progress, firmware-info fetch results and an install refresh, each with
 * a distinct value.
 */
package com.renridor.archtone;

public class ConstUtil {
	public interface MsgID {
		public static final int DEVICE_ADDED = 0x0090;
		public static final int DEVICE_REMOVED = 0x0091;
		public static final int DEVICE_SOCKET_ERROR = 0x0092;

		public static final int SOCKET_CONNECTED = 0x00A0;
		public static final int SOCKET_RECEIVED = 0x00A1;
		
		public static final int AUDIO_RECORDED = 0x00A2;
		public static final int AUDIO_RECORDED_DONE = 0x00A3;

		public static final int RECEIVE_FW_INFO = 0x00A4;
		public static final int FW_INFO_CONNECT_ERR = 0x00A5;
		public static final int FW_INFO_JSON_ERR = 0x00A6;
		
		public static final int INSTALL_REFRESH = 0x00A7;
	}
}
