/*
 * Declares the listener through which results of Bluetooth device operations are reported, one
 * method per operation, with an int result code first and any data read after it. Because it
 * extends BlueLockPubCallBackExt, an implementer must supply both sets of methods. The scanners
 * shown call only the two scan methods, and they always pass code 0.
 */
package com.dh.bluelock.callback;

import com.dh.bluelock.object.LEDevice;

public interface BlueLockPubCallBack extends BlueLockPubCallBackExt{
    // 蓝牙协议栈初始化
    void onBleInit(int code);

    // 扫描蓝牙设备回调
    void scanDeviceCallBack(LEDevice device, int code, int extra);
    /**
     * The scanners' stop tasks fire this with code 0 when the scan period runs out. Before that,
     * each found device arrives through scanDeviceCallBack with code 0 and the RSSI as extra.
     */
    void scanDeviceEndCallBack(int code);
    // 连接设备回调
    void connectDeviceCallBack(int code, int deviceType);
    void connectingDeviceCallBack(int code);
    // 断开设备回调
    void disconnectDeviceCallBack(int code, int deviceType);
    // 系服服务发现回调
    void servicefoundCallBack(int code, int deviceType);

    //  设备版本、型号回调
    void readVerInfoCallBack(int code, String model, String version, int deviceType);

    //  设备参数读取回调
    void readDeviceInfoCallBack(int code, String deviceModel, int deviceType);

    // 系统配置读取 参数设置回调
    void readDeviceConfigCallBack(int code, int musicState, int longPressTime,int lockLongPressTime, int opTime);
    /**
     * Same as the overload above, plus autoTime; an implementer has to handle both.
     */
    void readDeviceConfigCallBack(int code, int musicState, int longPressTime,int lockLongPressTime, int opTime, int autoTime);
    void setDeviceConfigCallBack(int code);
    // 修改密码回调
    void modifyDevicePasswordCallBack(int code);
    // 修改蓝牙名称回调
    void modifyDeviceNamCallBack(int code);
    // 门锁状态读取回调
    void readInputStatusCallBack(int code, int deviceType);
    // 开关门回调
    void openCloseDeviceCallBack(int code, int deviceType, String... ext);
    // 重置设备回调
    void resetDeviceCallBack(int code);
    // 注册设备回调
    void registeDeviceCallBack(int code);

    //  蓝牙密码操作回调
    void readPaswdAndCardKeyCallBack(int code, int keyIndex, int keyType, String key, int extra);
    void addPaswdAndCardKeyCallBack(int code);
    void deletePaswdAndCardKeyCallBack(int code);
    // 门锁时间操作回调
    void readClockCallBack(int code, int year, int month, int day, int hour, int min, int second);
    void setClockCallBack(int code);
    // 网络Wifi 设备连接wifi回调
    void configWifiCallBack(int code);
    // 网络Wifi 设备连接服务器回调
    void configServerCallBack(int code);
}
