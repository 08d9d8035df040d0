/*
 * Holds the data of one Bluetooth lock: its address, an identity parsed from the advertised name,
 * credentials, signal readings and bond state. The two-argument constructor splits an advertised
 * name into a type code, an id and a display name, and may take a signal digit off its end. The
 * five-argument constructor builds a record from stored values. Instances cross Android component
 * boundaries as a Parcelable, with writeToParcel and readParcel sharing one field order.
 */
package com.dh.bluelock.object;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dh.bluelock.util.Constants;

public class LEDevice implements Parcelable {
	
	private String id;
	private String deviceName;
	private String deviceType;
	private String deviceAddr;
	private String deviceAlias;
	private String userId;
	private String params;
	private int visibility;
	
	private int bondState;
	private String deviceId;
	private String devicePsw;
	/**
	 * Length of the type-plus-id prefix; names shorter than this are kept whole, with an empty
	 * type and id.
	 */
	private final int DEVICE_NAME_MIN_LENGTH = 10;
	private int rssi;
	private int rssiLevel;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getDeviceId() {
		return deviceId;
	} 
	
	public String getDeviceAddr() {
		return deviceAddr;
	}
	public void setDeviceAddr(String deviceAddr) {
		this.deviceAddr = deviceAddr;
	}
	
	public String getDeviceAlias() {
		return deviceAlias;
	}
	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}
	public String getDevicePsw() {
		return devicePsw;
	}
	public void setDevicePsw(String devicePsw) {
		this.devicePsw = devicePsw;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public int getVisibility() {
		return visibility;
	}
	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
	
	public int getRssi() {
		return rssi;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	
	public int getRssiLevel() {
		return rssiLevel;
	}
	public void setRssiLevel(int rssiLevel) {
		this.rssiLevel = rssiLevel;
	}
	
	public int getBondState() {
		
		return bondState;
	}
	
	public void setBondState(int state) {
		bondState = state;
	}
	

	/**
	 * Starts the text fields as empty strings rather than null; userId and params stay null, and
	 * bondState starts as BOND_NONE.
	 */
	public LEDevice() {
		id = "";
		deviceId = "";
		deviceType = "";
		deviceName = "";
		deviceAddr = "";
		deviceAlias = "";
		devicePsw = "";
		rssi = 	0;
		rssiLevel = 0;
		bondState = BluetoothDevice.BOND_NONE;
	}
	 
	// advertised name layout: 2 chars type, 8 chars id, then the display name
	public LEDevice(String deviceAddr, String deviceName ) {
		this();
		this.deviceAddr = deviceAddr;
		// Precondition: deviceName is non-null. Example: "AB12345678Lock3" gives type "AB", id
		// "12345678" and name "Lock3".
		if (deviceName.length() < DEVICE_NAME_MIN_LENGTH) {
			this.deviceName = deviceName;
			deviceType = "";
			deviceId = "";
			
		}else {
			this.deviceName = deviceName.substring(DEVICE_NAME_MIN_LENGTH, deviceName.length());
			deviceType = deviceName.substring(0, 2);
			deviceId = deviceName.substring(2, 10);
			
			// parse the RSSI digit from the end of the name
			if (Constants.PARSE_DEV_RSSI) {
				// With the flag on, "Lock3" yields rssi 3 and name "Lock". A name of exactly 10
				// chars leaves an empty remainder, so substring throws and the exception is
				// swallowed. A non-digit last char fails parseInt, and the name is kept as is.
				try {   
					int tempRssi = 	 Integer.parseInt(this.deviceName.substring(this.deviceName.length()-1, this.deviceName.length()));
					if (tempRssi >= 0 && tempRssi < 10) {
						rssi = tempRssi;
						this.deviceName = this.deviceName.substring(0, this.deviceName.length()-1);
					}
				} catch (Exception e) {
					 
				}
			}
		}
		// If nothing is left after the prefix and any digit, the full advertised name is shown
		// instead, e.g. "AB123456785".
		if (this.deviceName.isEmpty()) {
			this.deviceName = deviceName;
		}
	}
	
	public LEDevice(String id, String deviceName, String deviceAddr, String deviceAlias, String devicePsw) {
		this();
		this.id = id;
		this.deviceName = deviceName;
		this.deviceAddr = deviceAddr;
		this.devicePsw = devicePsw;
		this.deviceAlias = deviceAlias;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match readParcel exactly; bondState, userId and params are not written, so
		// they are not carried through a Parcel.
		dest.writeString(this.id);
		dest.writeString(this.deviceName);
		dest.writeString(this.deviceType);
		dest.writeString(this.deviceId);
		dest.writeString(this.deviceAddr);
		dest.writeString(this.deviceAlias);
		dest.writeString(this.devicePsw);
		dest.writeInt(this.visibility);
		dest.writeInt(this.rssi);
		dest.writeInt(this.rssiLevel);
		
	}
	
	public void readParcel(Parcel in ) {
		this.id = in.readString();
		this.deviceName = in.readString();
		this.deviceType = in.readString();
		this.deviceId = in.readString();
		this.deviceAddr = in.readString();
		this.deviceAlias = in.readString();
		this.devicePsw = in.readString();
		this.visibility = in.readInt();
		this.rssi = in.readInt();
		this.rssiLevel = in.readInt();
	}
	
	/**
	 * Android looks up this static field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new LEDeviceCreator();

	
	@Override
	public String toString() {
		return "[ deviceId: " + deviceId + "deviceName: "+ deviceName + "deviceAddr: " + deviceAddr + "deviceAlias:+ " + 
				deviceAlias + "devicePsw: " + devicePsw +  "visibility: " + visibility + "rssi:"+rssi + 
				" rssiLevel:" +rssiLevel;
	}
	
	/**
	 * Skips this(), so no empty-string defaults apply: parcelled fields come only from the Parcel,
	 * and bondState, userId and params keep Java defaults.
	 */
	LEDevice(Parcel in) {
		readParcel(in);		
	} 
}
