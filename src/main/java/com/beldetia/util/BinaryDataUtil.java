package com.beldetia.util;

public class BinaryDataUtil {

    /**
     * The number of 32-bit ints that hold the given number of bits.
     */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + 31) / 32;
    }
}
