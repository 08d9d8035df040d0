/*
 * Runs the service's timed work on internalHandler. Code 12 retries discovery while
 * characteristics are unresolved, code 5 writes one hex chunk to the write characteristic, and
 * code 13 reposts the pending command as code 5 writes and then empties the queue.
 */
package com.dh.bluelock.service;

import android.os.Handler;
import android.os.Message;

import com.dh.bluelock.util.PacketBuilder;

final class BoardMessageHandler extends Handler {
	final BluetoothBoardService service;

	BoardMessageHandler(BluetoothBoardService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		String str = (String) msg.obj;

		switch (msg.what) {
		case 12:
			service.internalHandler.removeMessages(12);
			if ((service.writeCharacteristic == null) || (service.notifyCharacteristic == null)) {
				if (service.bluetoothGatt != null) {
					service.discoverServicesWithRetry();
				}
			}
			break;
		case 5:
			if ((str != null) && (!str.isEmpty())) {
				PacketBuilder.logDebug("send CMD str: " + str);
				// Chunks posted before a disconnect are not written.
				if (2 != service.connectionState) {
					PacketBuilder.logDebug("device is disconnected." + str);
					return;
				}
				if (service.writeCharacteristic != null) {
					// The hex text is turned into bytes; writes use no-response mode set in
					// setupCharacteristics.
					service.writeCharacteristic.setValue(PacketBuilder.hexToBytes(str));
					if ((service.bluetoothAdapter != null) && (service.bluetoothGatt != null)) {

						service.bluetoothGatt.writeCharacteristic(service.writeCharacteristic);
					}
				}
			}
			break;
		case 13:
			// resend the pending commands
			Message msgCmd = null;
			int multiple = 1;
			for(int i = 0; i < service.pendingCommands.size(); i ++) {
				final String cmd = (String)service.pendingCommands.get(i);
				if(cmd.length() <= 40) {
					msgCmd = service.internalHandler.obtainMessage(5);
					msgCmd.obj = cmd;
					service.internalHandler.sendMessage(msgCmd);
				} else {
					final String firstPart = cmd.substring(0, 40);
					final String secondPart = cmd.substring(40, cmd.length());
					msgCmd = service.internalHandler.obtainMessage(5);
					msgCmd.obj = firstPart;
					service.internalHandler.sendMessage(msgCmd);
					msgCmd = service.internalHandler.obtainMessage(5);
					msgCmd.obj = secondPart;
					// The second half of the i-th command is posted 10·i ms later, 10 ms for the
					// first, while first halves go at once.
					service.internalHandler.sendMessageDelayed(msgCmd, multiple * 10);
				}
				multiple++;
			}
			// After this the queue is empty, so the command is not resent again.
			service.clearPendingCommands();
			break;
		}
	}
}
