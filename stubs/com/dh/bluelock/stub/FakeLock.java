package com.dh.bluelock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.util.CryptoUtils;
import com.dh.bluelock.util.GattUuids;
import com.dh.bluelock.util.Md5Util;
import com.dh.bluelock.util.PacketBuilder;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * STAND-IN, not a real lock: a plain Bluetooth LE door lock for tests and the example, run through
 * Robolectric's Bluetooth shadows. It advertises as type + id + name, accepts the GATT connection and
 * discovery, decrypts each frame written to it, keeps the state those frames change, and answers every
 * command from that state, encrypted, as notifications of at most 20 bytes. Result codes: 00 success,
 * 01 wrong password or sign, 02 no such entry.
 */
public class FakeLock {
    private static final int DEFAULT_PAGE_SIZE = 4;
    private static final String ERROR_DATA = "000000000000000000000000000000000000000000000000";

    public final String address;
    public final String lockId;
    public String password;
    public String name;
    /** The raw config block: c1 (2 bytes), c2 (2), c3 (1), c4 (2), c5 (1). */
    public String config = "0001000A03001E14";
    public String ibeaconUuid = "";
    /** Keys, each {key, type, start, end, flag, userId}, as hex except userId. */
    public final List<String[]> keys = new ArrayList<>();
    /** Flash keys by index, each key with its validity timestamp. */
    public final Map<Integer, Map<String, String>> flashKeys = new LinkedHashMap<>();
    public final Calendar clock = Calendar.getInstance();
    public int heartBeatInterval;
    public int heartBeatTimes;
    /** Server port, the four address bytes and the APN, as the frame gave them. */
    public String server = "";
    public String registerCode = "";
    public boolean isDefault;
    public int unitStart;
    public int unitEnd;
    public String unitName = "";
    public final List<Integer> units = new ArrayList<>();
    /** Lock records, 14 bytes each as hex: action, user (8 bytes), state, timestamp. */
    public final List<String> records = new ArrayList<>();
    public String apn = "cmnet";
    /** Frames received, as decrypted hex, for a look at what was sent. */
    public final List<String> received = new ArrayList<>();

    private final String type;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic characteristic;

    public FakeLock(String address, String type, String lockId, String name, String password) {
        this.address = address;
        this.type = type;
        this.lockId = lockId;
        this.name = name;
        this.password = password;
    }

