package com.dh.bluelock.service;

import android.os.Binder;

/**
 * The binder that BluetoothBoardService hands to bound clients.
 */
public class BluetoothBinder extends Binder {
    private final BluetoothBoardService service;

    BluetoothBinder(BluetoothBoardService service) {
        this.service = service;
    }

    public BluetoothBoardService getService() {
        return service;
    }
}
