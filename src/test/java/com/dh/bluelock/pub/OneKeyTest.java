/*
 * Drives each one-key operation of pub against the lock object from LockTestBase, then checks both
 * what the lock stored and which callbacks were reported. Every call goes through oneKey, which
 * runs the operation and waits past BlueLockPub.RECONNECT_PAUSE_MS. It then requires exactly one
 * new disconnect, a dropped link and no result callback left on pub. Tests chain several one-key
 * calls, so each must finish and disconnect before the next begins. The last test shows what
 * happens when a call is made without that wait.
 */
package com.dh.bluelock.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * One-key calls: each connects to the stand-in lock, runs its operation and disconnects.
 */
public class OneKeyTest extends LockTestBase {

    /** Runs one one-key call to its end and checks that the lock was disconnected after it. */
    private void oneKey(Runnable call) {
        // Counting before the call lets the check below demand exactly one more disconnect,
        // whatever earlier calls in the same test did.
        int disconnects = count("disconnectDeviceCallBack");
        call.run();
        // The wait covers the reconnect pause plus 300 ms of slack, so the operation, its reply
        // and its disconnect have all run before the checks.
        idle(BlueLockPub.RECONNECT_PAUSE_MS + 300);
        assertEquals(disconnects + 1, count("disconnectDeviceCallBack"));
        assertFalse(lock.isConnected());
        // A null resultCallBack shows that the one-key call leaves nothing registered on pub once
        // it is done.
        assertEquals(null, pub.resultCallBack);
    }

    @Test
    public void opensAndCloses() {
        oneKey(() -> pub.oneKeyOpenDevice(device, PWD));
        oneKey(() -> pub.oneKeyOpenDevice(device, PWD, 2));
        oneKey(() -> pub.oneKeyOpenDeviceUserId(device, PWD, "00000003", "Bo"));
        oneKey(() -> pub.oneKeyCloseDevice(device, PWD));
        assertEquals(4, count("openCloseDeviceCallBack"));
        assertEquals(4, lock.records.size());
        // The third open carried user 00000003, so its record starts with action 01 followed by
        // that id; the close's record starts with 02.
        assertTrue(lock.records.get(2).startsWith("0100000003"));
        assertTrue(lock.records.get(3).startsWith("02"));
        // A repeated reply, after the first one disconnected and cleared the device, does nothing.
        PendingDeviceOperation operation = new PendingDeviceOperation(pub, device, PWD, null, null, 1);
        // Neither call is asserted on; the test only needs both to return without throwing.
        operation.openCloseDeviceCallBack(0, 1);
        operation.openCloseDeviceCallBack(0, 1);
    }

    @Test
    public void changesSettings() {
        // The five settings are packed at their widths: 1 → 0001, 2 → 0002, 3 → 03, 4 → 0004, 5 →
        // 05.
        oneKey(() -> pub.oneKeySetDeviceConfig(device, PWD, 1, 2, 3, 4, 5));
        assertEquals("0001000203000405", lock.config);
        // The four-setting form is checked only through its first 14 hex digits, 0006 0007 08
        // 0009, so the last byte is left unchecked.
        oneKey(() -> pub.oneKeySetDeviceConfig(device, PWD, 6, 7, 8, 9));
        assertTrue(lock.config.startsWith("00060007080009"));
        oneKey(() -> pub.oneKeyReadDeviceConfig(device, PWD));
        assertEquals(6, last("readDeviceConfigCallBack")[2]);
        // The name changes first because that call still signs in with PWD; after the password
        // change the lock expects 22223333.
        oneKey(() -> pub.oneKeyModifyDeviceName(device, PWD, "Back"));
        oneKey(() -> pub.oneKeyModifyDevicePassword(device, PWD, "22223333"));
        assertEquals("Back", lock.name);
        assertEquals("22223333", lock.password);
    }

