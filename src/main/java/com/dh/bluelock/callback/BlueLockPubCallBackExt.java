/*
 * Adds callbacks for further device operations, each carrying an int result code and, for reads,
 * the data read. BlueLockPubCallBack extends this, so its implementers must provide these too. The
 * List parameters are raw, so their element types are not checked at compile time.
 */
package com.dh.bluelock.callback;

import java.util.List;

public interface BlueLockPubCallBackExt {
    void configWifiHeartBeatCallBack(int code);

    void flashAddKeyCallBack(int code);
    void flashReadKeyWithIndexCallBack(int code);
    void flashDeleteKeyCallBack(int code);
    void setDefaultDeviceCallBack(int code);
    void confDeviceIdAndUnitCallBack(int code);
    void readDeviceUnitCallBack(int code, String deviceId, String unitId);
    void readCommunityUnitCallBack(int code, int left, int right, List units);
    void confCommunityUnitCallBack(int code);
    void delCommunityUnitCallBack(int code);
    void readLockRecordCallBack(int code, int left, int right, List records);
    void delLockRecordCallBack(int code);
    void readGPRSAPNCallBack(int code,String apn);
    void setGPRSAPNCallBack(int code);
}
