package com.dh.bluelock.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 for PacketBuilder's login frame and code generators.
 */
public final class Md5Util {

    private Md5Util() {
    }

    /**
     * MD5 of the text's UTF-8 bytes.
     */
    public static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upper-case hex, two digits a byte.
     */
    public static String toHex(byte[] bytes) {
        return PacketBuilder.bytesToHex(bytes);
    }
}
