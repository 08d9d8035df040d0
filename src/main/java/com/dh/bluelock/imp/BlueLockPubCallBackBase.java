/*
 * Gives every BlueLockPubCallBack method an empty body, so a subclass such as the example's
 * Printer overrides only the events it wants and ignores the rest. operateLockMode is protected
 * state kept for subclasses; nothing in this class reads or writes it.
 */
package com.dh.bluelock.imp;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;

import java.util.List;

/**
 * A BlueLockPubCallBack whose callbacks do nothing until a subclass overrides them.
 */
public class BlueLockPubCallBackBase implements BlueLockPubCallBack {
    /** Lock mode of the operation in progress; 1 once its device has disconnected. */
    protected int operateLockMode;

    public void onBleInit(int code) {
    }

    public void scanDeviceCallBack(LEDevice device, int code, int extra) {
    }

    public void scanDeviceEndCallBack(int code) {
    }

    public void connectDeviceCallBack(int code, int deviceType) {
    }

    public void connectingDeviceCallBack(int code) {
    }

    public void disconnectDeviceCallBack(int code, int deviceType) {
    }

    public void servicefoundCallBack(int code, int deviceType) {
    }

    public void readVerInfoCallBack(int code, String model, String version, int deviceType) {
    }

    public void readDeviceInfoCallBack(int code, String deviceModel, int deviceType) {
    }

    /**
     * BlueLockPub calls this five-value form when a config reply has at most six fields, and the
     * form below, with autoTime, when it has more, so a subclass that reads config should override
     * both.
     */
    public void readDeviceConfigCallBack(int code, int musicState, int longPressTime, int lockLongPressTime, int opTime) {
    }

    public void readDeviceConfigCallBack(int code, int musicState, int longPressTime, int lockLongPressTime, int opTime, int autoTime) {
    }

    /**
     * Also receives iBeacon UUID replies, whose only value is the result code.
     */
    public void setDeviceConfigCallBack(int code) {
    }

    public void modifyDevicePasswordCallBack(int code) {
    }

    public void modifyDeviceNamCallBack(int code) {
    }

    public void readInputStatusCallBack(int code, int deviceType) {
    }

    /**
     * ext holds the reply's fields after the result byte as strings; how many there are depends on
     * the reply code.
     */
    public void openCloseDeviceCallBack(int code, int deviceType, String... ext) {
    }

    public void resetDeviceCallBack(int code) {
    }

    public void registeDeviceCallBack(int code) {
    }

    public void readPaswdAndCardKeyCallBack(int code, int keyIndex, int keyType, String key, int extra) {
    }

    /**
     * Called for both add-key reply codes, the plain one and the one for keys that expire.
     */
    public void addPaswdAndCardKeyCallBack(int code) {
    }

    public void deletePaswdAndCardKeyCallBack(int code) {
    }

    /**
     * year arrives with 2000 already added by BlueLockPub.
     */
    public void readClockCallBack(int code, int year, int month, int day, int hour, int min, int second) {
    }

    public void setClockCallBack(int code) {
    }

    public void configWifiCallBack(int code) {
    }

    public void configServerCallBack(int code) {
    }

    public void configWifiHeartBeatCallBack(int code) {
    }

    public void flashAddKeyCallBack(int code) {
    }

    public void flashReadKeyWithIndexCallBack(int code) {
    }

    public void flashDeleteKeyCallBack(int code) {
    }

    public void setDefaultDeviceCallBack(int code) {
    }

    public void confDeviceIdAndUnitCallBack(int code) {
    }

    public void readDeviceUnitCallBack(int code, String deviceId, String unitId) {
    }

    /**
     * units holds Integers parsed from the reply's hex fields.
     */
    public void readCommunityUnitCallBack(int code, int left, int right, List units) {
    }

    /**
     * Reached by both the single-unit and the list-of-units replies.
     */
    public void confCommunityUnitCallBack(int code) {
    }

    public void delCommunityUnitCallBack(int code) {
    }

    /**
     * records holds the reply's raw hex strings from its fifth field on, unparsed.
     */
    public void readLockRecordCallBack(int code, int left, int right, List records) {
    }

    public void delLockRecordCallBack(int code) {
    }

    public void readGPRSAPNCallBack(int code, String apn) {
    }

    public void setGPRSAPNCallBack(int code) {
    }
}
