package com.renridor.socketlib;

/**
 * Byte helpers for the packet format of CommandUtils.
 */
public class Utils {

    /**
     * Reads the two-byte length field at offset as CommandUtils.getPacket writes it, high byte
     * first, e.g. {0x01, 0x02} gives 258.
     */
    public static int byteArrayToShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * A readable hex dump, e.g. "00 03 0A 05 04".
     */
    public static String logBytes(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                // A line break replaces the space before every sixteenth byte, so 17 bytes give
                // one line of 16 and a second line of one.
                sb.append(i % 16 == 0 ? '\n' : ' ');
            }
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * Fills dst with the first dst.length bytes of src and returns the dump of them.
     */
    public static String logBytes(byte[] src, byte[] dst) {
        // dst.length must not exceed src.length, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(src, 0, dst, 0, dst.length);
        return logBytes(dst);
    }
}
