/*
 * Scans for a fixed period with the BluetoothLeScanner API. setScanEnabled starts an unfiltered
 * low-latency scan and posts a LollipopStopTask that clears the flags and reports the end.
 * stopScan halts the scan at once but leaves that task posted. MarshmallowScanner inherits all of
 * this.
 */
package com.dh.bluelock.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

public class LollipopScanner extends BaseScanner{

    private final String TAG = LollipopScanner.class.getName();

    BluetoothLeScanner leScanner;
    ScanCallback scanCallback;

    protected LollipopScanner(Context context) {
        super(context);
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    public void startScan(int scanPeriod, boolean locksOnly) {
        this.locksOnly = locksOnly;
        setScanEnabled(true, scanPeriod);
    }

    @Override
    public void stopScan() {
        try{
            scanning = false;
            locksOnly = false;
            if(!adapter.isEnabled()) return;
            leScanner.stopScan(scanCallback);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setScanEnabled(boolean enabled, int scanPeriod) {
        try{
            // With the adapter on, a start during a running scan returns here and keeps the first
            // scan's timer.
            if (adapter.isEnabled() && scanning) {
                return;
            }
            if (enabled) {
                // A stop task still pending from an earlier scan is dropped.
                handler.removeCallbacksAndMessages(null);
                // Posted and flagged before the scanner lookup, so the end is still reported after
                // scanPeriod even if no LE scanner is available.
                handler.postDelayed(new LollipopStopTask(this), scanPeriod);
                scanning = true;
                // The scanner fetched in createCallback can be null, as getBluetoothLeScanner
                // returns null while Bluetooth is off, so it is looked up again.
                if(leScanner==null){
                    leScanner = adapter.getBluetoothLeScanner();
                }
                if(leScanner==null){
                    return;
                }
                // A null filter list reports every advertiser; filtering happens in
                // LollipopScanCallback.
                leScanner.startScan(null, createScanSettings(adapter),scanCallback);
            } else {
                scanning = false;
                // If leScanner is still null this throws, and the catch prints the trace.
                leScanner.stopScan(scanCallback);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void createCallback() {
        // Runs from the BaseScanner constructor after initialize, so adapter is already set.
        leScanner = adapter.getBluetoothLeScanner();
        scanCallback = new LollipopScanCallback(LollipopScanner.this);
    }

    /**
     * Creates the ScanSettings.
     *
     * @return A ScanSettings object.
     */
    ScanSettings createScanSettings(BluetoothAdapter adapter) {
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A report delay of 0 asks for each result at once through onScanResult rather than in
        // batches.
        if (adapter.isOffloadedScanBatchingSupported()) {
            builder.setReportDelay(0);
        }
        return builder.build();
    }
}
