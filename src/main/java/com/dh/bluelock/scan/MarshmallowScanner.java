/*
 * BaseScanner.getInstance chooses this class on API 23 and up, and it scans exactly as
 * LollipopScanner does. Every override only calls the superclass, and the class is final, so
 * nothing can subclass it.
 */
package com.dh.bluelock.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.dh.bluelock.callback.BlueLockPubCallBack;

import java.util.concurrent.ConcurrentHashMap;

public final class MarshmallowScanner  extends LollipopScanner{

    protected MarshmallowScanner(Context context) {
        super(context);
    }

    @Override
    public final void startScan(int scanPeriod, boolean locksOnly) {
        super.startScan(scanPeriod, locksOnly);
    }

    @Override
    public final void setScanEnabled(boolean enabled, int scanPeriod) {
        super.setScanEnabled(enabled, scanPeriod);
    }

    @Override
    public final void stopScan() {
        super.stopScan();
    }

    @Override
    protected final void initialize() {
        super.initialize();
    }

    @Override
    final ScanSettings createScanSettings(BluetoothAdapter adapter) {
        return super.createScanSettings(adapter);
    }

    @Override
    public final void setCallbackMap(ConcurrentHashMap callbackMap) {
        super.setCallbackMap(callbackMap);
    }

    @Override
    public final void setCallback(BlueLockPubCallBack callback) {
        super.setCallback(callback);
    }

    @Override
    public final void createCallback() {
        super.createCallback();
    }

}
