/*
 * Scans for a fixed period with the pre-Lollipop startLeScan API. setScanEnabled starts the scan
 * and posts a LegacyStopTask that ends it and reports the end. stopScan halts the scan at once but
 * leaves that task posted, so the end is still reported when the period expires.
 */
package com.dh.bluelock.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class LegacyScanner extends BaseScanner{

    private final String TAG = LegacyScanner.class.getName();

    BluetoothAdapter.LeScanCallback leScanCallback;

    protected LegacyScanner(Context context) {
        super(context);
    }

    @Override
    public final void startScan(int scanPeriod, boolean locksOnly) {
        // Set before setScanEnabled so the callback filters from the first result; the stop task
        // and stopScan reset it to false.
        this.locksOnly = locksOnly;
        setScanEnabled(true, scanPeriod);
    }

    @Override
    public final void stopScan() {
        try{
            scanning = false;
            locksOnly = false;
            // With Bluetooth off the flags are still cleared, but stopLeScan is skipped.
            if (!adapter.isEnabled()) return;
            adapter.stopLeScan(leScanCallback);
        }catch (Exception e){
        }
    }

    @Override
    public final void setScanEnabled(boolean enabled, int scanPeriod) {
        try{
            // With the adapter on, a start during a running scan returns here and keeps the first
            // scan's timer, though startScan has already replaced locksOnly.
            if (adapter.isEnabled() && scanning) {
                return;
            }
            if (enabled) {
                // Posted before the scan starts. After scanPeriod milliseconds it clears the flags
                // and reports the end. A stop task still pending from an earlier scan is dropped.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new LegacyStopTask(this), scanPeriod);
                scanning = true;
                adapter.startLeScan(leScanCallback);
            } else {
                scanning = false;
                adapter.stopLeScan(leScanCallback);
            }
        }catch (Exception e){
        }
    }

    @Override
    public final void createCallback() {
        leScanCallback = new LegacyScanCallback(this);
    }
}
