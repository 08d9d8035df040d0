package com.dh.bluelock.scan;

import com.dh.bluelock.callback.BlueLockPubCallBack;

import java.util.Iterator;

/**
 * Ends a Lollipop scan after its period. It clears the flags and, while Bluetooth is on, stops the
 * LE scan, then sends scanDeviceEndCallBack(0) to the main callback and to each listener whose flag
 * is true.
 */
final class LollipopStopTask implements Runnable{

    final LollipopScanner owner;

    LollipopStopTask(LollipopScanner owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        try{
            owner.scanning = false;
            owner.locksOnly = false;
            if (owner.adapter.isEnabled()) {
                owner.leScanner.stopScan(owner.scanCallback);
            }
            if(owner.callback!=null){
                owner.callback.scanDeviceEndCallBack(0);
            }
            for (Iterator iter = owner.callbackMap.keySet().iterator(); iter.hasNext();) {
                BlueLockPubCallBack key = (BlueLockPubCallBack) iter.next();
                if ((Boolean) owner.callbackMap.get(key)) {
                    key.scanDeviceEndCallBack(0);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
