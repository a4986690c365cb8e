package com.example.blesdk.utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;

/**
 * Byte conversions of the ring protocol. Multi-byte values are big-endian unless the name says LE
 * or LittleEndian.
 */
public final class ByteConvertUtil {

    private ByteConvertUtil() {
    }

    /** The byte as unsigned, 0..255. */
    public static int Byte2Int(byte b) {
        return b & 0xFF;
    }

    /** Big-endian value of value[start..end], both ends included. */
    public static int bytes2Int(byte[] value, int start, int end) {
        int result = 0;
        for (int i = start; i <= end; i++) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }

    /** Big-endian unsigned value of the whole array (4 bytes give 0..0xFFFFFFFF). */
    public static long bytes2long(byte[] value) {
        long result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** Little-endian unsigned value of the whole array. */
    public static long bytes2longLittleEndian(byte[] value) {
        long result = 0;
        for (int i = value.length - 1; i >= 0; i--) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }

    /** Big-endian value of the whole array as an int: 2 bytes give 0..65535. */
    public static int bytesToInt(byte[] value) {
        return (int) bytes2long(value);
    }

    /** Big-endian value of 4 bytes in an int's 32 bits, so 0xFFFFFFFF gives -1. */
    public static int bytesToUnsignedInt(byte[] value) {
        return (int) bytes2long(value);
    }

    /** Little-endian signed 32-bit value at offset. */
    public static int bytesLE2Int32(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8
                | (value[offset + 2] & 0xFF) << 16 | (value[offset + 3] & 0xFF) << 24;
    }

    /** Little-endian signed 16-bit value at offset. */
    public static short bytesLE2Int16(byte[] value, int offset) {
        return (short) ((value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8);
    }

    /** Whether bit (0 = lowest) of b is set. */
    public static boolean getBool(byte b, int bit) {
        return ((b >> bit) & 1) == 1;
    }

    /** The 8 bits of b as 0 or 1, lowest bit first. */
    public static byte[] byteToBitOfArray(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((b >> i) & 1);
        }
        return bits;
    }

    /** Lowercase two-digit hex of each byte, separated by spaces: "d6 06 02 00". */
    public static String bytesToHexString(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static String bytes2StringUTF8(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
