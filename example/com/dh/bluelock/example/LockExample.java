/*
 * Runs the public API from start to finish under Robolectric. It gets an adapter from LockHost and
 * advertises two locks and one other device on it. It then scans and drives connect, each lock
 * operation and disconnect on whichever device the scan reported last. Work that the library posts
 * to the main looper runs only when waitFor idles it, so each call is followed by a wait long
 * enough for its replies. Printer is the only callback, and its scan handler writes the shared
 * field found, which the test reads once the scan is over.
 */
package com.dh.bluelock.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;
import com.dh.bluelock.stub.FakeLock;
import com.dh.bluelock.stub.LockHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * What an app does, against the stand-in locks: scan, connect, open, read info and version, add a
 * key and read the keys back, read the clock, close, disconnect. Prints every callback it receives.
 * Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {
    /**
     * Both locks are advertised with this password, and every operation below passes it, so it
     * works on whichever lock the scan leaves in found.
     */
    private static final String PASSWORD = "12345678";
    /**
     * Written by Printer on each scan result and null until the first one, so the test reads it
     * only after the scan wait.
     */
    private LEDevice found;

    /**
     * Advances the main looper's clock by millis and runs each task that falls due in that time,
     * delayed messages included.
     */
    private static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = LockHost.start();
        new FakeLock("00:11:22:33:44:01", "01", "12345678", "Lock", PASSWORD).advertise(adapter, -52);
        new FakeLock("00:11:22:33:44:02", "21", "87654321", "Gate", PASSWORD).advertise(adapter, -67);
        // A device advertised without FakeLock, so the scan sees something besides the two locks.
        LockHost.advertise(adapter, "00:11:22:33:44:03", "Phone", -80);

        // The first getInstance binds the service; setting Printer straight after means the
        // onBleInit that follows the bind reaches it.
        BlueLockPub pub = BlueLockPub.getInstance(RuntimeEnvironment.getApplication());
        pub.setResultCallBack(new Printer());
        // Lets the bind that getInstance started finish before scanning.
        waitFor(100);
        pub.scanDevice(2000, false);
        // Waits just past the 2000 ms scan period passed above, so the scan is over before found
        // is read.
        waitFor(2100);

        // Throws NullPointerException if the scan reported nothing; otherwise the device's own id
        // serves as the lock id for every step.
        String id = found.getDeviceId();
        pub.connectDevice(found);
        waitFor(200);
        // Run strictly in order, each after the previous one's replies have had 200 ms to arrive:
        // open first, then reads and key steps, then close and disconnect.
        Runnable[] steps = {
            () -> pub.openDevice(found, id, PASSWORD),
            () -> pub.readDeviceInfo(found, PASSWORD),
            () -> pub.readVerInfo(found),
            () -> pub.addPaswdAndCardKey(found, id, PASSWORD, 1, "00000001", "00246810", 0, 0, 0),
            () -> pub.readPaswdAndCardKey(found, id, PASSWORD, 0),
            () -> pub.readClock(found, id, PASSWORD),
            () -> pub.closeDevice(found, id, PASSWORD),
            () -> pub.disconnectDevice(found),
        };
        for (Runnable step : steps) {
            step.run();
            waitFor(200);
        }
        // Unbinds and clears the singleton, so another test calling getInstance starts anew.
        pub.releaseBluetooth();
    }

    /**
     * An inner class rather than a static one, so that scanDeviceCallBack can set the test's found
     * field.
     */
    private class Printer extends BlueLockPubCallBackBase {
        @Override
        public void onBleInit(int code) {
            System.out.println("onBleInit code=" + code);
        }

        @Override
        public void scanDeviceCallBack(LEDevice device, int code, int rssi) {
            System.out.println("scanDeviceCallBack type=" + device.getDeviceType() + " id=" + device.getDeviceId()
                    + " name=" + device.getDeviceName() + " rssi=" + rssi);
            // Each result overwrites the last, so found ends as the final device reported.
            found = device;
        }

        @Override
        public void scanDeviceEndCallBack(int code) {
            System.out.println("scanDeviceEndCallBack code=" + code);
        }

        @Override
        public void connectDeviceCallBack(int code, int deviceType) {
            System.out.println("connectDeviceCallBack code=" + code + " type=" + deviceType);
        }

        @Override
        public void servicefoundCallBack(int code, int status) {
            System.out.println("servicefoundCallBack code=" + code + " status=" + status);
        }

        @Override
        public void openCloseDeviceCallBack(int code, int deviceType, String... ext) {
            // ext may be empty, which prints nothing after ext=.
            System.out.println("openCloseDeviceCallBack code=" + code + " type=" + deviceType + " ext="
                    + String.join(",", ext));
        }

        @Override
        public void readDeviceInfoCallBack(int code, String lockId, int deviceType) {
            System.out.println("readDeviceInfoCallBack code=" + code + " id=" + lockId + " type=" + deviceType);
        }

        @Override
        public void readVerInfoCallBack(int code, String model, String version, int deviceType) {
            System.out.println("readVerInfoCallBack code=" + code + " model=" + model + " version=" + version);
        }

        @Override
        public void addPaswdAndCardKeyCallBack(int code) {
            System.out.println("addPaswdAndCardKeyCallBack code=" + code);
        }

        @Override
        public void readPaswdAndCardKeyCallBack(int code, int total, int index, String key, int keyType) {
            System.out.println("readPaswdAndCardKeyCallBack code=" + code + " total=" + total + " index=" + index
                    + " key=" + key + " type=" + keyType);
        }

        @Override
        public void readClockCallBack(int code, int year, int month, int day, int hour, int min, int second) {
            // Fields are zero-padded, so month 3 prints as 03; BlueLockPub has already added 2000
            // to the year.
            System.out.printf("readClockCallBack code=%d %04d-%02d-%02d %02d:%02d:%02d%n", code, year, month, day,
                    hour, min, second);
        }

        @Override
        public void disconnectDeviceCallBack(int code, int deviceType) {
            System.out.println("disconnectDeviceCallBack code=" + code + " type=" + deviceType);
        }
    }
}
