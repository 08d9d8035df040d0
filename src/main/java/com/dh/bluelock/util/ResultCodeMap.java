package com.dh.bluelock.util;

import java.util.HashMap;

/**
 * Result code of each transaction code: frames sent with "ffbb" expect result 0, success.
 */
final class ResultCodeMap extends HashMap<String, Integer> {

    ResultCodeMap() {
        put("ffbb", 0);
    }
}
