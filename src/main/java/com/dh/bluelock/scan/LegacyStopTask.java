/*
 * Ends a legacy scan when its period elapses. It clears the owner's scanning and locksOnly flags
 * and stops the LE scan. It then sends scanDeviceEndCallBack(0) to the main callback and to each
 * listener flagged true.
 */
package com.dh.bluelock.scan;

import com.dh.bluelock.callback.BlueLockPubCallBack;

import java.util.Iterator;

final class LegacyStopTask implements Runnable{

    final LegacyScanner owner;

    LegacyStopTask(LegacyScanner owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        try{
            owner.scanning = false;
            owner.locksOnly = false;
            // Called whatever the adapter state; if it throws, the catch skips both end
            // notifications.
            owner.adapter.stopLeScan(owner.leScanCallback);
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
        }
    }
}
