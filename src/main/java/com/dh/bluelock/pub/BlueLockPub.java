/*
 * Binds BluetoothBoardService once and receives its events through onEvent, turning each into
 * calls on the main callback and every enabled listener. Direct methods such as openDevice build a
 * frame with PacketBuilder and send it over the current connection. Replies return as dataArrive
 * events, which handleReply parses by command code. The oneKey methods instead wrap the request in
 * a PendingDeviceOperation, register it as a listener and schedule a connect through
 * BlueLockHandler, delayed until the reconnect pause after lastDisconnectTime has passed. Shared
 * state is the singleton, the bound service, the connected device whose type goes into replies,
 * and the listener map that the scanner also holds.
 */
package com.dh.bluelock.pub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dh.bluelock.callback.BlueLockCallBack;
import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.scan.BaseScanner;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.util.PacketBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The library's entry point. An app gets it with getInstance, sets its callback, scans, connects
 * to an LEDevice and runs operations on it; every reply reaches the app's callback and every
 * enabled listener. The oneKey methods connect, run one operation and disconnect.
 */
public class BlueLockPub implements BlueLockCallBack {
    /** The pause that the lock needs between two connections, in milliseconds. */
    static final long RECONNECT_PAUSE_MS = 1000;

    /**
     * Cleared by releaseBluetooth when it points at that object, so getInstance then builds a new
     * one.
     */
    static BlueLockPub instance;

    /**
     * While null, send and disconnectDevice do nothing and connectDevice binds anew instead of
     * connecting.
     */
    BluetoothBoardService bluetoothService;
    /**
     * The pending one-key operation, set by start and cleared when removeResultCallBack removes
     * that listener; dispatch does not read it.
     */
    BlueLockPubCallBack resultCallBack;
    /**
     * Compared with the clock in start; while it is zero, every one-key operation starts at once.
     */
    long lastDisconnectTime;
    /** The device that BlueLockHandler's message connects to. */
    LEDevice queuedArg;

    private final String tag = "BlueLockPub";
    /**
     * The application context, so the long-lived singleton does not keep a caller's Activity
     * alive.
     */
    private final Context context;
    /**
     * Carries the delayed connect message that start schedules.
     */
    private final BlueLockHandler handler = new BlueLockHandler(this);
    /** Listeners, each with its enabled flag; shared with the scanner. */
    private final ConcurrentHashMap<BlueLockPubCallBack, Boolean> callBackMap = new ConcurrentHashMap<>();
    /**
     * Set by setResultCallBack; dispatch calls it before any listener.
     */
    private BlueLockPubCallBack callBack;
    /**
     * The one live binding; bindService unbinds it before making a new one, and releaseBluetooth
     * drops it.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set on each connectDevice; deviceType reads its type for every callback that reports one.
     */
    private LEDevice connectedDevice;

    /**
     * Runs once per singleton, under getInstance's lock.
     */
    private BlueLockPub(Context context) {
        this.context = context.getApplicationContext();
        // The scanner gets this same map object, so listeners added or removed later are visible
        // to it too.
        BaseScanner.getInstance(this.context).setCallbackMap(callBackMap);
        // Binds with no device queued for connection.
        bindService(null);
    }

    /**
     * Binds BluetoothBoardService on the first call; onBleInit(0) follows once it is bound.
     */
    public static synchronized BlueLockPub getInstance(Context context) {
        // Only the first call's context is used; later calls return the same object whatever
        // context they pass.
        if (instance == null) {
            instance = new BlueLockPub(context);
        }
        return instance;
    }

    /**
     * Serves the message that start schedules, with queuedArg as it stands when the message runs.
     */
    static void handleQueuedMessage(BlueLockPub pub, LEDevice device) {
        pub.connectDevice(device);
    }

