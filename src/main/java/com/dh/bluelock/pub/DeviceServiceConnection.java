/*
 * Hands the bound Bluetooth service to the owning BlueLockPub, points the service's callbacks at
 * the owner, initialises Bluetooth and connects to the given device. On unbind it detaches
 * callbacks, disconnects, releases the owner's Bluetooth and clears its service reference.
 */
package com.dh.bluelock.pub;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.service.BluetoothBinder;
import com.dh.bluelock.util.PacketBuilder;

final class DeviceServiceConnection implements ServiceConnection{
	private final String tag = "ServiceConn";
	private LEDevice device;
	final BlueLockPub owner;
	public DeviceServiceConnection(BlueLockPub pub, LEDevice mdevice) {
		this.owner=pub;
		device = mdevice;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		owner.bluetoothService = ((BluetoothBinder)service).getService();
		owner.bluetoothService.setCallback(owner);
		if (!owner.bluetoothService.initBluetooth())
			Log.e(this.tag, "Unable to initialize Bluetooth");
		// A null or empty address skips only the connect, and a failed initialisation is logged
		// but the connect is still attempted.
		if(device!=null&&device.getDeviceAddr()!=null&&!device.getDeviceAddr().isEmpty())
			owner.bluetoothService.connect(device.getDeviceAddr());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (owner.bluetoothService != null) {
			owner.bluetoothService.setCallback(null);
			PacketBuilder.logDebug("onServiceDisconnected");
			owner.bluetoothService.disconnect();
		}
		owner.releaseBluetooth();
		owner.bluetoothService = null;
	}

}
