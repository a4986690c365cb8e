package com.example.blesdk.utils;

/**
 * Checksum of the ring's frames.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /**
     * CRC-16/X-25 of the frame payload: polynomial 0x1021 reflected (0x8408), init 0xFFFF, xorout
     * 0xFFFF; "123456789" gives 0x906E.
     */
    public static int CRC_16_X25(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc ^ 0xFFFF;
    }
}
