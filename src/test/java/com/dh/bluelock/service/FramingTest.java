/*
 * Checks BluetoothBoardService's framing in both directions under Robolectric. connectedService
 * builds a service marked as connected. Its write characteristic keeps each packet in written, and
 * its callback keeps each reported event in events. Outgoing packets are checked by decrypting
 * them with aes, which must use the same AES/ECB key as the service; incoming frames are fed as
 * encrypted chunks through GattCallbackHandler. Each test advances the main looper before reading
 * the lists, since the work shows up there only after that.
 */
package com.dh.bluelock.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.dh.bluelock.util.GattUuids;
import com.dh.bluelock.util.PacketBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire format: what sendCommand writes, and how notifications become one reply.
 */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    /**
     * Each event is the callback's three arguments joined by spaces, so the last test can compare
     * it as one string.
     */
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();

    /**
     * Works on whole 16-byte blocks without padding, so data must be a multiple of 16 bytes long.
     */
    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(new byte[16], "AES"));
        return cipher.doFinal(data);
    }

    private BluetoothBoardService connectedService() {
        BluetoothBoardService service = Robolectric.setupService(BluetoothBoardService.class);
        service.setCallback((action, value2, value3) -> events.add(action + " " + value2 + " " + value3));
        // Setting the state and the characteristic directly lets sendCommand write without any
        // GATT connection being made.
        service.connectionState = 2;
        service.writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.CHARACTERISTIC), 0, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Adding each value to the list keeps every packet in order, where the plain
                // setValue would keep only the latest.
                written.add(value);
                return true;
            }
        };
        return service;
    }

    @Test
    public void sendCommandPadsChecksumsAndEncryptsAfterTheHead() throws Exception {
        String frame = PacketBuilder.buildVersionFrame();
        connectedService().sendCommand(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        byte[] sent = written.get(0);
        // The 19 bytes are a 3-byte head left in clear plus one 16-byte encrypted block.
        assertEquals(19, sent.length);
        // The head is AA 55 followed by the length of what follows it, 16.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x55, 16}, Arrays.copyOf(sent, 3));
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(sent, 3, 19));
        // substring(6) drops the built frame's own 3-byte head (6 hex digits), leaving the payload
        // that the decrypted block starts with.
        byte[] payload = PacketBuilder.hexToBytes(frame.substring(6));
        assertArrayEquals(payload, Arrays.copyOf(plain, payload.length));
        // The checksum starts from the length byte 16 and XORs in the first 15 plaintext bytes;
        // the result must equal the block's last byte.
        int xor = 16;
        for (int i = 0; i < 15; i++) {
            xor ^= plain[i];
        }
        assertEquals(xor & 0xFF, plain[15] & 0xFF);
    }

    @Test
    public void longCommandGoesOutInTwoPackets() {
        connectedService().sendCommand(PacketBuilder.buildNameFrame("11223344", "12345678", "Front door"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(2, written.size());
        // The name frame is 35 bytes, 3 of head and 32 encrypted, so it goes out as a 20-byte
        // packet followed by the remaining 15.
        assertEquals(20, written.get(0).length);
        assertEquals(35, written.get(0).length + written.get(1).length);
    }

    @Test
    public void joinsAReplySplitOverNotificationsAndDropsStrayChunks() throws Exception {
        GattCallbackHandler handler = new GattCallbackHandler(connectedService());
        // 32 plaintext bytes give the reply head 55 AA 20 (0x20 = 32) and a 35-byte frame; the
        // reply head's order is the reverse of the outgoing AA 55.
        String plain = "30FFBB1234567800000200010012345600000001000000000000000000000000";
        byte[] frame = PacketBuilder.hexToBytes("55AA20"
                + PacketBuilder.bytesToHex(aes(Cipher.ENCRYPT_MODE, PacketBuilder.hexToBytes(plain))));
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.CHARACTERISTIC), 0, 0);
        // A chunk with no frame in progress is dropped; a header chunk waits for the rest.
        for (int[] chunk : new int[][] {{20, 35, 0}, {0, 20, 0}, {20, 35, 1}}) {
            notified.setValue(Arrays.copyOfRange(frame, chunk[0], chunk[1]));
            handler.onCharacteristicChanged(null, notified);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(chunk[2], events.size());
        }
        // Exactly one event results: action dataArrive, the first plaintext byte 30 as the
        // command, and the head followed by the decrypted hex.
        assertEquals(Arrays.asList("dataArrive 30 55AA20" + plain), events);
    }
}
