package com.dh.bluelock.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The frames' AES: the algorithm, mode and padding that PacketBuilder names, with PacketBuilder.aesKey.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Pads a hex payload with zero bytes to a whole number of 16-byte blocks.
     */
    public static String formatPayload(String hex) {
        StringBuilder padded = new StringBuilder(hex);
        while (padded.length() % 32 != 0) {
            padded.append('0');
        }
        return padded.toString();
    }

    /**
     * Encrypts a hex string whose length is a whole number of blocks.
     */
    public static byte[] encrypt(String hex) {
        return cipher(Cipher.ENCRYPT_MODE, PacketBuilder.hexToBytes(hex));
    }

    /**
     * Decrypts the length bytes that follow a frame's 3-byte head, and returns them as hex.
     */
    public static String decrypt(byte[] frame, int length) {
        return PacketBuilder.bytesToHex(cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 3, 3 + length)));
    }

    private static byte[] cipher(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(PacketBuilder.getAlgorithmName() + "/" + PacketBuilder.getCipherMode()
                    + "/" + PacketBuilder.getPadding());
            cipher.init(mode, new SecretKeySpec(PacketBuilder.aesKey, PacketBuilder.getAlgorithmName()));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
