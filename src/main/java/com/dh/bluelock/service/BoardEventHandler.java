/*
 * Forwards each replyHandler message to BluetoothBoardService.handleEvent as its code and string
 * payload.
 */
package com.dh.bluelock.service;

import android.os.Handler;
import android.os.Message;

final class BoardEventHandler extends Handler {
	final BluetoothBoardService service;

	BoardEventHandler(BluetoothBoardService service) {
		this.service = service;
	}

	public final void handleMessage(Message msg) {
		String str = (String) msg.obj;
		service.handleEvent(msg.what, str);
	}
}
