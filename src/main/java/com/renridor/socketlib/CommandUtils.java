package com.renridor.socketlib;

import java.nio.charset.Charset;

/**
 * 命令协议类。
 */
public class CommandUtils {
	/**
	 * 命令前面用来表示协议长度的字节数。
	 */
	private static final int SIZE_OF_PACKET_LEN = 2;
	/**
	 * 协议命令号长度
	 */
	private static final int CMD_ID_LEN = 2;
	/**
	 * 命令 总长 = 包长(2 byte) + 命令号(2 byte) + 校验(1 byte) =5 byte
	 */
	private static final int BASE_CMD_LEN = SIZE_OF_PACKET_LEN + CMD_ID_LEN + 1;
	/**
	 * 命令总长 - 包长(2 byte) = 校验(1 byte) + 命令号(2 byte) =3 byte
	 */
	private static final int SIZE_OF_BASE_CMD = 3;

	/**
	 * The layout is length(2), checksum(1), command id(2), so the id sits at offsets 3 and 4.
	 */
	public static byte[] getCommandID(byte[] cmd) {
		return new byte[] { cmd[SIZE_OF_PACKET_LEN + 1/* 校验 */], cmd[SIZE_OF_PACKET_LEN + 1 + 1] };
	}
	
	/**
	 * 获取单个字节的payload，该函数默认payload存在，且在第5byte(命令头:5byte)
	 * 
	 * @param cmd 命令
	 * @return 返回该字节
	 */
	public static byte getSinglePayload(byte[] cmd) {
		int index = BASE_CMD_LEN;

		return cmd[index];
	}
	
	/**
	 * 获取payload，该函数默认payload存在，且在第5byte(命令头:5byte)
	 * 
	 * @param cmd 命令
	 * @return 返回该字节数组
	 */
	public static byte[] getArrayPayload(byte[] cmd) {
		if (cmd.length <= BASE_CMD_LEN) {
			return null;
		}
		// The length field counts checksum, id and payload, so subtracting 3 leaves the payload
		// size; it is then clamped to the bytes actually received.
		int length = Utils.byteArrayToShort(cmd, 0) - SIZE_OF_BASE_CMD;
		if (length > cmd.length - BASE_CMD_LEN) {
			length = cmd.length - BASE_CMD_LEN;
		}

		byte[] payload;
		if (length <= 0) {
			payload = null;
		} else {
			payload = new byte[length];
			for (int i = 0; i < length; i++) {
				payload[i] = cmd[i + BASE_CMD_LEN];
			}
		}
		return payload;
	}

	public static boolean equalsCommand(byte[] left, byte[] right) {
		return left[0] == right[0] && left[1] == right[1];
	}

	public static byte getSum(byte[] cmd) {
		byte checkSum = 0;
		// Sums from the checksum byte onward, so the checksum slot must still be 0 when called;
		// each packet builder fills it last.
		for (int i = SIZE_OF_PACKET_LEN + 1; i < cmd.length; ++i) {
			checkSum += cmd[i];
		}
		return checkSum;
	}

	/**
	 * 获取协议包，不带payload
	 * 
	 * @param cmd 命令
	 * @return 返回命令数组包
	 */
	public static byte[] getPacket(byte[] cmd) {
		byte[] datas = new byte[BASE_CMD_LEN];// 5 byte
		// The length field excludes its own 2 bytes: a 5-byte header gives 5-3+1 = 3, a 1-byte
		// payload gives 4.
		final int dataLength = datas.length - SIZE_OF_BASE_CMD + 1;
		datas[0] = (byte) ((dataLength & 0xFF00) >> 8);
		datas[1] = (byte) (dataLength & 0xFF);
		datas[3] = cmd[0];
		datas[4] = cmd[1];
		datas[2] = getSum(datas);// 打包命令
		return datas;
	}

	/**
	 * 获取协议包，带payload，单个字节
	 * 
	 * @param cmd 命令
	 * @param payload 命令的有效数据
	 * @return 返回命令数组包
	 */
	public static byte[] getPacket(byte[] cmd, byte payload) {
		byte[] datas = new byte[BASE_CMD_LEN + 1];//+payload所占的byte数，现为1
		final int dataLength = datas.length - SIZE_OF_BASE_CMD + 1;
		datas[0] = (byte) ((dataLength & 0xFF00) >> 8);//包长
		datas[1] = (byte) (dataLength & 0xFF);
		datas[3] = cmd[0];//命令号
		datas[4] = cmd[1];
		datas[BASE_CMD_LEN] = payload;//因为总的头长度为BASE_CMD_LEN,所以payload的下标为BASE_CMD_LEN
		datas[2] = getSum(datas);// 打包命令
		return datas;
	}

	/**
	 * 获取协议包，带payload, byte array
	 * 
	 * @param cmd 命令
	 * @param payload 命令的有效数据，字节数组包
	 * @return 返回命令数组包
	 */
	public static byte[] getPacket(byte[] cmd, byte[] payload) {
		byte[] datas = new byte[BASE_CMD_LEN + payload.length];
		final int dataLength = datas.length - SIZE_OF_BASE_CMD + 1;
		datas[0] = (byte) ((dataLength & 0xFF00) >> 8);
		datas[1] = (byte) (dataLength & 0xFF);
		datas[3] = cmd[0];
		datas[4] = cmd[1];
		for (int i = 0; i < payload.length; ++i) {
			datas[i + BASE_CMD_LEN] = payload[i];
		}
		datas[2] = getSum(datas);// 打包命令
		return datas;
	}

	/**
	 * 获取协议包，带payload，字符串
	 * 
	 * @param cmd 命令
	 * @param payload 命令的有效数据，字符串
	 * @return 返回命令数组包
	 */
	public static byte[] getPacket(byte[] cmd, String payload) {
		// Uses the platform default charset, so the receiver has to decode with the same one.
		return getPacket(cmd, payload.getBytes(Charset.defaultCharset()));
	}

	public static byte[] getCommandData(byte[] data, int startIndex) {
		if (startIndex >= data.length) {
			return new byte[0];
		}
		int remaining = data.length - startIndex;
		int length;
		if (remaining < SIZE_OF_PACKET_LEN) {
			length = remaining;
		} else {
			// Length prefix plus its 2 bytes is the size of one packet; a bad or truncated value
			// falls back to taking what is left.
			length = Utils.byteArrayToShort(data, startIndex) + SIZE_OF_PACKET_LEN;
			if (length < SIZE_OF_PACKET_LEN || length > remaining) {
				length = remaining;
			}
		}
		byte[] cmdData = new byte[length];
		for (int i = 0; i < length; ++i) {
			cmdData[i] = data[startIndex + i];
		}
		return cmdData;
	}
}
