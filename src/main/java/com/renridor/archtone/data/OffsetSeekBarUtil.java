/*
 * Converts between a real value and one shifted by an offset; getRealVal undoes getSeekVal.
 */
package com.renridor.archtone.data;

public class OffsetSeekBarUtil {
    public static int getSeekVal(int realVal, int offset) {
        return realVal + offset;
    }

    public static int getRealVal(int seekVal, int offset) {
        return seekVal - offset;
    }
}
