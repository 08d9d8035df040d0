package com.dh.bluelock.util;

/**
 * Switches that the library's parts read.
 */
public final class Constants {
    /** Sends PacketBuilder.logDebug's lines to the log. */
    public static final boolean DEBUGGABLE = false;
    /** Reads a trailing digit of an advertised name as the lock's RSSI level (see LEDevice). */
    public static final boolean PARSE_DEV_RSSI = false;
    /** Lets the scanners report device types above 10 outside locks-only mode. */
    public static final boolean SCAN_IBEACON = false;
    /** Encrypts every frame after its 3-byte head, and decrypts every reply the same way. */
    public static final boolean NEED_ENCRYPT_OR_DECRYPT = true;

    private Constants() {
    }
}
