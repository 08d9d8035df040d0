/*
 * Maps two-digit upper-case hex command codes to short names, all put once in the constructor.
 * Keys are plain strings, so a lookup with "0b" instead of "0B" returns null, the same as for any
 * code not listed.
 */
package com.dh.bluelock.util;

import java.util.HashMap;

/**
 * Name of each command code that PacketBuilder builds.
 */
final class CommandNameMap extends HashMap<String, String> {

    CommandNameMap() {
        put("02", "addKey");
        put("07", "wifiHeartBeat");
        put("0B", "register");
        put("15", "deviceInfo");
        put("16", "setConfig");
        put("17", "readConfig");
        put("18", "password");
        put("19", "name");
        put("1A", "server");
        put("1B", "open");
        put("1C", "close");
        put("1E", "openUser");
        put("1F", "openExt");
        // Both 20 and 21 map to openSign, so the name alone cannot tell which of the two codes it
        // came from.
        put("20", "openSign");
        put("21", "openSign");
        put("22", "openMode");
        put("23", "addKeyExpire");
        put("24", "deleteKey");
        put("27", "flashAddKey");
        put("28", "flashDeleteKey");
        put("30", "readKey");
        put("41", "readUnits");
        put("42", "confUnit");
        put("43", "deleteUnit");
        put("44", "confUnits");
        put("45", "readRecords");
        put("46", "readRecordPage");
        put("47", "deleteRecords");
        put("52", "readApn");
        put("53", "setApn");
        put("7A", "version");
        put("7C", "readClock");
        put("7D", "setClock");
        put("7E", "ibeaconUuid");
        put("7F", "defaultDevice");
    }
}
