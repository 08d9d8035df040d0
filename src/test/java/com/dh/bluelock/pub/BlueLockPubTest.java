/*
 * Drives BlueLockPub through LockTestBase's host, mostly against its one FakeLock. Each test
 * checks both the callbacks recorded in calls and what the FakeLock kept, such as records, keys,
 * name or server. Each test connects first, then sends operations through run, which idles 100 ms
 * after each so every reply lands before the next frame. Code 0 means success; the failures seen
 * here are 1 for a wrong password or sign and 2 for deleting a key that is not there.
 */
package com.dh.bluelock.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.stub.FakeLock;
import com.dh.bluelock.stub.LockHost;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * One test a job, through BlueLockPub and the stand-in lock, as an app calls it.
 */
public class BlueLockPubTest extends LockTestBase {

    /**
     * Type plus id of each device reported to scanDeviceCallBack, in order. The device is the
     * call's first argument, at index 1.
     */
    private List<String> scanned() {
        return calls.stream().filter(c -> c[0].equals("scanDeviceCallBack"))
                .map(c -> ((LEDevice) c[1]).getDeviceType() + ((LEDevice) c[1]).getDeviceId()).toList();
    }

    @Test
    public void scanReportsLocksOfTheTypesAskedForAndEnds() {
        // A type 21 lock and a plain phone advertise beside the base's type 01 lock, so each scan
        // below has devices to leave out.
        new FakeLock("00:11:22:33:44:02", "21", "87654321", "Door", PWD).advertise(adapter, -60);
        LockHost.advertise(adapter, "00:11:22:33:44:03", "Phone", -70);
        // With false only the type 01 lock is reported, and with true only the type 21 one;
        // neither scan reports the phone. Idling 1100 ms runs past the 1000 ms period, so the end
        // callback fires once.
        pub.scanDevice(1000, false);
        idle(1100);
        assertEquals(Collections.singletonList("0112345678"), scanned());
        // Index 3 holds the RSSI, -50, which is what the base advertised for lock 01.
        assertEquals(-50, last("scanDeviceCallBack")[3]);
        assertEquals(1, count("scanDeviceEndCallBack"));

        // Cleared so that the second scan's reports and end count start from zero.
        calls.clear();
        pub.scanDevice(1000, true);
        idle(1100);
        assertEquals(Collections.singletonList("2187654321"), scanned());
        assertEquals(1, count("scanDeviceEndCallBack"));

        // A scan stopped and started again runs its whole period: the first one's end is not its end.
        pub.scanDevice(1000, false);
        idle(500);
        pub.stopScanDevice();
        pub.scanDevice(1000, false);
        idle(600);
        // Counting from the first start, the scan is stopped and restarted at 500 ms. At 1100 ms
        // the first period's end has passed, yet the count is still the 1 from the earlier scan,
        // so neither the stop nor the old timer added an end call. At 1600 ms, 1100 ms after the
        // restart, the new period ends and the count reaches 2.
        assertEquals(1, count("scanDeviceEndCallBack"));
        idle(500);
        assertEquals(2, count("scanDeviceEndCallBack"));
    }

    @Test
    public void connectsAndDisconnects() {
        assertEquals(0, code("onBleInit"));
        connect();
        // Both the connection and the service discovery report 0 followed by 1.
        assertArrayEquals(new Object[] {"connectDeviceCallBack", 0, 1}, last("connectDeviceCallBack"));
        assertArrayEquals(new Object[] {"servicefoundCallBack", 0, 1}, last("servicefoundCallBack"));
        assertTrue(lock.isConnected());
        pub.disconnectDevice(device);
        idle(100);
        assertArrayEquals(new Object[] {"disconnectDeviceCallBack", 0, 1}, last("disconnectDeviceCallBack"));
        assertFalse(lock.isConnected());

        // Connecting to another lock while one is connected closes the first link and finds the new lock's service.
        connect();
        FakeLock other = new FakeLock("00:11:22:33:44:02", "21", "87654321", "Door", PWD).advertise(adapter, -60);
        pub.connectDevice(new LEDevice(other.address, "2187654321Door"));
        idle(200);
        assertFalse(lock.isConnected());
        assertTrue(other.isConnected());
        // Three service finds: the first connect, the reconnect, and the other lock.
        assertEquals(3, count("servicefoundCallBack"));
    }

