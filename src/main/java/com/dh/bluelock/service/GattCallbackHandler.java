/*
 * Handles GATT events for BluetoothBoardService by writing its package-private fields and posting
 * messages to its replyHandler. On connect it resolves characteristics and requests a connection
 * priority. On disconnect it reconnects while discovery has not succeeded and retries remain, and
 * otherwise closes the link. Reads and notifications share one path: chunks are joined into frames
 * that start with 55AA through service.frameAssembler, made into hex text, decrypted when enabled,
 * and posted as code 3.
 */
package com.dh.bluelock.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.dh.bluelock.object.FrameAssembler;
import com.dh.bluelock.util.Constants;
import com.dh.bluelock.util.CryptoUtils;
import com.dh.bluelock.util.PacketBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class GattCallbackHandler extends BluetoothGattCallback {
	final BluetoothBoardService service;

	GattCallbackHandler(BluetoothBoardService service) {
		this.service = service;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int oldState, int newState) {
		PacketBuilder.logDebug("*********DeviceAddr: " + service.deviceAddress + " oldState: " + oldState + " newState: " + newState);

		// The raw BluetoothProfile value is stored, so STATE_CONNECTED (2) is what sendCommand and
		// BoardMessageHandler check before writing.
		service.connectionState = newState;

		if(BluetoothProfile.STATE_CONNECTED == newState) {
			service.connectStartTime = System.currentTimeMillis();
			// Reset so the cache refresh in discoverServicesWithRetry starts only after two more
			// attempts on this link.
			service.discoverRetryCount = 0;
			if ((service.writeCharacteristic == null) || (service.notifyCharacteristic == null)) {
				// On a fresh link no service is found yet, so setupCharacteristics starts
				// discovery and arms the code 12 retry.
				service.setupCharacteristics();
			}
			PacketBuilder.logDebug("Connected to GATT server.\nAttempting to start service discovery:");
			// request a higher connection priority through reflection
			boolean requestHighPriority = false;
			try {
				if (service.bluetoothGatt != null) {
					String name = service.bluetoothGatt.getDevice().getName();
					int ver = Integer.parseInt(name.substring(0, 2));
					// A name that does not start with two digits throws, so no priority is requested.
					int priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
					// A name starting "00" gets low-power priority; a prefix such as "12" gets
					// high priority.
					if (ver == 0) {
						priority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
					}
					// Any reflective failure is logged and no priority is requested; the result is
					// only logged.
					Method method = service.bluetoothGatt.getClass().getMethod("requestConnectionPriority", int.class);
					if(method != null) {
						requestHighPriority = (boolean)method.invoke(service.bluetoothGatt, priority);
					}
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				PacketBuilder.logDebug("requestMtu result: " + e.toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				PacketBuilder.logDebug("requestMtu result: " + e.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				PacketBuilder.logDebug("requestMtu result: " + e.toString());
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			PacketBuilder.logDebug("requestHighPriority result: " + requestHighPriority);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// retryCount 0, 1 and 2 each reconnect, the last after refreshing the cache. connect
			// reuses the existing BluetoothGatt since deviceAddress is still set. disconnect()
			// sets retryCount to 3, so a requested disconnect closes. A retry posts no state
			// message.
			if ((!service.servicesDiscovered) && (this.service.retryCount < BluetoothBoardService.MAX_RETRY_COUNT)) {
				if (this.service.retryCount >= 2) {
					service.refreshGattCache();
					PacketBuilder.logDebug("clearCache BLE");
				}
				this.service.retryCount = this.service.retryCount+1;
				service.connect(gatt.getDevice().getAddress());
				PacketBuilder.logDebug("connect retryTime:  "+this.service.retryCount);
				return;
			}
			// Cleared so the next link resolves them again.
			service.writeCharacteristic = null;
			service.notifyCharacteristic = null;
			PacketBuilder.logDebug("Disconnected from GATT server.");

			service.closeGatt();
		}
		// Becomes handleEvent code 1 and reaches the callback as "connDevice" with the state
		// number.
		Message message = new Message();
		message.what = 1;
		message.obj = (service.connectionState + "");
		service.replyHandler.sendMessage(message);
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// Runs before the status check; on success the second call returns early once both
		// characteristics are set.
		service.setupCharacteristics();
		if (status == BluetoothGatt.GATT_SUCCESS) {
			service.retryCount = 0;
			// From now on a disconnect closes instead of retrying, until connect is called for a
			// new device.
			service.servicesDiscovered = true;
			service.setupCharacteristics();
			Message message = new Message();
			message.what = 2;
			message.obj = (service.connectionState + "");
			service.replyHandler.sendMessage(message);
			return;
		}
		// The code 12 timer armed by setupCharacteristics triggers the next discovery.
		service.refreshGattCache();
		PacketBuilder.logDebug("onServicesDiscovered received: " + status);
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		service.setupCharacteristics();
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			// The value is read at offset 1.
			if (BluetoothBoardService.HEART_RATE_UUID.equals(characteristic.getUuid())) {
				// Bit 0 of the properties picks a 16- or 8-bit value; the heart rate is only
				// logged.
				int flag = characteristic.getProperties();
				int format = -1;
				if ((flag & 0x01) != 0) {
					format = BluetoothGattCharacteristic.FORMAT_UINT16;
					PacketBuilder.logDebug("Heart rate format UINT16.");
				} else {
					format = BluetoothGattCharacteristic.FORMAT_UINT8;
					PacketBuilder.logDebug("Heart rate format UINT8.");
				}
				int heartRate = characteristic.getIntValue(format, 1);
				PacketBuilder.logDebug(String.format("Received heart rate: %d", heartRate));
				return;
			}

			// The frame handling here matches onCharacteristicChanged.
			byte[] data = characteristic.getValue();
			StringBuilder hexDump = new StringBuilder(data.length);
			int i = data.length;
			for (int j = 0; j < i; j++) {
				byte b = data[j];
				hexDump.append(String.format("%02X ", b));
			}
			PacketBuilder.logDebug("receive data from charactersitic: " + hexDump.toString());
			if ((data != null) && (data.length > 0)) {
				// only the first 30 bytes are needed to read the frame header
				int frameAvailable;
				// The header text uses at most 30 bytes, each as two hex digits and a space; a
				// 50-byte chunk gives 30 entries.
				if (data.length > 30) {
					frameAvailable = 30;
				} else {
					frameAvailable = data.length;
				}
				StringBuilder header = new StringBuilder(frameAvailable);
				int m = 0;
				i = data.length;
				for (int j = 0; j < i; j++) {
					byte b = data[j];
					header.append(String.format("%02X ", b));
					m++;
					if (m >= frameAvailable) {
						break;
					}
				}
				boolean assembled = false;
				if ("55AA".equals(PacketBuilder.getFrameHead(header.toString()))) {
					int buffLength = data.length;
					// Data length from the header plus 3; a length of 30 gives 33, and a 20-byte
					// chunk then starts a FrameAssembler and waits.
					int frameLength = PacketBuilder.getDataLength(header.toString())+3;
					PacketBuilder.logDebug("contentLength: "+buffLength+ "frameLength: " +frameLength);
					if(frameLength > buffLength) {
						service.frameAssembler = new FrameAssembler(frameLength, data);
						PacketBuilder.logDebug("frame size:" +service.frameAssembler.getFrameSize()+ " frame current size: " + service.frameAssembler.getCurrentSize());
						PacketBuilder.logDebug("frame not finish");
						return;
					}
				} else {
					// A chunk without the head continues the partial frame; with none in progress
					// it is discarded.
					if(service.frameAssembler != null) {
						service.frameAssembler.append(data);
						if(!service.frameAssembler.isComplete()) {
							return;
						} else {
							data = service.frameAssembler.getFrame();
							assembled = true;
						}
					} else {
						return;
					}
				}
				String frame = null;
				// Plain mode posts spaced hex; otherwise the head stays as hex and data.length - 3
				// bytes go to CryptoUtils.decrypt.
				if (!Constants.NEED_ENCRYPT_OR_DECRYPT) {
					StringBuilder plain = new StringBuilder(data.length);
					i = data.length;
					for (int k1 = 0; k1 < i; k1++) {
						byte s2 = data[k1];
						plain.append(String.format("%02X ", s2));
					}
					frame = plain.toString();
				} else {
					String head = PacketBuilder.headBytesToHex(data);
					String decrypted = CryptoUtils.decrypt(
							data,
							data.length - 3);
					frame = (head + decrypted);
				}
				PacketBuilder.logDebug("receive decrypt data: " + frame);
				Message message = new Message();
				message.what = 3;
				message.obj = frame;
				service.replyHandler.sendMessage(message);
				// Only an assembled frame clears the assembler; a complete single chunk leaves a
				// partial frame in place.
				if (assembled) {
					service.frameAssembler = null;
				}
				return;
			}
		} else {
			// A failed read posts nothing.
			service.refreshGattCache();
		}
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// A notification before setup finishes starts another attempt to resolve the
		// characteristics.
		if ((service.writeCharacteristic == null) || (service.notifyCharacteristic == null)) {
			service.setupCharacteristics();
		}

		if (BluetoothBoardService.HEART_RATE_UUID.equals(characteristic.getUuid())) {
			int flag = characteristic.getProperties();
			int format = -1;
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				PacketBuilder.logDebug("Heart rate format UINT16.");
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				PacketBuilder.logDebug("Heart rate format UINT8.");
			}
			int heartRate = characteristic.getIntValue(format, 1);
			PacketBuilder.logDebug(String.format("Received heart rate: %d", heartRate));
			return;
		}

		// From here the handling matches onCharacteristicRead, ending in a code 3 post that
		// cancels the pending resend.
		byte[] data = characteristic.getValue();
		StringBuilder hexDump = new StringBuilder(data.length);
		int i = data.length;
		for (int j = 0; j < i; j++) {
			byte b = data[j];
			hexDump.append(String.format("%02X ", b));
		}
		PacketBuilder.logDebug("receive data from charactersitic: " + hexDump.toString());
		if ((data != null) && (data.length > 0)) {
			// only the first 30 bytes are needed to read the frame header
			int frameAvailable;
			if (data.length > 30) {
				frameAvailable = 30;
			} else {
				frameAvailable = data.length;
			}
			StringBuilder header = new StringBuilder(frameAvailable);
			int m = 0;
			i = data.length;
			for (int j = 0; j < i; j++) {
				byte b = data[j];
				header.append(String.format("%02X ", b));
				m++;
				if (m >= frameAvailable) {
					break;
				}
			}
			boolean assembled = false;
			// The head check reads the spaced hex built from the first 30 bytes.
			if ("55AA".equals(PacketBuilder.getFrameHead(header.toString()))) {
				int buffLength = data.length;
				int frameLength = PacketBuilder.getDataLength(header.toString())+3;
				PacketBuilder.logDebug("contentLength: "+buffLength+ "frameLength: " +frameLength);
				// A head chunk that needs more bytes replaces any partial frame with a new
				// FrameAssembler.
				if(frameLength > buffLength) {
					service.frameAssembler = new FrameAssembler(frameLength, data);
					PacketBuilder.logDebug("frame size:" +service.frameAssembler.getFrameSize()+ " frame current size: " + service.frameAssembler.getCurrentSize());
					PacketBuilder.logDebug("frame not finish");
					return;
				}
			} else {
				// Continuation chunks are appended until the frame is complete; the assembled
				// bytes then replace data.
				if(service.frameAssembler != null) {
					service.frameAssembler.append(data);
					if(!service.frameAssembler.isComplete()) {
						return;
					} else {
						data = service.frameAssembler.getFrame();
						assembled = true;
					}
				} else {
					return;
				}
			}
			String frame = null;
			if (!Constants.NEED_ENCRYPT_OR_DECRYPT) {
				StringBuilder plain = new StringBuilder(data.length);
				i = data.length;
				for (int k1 = 0; k1 < i; k1++) {
					byte s2 = data[k1];
					plain.append(String.format("%02X ", s2));
				}
				frame = plain.toString();
			} else {
				// The head is kept apart from the decrypted remainder.
				String head = PacketBuilder.headBytesToHex(data);
				String decrypted = CryptoUtils.decrypt(
						data,
						data.length - 3);
				frame = (head + decrypted);
			}
			PacketBuilder.logDebug("receive decrypt data: " + frame);
			Message message = new Message();
			message.what = 3;
			message.obj = frame;
			service.replyHandler.sendMessage(message);
			// Dropped after use, so the next continuation chunk without a new head is discarded.
			if (assembled) {
				service.frameAssembler = null;
			}
			return;
		}
	}
}
