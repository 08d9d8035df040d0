package com.dh.bluelock.callback;

/**
 * What BluetoothBoardService reports: "connDevice" with the connection state, "serviceAction" once
 * the lock's characteristic is ready, and "dataArrive" with the command code and the reply frame.
 */
public interface BlueLockCallBack {
    void onEvent(String action, String value2, String value3);
}
