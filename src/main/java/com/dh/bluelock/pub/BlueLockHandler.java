/*
 * Sends every message, ignoring its contents, to BlueLockPub.handleQueuedMessage with the
 * singleton and the owner's queuedArg.
 */
package com.dh.bluelock.pub;

import android.os.Handler;
import android.os.Message;

final class BlueLockHandler extends Handler
{
	final BlueLockPub blueLockPub;

	BlueLockHandler(BlueLockPub blueLockPub) {
		this.blueLockPub = blueLockPub;
	}

	public final void handleMessage(Message message) {
		BlueLockPub.handleQueuedMessage(BlueLockPub.instance, blueLockPub.queuedArg);
	}
}
