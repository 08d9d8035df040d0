package com.dh.bluelock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;

import com.dh.bluelock.scan.BaseScanner;
import com.dh.bluelock.service.BluetoothBoardService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * STAND-IN for the host's part that Robolectric leaves out: a fresh app process (the library's
 * singletons cleared), Bluetooth switched on, BluetoothBoardService's binder handed to bindService,
 * and advertisements put where the LE scanner finds them.
 */
public final class LockHost {

    private LockHost() {
    }

    /**
     * Starts the host as a new process would find it, and returns its Bluetooth adapter, switched on.
     */
    public static BluetoothAdapter start() throws ReflectiveOperationException {
        clear(BaseScanner.class, "instance");
        clear(Class.forName("com.dh.bluelock.pub.BlueLockPub"), "instance");
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent intent = new Intent(app, BluetoothBoardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothBoardService.class),
                Robolectric.setupService(BluetoothBoardService.class).onBind(intent));
        return adapter;
    }

    /**
     * Puts a device with this address and advertised name in the results of the next LE scan.
     */
    public static BluetoothDevice advertise(BluetoothAdapter adapter, String address, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0L));
        return device;
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