    @Test
    public void opensEveryWayAndCloses() {
        connect();
        // Seven operations give only six openClose callbacks and records, because registeDevice
        // answers through registeDeviceCallBack instead.
        run(() -> pub.openDevice(device, ID, PWD),
                () -> pub.openDevice(device, ID, PWD, 3),
                () -> pub.openDeviceUserId(device, ID, PWD, "00000007", "Ann"),
                () -> pub.openDeviceExt(device, "00000008", "ABCD"),
                () -> pub.registeDevice(device, ID, PWD, "sign-1"),
                () -> pub.openLockWithUserSign(device, "sign-1", 2),
                () -> pub.closeDevice(device, ID, PWD));
        assertEquals(6, count("openCloseDeviceCallBack"));
        assertTrue(calls.stream().filter(c -> c[0].equals("openCloseDeviceCallBack")).allMatch(c -> c[1].equals(0)));
        assertEquals(6, lock.records.size());
        // Records keep their order. Index 2 comes from openDeviceUserId and begins with 01 and
        // then the user id 00000007; index 5 comes from closeDevice and begins with 02.
        assertTrue(lock.records.get(2).startsWith("0100000007"));
        assertTrue(lock.records.get(5).startsWith("02"));
        // Only sign-1 was registered, so opening with sign-2 gets 1.
        run(() -> pub.openLockWithUserSign(device, "sign-2", 1));
        assertEquals(1, code("openCloseDeviceCallBack"));
    }

    @Test
    public void wrongPasswordIsAnsweredWithNonZeroCode() {
        connect();
        run(() -> pub.openDevice(device, ID, "87654321"));
        assertEquals(1, code("openCloseDeviceCallBack"));
        // A refused open leaves no record.
        assertTrue(lock.records.isEmpty());
    }

    @Test
    public void readsDeviceInfoAndVersion() {
        connect();
        run(() -> pub.readDeviceInfo(device, PWD),
                () -> pub.readVerInfo(device));
        // readDeviceInfo gives 0, the lock's id and 1. The version text begins with V01.02, a
        // space and 20.
        assertArrayEquals(new Object[] {"readDeviceInfoCallBack", 0, ID, 1}, last("readDeviceInfoCallBack"));
        Object[] version = last("readVerInfoCallBack");
        assertEquals(0, version[1]);
        assertTrue(((String) version[3]).startsWith("V01.02 20"));
    }

