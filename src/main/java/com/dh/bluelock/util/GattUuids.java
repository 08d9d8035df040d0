package com.dh.bluelock.util;

/**
 * GATT UUIDs of the lock's service. The lock writes and notifies through one characteristic.
 */
public final class GattUuids {
    public static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String AUX_CHARACTERISTIC = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /** The standard Heart Rate Measurement characteristic. */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    /** The standard Client Characteristic Configuration descriptor, which switches notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private GattUuids() {
    }
}