    /**
     * Advertises the lock to the next LE scan and accepts GATT connections to it.
     */
    public FakeLock advertise(BluetoothAdapter adapter, int rssi) {
        BluetoothDevice device = LockHost.advertise(adapter, address, type + lockId + name, rssi);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return this;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        incoming.reset();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        client = shadow.getGattCallback();
        BluetoothGattCallback app = client;
        // The app's own callback receives only connection changes and service discovery from here.
        // Writes end at receive and never reach its onCharacteristicWrite, and onDescriptorWrite,
        // onMtuChanged and the other callbacks fall to BluetoothGattCallback's empty methods. On
        // Android, the app's callback is told when each of its characteristic or descriptor writes
        // completes.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
            }
        });
        // The link comes up after connectGatt has returned, as a radio's would.
        main.post(newGatt::connect);
    }

    private void receive(byte[] packet) {
        incoming.write(packet, 0, packet.length);
        byte[] frame = incoming.toByteArray();
        if (frame.length < 3 || (frame[0] & 0xFF) != 0xAA || (frame[1] & 0xFF) != 0x55) {
            incoming.reset();
            return;
        }
        if (frame.length < 3 + (frame[2] & 0xFF)) {
            return;
        }
        incoming.reset();
        String plain = CryptoUtils.decrypt(frame, frame[2] & 0xFF);
        received.add(plain);
        String cmd = plain.substring(0, 2);
        String reply = answer(cmd, plain.substring(6));
        send(cmd, reply == null ? "02" + ERROR_DATA : reply);
    }

    /** Returns the result byte and the reply's data, or null where an entry is missing. */
    private String answer(String cmd, String d) {
        switch (cmd) {
            case "15":
                return d.startsWith("FFFFFFFF" + password) ? "00" + type : refused();
            case "7A":
                return "00" + "0102" + hex(clock.get(Calendar.YEAR) - 2000) + "010100" + type;
            case "1E":
                return checked(d.substring(8, 16), () -> open("01", d.substring(24, 32), "00"));
            case "1F":
                return checked(d.substring(0, 8), () -> open("01", d.substring(8, 16), "00"));
            case "20":
            case "21":
                String sign = Md5Util.toHex(Md5Util.digest(registerCode)).substring(16, 32);
                return !registerCode.isEmpty() && d.startsWith(sign) ? open("01", "", "00") : refused();
            default:
        }
        if (!d.startsWith(password + lockId)) {
            return refused();
        }
        String a = d.substring(16);
        switch (cmd) {
            case "1B":
                return open("01", "", "00");
            case "22":
                return open("01", "", a.substring(0, 2)).substring(0, 4) + "01" + timestamp() + "00";
            case "1C":
                return open("02", "", "00");
            case "17":
                return "00" + config;
            case "16":
                config = a.substring(0, 16);
                return "00";
            case "7E":
                ibeaconUuid = a.substring(0, 32);
                return "00";
            case "18":
                password = a.substring(0, 8);
                return "00";
            case "19":
                name = text(a, 0);
                return "00";
            case "7F":
                isDefault = true;
                return "00";
            case "0B":
                registerCode = text(a, 4);
                return "00";
            case "7C":
                return "00" + hex(clock.get(Calendar.YEAR) - 2000) + hex(clock.get(Calendar.MONTH) + 1)
                        + hex(clock.get(Calendar.DATE)) + hex(clock.get(Calendar.HOUR_OF_DAY))
                        + hex(clock.get(Calendar.MINUTE)) + hex(clock.get(Calendar.SECOND));
            case "7D":
                clock.set(2000 + num(a, 0, 2), num(a, 2, 4) - 1, num(a, 4, 6), num(a, 6, 8), num(a, 8, 10),
                        num(a, 10, 12));
                return "00";
            case "07":
                heartBeatInterval = num(a, 0, 2);
                heartBeatTimes = num(a, 2, 6);
                return "00";
            case "1A":
                server = num(a, 0, 4) + " " + num(a, 4, 6) + "." + num(a, 6, 8) + "." + num(a, 8, 10) + "."
                        + num(a, 10, 12) + " " + text(a, 12);
                return "00";
            case "02":
                keys.add(new String[] {a.substring(4, 12), a.substring(2, 4), a.substring(12, 20), a.substring(20, 28),
                        a.substring(28, 30), text(a, 32)});
                return "00";
            case "23":
                keys.add(new String[] {a.substring(2, 10), a.substring(0, 2), "00000000", a.substring(18, 26), "00",
                        a.substring(10, 18)});
                return "00";
            case "30":
                int index = Math.max(1, num(a, 8, 12));
                if (keys.isEmpty()) {
                    return "00" + "0000" + "0000" + "0000000000000000000000000000000000000000";
                }
                if (index > keys.size()) {
                    return null;
                }
                String[] key = keys.get(index - 1);
                return "00" + hex4(keys.size()) + hex4(index) + key[0] + "000000" + key[1] + key[2] + key[3] + "000000"
                        + key[4];
            case "24":
                int position = num(a, 0, 2);
                if (position < 1 || position > keys.size()) {
                    return null;
                }
                keys.remove(position - 1);
                return "00";
            case "27":
                Map<String, String> flash = flashKeys.computeIfAbsent(num(a, 0, 2), i -> new LinkedHashMap<>());
                for (int i = 0, n = num(a, 2, 4); i < n; i++) {
                    flash.put(a.substring(4 + 16 * i, 12 + 16 * i), a.substring(12 + 16 * i, 20 + 16 * i));
                }
                return "00";
            case "28":
                Map<String, String> flashAt = flashKeys.get(num(a, 0, 2));
                return flashAt != null && flashAt.remove(a.substring(2, 10)) != null ? "00" : null;
            case "42":
                int nameEnd = 2 + 2 * num(a, 0, 2);
                unitName = text(a, 0);
                unitStart = num(a, nameEnd, nameEnd + 4);
                unitEnd = num(a, nameEnd + 4, nameEnd + 6);
                return "00";
            case "41":
                StringBuilder list = new StringBuilder("00" + hex(unitStart) + hex(unitEnd) + hex(units.size()));
                for (int unit : units) {
                    list.append(hex(unit));
                }
                return list.toString();
            case "43":
                int unitIndex = num(a, 0, 2);
                if (unitIndex >= units.size()) {
                    return null;
                }
                units.remove(unitIndex);
                return "00";
            case "44":
                units.clear();
                for (int i = 0, n = num(a, 0, 2); i < n; i++) {
                    units.add(num(a, 2 + 2 * i, 4 + 2 * i));
                }
                return "00";
            case "45":
                return page(num(a, 0, 2), num(a, 2, 4));
            case "46":
                return page(num(a, 0, 4), DEFAULT_PAGE_SIZE);
            case "47":
                records.subList(0, Math.min(num(a, 0, 2), records.size())).clear();
                return "00";
            case "52":
                byte[] apnBytes = apn.getBytes(StandardCharsets.UTF_8);
                return "00" + hex(apnBytes.length) + PacketBuilder.bytesToHex(apnBytes);
            case "53":
                apn = text(a, 0);
                return "00";
            default:
                return null;
        }
    }

    private String refused() {
        return "01" + ERROR_DATA;
    }

    private String checked(String givenPassword, Supplier<String> action) {
        return givenPassword.equals(password) ? action.get() : refused();
    }

    /** Adds a record of an open (01) or close (02) and answers with the lock's state byte. */
    private String open(String action, String userId, String state) {
        String user = (userId + "0000000000000000").substring(0, 16);
        records.add(action + user + state + timestamp());
        return "00" + state;
    }

    /** Records of a page numbered from 1, after the page's number and the page count. */
    private String page(int pageNo, int pageSize) {
        int pages = Math.max(1, (records.size() + pageSize - 1) / pageSize);
        int page = Math.max(1, pageNo);
        if (page > pages) {
            return null;
        }
        StringBuilder reply = new StringBuilder("00" + hex4(page) + hex4(pages));
        for (int i = (page - 1) * pageSize; i < Math.min(records.size(), page * pageSize); i++) {
            reply.append(records.get(i));
        }
        return reply.toString();
    }

    /** The lock's clock packed as the frames' 4-byte timestamp. */
    private String timestamp() {
        return PacketBuilder.toPaddedHex(((clock.get(Calendar.YEAR) - 2000) << 26)
                | ((clock.get(Calendar.MONTH) + 1) << 22) | (clock.get(Calendar.DATE) << 17)
                | (clock.get(Calendar.HOUR_OF_DAY) << 12) | (clock.get(Calendar.MINUTE) << 6)
                | clock.get(Calendar.SECOND), 8);
    }

    /** Sends cmd ffbb lockId + body, padded and encrypted after its head 55AA LL, in 20-byte notifications. */
    private void send(String cmd, String body) {
        String padded = CryptoUtils.formatPayload(cmd + "ffbb" + lockId + body + "00");
        String length = hex(padded.length() / 2);
        String content = padded.substring(0, padded.length() - 2);
        byte[] frame = PacketBuilder.hexToBytes("55AA" + length
                + PacketBuilder.bytesToHex(CryptoUtils.encrypt(content + PacketBuilder.calculateChecksum(length + content))));
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = client;
        for (int start = 0; start < frame.length; start += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 20));
            // Each chunk is posted to the main looper and handed straight to the app's
            // onCharacteristicChanged, even if notifications were never switched on through the
            // Client Characteristic Configuration descriptor. Android calls GATT callbacks on a
            // binder thread, and a BLE peripheral notifies only after that descriptor has been
            // written.
            main.post(() -> {
                characteristic.setValue(chunk);
                callback.onCharacteristicChanged(target, characteristic);
            });
        }
    }

    private static String hex(int value) {
        return PacketBuilder.toPaddedHex(value, 2);
    }

    private static String hex4(int value) {
        return PacketBuilder.toPaddedHex(value, 4);
    }

    private static int num(String hex, int start, int end) {
        return Integer.parseInt(hex.substring(start, end), 16);
    }

    /** A text given as its byte count and bytes, starting at offset. */
    private static String text(String hex, int offset) {
        int length = num(hex, offset, offset + 2);
        return new String(PacketBuilder.hexToBytes(hex.substring(offset + 2, offset + 2 + 2 * length)),
                StandardCharsets.UTF_8);
    }
}
