/*
 * Turns each legacy LE scan hit into an LEDevice and filters it by the hex device type it carries.
 * A device that passes goes to the scanner's main callback and to every listener flagged true,
 * with code 0 and the RSSI as extra. Any exception is swallowed, so a bad record drops only that
 * device.
 */
package com.dh.bluelock.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.PacketBuilder;

import java.util.Iterator;

final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback  {

    final LegacyScanner owner;

    LegacyScanCallback(LegacyScanner owner){
        this.owner = owner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try{
            // Devices without an address or advertised name are ignored.
            if(device!=null&&device.getAddress()!=null&&device.getName()!=null&&!device.getAddress().isEmpty()&&!device.getName().isEmpty()){
                LEDevice leDevice = new LEDevice(device.getAddress(), device.getName());
                PacketBuilder.logDebug( device.getName());
                if(leDevice.getDeviceType().isEmpty()){
                    return;
                }
                try{
                    // The type is read as hex, so "0A" gives 10 and "21" gives 33; text that is
                    // not hex throws, and the device is dropped.
                    int deviceType = Integer.parseInt(leDevice.getDeviceType(), 16);
                    if(owner.locksOnly){
                        if(deviceType==33
                                || deviceType==32){
                        }else{
                            return;
                        }
                    }
                    // Outside locksOnly, types 0 to 10 pass, and others are dropped unless
                    // Constants.SCAN_IBEACON is set. In locksOnly mode, 32 and 33 have already
                    // passed above and skip this range check.
                    if((deviceType<0 || deviceType>10)&&!Constants.SCAN_IBEACON&&!owner.locksOnly){
                        return;
                    }
                }catch (Exception e){
                    return;
                }
                leDevice.setRssi(rssi);
                if(owner.callback!=null){
                    owner.callback.scanDeviceCallBack(leDevice, 0, rssi);
                }
                // Iterating a ConcurrentHashMap tolerates listeners being added or removed at the
                // same time.
                for (Iterator iter = owner.callbackMap.keySet().iterator(); iter.hasNext();) {
                    BlueLockPubCallBack key = (BlueLockPubCallBack) iter.next();
                    if ((Boolean) owner.callbackMap.get(key)) {
                        key.scanDeviceCallBack(leDevice, 0, rssi);
                    }
                }
            }
        }catch (Exception e){
        }
    }

}
