package com.dh.bluelock.pub;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.stub.FakeLock;
import com.dh.bluelock.stub.LockHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Starts the host with one stand-in lock (type 01, id 12345678, password 12345678) and BlueLockPub
 * with a callback that records every call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
    static final String ID = "12345678";
    static final String PWD = "12345678";

    BluetoothAdapter adapter;
    FakeLock lock;
    LEDevice device;
    BlueLockPub pub;
    /** Each call as its method name followed by its arguments. */
    final List<Object[]> calls = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        adapter = LockHost.start();
        lock = new FakeLock("00:11:22:33:44:01", "01", ID, "Lock", PWD).advertise(adapter, -50);
        device = new LEDevice(lock.address, "01" + ID + "Lock");
        device.setDevicePsw(PWD);
        pub = BlueLockPub.getInstance(RuntimeEnvironment.getApplication());
        pub.setResultCallBack((BlueLockPubCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BlueLockPubCallBack.class}, (proxy, method, args) -> {
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return null;
                }));
        idle(100);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs each operation in turn, each after the reply to the one before, as the lock needs. */
    static void run(Runnable... operations) {
        for (Runnable operation : operations) {
            operation.run();
            idle(100);
        }
    }

    void connect() {
        pub.connectDevice(device);
        idle(200);
        last("servicefoundCallBack");
    }

    /** The arguments of the last call of this name, with the name at 0. */
    Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return calls.get(i);
            }
        }
        assertNotNull("no " + name, null);
        return null;
    }

    /** The result code of the last call of this name. */
    int code(String name) {
        return (Integer) last(name)[1];
    }

    /** The month (1 to 12) and day of a date. */
    static List<Integer> monthAndDay(Calendar date) {
        return Arrays.asList(date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE));
    }

    /** The month and day of a frame's 4-byte timestamp, given as hex. */
    static List<Integer> monthAndDay(String timestamp) {
        long packed = Long.parseLong(timestamp, 16);
        return Arrays.asList((int) (packed >> 22 & 0xF), (int) (packed >> 17 & 0x1F));
    }

    int count(String name) {
        int n = 0;
        for (Object[] call : calls) {
            n += call[0].equals(name) ? 1 : 0;
        }
        return n;
    }
}
