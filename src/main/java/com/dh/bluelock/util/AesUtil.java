package com.dh.bluelock.util;

/**
 * AES for PacketBuilder's time-limited code (encodeTimeLimitedCode).
 */
public final class AesUtil {

    private AesUtil() {
    }

    /**
     * Encrypts a hex message, padded to whole blocks, with the lock's key, and returns the first three
     * bytes of the cipher text as hex: a number that the caller reads with Integer.parseInt(.., 16).
     */
    public static String encrypt(String hexMessage) {
        return PacketBuilder.bytesToHex(CryptoUtils.encrypt(CryptoUtils.formatPayload(hexMessage))).substring(0, 6);
    }
}