    @Test
    public void addsAndReadsEveryKey() {
        oneKey(() -> pub.oneKeyAddPaswdAndCardKey(device, PWD, 1, "00000001", "11111111", 0, 0, 0));
        oneKey(() -> pub.oneKeyAddPaswdAndCardKey(device, PWD, 1, "00000002", "22222222", 0, 0, 0));
        oneKey(() -> pub.oneKeyAddPaswdAndCardKey(device, PWD, 2, "00000003", "33333333", 0, 0, 0));
        oneKey(() -> pub.oneKeyReadPaswdAndCardKey(device));
        // One readPaswdAndCardKeyCallBack arrives per stored key, and element 4 of each holds the
        // key, so all three come back in the order they were added.
        assertEquals(Arrays.asList("11111111", "22222222", "33333333"), calls.stream()
                .filter(c -> c[0].equals("readPaswdAndCardKeyCallBack")).map(c -> c[4]).toList());
        oneKey(() -> pub.oneKeyDeletePaswdAndCardKey(device, PWD, 2, "00000002"));
        assertEquals(2, lock.keys.size());
        Date until = Calendar.getInstance().getTime();
        // The key list and the date list pair up one to one, and both go to flash index 1.
        oneKey(() -> pub.oneKeyFlashAddKey(device, PWD, 1, Arrays.asList("44444444", "55555555"),
                Arrays.asList(until, until)));
        assertEquals(Set.of("44444444", "55555555"), lock.flashKeys.get(1).keySet());
        oneKey(() -> pub.oneKeyFlashDeleteKey(device, PWD, 1, "44444444"));
        assertEquals(Set.of("55555555"), lock.flashKeys.get(1).keySet());
    }

    @Test
    public void readsDeviceInfoAndKeepsAliveToSetTheClock() {
        // Only year, month and date are set, and the year is what the checks below read.
        lock.clock.set(2020, Calendar.JANUARY, 1);
        oneKey(() -> pub.oneKeyReadDeviceInfo(device, PWD, true));
        // With the flag true, the call also sets the lock's clock, so its year becomes the current
        // one.
        assertEquals(0, code("setClockCallBack"));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), lock.clock.get(Calendar.YEAR));

        lock.clock.set(2020, Calendar.JANUARY, 1);
        oneKey(() -> pub.oneKeyReadDeviceInfo(device, PWD, false));
        // With the flag false, the clock is left alone and keeps 2020.
        assertEquals(2020, lock.clock.get(Calendar.YEAR));
    }

    @Test
    public void configuresUnitsAndReadsRecords() {
        oneKey(() -> pub.oneKeyConfCommunityUnits(device, PWD, Arrays.asList(1, 2)));
        oneKey(() -> pub.oneKeyReadCommunityUnit(device, PWD));
        assertEquals(Arrays.asList(1, 2), last("readCommunityUnitCallBack")[4]);
        // This open gives the lock a record, so the read below has at least one entry to return.
        oneKey(() -> pub.oneKeyOpenDevice(device, PWD));
        oneKey(() -> pub.oneKeyReadLockRecord(device, PWD, 1, 4));
        assertEquals(4, ((List<?>) last("readLockRecordCallBack")[4]).size());
        oneKey(() -> pub.oneKeyDelLockRecord(device, PWD, 1));
        assertTrue(lock.records.isEmpty());
    }

    @Test
    public void setsAndReadsApn() {
        oneKey(() -> pub.oneKeySetGPRSAPN(device, PWD, "m2m"));
        oneKey(() -> pub.oneKeyReadGPRSAPN(device, PWD));
        assertEquals("m2m", last("readGPRSAPNCallBack")[2]);
    }

    @Test
    public void callRightAfterADisconnectWaitsForThePause() {
        pub.oneKeyOpenDevice(device, PWD);
        // Polling in 10 ms steps until the open's disconnect is reported puts the next call right
        // at the start of the reconnect pause.
        while (count("disconnectDeviceCallBack") == 0) {
            idle(10);
        }
        pub.oneKeyCloseDevice(device, PWD);
        // 100 ms later the close is still held back: there is no link, and the lock has only the
        // open's frame.
        idle(100);
        assertFalse(lock.isConnected());
        assertEquals(1, lock.received.size());
        // Once the full pause has passed, the close goes through, so a second frame has arrived
        // and record 1 is a close (02).
        idle(BlueLockPub.RECONNECT_PAUSE_MS);
        assertEquals(2, lock.received.size());
        assertTrue(lock.records.get(1).startsWith("02"));
    }
}
