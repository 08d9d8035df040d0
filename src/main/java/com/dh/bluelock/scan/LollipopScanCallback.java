/*
 * Receives results from the BluetoothLeScanner, single or batched, and routes each device through
 * handleDevice. That method applies the same address, name and hex type filter as the legacy
 * callback. Devices that pass go, with code 0 and the RSSI, to the main callback and to listeners
 * flagged true. Parse failures and other exceptions print a stack trace and drop only the device
 * in hand.
 */
package com.dh.bluelock.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.PacketBuilder;

import java.util.Iterator;
import java.util.List;

final class LollipopScanCallback extends ScanCallback {

    final LollipopScanner owner;

    LollipopScanCallback(LollipopScanner lollipopScanner){
        this.owner = lollipopScanner;
    }

    @Override
    public final void onBatchScanResults(List results) {
        super.onBatchScanResults(results);
        Iterator sr = results.iterator();
        while (sr.hasNext()) {
            ScanResult r = (ScanResult) sr.next();
            BluetoothDevice device = r.getDevice();
            handleDevice(device, r.getRssi());
        }
        PacketBuilder.logDebug("======onBatchScanResults==========");
    }

    @Override
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        handleDevice(device, result.getRssi());
        PacketBuilder.logDebug("======onScanResult==========");
    }

    private void handleDevice(BluetoothDevice device, int rssi){
        try{
            // Devices lacking an address or advertised name are skipped.
            if(device!=null&&device.getAddress()!=null&&device.getName()!=null&&!device.getAddress().isEmpty()&& !device.getName().isEmpty()){
                LEDevice leDevice = new LEDevice(device.getAddress(), device.getName());
                PacketBuilder.logDebug( device.getName());
                if(leDevice.getDeviceType().isEmpty()){
                    return;
                }
                try{
                    // Base-16 parse, so "05" gives 5 and "20" gives 32.
                    int deviceType = Integer.parseInt(leDevice.getDeviceType(), 16);
                    // In locksOnly mode anything but 32 or 33 is dropped here.
                    if(owner.locksOnly){
                        if(deviceType==33
                                || deviceType==32){
                        }else{
                            return;
                        }
                    }
                    // Written as a pass condition: in normal mode type 7 passes, while type 15
                    // passes only when Constants.SCAN_IBEACON is set. locksOnly lets 32 and 33
                    // through because they already cleared the check above.
                    if((deviceType>=0 && deviceType<=10)||Constants.SCAN_IBEACON||owner.locksOnly){

                    }else{
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
                // The RSSI is stored on the device and also passed as the extra argument.
                leDevice.setRssi(rssi);
                if(owner.callback!=null){
                    owner.callback.scanDeviceCallBack(leDevice, 0, rssi);
                }
                for (Iterator iter = owner.callbackMap.keySet().iterator(); iter.hasNext();) {
                    BlueLockPubCallBack key = (BlueLockPubCallBack) iter.next();
                    if ((Boolean) owner.callbackMap.get(key)) {
                        key.scanDeviceCallBack(leDevice, 0, rssi);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
