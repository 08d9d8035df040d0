package com.dh.bluelock.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dh.bluelock.callback.BlueLockCallBack;
import com.dh.bluelock.object.FrameAssembler;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.CryptoUtils;
import com.dh.bluelock.util.GattUuids;
import com.dh.bluelock.util.PacketBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Android service that owns one GATT connection. Outgoing packets and timers run through
 * internalHandler (what 5 writes a packet, 12 retries discovery, 13 resends). GATT events are
 * posted to replyHandler, which forwards them to handleEvent.
 */
public class BluetoothBoardService extends Service {
    public static final UUID AUX_UUID = UUID.fromString(GattUuids.AUX_CHARACTERISTIC);
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString(GattUuids.CHARACTERISTIC);
    public static final UUID HEART_RATE_UUID = UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT);
    public static final UUID SERVICE_UUID = UUID.fromString(GattUuids.SERVICE);
    private static final String TAG = BluetoothBoardService.class.getSimpleName();
    BluetoothAdapter bluetoothAdapter;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    Handler internalHandler;
    /**
     * Holds at most one command, because sendCommand clears it before adding. If no data event
     * clears it first, message 13 resends it.
     */
    List pendingCommands;
    Handler replyHandler;
    FrameAssembler frameAssembler;
    BluetoothManager bluetoothManager;
    BluetoothGatt bluetoothGatt;
    private BlueLockCallBack boardCallback;
     long connectStartTime;
    String deviceAddress;
    private final IBinder binder = new BluetoothBinder(this);
    /**
     * Mirrors the BluetoothProfile state values: 0 disconnected, 1 connecting, 2 connected.
     * connect() sets 1 before any callback arrives.
     */
    int connectionState = 0;
    /**
     * Counts reconnects after a drop that came before service discovery. disconnect() sets it to 3
     * so the callback's "< 3" test skips the automatic reconnect.
     */
    int retryCount = 0;
    boolean servicesDiscovered = false;
    private final int MAX_RETRY_COUNT = 3;

    private final BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

    /**
     * Reset to 0 on every connection. Once it passes 2, each discovery attempt also refreshes the
     * cache.
     */
    int discoverRetryCount;

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        pendingCommands = new ArrayList();
        internalHandler = new BoardMessageHandler(this);
        replyHandler = new BoardEventHandler(this);
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    final void refreshGattCache() {
        // Every failure is only printed, so callers carry on. A null gatt ends up in the last
        // catch, and the boolean result is discarded.
        BluetoothGatt bluetoothGatt = this.bluetoothGatt;
        try {
            Method localMethod = bluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                ((Boolean) localMethod.invoke(bluetoothGatt)).booleanValue();
            }
        } catch (NoSuchMethodException localNoSuchMethodException) {
            localNoSuchMethodException.printStackTrace();
        } catch (IllegalAccessException localIllegalAccessException) {
            localIllegalAccessException.printStackTrace();
        } catch (IllegalArgumentException localIllegalArgumentException) {
            localIllegalArgumentException.printStackTrace();
        } catch (InvocationTargetException localInvocationTargetException) {
            localInvocationTargetException.printStackTrace();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Does nothing when both characteristics are already cached or no gatt exists. If the service
     * is missing or incomplete, it arms the discovery watchdog (message 12, 2 s) and starts
     * discovery again.
     */
    final void setupCharacteristics() {
        if (this.writeCharacteristic != null && this.notifyCharacteristic != null) {
            return;
        }
        if (this.bluetoothGatt == null) {
            return;
        }
        BluetoothGattService localBluetoothGattService = this.bluetoothGatt.getService(SERVICE_UUID);
        if (localBluetoothGattService != null) {
            // Both fields resolve to the same UUID, so one characteristic is used both to write
            // and to receive notifications.
            writeCharacteristic = localBluetoothGattService.getCharacteristic(CHARACTERISTIC_UUID);
            notifyCharacteristic = localBluetoothGattService.getCharacteristic(CHARACTERISTIC_UUID);
            if ((this.writeCharacteristic == null) || (this.notifyCharacteristic == null)) {
                if (this.bluetoothGatt != null) {
                    // Removing first keeps at most one watchdog pending, however often this path
                    // runs.
                    internalHandler.removeMessages(12);
                    internalHandler.sendEmptyMessageDelayed(12, 2000L);
                    discoverServicesWithRetry();
                    Message Msg_Conn = new Message();
                    Msg_Conn.what = 4;
                    Msg_Conn.obj = "0";
                    return;
                }
            }
            if (notifyCharacteristic != null) {
                long l2 = System.currentTimeMillis();
                PacketBuilder.logDebug("discover spent time: " + (l2 - this.connectStartTime));
                // enable notifications and write the client configuration descriptor
                BluetoothGattCharacteristic characteristic = notifyCharacteristic;
                if (bluetoothAdapter != null && bluetoothGatt != null) {
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                    if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                    }
                    if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }
            // 1 is WRITE_TYPE_NO_RESPONSE, so writes are not acknowledged by the peripheral.
            writeCharacteristic.setWriteType(1);
            Message Msg_Conn = new Message();
            Msg_Conn.what = 4;
            Msg_Conn.obj = "1";
            // Reaches listeners as a "serviceAction" event with value "1".
            replyHandler.sendMessageDelayed(Msg_Conn, 20L);
            PacketBuilder.logDebug("service found.");
        }
        // Reached only when the service itself was not found. Discovery is retried under the same
        // 2 s watchdog.
        if (writeCharacteristic != null && this.notifyCharacteristic != null || bluetoothGatt == null) {
            return;
        }
        internalHandler.removeMessages(12);
        internalHandler.sendEmptyMessageDelayed(12, 2000L);
        bluetoothGatt.discoverServices();
    }

    /**
     * True only once a connection exists and both characteristics have been resolved.
     */
    public final boolean isReady() {
        return this.bluetoothGatt != null && writeCharacteristic != null && notifyCharacteristic != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The connection lives only while a client is bound; unbinding closes it.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Returns false only when there is no manager or adapter. A disabled adapter triggers an
     * enable request but still returns true.
     */
    public final boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required to start an activity from a
            // Service context.
            intent.addFlags(268435456);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Drops any command waiting for resend.
     */
    public final boolean connect(String device_addr) {
        pendingCommands.clear();
        PacketBuilder.logDebug("*********connect new Addr: " + device_addr + " oldAddr: " + deviceAddress);
        if (bluetoothAdapter == null || device_addr == null) {
            return false;
        }
        // For the same address, the existing GATT object is reused through gatt.connect(). No new
        // object is created, and the retry counters are left as they are.
        if (deviceAddress != null && device_addr.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = 1;
                return true;
            }
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(device_addr);
        if (device == null) {
            return false;
        }
        // A fresh connection starts with zero reconnect attempts and no discovered services.
        retryCount = 0;
        servicesDiscovered = false;
        // A link to another device is closed first, and the new device's characteristics are
        // resolved anew.
        writeCharacteristic = null;
        notifyCharacteristic = null;
        closeGatt();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        deviceAddress = device_addr;
        connectionState = 1;
        return true;
    }

    public final void disconnect() {
        try {
            PacketBuilder.logDebug("*********disconnect addr: " + deviceAddress);
            if (this.bluetoothAdapter == null) {
                return;
            }
            // Setting 3 makes the disconnect callback close the connection instead of
            // reconnecting.
            retryCount = 3;
            PacketBuilder.logDebug("start mBluetoothGatt disconnect ");
            if (this.bluetoothGatt == null) {
                return;
            }
            this.bluetoothGatt.disconnect();
        } catch (Exception localException) {
        }
    }

    public final void closeGatt() {
        PacketBuilder.logDebug("*********call close method");
        if (this.bluetoothGatt == null) {
            return;
        }
        PacketBuilder.logDebug("*********close addr: " + this.bluetoothGatt.getDevice().getAddress());
        // Clearing the address forces the next connect() to create a new GATT object.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public final int getConnectionState() {
        return this.connectionState;
    }

    /**
     * Each call counts one attempt; from the third attempt on, the cached services are refreshed
     * as well.
     */
    final void discoverServicesWithRetry() {
        if (this.bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.discoverServices();
        ++discoverRetryCount;
        if (discoverRetryCount > 2) {
            refreshGattCache();
        }
    }

    public final void sendCommand(String cmdStr) {
        PacketBuilder.logDebug("send org cmd: " + cmdStr);
        String localObject1 = null;
        // While not connected, the command is dropped and a reconnect to the last address is
        // started instead. A null address makes connect() return false.
        if (2 != connectionState) {
            connect(this.deviceAddress);
            return;
        }
        if (writeCharacteristic == null) {
            setupCharacteristics();
        }
        if (writeCharacteristic == null) {
            bluetoothGatt.discoverServices();
        }
        // Keeps the first 6 hex characters (3 bytes) in clear and encrypts the rest. cmdStr must
        // therefore be at least 6 characters long.
        if (Constants.NEED_ENCRYPT_OR_DECRYPT) {
            String str1 = cmdStr.substring(0, 6);

            String str2 = cmdStr.substring(6, cmdStr.length());

            String str3 = CryptoUtils.formatPayload(str2);
            // Byte count of the formatted payload: hex length / 2, e.g. 32 hex characters give 16
            // bytes.
            String str4 = PacketBuilder.toPaddedHex(str3.length() / 2, 2);
            String str5 = str1.substring(0, 4) + str4;
            // The checksum covers the length field plus the payload minus its last byte, and takes
            // the place of that byte in the frame.
            String str6 = PacketBuilder.calculateChecksum(str4 + str3.substring(0, -2 + str3.length()));
            String str7 = str5 + str3.substring(0, -2 + str3.length()) + str6;
            String str8 = str7.substring(0, 6);
            String str9 = str7.substring(6, str7.length());
            byte[] arrayOfByte2 = CryptoUtils.encrypt(str9);
            cmdStr = str8 + PacketBuilder.bytesToHex(arrayOfByte2);
        }
        pendingCommands.clear();
        pendingCommands.add(cmdStr);
        internalHandler.removeMessages(13);
        // The resend timer fires after 2 s, or 4 s for commands that are exactly "22" or "26".
        int index = 2000;
        if ((cmdStr.equals("22")) || (cmdStr.equals("26"))) {
            index = 4000;
        }
        internalHandler.sendEmptyMessageDelayed(13, index);
        // Without a characteristic, only the resend timer is armed. Message 13 will try to send
        // the command later.
        if (writeCharacteristic == null) {
            return;
        }
        index = 10;
        try {
            // Names whose first two characters parse to 0 get a 1500 ms send delay. Names that do
            // not start with two digits keep 10 ms.
            int ver = Integer.parseInt(bluetoothGatt.getDevice().getName().substring(0, 2));
            if (ver == 0) {
                index = 1500;
            }
        } catch (Exception localException) {

        }
        Message Msg_Pak;
        // 40 hex characters are 20 bytes, the payload of a default 23-byte ATT MTU.
        if (cmdStr.length() <= 40) {
            Msg_Pak = internalHandler.obtainMessage(5);
            Msg_Pak.obj = cmdStr;
            internalHandler.sendMessageDelayed(Msg_Pak, index);
            return;
        }
        // longer commands are sent in two packets
        String str2 = cmdStr.substring(0, 40);
        localObject1 = cmdStr.substring(40, cmdStr.length());

        Msg_Pak = new Message();
        Msg_Pak.what = 5;
        Msg_Pak.obj = str2;
        internalHandler.sendMessageDelayed(Msg_Pak, index);
        Msg_Pak = new Message();
        Msg_Pak.what = 5;
        Msg_Pak.obj = localObject1;
        // The second part goes 10 ms after the first so that the two packets keep their order.
        internalHandler.sendMessageDelayed(Msg_Pak, index + 5 + 5);
    }

    /**
     * Also cancels the resend timer, so a command is resent at most once.
     */
    final void clearPendingCommands() {
        pendingCommands.clear();
        internalHandler.removeMessages(13);
    }

    /**
     * Event codes: 1 connection state, 2 services discovered (ignored), 3 received data, 4 service
     * status. Received data clears the pending command so it is not resent.
     */
    public final void handleEvent(int paramInt, String paramString) {
        switch (paramInt) {
            case 3:
                clearPendingCommands();
                notifyCallback("dataArrive", PacketBuilder.getCommandCode(paramString), paramString);
                return;
            case 4:
                notifyCallback("serviceAction", null, paramString);
                return;
            case 1:
                // The value comes from connectionState, so it is always an integer string.
                int st = Integer.parseInt(paramString);
                notifyCallback("connDevice", null, st + "");
                return;
            case 2:
                break;
        }
    }

    /**
     * Events are dropped when no callback is set. Exceptions from the callback are swallowed so
     * the handler keeps running.
     */
    private void notifyCallback(String paramString1, String paramString2, String paramString3) {
        BlueLockCallBack localICallback;
        if ((localICallback = this.boardCallback) != null) {
            try {
                localICallback.onEvent(paramString1, paramString2, paramString3);
                return;
            } catch (Exception localObject) {
                return;
            }
        }
    }

    public final void setCallback(BlueLockCallBack callback) {
        this.boardCallback = callback;
    }
}