    @Test
    public void setsAndReadsConfigAndIbeacon() {
        connect();
        // The overload without a device still reaches the connected lock, and the read returns the
        // five values in the order they were set.
        run(() -> pub.setDeviceConfig(ID, PWD, 2, 1, 9, 45, 7),
                () -> pub.readDeviceConfig(device, ID, PWD));
        assertEquals(0, code("setDeviceConfigCallBack"));
        assertArrayEquals(new Object[] {"readDeviceConfigCallBack", 0, 2, 1, 9, 45, 7}, last("readDeviceConfigCallBack"));

        run(() -> pub.setDeviceConfig(device, ID, PWD, 3, 0, 5, 60),
                () -> pub.readDeviceConfig(device, ID, PWD));
        // The overload with a device takes four values; index 1 is the code, followed by those
        // four.
        assertEquals(Arrays.asList(0, 3, 0, 5, 60), Arrays.asList(last("readDeviceConfigCallBack")).subList(1, 6));

        run(() -> pub.setIbeaconConfig(device, ID, PWD, 4, 10, 0x0102, 0x0304),
                () -> pub.readIbeaconConfig(device, ID, PWD),
                () -> pub.setIbeaconUUID(device, ID, PWD, "e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        // readIbeaconConfig answers through readDeviceConfigCallBack. Its first value, 4, lands at
        // index 2 and its last, 0x0304, at index 5.
        Object[] read = last("readDeviceConfigCallBack");
        assertEquals(4, read[2]);
        assertEquals(0x0304, read[5]);
        assertEquals(0, code("setDeviceConfigCallBack"));
        // The UUID is kept with its dashes dropped and in upper case.
        assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", lock.ibeaconUuid);
    }

    @Test
    public void changesPasswordAndName() {
        connect();
        run(() -> pub.modifyDeviceName(device, ID, PWD, "Gate"),
                () -> pub.modifyDevicePassword(device, ID, PWD, "11112222"));
        assertEquals(0, code("modifyDeviceNamCallBack"));
        assertEquals(0, code("modifyDevicePasswordCallBack"));
        assertEquals("Gate", lock.name);
        run(() -> pub.openDevice(device, ID, PWD),
                () -> pub.openDevice(device, ID, "11112222"));
        // After the change, the old password gets 1 and the new one gets 0.
        assertEquals(Arrays.asList(1, 0), calls.stream().filter(c -> c[0].equals("openCloseDeviceCallBack"))
                .map(c -> c[1]).toList());
    }

    @Test
    public void addsReadsAndDeletesKeys() {
        connect();
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 30);
        run(() -> pub.addPaswdAndCardKey(device, ID, PWD, 1, "00000001", "00123456", 100, 200, 1),
                () -> pub.addPaswdAndCardKeyExpire(ID, PWD, 2, "00000002", "0A0B0C0D", expiry.getTime()));
        assertEquals(2, count("addPaswdAndCardKeyCallBack"));
        // The second key's timestamp, kept as hex at index 3, is decoded with the base's bit
        // layout. Only month and day are compared, so the time of day does not matter.
        assertEquals(monthAndDay(expiry), monthAndDay(lock.keys.get(1)[3]));
        run(() -> pub.readPaswdAndCardKey(device, ID, PWD, 0),
                () -> pub.readPaswdAndCardKey(device, ID, PWD, 2));
        List<Object[]> read = calls.stream().filter(c -> c[0].equals("readPaswdAndCardKeyCallBack")).toList();
        // Reading with 0 and then with 2 gives the first key (type 1, 00123456) and then the
        // second (type 2, 0A0B0C0D).
        assertArrayEquals(new Object[] {"readPaswdAndCardKeyCallBack", 0, 2, 1, "00123456", 1}, read.get(0));
        assertArrayEquals(new Object[] {"readPaswdAndCardKeyCallBack", 0, 2, 2, "0A0B0C0D", 2}, read.get(1));

        run(() -> pub.deletePaswdAndCardKey(device, ID, PWD, 1, "00000001"),
                () -> pub.deletePaswdAndCardKey(device, ID, PWD, 5, "00000001"));
        // The first delete succeeds with 0. The second, with type 5 for the same id, finds nothing
        // and gets 2.
        assertEquals(Arrays.asList(0, 2), calls.stream().filter(c -> c[0].equals("deletePaswdAndCardKeyCallBack"))
                .map(c -> c[1]).toList());
        // Only the 0A0B0C0D key is left, now at index 0.
        assertEquals("0A0B0C0D", lock.keys.get(0)[0]);
    }

    @Test
    public void addsAndDeletesFlashKeys() {
        connect();
        Calendar until = Calendar.getInstance();
        // Two keys go under slot 1 with the same end time; deleting 11111111 leaves only 22222222,
        // still holding that time.
        run(() -> pub.flashAddKey(device, ID, PWD, 1, Arrays.asList("11111111", "22222222"),
                Arrays.asList(until.getTime(), until.getTime())),
                () -> pub.flashDeleteKey(device, ID, PWD, 1, "11111111"));
        assertEquals(0, code("flashAddKeyCallBack"));
        assertEquals(0, code("flashDeleteKeyCallBack"));
        assertEquals(Collections.singleton("22222222"), lock.flashKeys.get(1).keySet());
        assertEquals(monthAndDay(until), monthAndDay(lock.flashKeys.get(1).get("22222222")));
        // Deleting the same key again finds nothing and gets 2.
        run(() -> pub.flashDeleteKey(device, ID, PWD, 1, "11111111"));
        assertEquals(2, code("flashDeleteKeyCallBack"));
    }

    @Test
    public void setsAndReadsClock() {
        connect();
        run(() -> pub.setClock(device, ID, PWD, 2025, 3, 14, 15, 9, 26),
                () -> pub.readClock(device, ID, PWD));
        assertEquals(0, code("setClockCallBack"));
        assertArrayEquals(new Object[] {"readClockCallBack", 0, 2025, 3, 14, 15, 9, 26}, last("readClockCallBack"));
    }

    @Test
    public void configuresWifiHeartBeatAndServer() {
        connect();
        run(() -> pub.configWifiHeartBeat(device, ID, PWD, 30, 600),
                () -> pub.configServer(device, ID, PWD, 8080, 127, 0, 0, 1, "iot.apn"));
        assertEquals(0, code("configWifiHeartBeatCallBack"));
        assertEquals(0, code("configServerCallBack"));
        assertEquals(30, lock.heartBeatInterval);
        assertEquals(600, lock.heartBeatTimes);
        // The address, passed as four separate octets, is kept in dotted form between the port and
        // the APN.
        assertEquals("8080 127.0.0.1 iot.apn", lock.server);
    }

    @Test
    public void setsDefaultDeviceAndRegisters() {
        connect();
        run(() -> pub.setDefaultDevice(device, ID, PWD),
                () -> pub.registeDevice(device, ID, PWD, "code-42"));
        assertEquals(0, code("setDefaultDeviceCallBack"));
        assertEquals(0, code("registeDeviceCallBack"));
        assertTrue(lock.isDefault);
        assertEquals("code-42", lock.registerCode);
    }

    @Test
    public void configuresReadsAndDeletesCommunityUnits() {
        connect();
        run(() -> pub.confCommunityUnit(ID, PWD, 3, 9, "Block A"),
                () -> pub.confCommunityUnits(ID, PWD, Arrays.asList(5, 6, 7)),
                () -> pub.delCommunityUnit(ID, PWD, 1),
                () -> pub.readCommunityUnit(ID, PWD));
        // Both conf methods answer through confCommunityUnitCallBack, which is why it is called
        // twice.
        assertEquals(2, count("confCommunityUnitCallBack"));
        assertEquals(0, code("delCommunityUnitCallBack"));
        // Deleting index 1 of the units 5, 6, 7 removes 6, so the read gives 3, 9 and the list 5,
        // 7.
        assertArrayEquals(new Object[] {"readCommunityUnitCallBack", 0, 3, 9, Arrays.asList(5, 7)},
                last("readCommunityUnitCallBack"));
        assertEquals("Block A", lock.unitName);
    }

    @Test
    public void readsPagesOfLockRecordsAndDeletesThem() {
        connect();
        for (int i = 0; i < 5; i++) {
            run(() -> pub.openDevice(device, ID, PWD));
        }
        run(() -> pub.readLockRecord(ID, PWD, 1, 3));
        Object[] page = last("readLockRecordCallBack");
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(page).subList(1, 4));
        // The page's list has 12 entries both before and after the delete, and its first entry is
        // 01.
        assertEquals(12, ((List<?>) page[4]).size());
        assertEquals("01", ((List<?>) page[4]).get(0));
        run(() -> pub.delLockRecord(ID, PWD, 2),
                () -> pub.readLockRecordPage(ID, PWD, 1));
        assertEquals(0, code("delLockRecordCallBack"));
        page = last("readLockRecordCallBack");
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(page).subList(1, 4));
        assertEquals(12, ((List<?>) page[4]).size());
    }

    @Test
    public void setsAndReadsApn() {
        connect();
        run(() -> pub.setGPRSAPN(ID, PWD, "internet.example"),
                () -> pub.readGPRSAPN(ID, PWD));
        assertEquals(0, code("setGPRSAPNCallBack"));
        assertArrayEquals(new Object[] {"readGPRSAPNCallBack", 0, "internet.example"}, last("readGPRSAPNCallBack"));
        // The length byte counts the text's bytes, not its characters.
        run(() -> pub.setGPRSAPN(ID, PWD, "移动网络"),
                () -> pub.readGPRSAPN(ID, PWD));
        // The multi-byte text is stored and read back unchanged.
        assertEquals("移动网络", lock.apn);
        assertArrayEquals(new Object[] {"readGPRSAPNCallBack", 0, "移动网络"}, last("readGPRSAPNCallBack"));
    }
}
