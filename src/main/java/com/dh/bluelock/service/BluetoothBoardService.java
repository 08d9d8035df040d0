/*
 * Keeps one Bluetooth LE GATT link to a board open from an Android bound service. It sends hex
 * command strings over that link and reports connection changes, service readiness and replies to
 * a single BlueLockCallBack. Callers run initBluetooth first, because connect returns false while
 * bluetoothAdapter is null, then connect, setCallback and sendCommand. GattCallbackHandler writes
 * the package-private state fields from Bluetooth callbacks. internalHandler (BoardMessageHandler)
 * does the delayed writes, discovery retries and resends, and replyHandler (BoardEventHandler)
 * turns message codes into handleEvent calls, where a reply (code 3) cancels the resend timer
 * armed for the last command.
 */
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
import android.content.Context;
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
     * Holds the command awaiting a reply; sendCommand clears it before adding, so after a send it
     * has one entry, and code 13 in BoardMessageHandler resends and empties it.
     */
    List pendingCommands;
    Handler replyHandler;
    FrameAssembler frameAssembler;
    BluetoothManager bluetoothManager;
    BluetoothGatt bluetoothGatt;
    private BlueLockCallBack boardCallback;
     /**
      * Set when the link reaches STATE_CONNECTED and used only to log how long discovery took.
      */
     long connectStartTime;
    String deviceAddress;
    private final IBinder binder = new BluetoothBinder(this);
    /**
     * Holds a BluetoothProfile state (0 disconnected, 1 connecting, 2 connected); connect sets 1
     * and GattCallbackHandler stores each new state.
     */
    int connectionState = 0;
    /**
     * Counts automatic reconnects after a disconnect; reset by a connect to a new device or by a
     * successful discovery.
     */
    int retryCount = 0;
    boolean servicesDiscovered = false;
    /**
     * Reconnects are tried at retryCount 0, 1 and 2, so at most three in a row.
     */
    static final int MAX_RETRY_COUNT = 3;

    private final BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

    /**
     * Counts discoverServices calls since the last STATE_CONNECTED; from the third call on, the
     * GATT cache is refreshed each time.
     */
    int discoverRetryCount;

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // The handlers are created here, so connect and sendCommand depend on onCreate having run.
        pendingCommands = new ArrayList();
        internalHandler = new BoardMessageHandler(this);
        replyHandler = new BoardEventHandler(this);
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    final void refreshGattCache() {
        // Any failure is printed and swallowed, including a null bluetoothGatt, which throws
        // inside the try, so callers go on as if the refresh happened.
        BluetoothGatt bluetoothGatt = this.bluetoothGatt;
        try {
            Method refresh = bluetoothGatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(bluetoothGatt);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the characteristics, enables notifications and reports readiness. While something
     * is missing it arms a 2-second code 12 timer and starts discovery again, so it is called
     * repeatedly until both fields are set.
     */
    final void setupCharacteristics() {
        if (this.writeCharacteristic != null && this.notifyCharacteristic != null) {
            return;
        }
        if (this.bluetoothGatt == null) {
            return;
        }
        BluetoothGattService gattService = this.bluetoothGatt.getService(SERVICE_UUID);
        if (gattService != null) {
            // Both fields look up CHARACTERISTIC_UUID, so writes and notifications use the same
            // characteristic.
            writeCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_UUID);
            notifyCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_UUID);
            if ((this.writeCharacteristic == null) || (this.notifyCharacteristic == null)) {
                if (this.bluetoothGatt != null) {
                    // Removing before sending keeps a single discovery timer pending.
                    internalHandler.removeMessages(12);
                    internalHandler.sendEmptyMessageDelayed(12, 2000L);
                    discoverServicesWithRetry();
                    return;
                }
            }
            if (notifyCharacteristic != null) {
                long now = System.currentTimeMillis();
                PacketBuilder.logDebug("discover spent time: " + (now - this.connectStartTime));
                // enable notifications and write the client configuration descriptor
                BluetoothGattCharacteristic characteristic = notifyCharacteristic;
                if (bluetoothAdapter != null && bluetoothGatt != null) {
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                    // notifyCharacteristic was looked up by CHARACTERISTIC_UUID, so the second
                    // branch is the one that writes the client configuration descriptor.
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
            // Writes are not acknowledged by the peripheral.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Code 4 with "1" reaches handleEvent 20 ms later and goes to the callback as
            // "serviceAction".
            Message message = new Message();
            message.what = 4;
            message.obj = "1";
            replyHandler.sendMessageDelayed(message, 20L);
            PacketBuilder.logDebug("service found.");
        }
        // Characteristics are still null here only when SERVICE_UUID was not found; discovery is
        // then retried under the same 2-second timer.
        if (writeCharacteristic != null && this.notifyCharacteristic != null || bluetoothGatt == null) {
            return;
        }
        internalHandler.removeMessages(12);
        internalHandler.sendEmptyMessageDelayed(12, 2000L);
        bluetoothGatt.discoverServices();
    }

    /**
     * A connected link still returns false while discovery runs.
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
        // Unbinding ends the connection, so the next connect builds a new one.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Returns false only when no manager or adapter exists; a disabled adapter prompts the user
     * but still returns true.
     */
    public final boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A new task is required to start an activity from a Service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return true;
    }

    public final boolean connect(String address) {
        // Every connect discards the waiting command, including the automatic retries from
        // GattCallbackHandler.
        pendingCommands.clear();
        PacketBuilder.logDebug("*********connect new Addr: " + address + " oldAddr: " + deviceAddress);
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // The same address with a live link reuses the existing BluetoothGatt and leaves
        // retryCount as it is, which lets the disconnect retries count up.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = 1;
                return true;
            }
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        retryCount = 0;
        servicesDiscovered = false;
        // A link to another device is closed first, and the new device's characteristics are
        // resolved anew.
        writeCharacteristic = null;
        notifyCharacteristic = null;
        closeGatt();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // Set after closeGatt, which clears deviceAddress, so the new address is kept.
        deviceAddress = address;
        connectionState = 1;
        return true;
    }

    public final void disconnect() {
        // Only the link is dropped here; closing happens in the disconnect callback once
        // retryCount blocks a reconnect.
        try {
            PacketBuilder.logDebug("*********disconnect addr: " + deviceAddress);
            if (this.bluetoothAdapter == null) {
                return;
            }
            // MAX_RETRY_COUNT makes the disconnect callback close the connection instead of
            // reconnecting.
            retryCount = MAX_RETRY_COUNT;
            PacketBuilder.logDebug("start mBluetoothGatt disconnect ");
            if (this.bluetoothGatt == null) {
                return;
            }
            this.bluetoothGatt.disconnect();
        } catch (Exception e) {
        }
    }

    public final void closeGatt() {
        PacketBuilder.logDebug("*********call close method");
        if (this.bluetoothGatt == null) {
            return;
        }
        PacketBuilder.logDebug("*********close addr: " + this.bluetoothGatt.getDevice().getAddress());
        // With the address cleared, the next connect takes the new-connection path; sendCommand's
        // connect(deviceAddress) gets null and returns false.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public final int getConnectionState() {
        return this.connectionState;
    }

    /**
     * Calls 3, 4 and later since the last connect also refresh the cache right after starting
     * discovery.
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
        // When not connected the command is not queued; a connect to the stored address is
        // attempted and the caller must send again.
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
        // The first 6 hex characters stay, formatPayload pads the rest, the third header byte
        // becomes the padded length in bytes, and the last padded byte becomes a checksum over
        // length and payload. Example: 32 padded characters give length 16 and a frame of 6 + 30
        // characters plus the checksum. All after the first 6 characters is then encrypted and
        // appended as hex.
        if (Constants.NEED_ENCRYPT_OR_DECRYPT) {
            String head = cmdStr.substring(0, 6);

            String payload = cmdStr.substring(6, cmdStr.length());

            String paddedPayload = CryptoUtils.formatPayload(payload);
            String lengthHex = PacketBuilder.toPaddedHex(paddedPayload.length() / 2, 2);
            String newHead = head.substring(0, 4) + lengthHex;
            String checksum = PacketBuilder.calculateChecksum(lengthHex + paddedPayload.substring(0, paddedPayload.length() - 2));
            String frame = newHead + paddedPayload.substring(0, paddedPayload.length() - 2) + checksum;
            String clearPart = frame.substring(0, 6);
            String encryptedPart = frame.substring(6, frame.length());
            byte[] cipherText = CryptoUtils.encrypt(encryptedPart);
            cmdStr = clearPart + PacketBuilder.bytesToHex(cipherText);
        }
        pendingCommands.clear();
        pendingCommands.add(cmdStr);
        // Unless a reply clears it first, code 13 writes this command again after 2 s, or after 4
        // s for "22" and "26".
        internalHandler.removeMessages(13);
        int delay = 2000;
        if ((cmdStr.equals("22")) || (cmdStr.equals("26"))) {
            delay = 4000;
        }
        internalHandler.sendEmptyMessageDelayed(13, delay);
        // Nothing is written now, but the resend timer still fires later.
        if (writeCharacteristic == null) {
            return;
        }
        delay = 10;
        try {
            // A device name whose first two characters parse to 0 delays the write to 1500 ms;
            // other numbers, or a parse failure, keep 10 ms.
            int ver = Integer.parseInt(bluetoothGatt.getDevice().getName().substring(0, 2));
            if (ver == 0) {
                delay = 1500;
            }
        } catch (Exception e) {

        }
        Message message;
        // 40 hex characters are 20 bytes; longer commands go as the first 20 bytes and then the
        // whole remainder 10 ms later.
        if (cmdStr.length() <= 40) {
            message = internalHandler.obtainMessage(5);
            message.obj = cmdStr;
            internalHandler.sendMessageDelayed(message, delay);
            return;
        }
        // longer commands are sent in two packets
        String firstPart = cmdStr.substring(0, 40);
        String secondPart = cmdStr.substring(40, cmdStr.length());

        message = new Message();
        message.what = 5;
        message.obj = firstPart;
        internalHandler.sendMessageDelayed(message, delay);
        message = new Message();
        message.what = 5;
        message.obj = secondPart;
        internalHandler.sendMessageDelayed(message, delay + 10);
    }

    /**
     * Called on a reply and after a resend, so a command is resent at most once.
     */
    final void clearPendingCommands() {
        pendingCommands.clear();
        internalHandler.removeMessages(13);
    }

    /**
     * Code 3 is a reply frame, 4 is service readiness and 1 is a connection state; other codes
     * reach no callback.
     */
    public final void handleEvent(int event, String value) {
        switch (event) {
            case 3:
                clearPendingCommands();
                notifyCallback("dataArrive", PacketBuilder.getCommandCode(value), value);
                return;
            case 4:
                notifyCallback("serviceAction", null, value);
                return;
            case 1:
                // The state number from GattCallbackHandler is passed on as text.
                int st = Integer.parseInt(value);
                notifyCallback("connDevice", null, st + "");
                return;
            case 2:
                break;
        }
    }

    /**
     * Callback exceptions are swallowed and do not reach the handler's message loop; with no
     * callback, events are dropped.
     */
    private void notifyCallback(String action, String value2, String value3) {
        BlueLockCallBack callback;
        if ((callback = this.boardCallback) != null) {
            try {
                callback.onEvent(action, value2, value3);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * One listener is kept; a later call replaces it and null stops delivery.
     */
    public final void setCallback(BlueLockCallBack callback) {
        this.boardCallback = callback;
    }
}