    /**
     * device goes to this binding's DeviceServiceConnection: connectDevice passes the device to
     * reach, the constructor passes null.
     */
    private void bindService(LEDevice device) {
        // Keeps a single binding: any older connection is unbound before the new one replaces it.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        final DeviceServiceConnection connection = new DeviceServiceConnection(this, device);
        // Wraps the DeviceServiceConnection so that onBleInit(0) goes out only after it has
        // handled the bind.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connection.onServiceConnected(name, service);
                dispatch(cb -> cb.onBleInit(0));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connection.onServiceDisconnected(name);
            }
        };
        // A failed bind is only logged; no callback tells the app.
        if (!context.bindService(new Intent(context, BluetoothBoardService.class), serviceConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.e(tag, "Unable to bind the Bluetooth service");
        }
    }

    /**
     * Stops scanning and unbinds the service; the next getInstance starts anew.
     */
    public void releaseBluetooth() {
        // Stops the scanner before dropping the service.
        BaseScanner.getInstance(context).stopScan();
        // The field is cleared before unbinding, so a second call finds null and does not unbind
        // twice.
        ServiceConnection connection = serviceConnection;
        serviceConnection = null;
        if (connection != null) {
            context.unbindService(connection);
        }
        // From here send and disconnectDevice are no-ops until a new binding.
        bluetoothService = null;
        // Clears the singleton only while it still points at this object, so an older instance
        // cannot wipe a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Replaces rather than adds; the scanner receives the same object, and null stops events to
     * the main callback.
     */
    public void setResultCallBack(BlueLockPubCallBack callBack) {
        this.callBack = callBack;
        BaseScanner.getInstance(context).setCallback(callBack);
    }

    /**
     * Adding again only re-enables the listener; ConcurrentHashMap rejects a null listener with
     * NullPointerException.
     */
    public void addResultCallBack(BlueLockPubCallBack listener) {
        callBackMap.put(listener, Boolean.TRUE);
    }

    public void removeResultCallBack(BlueLockPubCallBack listener) {
        // Checked because ConcurrentHashMap.remove throws on a null key.
        if (listener != null) {
            callBackMap.remove(listener);
        }
        // If the removed listener is the pending one-key operation, it also stops being the result
        // callback.
        if (resultCallBack == listener) {
            resultCallBack = null;
        }
    }

    public void scanDevice(int scanPeriod, boolean locksOnly) {
        BaseScanner.getInstance(context).startScan(scanPeriod, locksOnly);
    }

    public void stopScanDevice() {
        BaseScanner.getInstance(context).stopScan();
    }

    /**
     * The device is recorded first, so callbacks report its type even while the connection is
     * still forming.
     */
    public void connectDevice(LEDevice device) {
        connectedDevice = device;
        // Without a bound service, a fresh binding carries the device instead of a direct connect.
        if (bluetoothService == null) {
            bindService(device);
        } else {
            bluetoothService.connect(device.getDeviceAddr());
        }
    }

    /**
     * device is not read: the service drops its current connection, whichever device that is.
     */
    public void disconnectDevice(LEDevice device) {
        if (bluetoothService != null) {
            bluetoothService.disconnect();
        }
    }

    /**
     * operation is the numeric code that tells PendingDeviceOperation which request to make;
     * setters called afterwards add its values.
     */
    private PendingDeviceOperation oneKey(LEDevice device, String password, int operation) {
        return new PendingDeviceOperation(this, device, password, null, null, operation);
    }

    /**
     * Makes the operation the result callback and a listener, then connects through the handler:
     * at once, or after the rest of the pause that the lock needs since the last disconnect.
     */
    private void start(PendingDeviceOperation operation, LEDevice device) {
        // Becomes both resultCallBack and a listener in the map, so dispatch hands it every reply.
        resultCallBack = operation;
        addResultCallBack(operation);
        // Only one device is held, and it is read when the message runs, not when it was sent.
        queuedArg = device;
        // Example: a disconnect 300 ms ago gives 1000 − 300 = 700 ms of delay, while one 1500 ms
        // ago gives −500, clamped to 0. With lastDisconnectTime still 0 the result is hugely
        // negative, so the connect runs at once.
        long wait = lastDisconnectTime + RECONNECT_PAUSE_MS - System.currentTimeMillis();
        // Message 0 is the connect; a later start before it runs points queuedArg at that call's
        // device.
        handler.sendEmptyMessageDelayed(0, Math.max(0, wait));
    }

    /**
     * Each oneKey method only picks a code, sets its values and calls start; nothing is sent from
     * here.
     */
    public void oneKeyOpenDevice(LEDevice device, String password) {
        start(oneKey(device, password, 1), device);
    }

    /**
     * This form uses code 16 rather than 1 and also stores the open mode.
     */
    public void oneKeyOpenDevice(LEDevice device, String password, int mode) {
        PendingDeviceOperation operation = oneKey(device, password, 16);
        operation.setOpenMode(mode);
        start(operation, device);
    }

    public void oneKeyOpenDeviceUserId(LEDevice device, String password, String userId, String userName) {
        PendingDeviceOperation operation = oneKey(device, password, 2);
        operation.setUserId(userId);
        operation.setUserName(userName);
        start(operation, device);
    }

    /**
     * The password comes from the device itself, as in every oneKey method here that takes none.
     */
    public void oneKeyOpenDeviceExt(LEDevice device, String userId, String userSign) {
        PendingDeviceOperation operation = oneKey(device, device.getDevicePsw(), 3);
        operation.setUserId(userId);
        operation.setUserSign(userSign);
        start(operation, device);
    }

    public void oneKeyOpenLockWithUserSign(LEDevice device, String userSign, int signValue) {
        PendingDeviceOperation operation = oneKey(device, device.getDevicePsw(), 10);
        operation.setUserSign(userSign);
        operation.setSignValue(signValue);
        start(operation, device);
    }

    public void oneKeyCloseDevice(LEDevice device, String password) {
        start(oneKey(device, password, 12), device);
    }

    /**
     * With keepAlive the device stays connected after the reply, and its clock is set from the phone's.
     */
    public void oneKeyReadDeviceInfo(LEDevice device, String password, boolean keepAlive) {
        // Uses the constructor without a code, unlike the other oneKey methods.
        PendingDeviceOperation operation = new PendingDeviceOperation(this, device, password);
        operation.setKeepAlive(keepAlive);
        start(operation, device);
    }

    public void oneKeyReadVerInfo(LEDevice device) {
        start(oneKey(device, device.getDevicePsw(), 14), device);
    }

    public void oneKeyReadDeviceConfig(LEDevice device, String password) {
        start(oneKey(device, password, 23), device);
    }

    public void oneKeySetDeviceConfig(LEDevice device, String password, int configOne, int configTwo,
            int configThree, int configFour, int configFive) {
        PendingDeviceOperation operation = oneKey(device, password, 11);
        operation.setConfigOne(configOne);
        operation.setConfigTwo(configTwo);
        operation.setConfigThree(configThree);
        operation.setConfigFour(configFour);
        operation.setConfigFive(configFive);
        start(operation, device);
    }

    public void oneKeySetDeviceConfig(LEDevice device, String password, int configOne, int configTwo,
            int configThree, int configFour) {
        // Fills configFive with -1 and hands over to the seven-value form.
        oneKeySetDeviceConfig(device, password, configOne, configTwo, configThree, configFour, -1);
    }

    public void oneKeyReadIbeaconConfig(LEDevice device, String password) {
        start(oneKey(device, password, 20), device);
    }

    public void oneKeySetIbeaconConfig(LEDevice device, String password, int txPower, int interval, int major,
            int minor) {
        PendingDeviceOperation operation = oneKey(device, password, 21);
        operation.setIbeaconTxPower(txPower);
        operation.setIbeaconInterval(interval);
        operation.setIbeaconMajor(major);
        operation.setIbeaconMinor(minor);
        start(operation, device);
    }

    public void oneKeySetIbeaconUUID(LEDevice device, String password, String uuid) {
        PendingDeviceOperation operation = oneKey(device, password, 22);
        operation.setIbeaconUuid(uuid);
        start(operation, device);
    }

    public void oneKeyModifyDevicePassword(LEDevice device, String password, String newPassword) {
        PendingDeviceOperation operation = oneKey(device, password, 8);
        operation.setNewPassword(newPassword);
        start(operation, device);
    }

    public void oneKeyModifyDeviceName(LEDevice device, String password, String newName) {
        PendingDeviceOperation operation = oneKey(device, password, 9);
        operation.setNewName(newName);
        start(operation, device);
    }

    public void oneKeySetDefaultDevice(LEDevice device, String password) {
        start(oneKey(device, password, 33), device);
    }

    public void oneKeyRegisteDevice(LEDevice device, String password, String code) {
        PendingDeviceOperation operation = oneKey(device, password, 34);
        operation.setRegisterCode(code);
        start(operation, device);
    }

    public void oneKeyReadClock(LEDevice device, String password) {
        start(oneKey(device, password, 24), device);
    }

    public void oneKeySetClock(LEDevice device, String password, Date time) {
        PendingDeviceOperation operation = oneKey(device, password, 25);
        operation.setClockTime(time);
        start(operation, device);
    }

    public void oneKeyConfigWifiHeartBeat(LEDevice device, String password, int interval, int times) {
        PendingDeviceOperation operation = oneKey(device, password, 15);
        operation.setHeartBeatInterval(interval);
        operation.setHeartBeatTimes(times);
        start(operation, device);
    }

    public void oneKeyConfigServer(LEDevice device, String password, int port, int[] ip, String apn) {
        PendingDeviceOperation operation = oneKey(device, password, 32);
        operation.setServerPort(port);
        operation.setServerIp(ip);
        operation.setApnName(apn);
        start(operation, device);
    }

    public void oneKeyAddPaswdAndCardKey(LEDevice device, String password, int keyType, String userId, String key,
            int startTime, int endTime, int keyFlag) {
        PendingDeviceOperation operation = oneKey(device, password, 5);
        operation.setKeyType(keyType);
        operation.setUserId(userId);
        operation.setKeyValue(key);
        operation.setStartTime(startTime);
        operation.setEndTime(endTime);
        operation.setKeyFlag(keyFlag);
        start(operation, device);
    }

    public void oneKeyAddPaswdAndCardKeyExpire(LEDevice device, String password, int keyType, String userId,
            String key, Date expireDate) {
        PendingDeviceOperation operation = oneKey(device, password, 37);
        operation.setKeyType(keyType);
        operation.setUserId(userId);
        operation.setKeyValue(key);
        operation.setExpireDate(expireDate);
        start(operation, device);
    }

    /** Reads every key, page by page, with the password that the device carries. */
    public void oneKeyReadPaswdAndCardKey(LEDevice device) {
        start(oneKey(device, device.getDevicePsw(), 6), device);
    }

    public void oneKeyDeletePaswdAndCardKey(LEDevice device, String password, int index, String userId) {
        PendingDeviceOperation operation = oneKey(device, password, 7);
        operation.setKeyIndex(index);
        operation.setUserId(userId);
        start(operation, device);
    }

    public void oneKeyFlashAddKey(LEDevice device, String password, int index, List keys, List authDates) {
        PendingDeviceOperation operation = oneKey(device, password, 17);
        operation.setFlashIndex(index);
        operation.setFlashKeys(keys);
        operation.setFlashAuthList(authDates);
        start(operation, device);
    }

    public void oneKeyFlashDeleteKey(LEDevice device, String password, int index, String key) {
        PendingDeviceOperation operation = oneKey(device, password, 19);
        operation.setFlashIndex(index);
        operation.setFlashKey(key);
        start(operation, device);
    }

    public void oneKeyConfCommunityUnit(LEDevice device, String password, int unitStart, int unitEnd,
            String unitName) {
        PendingDeviceOperation operation = oneKey(device, password, 35);
        operation.setUnitStart(unitStart);
        operation.setUnitEnd(unitEnd);
        operation.setUnitName(unitName);
        start(operation, device);
    }

    public void oneKeyReadCommunityUnit(LEDevice device, String password) {
        start(oneKey(device, password, 36), device);
    }

    public void oneKeyDelCommunityUnit(LEDevice device, String password, int index) {
        PendingDeviceOperation operation = oneKey(device, password, 38);
        operation.setUnitIndex(index);
        start(operation, device);
    }

    public void oneKeyConfCommunityUnits(LEDevice device, String password, List units) {
        PendingDeviceOperation operation = oneKey(device, password, 39);
        operation.setUnitList(units);
        start(operation, device);
    }

    public void oneKeyReadLockRecord(LEDevice device, String password, int pageNo, int pageSize) {
        PendingDeviceOperation operation = oneKey(device, password, 40);
        operation.setPageNo(pageNo);
        operation.setPageSize(pageSize);
        start(operation, device);
    }

    public void oneKeyReadLockRecordPage(LEDevice device, String password, int pageNo) {
        PendingDeviceOperation operation = oneKey(device, password, 42);
        operation.setPageNo(pageNo);
        start(operation, device);
    }

    public void oneKeyDelLockRecord(LEDevice device, String password, int count) {
        PendingDeviceOperation operation = oneKey(device, password, 41);
        // The count travels as a one-element list, as the APN does in oneKeySetGPRSAPN.
        operation.setPendingInts(Collections.singletonList(count));
        start(operation, device);
    }

    public void oneKeyReadGPRSAPN(LEDevice device, String password) {
        start(oneKey(device, password, 43), device);
    }

    public void oneKeySetGPRSAPN(LEDevice device, String password, String apn) {
        PendingDeviceOperation operation = oneKey(device, password, 44);
        operation.setPendingStrings(Collections.singletonList(apn));
        start(operation, device);
    }

    @Override
    public void onEvent(String action, String value2, String value3) {
        // action selects the branch; any other action is ignored.
        if ("connDevice".equals(action)) {
            // The connection state as decimal text; a non-number throws NumberFormatException out
            // of onEvent.
            int state = Integer.parseInt(value3);
            // Read once before dispatch, so every callback for this event gets the same type.
            int type = deviceType();
            dispatch(cb -> {
                // 2 reports connected, 1 connecting and 0 disconnected; any other state calls
                // nothing.
                if (state == 2) {
                    cb.connectDeviceCallBack(0, type);
                } else if (state == 1) {
                    cb.connectingDeviceCallBack(0);
                } else if (state == 0) {
                    cb.disconnectDeviceCallBack(0, type);
                }
            });
        } else if ("serviceAction".equals(action)) {
            // status is passed on as the second argument, with 0 as the code.
            int status = Integer.parseInt(value3);
            dispatch(cb -> cb.servicefoundCallBack(0, status));
        } else if ("dataArrive".equals(action)) {
            // value2 carries the command code and value3 the reply frame.
            handleReply(value2, value3);
        }
    }

    /** The connected device's type, read as hex as the scanners read it. */
    private int deviceType() {
        // Example: type "01" gives 1 and "21" gives 33.
        try {
            return Integer.parseInt(connectedDevice.getDeviceType(), 16);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Calls the main callback first, then each listener whose flag is true, so an object set both
     * ways receives the event twice.
     */
    private void dispatch(Consumer<BlueLockPubCallBack> call) {
        if (callBack != null) {
            call.accept(callBack);
        }
        // ConcurrentHashMap iteration does not throw ConcurrentModificationException if a listener
        // is added or removed during a dispatch.
        for (Map.Entry<BlueLockPubCallBack, Boolean> entry : callBackMap.entrySet()) {
            if (entry.getValue()) {
                call.accept(entry.getKey());
            }
        }
    }

    /**
     * Parses one field as hex: "1F" gives 31. A missing index or a non-hex field throws out of
     * handleReply.
     */
    private static int hex(List fields, int index) {
        return Integer.parseInt((String) fields.get(index), 16);
    }

    /** Reports a reply whose only value is its result byte. */
    private void result(List fields, BiConsumer<BlueLockPubCallBack, Integer> call) {
        // Field 1 is always read as the result code.
        int code = hex(fields, 1);
        dispatch(cb -> call.accept(cb, code));
    }

    /** Reports an open or close reply; the values after the result byte follow the device type. */
    private void openClose(List fields, int type) {
        int code = hex(fields, 1);
        // subList needs at least two fields; with exactly two, ext is empty. The cast is needed
        // because the list is raw.
        String[] ext = (String[]) fields.subList(2, fields.size()).toArray(new String[0]);
        dispatch(cb -> cb.openCloseDeviceCallBack(code, type, ext));
    }

    /**
     * cmd must match exactly, so "1b" in lower case would fall through to the default.
     */
    private void handleReply(String cmd, String frame) {
        // A raw list filled by the PacketBuilder parser; some parsers return it, which lets the
        // call nest inside openClose or result.
        List f = new ArrayList();
        // Looked up before parsing, so replies that report a type use the connected device's.
        int type = deviceType();
        switch (cmd) {
            // These three codes share one state-reply parser.
            case "1B":
            case "1E":
            case "1F":
                openClose(PacketBuilder.parseStateReply(f, frame), type);
                break;
            case "22":
                openClose(PacketBuilder.parseOpenModeReply(f, frame), type);
                break;
            case "20":
            case "21":
                openClose(PacketBuilder.parseOpenSignReply(f, frame), type);
                break;
            case "1C":
                openClose(PacketBuilder.parseCloseReply(f, frame), type);
                break;
            case "15":
                // Here the type comes from field 2 of the reply rather than from the connected
                // device, and field 0 becomes the second argument.
                PacketBuilder.parseDeviceInfoReply(f, frame);
                dispatch(cb -> cb.readDeviceInfoCallBack(hex(f, 1), (String) f.get(0), hex(f, 2)));
                break;
            case "7A":
                // Field 3 is passed as the model and field 2 as the version.
                PacketBuilder.parseVersionReply(f, frame);
                dispatch(cb -> cb.readVerInfoCallBack(hex(f, 1), (String) f.get(3), (String) f.get(2), type));
                break;
            case "17":
                PacketBuilder.parseReadConfigReply(f, frame);
                // More than six fields means the reply carries a sixth value, so the six-value
                // callback is used.
                if (f.size() > 6) {
                    dispatch(cb -> cb.readDeviceConfigCallBack(hex(f, 1), hex(f, 2), hex(f, 3), hex(f, 4), hex(f, 5),
                            hex(f, 6)));
                } else {
                    dispatch(cb -> cb.readDeviceConfigCallBack(hex(f, 1), hex(f, 2), hex(f, 3), hex(f, 4), hex(f, 5)));
                }
                break;
            case "16":
                result(PacketBuilder.parseSetConfigReply(f, frame), BlueLockPubCallBack::setDeviceConfigCallBack);
                break;
            // An iBeacon UUID reply is reported through setDeviceConfigCallBack.
            case "7E":
                result(PacketBuilder.parseIbeaconUuidReply(f, frame), BlueLockPubCallBack::setDeviceConfigCallBack);
                break;
            case "18":
                result(PacketBuilder.parsePasswordReply(f, frame), BlueLockPubCallBack::modifyDevicePasswordCallBack);
                break;
            case "19":
                result(PacketBuilder.parseResultReply(f, frame), BlueLockPubCallBack::modifyDeviceNamCallBack);
                break;
            case "7F":
                result(PacketBuilder.parseDefaultDeviceReply(f, frame), BlueLockPubCallBack::setDefaultDeviceCallBack);
                break;
            case "0B":
                result(PacketBuilder.parseRegisterReply(f, frame), BlueLockPubCallBack::registeDeviceCallBack);
                break;
            case "7C":
                // The year field is an offset added to 2000.
                PacketBuilder.parseReadClockReply(f, frame);
                dispatch(cb -> cb.readClockCallBack(hex(f, 1), 2000 + hex(f, 2), hex(f, 3), hex(f, 4), hex(f, 5),
                        hex(f, 6), hex(f, 7)));
                break;
            case "7D":
                result(PacketBuilder.parseSetClockReply(f, frame), BlueLockPubCallBack::setClockCallBack);
                break;
            case "07":
                result(PacketBuilder.parseWifiHeartBeatReply(f, frame), BlueLockPubCallBack::configWifiHeartBeatCallBack);
                break;
            // Parsed like the state replies but reported as a server configuration result.
            case "1A":
                result(PacketBuilder.parseStateReply(f, frame), BlueLockPubCallBack::configServerCallBack);
                break;
            // Codes 02 and 23 both reach addPaswdAndCardKeyCallBack; 23 goes through the generic
            // result parser.
            case "02":
                result(PacketBuilder.parseAddKeyReply(f, frame), BlueLockPubCallBack::addPaswdAndCardKeyCallBack);
                break;
            case "23":
                result(PacketBuilder.parseResultReply(f, frame), BlueLockPubCallBack::addPaswdAndCardKeyCallBack);
                break;
            // Fields 1, 2 and 3 are hex numbers, field 4 is the key text, and field 5 is a hex
            // number again.
            case "30":
                PacketBuilder.parseReadKeyReply(f, frame);
                dispatch(cb -> cb.readPaswdAndCardKeyCallBack(hex(f, 1), hex(f, 2), hex(f, 3), (String) f.get(4),
                        hex(f, 5)));
                break;
            case "24":
                result(PacketBuilder.parseResultReply(f, frame), BlueLockPubCallBack::deletePaswdAndCardKeyCallBack);
                break;
            case "27":
                result(PacketBuilder.parseFlashAddKeyReply(f, frame), BlueLockPubCallBack::flashAddKeyCallBack);
                break;
            case "28":
                result(PacketBuilder.parseFlashDeleteKeyReply(f, frame), BlueLockPubCallBack::flashDeleteKeyCallBack);
                break;
            case "42":
                result(PacketBuilder.parseConfUnitReply(f, frame), BlueLockPubCallBack::confCommunityUnitCallBack);
                break;
            case "44":
                result(PacketBuilder.parseConfUnitsReply(f, frame), BlueLockPubCallBack::confCommunityUnitCallBack);
                break;
            case "41":
                PacketBuilder.parseReadUnitsReply(f, frame);
                List<Integer> units = new ArrayList<>();
                // Unit values start at field 5; fields 1 to 3 are the code, left and right, and
                // field 4 is skipped.
                for (int i = 5; i < f.size(); i++) {
                    units.add(hex(f, i));
                }
                dispatch(cb -> cb.readCommunityUnitCallBack(hex(f, 1), hex(f, 2), hex(f, 3), units));
                break;
            case "43":
                result(PacketBuilder.parseDeleteUnitReply(f, frame), BlueLockPubCallBack::delCommunityUnitCallBack);
                break;
            case "45":
            case "46":
                PacketBuilder.parseLockRecordsReply(f, frame);
                // Copied from field 4 on and kept as raw strings, so the list handed out does not
                // share f.
                List records = new ArrayList(f.subList(4, f.size()));
                dispatch(cb -> cb.readLockRecordCallBack(hex(f, 1), hex(f, 2), hex(f, 3), records));
                break;
            case "47":
                result(PacketBuilder.parseDeleteRecordsReply(f, frame), BlueLockPubCallBack::delLockRecordCallBack);
                break;
            case "52":
                PacketBuilder.parseReadApnReply(f, frame);
                // A reply with three or fewer fields gives an empty APN instead of failing.
                String apn = f.size() > 3 ? (String) f.get(3) : "";
                dispatch(cb -> cb.readGPRSAPNCallBack(hex(f, 1), apn));
                break;
            case "53":
                result(PacketBuilder.parseSetApnReply(f, frame), BlueLockPubCallBack::setGPRSAPNCallBack);
                break;
            // Unknown codes are only logged; no callback runs.
            default:
                PacketBuilder.logDebug("unknown reply: " + frame);
        }
    }

    /**
     * Frames are dropped silently while no service is bound.
     */
    private void send(String frame) {
        if (bluetoothService != null) {
            bluetoothService.sendCommand(frame);
        }
    }

    /** A text's byte count, then its bytes, as hex. */
    private static String text(String value) {
        // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII text counts
        // more bytes than characters.
        String hex = PacketBuilder.bytesToHex(value.getBytes());
        // Example: "Lock" is 8 hex digits, so the count written before them is 4.
        return PacketBuilder.toPaddedHex(hex.length() / 2, 2) + hex;
    }

    public void openDevice(LEDevice device, String lockId, String password) {
        send(PacketBuilder.buildOpenFrame(password, lockId));
    }

    public void openDevice(LEDevice device, String lockId, String password, int mode) {
        send(PacketBuilder.buildOpenModeFrame(password, lockId, mode));
    }

    /**
     * The user id goes in as given, followed by the name with its byte count.
     */
    public void openDeviceUserId(LEDevice device, String lockId, String password, String userId, String userName) {
        send(PacketBuilder.buildOpenUserFrame(password, lockId, userId + text(userName)));
    }

    /** Opens with the device's own id and password, for the user and signature given. */
    public void openDeviceExt(LEDevice device, String userId, String userSign) {
        send(PacketBuilder.buildOpenExtFrame(device.getDevicePsw(), device.getDeviceId(), userId + userSign));
    }

    /**
     * Neither a lock id nor a password reaches the frame builder here.
     */
    public void openLockWithUserSign(LEDevice device, String userSign, int signValue) {
        send(PacketBuilder.buildOpenSignFrame(userSign, signValue));
    }

    public void closeDevice(LEDevice device, String lockId, String password) {
        send(PacketBuilder.buildCloseFrame(password, lockId));
    }

    /**
     * Only the password is passed; readVerInfo below passes nothing at all.
     */
    public void readDeviceInfo(LEDevice device, String password) {
        send(PacketBuilder.buildReadDeviceInfoFrame(password));
    }

    public void readVerInfo(LEDevice device) {
        send(PacketBuilder.buildVersionFrame());
    }

    public void readDeviceConfig(LEDevice device, String lockId, String password) {
        send(PacketBuilder.buildReadConfigFrame(password, lockId));
    }

    public void setDeviceConfig(String lockId, String password, int configOne, int configTwo, int configThree,
            int configFour, int configFive) {
        send(PacketBuilder.buildSetConfigFrame(password, lockId, configOne, configTwo, configThree, configFour,
                configFive));
    }

    public void setDeviceConfig(LEDevice device, String lockId, String password, int configOne, int configTwo,
            int configThree, int configFour) {
        send(PacketBuilder.buildSetConfigFrame(password, lockId, configOne, configTwo, configThree, configFour));
    }

    public void readIbeaconConfig(LEDevice device, String lockId, String password) {
        send(PacketBuilder.buildReadIbeaconConfigFrame(password, lockId));
    }

    public void setIbeaconConfig(LEDevice device, String lockId, String password, int txPower, int interval,
            int major, int minor) {
        send(PacketBuilder.buildSetIbeaconConfigFrame(password, lockId, txPower, interval, major, minor));
    }

    public void setIbeaconUUID(LEDevice device, String lockId, String password, String uuid) {
        // A 36-character UUID loses its four hyphens and becomes 32 hex digits.
        send(PacketBuilder.buildIbeaconUuidFrame(password, lockId, uuid.replace("-", "")));
    }

    public void modifyDevicePassword(LEDevice device, String lockId, String password, String newPassword) {
        send(PacketBuilder.buildPasswordFrame(password, lockId, newPassword));
    }

    public void modifyDeviceName(LEDevice device, String lockId, String password, String newName) {
        send(PacketBuilder.buildNameFrame(password, lockId, newName));
    }

    public void setDefaultDevice(LEDevice device, String lockId, String password) {
        send(PacketBuilder.buildDefaultDeviceFrame(password, lockId));
    }

    public void registeDevice(LEDevice device, String lockId, String password, String code) {
        send(PacketBuilder.buildRegisterFrame(password, lockId, code));
    }

    public void readClock(LEDevice device, String lockId, String password) {
        send(PacketBuilder.buildReadClockFrame(password, lockId));
    }

    public void setClock(LEDevice device, String lockId, String password, int year, int month, int day, int hour,
            int minute, int second) {
        send(PacketBuilder.buildSetClockFrame(password, lockId, year, month, day, hour, minute, second));
    }

    public void configWifiHeartBeat(LEDevice device, String lockId, String password, int interval, int times) {
        send(PacketBuilder.buildWifiHeartBeatFrame(password, lockId, interval, times));
    }

    public void configServer(LEDevice device, String lockId, String password, int port, int ip0, int ip1, int ip2,
            int ip3, String apn) {
        // The port is formatted to width 4 and each IP part to width 2, then the APN follows with
        // its byte count.
        send(PacketBuilder.buildServerFrame(password, lockId, PacketBuilder.toPaddedHex(port, 4)
                + PacketBuilder.toPaddedHex(ip0, 2) + PacketBuilder.toPaddedHex(ip1, 2)
                + PacketBuilder.toPaddedHex(ip2, 2) + PacketBuilder.toPaddedHex(ip3, 2) + text(apn)));
    }

    /** The key is 8 hex digits; start, end and flag follow it in the frame, the user id's text ends it. */
    public void addPaswdAndCardKey(LEDevice device, String lockId, String password, int keyType, String userId,
            String key, int startTime, int endTime, int keyFlag) {
        // startTime and endTime go in at width 8 and keyFlag at width 2, all after the key;
        // keyType and userId are passed separately.
        send(PacketBuilder.buildAddKeyFrame(password, lockId, key + PacketBuilder.toPaddedHex(startTime, 8)
                + PacketBuilder.toPaddedHex(endTime, 8) + PacketBuilder.toPaddedHex(keyFlag, 2), keyType, userId));
    }

    /** The key and the user id are 8 hex digits each. */
    public void addPaswdAndCardKeyExpire(String lockId, String password, int keyType, String userId, String key,
            Date expireDate) {
        // Unlike addPaswdAndCardKey, no LEDevice is taken, and the expiry Date goes to the builder
        // as it is.
        send(PacketBuilder.buildAddKeyExpireFrame(password, lockId, keyType, key, userId, expireDate));
    }

    public void readPaswdAndCardKey(LEDevice device, String lockId, String password, int index) {
        send(PacketBuilder.buildReadKeyFrame(password, lockId, index));
    }

    public void deletePaswdAndCardKey(LEDevice device, String lockId, String password, int index, String userId) {
        send(PacketBuilder.buildDeleteKeyFrame(password, lockId, index, userId));
    }

    /** keys holds 8-hex-digit keys, authDates the Date up to which each is valid. */
    public void flashAddKey(LEDevice device, String lockId, String password, int index, List keys, List authDates) {
        send(PacketBuilder.buildFlashAddKeyFrame(password, lockId, index, keys, authDates));
    }

    public void flashDeleteKey(LEDevice device, String lockId, String password, int index, String key) {
        send(PacketBuilder.buildFlashDeleteKeyFrame(password, lockId, index, key));
    }

    public void confCommunityUnit(String lockId, String password, int unitStart, int unitEnd, String unitName) {
        // The unit name gets its byte count as in openDeviceUserId; the start and end go in as
        // ints.
        send(PacketBuilder.buildConfUnitFrame(password, lockId, unitStart, unitEnd, text(unitName)));
    }

    public void readCommunityUnit(String lockId, String password) {
        send(PacketBuilder.buildReadUnitsFrame(password, lockId));
    }

    public void delCommunityUnit(String lockId, String password, int index) {
        send(PacketBuilder.buildDeleteUnitFrame(password, lockId, index));
    }

    public void confCommunityUnits(String lockId, String password, List units) {
        send(PacketBuilder.buildConfUnitsFrame(password, lockId, units));
    }

    public void readLockRecord(String lockId, String password, int pageNo, int pageSize) {
        send(PacketBuilder.buildReadRecordsFrame(password, lockId, pageNo, pageSize));
    }

    public void readLockRecordPage(String lockId, String password, int pageNo) {
        send(PacketBuilder.buildReadRecordPageFrame(password, lockId, pageNo));
    }

    public void delLockRecord(String lockId, String password, int count) {
        // count is passed straight through; the one-key form wraps it in a list instead.
        send(PacketBuilder.buildDeleteRecordsFrame(password, lockId, count));
    }

    public void readGPRSAPN(String lockId, String password) {
        send(PacketBuilder.buildReadApnFrame(password, lockId));
    }

    public void setGPRSAPN(String lockId, String password, String apn) {
        // The APN goes to the builder as plain text, without the byte count that configServer
        // adds.
        send(PacketBuilder.buildSetApnFrame(password, lockId, apn));
    }
}
