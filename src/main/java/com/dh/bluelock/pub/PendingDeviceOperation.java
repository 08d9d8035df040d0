/*
 * Holds one queued lock command and its arguments, filled in through the setters before a
 * connection is made, and acts as the result callback while that connection lives. When the
 * services-found callback reports success, the operation code picks which owner method to call
 * with the stored fields. Most reply callbacks then disconnect the device and clear it, so a
 * repeated reply does nothing. The key-reading callback instead keeps asking for the next entry,
 * and the device-info callback may stay connected and send a clock update.
 */
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothProfile;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.service.BluetoothBoardService;
import com.dh.bluelock.util.PacketBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class PendingDeviceOperation extends BlueLockPubCallBackBase{
	private LEDevice device;
	private String password;
	private String userId;
	private String userSign;
	private String keyValue;
	/**
	 * keyType feeds operations 5 and 37, keyIndex operation 7 and signValue operation 10.
	 */
	private int keyType,keyIndex,signValue;
	private int startTime, endTime, keyFlag;
	private Date expireDate;

	/**
	 * Operation code read by servicefoundCallBack; codes with no case, such as 13 or 26 to 31,
	 * send nothing.
	 */
	private int operation;
	/**
	 * Progress of the paged key read (operation 6); the reply callback overwrites both with what
	 * the device reports.
	 */
	private int startIndex, totalCount;
	/**
	 * Config values for operation 11. configFive also picks the overload, so its default of 0
	 * sends five values and only a negative value sends four. A successful config read copies the
	 * device's values back into the first four.
	 */
	private int configOne, configTwo, configThree, configFour,configFive;
	private String newPassword;
	private String newName;
	private boolean keepAlive;
	private int heartBeatInterval;
	private int heartBeatTimes;
	private int openMode;
	private int flashIndex;
	private List flashKeys;
	private List flashAuthList;
	private String flashKey;
	private Date clockTime;
	private int [] serverIp;
	private int serverPort;
	private String apnName;
	private int ibeaconTxPower;
	private int ibeaconInterval;
	private int ibeaconMajor;
	private int ibeaconMinor;
	private String ibeaconUuid;
	private String registerCode;
	
	private int unitStart;
	private int unitEnd;
	private String unitName;
	private int unitIndex;
	private List unitList;
	private int pageNo;
	private int pageSize;
	/**
	 * Generic argument lists. Operation 41 reads an Integer from the first element of pendingInts
	 * and operation 44 reads a String from the first element of pendingStrings, so each list must
	 * hold at least one element of that type.
	 */
	private List pendingStrings;
	private List pendingInts;
	private String userName;
	
	final BlueLockPub owner;

	/**
	 * Queues any operation code. The other arguments that operation needs come from the setters,
	 * which must run before services are found.
	 */
	public PendingDeviceOperation(BlueLockPub pub, LEDevice mdevice,
			String mpassword, String userId, String userSign,
			int operation) {
		this.owner = pub;
		this.device=mdevice;
		this.password=mpassword;
		this.userId=userId;
		this.userSign=userSign;
		this.operation=operation;
		resetIndexes();
	}

	/**
	 * Shortcut for operation 4, a device info read with the given password.
	 */
	public PendingDeviceOperation(BlueLockPub pub, LEDevice mdevice,
			String mpassword) {
		this.owner = pub;
		this.device=mdevice;
		this.password=mpassword;
		this.operation=4;
		resetIndexes();
	}

	/**
	 * Starts the paged key read from entry 0 with no known total.
	 */
	private void resetIndexes() {
		startIndex = 0;
		totalCount = 0;
	}

	/**
	 * When true, the device-info reply keeps the link open and sends a clock update instead of
	 * disconnecting.
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Stamps the owner's last disconnect time, unregisters the owner's current result callback and
	 * sets the inherited operateLockMode to 1. The device field is left as it is.
	 */
	public void disconnectDeviceCallBack(int result, int deviceType) {
		owner.lastDisconnectTime = System.currentTimeMillis();
		owner.removeResultCallBack(owner.resultCallBack);
		operateLockMode=1;
	}

	// Runs the queued operation once the device's services have been found
	public void servicefoundCallBack(int result, int status) {
		// Both result 0 and status 1 are needed; any other pair sends no command.
		if (result == 0 && status == 1) {
			switch (operation) {
			case 1:
				// Operations 1, 2 and 16 open with the device id and the stored password; 2 adds
				// userId and userName, and 16 adds openMode.
				owner.openDevice(device,device.getDeviceId(), password);
				break;
			case 2:
				owner.openDeviceUserId(device,
						device.getDeviceId(), password, userId,userName);
				break;
			case 3:
				owner.openDeviceExt(device,userId, userSign);
				break;
			case 4:
				owner.readDeviceInfo(device,password);
				break;
			case 5:
				owner.addPaswdAndCardKey(device,
						device.getDeviceId(), password, keyType, userId, keyValue, startTime, endTime, keyFlag);
				break;
			case 6:
				// The paged read uses the device's own stored password rather than the password
				// field, and starts at startIndex.
				owner.readPaswdAndCardKey(device,
						device.getDeviceId(), device.getDevicePsw(), startIndex);
				break;
			case 7:
				owner.deletePaswdAndCardKey(device,
						device.getDeviceId(), password, keyIndex, userId);
				break;
			case 8:
				owner.modifyDevicePassword(device,
						device.getDeviceId(), password, newPassword);
				break;
			case 9:
				owner.modifyDeviceName(device,
						device.getDeviceId(), password, newName);
				break;
			case 10:
				owner.openLockWithUserSign(device,this.userSign, this.signValue);
				break;
			case 11:
				// The five-value overload takes no device argument, unlike the four-value one.
				if(this.configFive>=0)
					owner.setDeviceConfig(device.getDeviceId(), password, configOne, configTwo, configThree, configFour,configFive);
				else
					owner.setDeviceConfig(device,device.getDeviceId(), password, configOne, configTwo, configThree, configFour);
				break;
			case 12:
				owner.closeDevice(device,
						device.getDeviceId(), password);
				break;
			case 14:
				owner.readVerInfo(device);
				break;
			case 15:
				owner.configWifiHeartBeat(device,device.getDeviceId(), password,heartBeatInterval,heartBeatTimes);
				break;
			case 16:
				owner.openDevice(device,device.getDeviceId(), password,this.openMode);
				break;
			case 17:
				// flashKeys and flashAuthList are passed as given, while operation 19 deletes the
				// single flashKey at flashIndex.
				owner.flashAddKey(device,device.getDeviceId(), password,flashIndex,flashKeys,flashAuthList);
				break;
			case 18:
				break;
			case 19:
				owner.flashDeleteKey(device,device.getDeviceId(), password,flashIndex,flashKey);
				break;
			case 20:
				owner.readIbeaconConfig(device,device.getDeviceId(), password);
				break;
			case 21:
				// All four iBeacon values must be set beforehand; the UUID is written separately
				// by operation 22.
				owner.setIbeaconConfig(device,device.getDeviceId(), password, ibeaconTxPower,ibeaconInterval,ibeaconMajor,ibeaconMinor);
				break;
			case 22:
				owner.setIbeaconUUID(device,device.getDeviceId(), password, ibeaconUuid);
				break;
			case 23:
				owner.readDeviceConfig(device,device.getDeviceId(), password);
				break;
			case 24:
				owner.readClock(device,device.getDeviceId(), password);
				break;
			case 25:
				// Calendar months run from 0, so a clockTime in March gives MONTH 2 and sends 3.
				// clockTime must be set before this case runs.
				Calendar calendar = Calendar.getInstance(); 
					calendar.setTime(clockTime); 
					owner.setClock(device,device.getDeviceId(), password, calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DATE),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
				break;
			case 32:
				// serverIp must hold at least four ints; they are passed in order after the port,
				// followed by apnName.
				owner.configServer(device,device.getDeviceId(), password,serverPort, this.serverIp[0], this.serverIp[1], this.serverIp[2], this.serverIp[3], this.apnName);
				break;
			case 33:
				owner.setDefaultDevice(device,device.getDeviceId(), password);
				break;
			case 34:
				owner.registeDevice(device,device.getDeviceId(), password,this.registerCode);
				break;
			case 35:
				// Operations 35 to 44 use owner overloads that take the device id but no device
				// object.
				owner.confCommunityUnit(device.getDeviceId(), password, unitStart, unitEnd, unitName);
				break;
			case 36:
				owner.readCommunityUnit(device.getDeviceId(), password);
				break;
			case 37:
				// Operation 37 passes expireDate where operation 5 passes a start time and an end
				// time.
				owner.addPaswdAndCardKeyExpire(device.getDeviceId(), password, this.keyType,this.userId, this.keyValue,this.expireDate);
				break;
			case 38:
				owner.delCommunityUnit(device.getDeviceId(), password,this.unitIndex);
				break;
			case 39:
				owner.confCommunityUnits(device.getDeviceId(), password,unitList);
				break;
			case 40:
				// Operation 40 reads with pageNo and pageSize, while operation 42 sends pageNo
				// only.
				owner.readLockRecord(device.getDeviceId(), password,pageNo,pageSize);
				break;
			case 41:
				owner.delLockRecord(device.getDeviceId(), password,(Integer)this.pendingInts.get(0));
				break;
			case 42:
				owner.readLockRecordPage(device.getDeviceId(), password,this.pageNo);
				break;
			case 43:
				owner.readGPRSAPN(device.getDeviceId(), password);
				break;
			case 44:
				owner.setGPRSAPN(device.getDeviceId(), password, (String)this.pendingStrings.get(0));
				break;
			}
		}
	}

	public void readDeviceInfoCallBack(int result, String lockId, int deviceType) {
		// Without keepAlive the reply only disconnects, and device stays set, unlike in most
		// callbacks.
		if (!this.keepAlive)
			owner.disconnectDevice(device);
		else {
			BluetoothBoardService mService = owner.bluetoothService;
			if (mService != null) {
				// The clock frame is sent only while the service reports a connected state;
				// otherwise nothing is sent and the link is left alone.
				if (BluetoothProfile.STATE_CONNECTED == mService.getConnectionState()) {
					Calendar calendar = Calendar.getInstance(); 
					// Builds the frame from the current local time and the lockId in the reply.
					// The month is MONTH + 1 because Calendar counts months from 0, and the hour
					// uses the 24-hour field.
					String cmd = PacketBuilder.buildSetClockFrame(password, lockId, calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DATE),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND));
					mService.sendCommand(cmd);
				}
			}
		}
	}

	public void readDeviceConfigCallBack(int result, int volumn, int autoLockEnabled,
			int autoLockWaitTime, int voiceEnabled) {
		// Only a successful read (result 0) copies the reported values: volume goes to configOne,
		// the auto-lock flag and wait time to configTwo and configThree, and voice to configFour.
		if (result == 0) {
			this.configTwo = autoLockEnabled;
			this.configThree = autoLockWaitTime;
			this.configFour = voiceEnabled;
			this.configOne = volumn;
		}
		// Disconnect, then clear device, so a second reply to the same object does nothing.
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}
	
	/**
	 * Same as the five-argument form; holdenEnabled is not stored.
	 */
	public void readDeviceConfigCallBack(int result, int volumn, int autoLockEnabled,
			int autoLockWaitTime, int voiceEnabled, int holdenEnabled) {
		if (result == 0) {
			this.configTwo = autoLockEnabled;
			this.configThree = autoLockWaitTime;
			this.configFour = voiceEnabled;
			this.configOne = volumn;
		}
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void setDeviceConfigCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void modifyDevicePasswordCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void modifyDeviceNamCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void readInputStatusCallBack(int result, int status) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void openCloseDeviceCallBack(int result, int deviceType, String... args) {
		// The device type is parsed as a hex string. Type 2 returns early and keeps the connection
		// open after an open or close reply. A repeated reply finds the device already cleared.
		if(device!=null && 2==Integer.parseInt(device.getDeviceType(),16))
			return;
		// A type string of "02" parses to 2 and returns above, while "0A" parses to 10 and reaches
		// this disconnect.
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void resetDeviceCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void registeDeviceCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	// Keeps reading the next key entry until every entry has been read
	public void readPaswdAndCardKeyCallBack(int result, int totalCount,
			int startIndex, String key, int lastContent) {
		// A total of 0 means there are no entries, so the link is dropped at once; device is not
		// cleared here.
		if (totalCount == 0) {
			owner.disconnectDevice(device);
			return;
		}
		this.startIndex = startIndex;
		this.totalCount = totalCount;
		// Example: a total of 3 with a reported index of 1 requests index 2, and a later reply
		// with index 3 meets 3 >= 3 and disconnects.
		if (this.startIndex >= totalCount)
			owner.disconnectDevice(device);
		else {
			BluetoothBoardService mService = owner.bluetoothService;
			if (mService != null) {
				// If the service is gone or not connected, no further read is sent and the loop
				// stops without a disconnect call.
				if (BluetoothProfile.STATE_CONNECTED == mService.getConnectionState()) {
					owner.readPaswdAndCardKey(device,device.getDeviceId(),
							device.getDevicePsw(), (this.startIndex + 1));
				}
			}
		}
	}

	public void addPaswdAndCardKeyCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void deletePaswdAndCardKeyCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void flashAddKeyCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void flashDeleteKeyCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void readClockCallBack(int result, int year,
			int month, int day,
			int hour, int minute, int second) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void setClockCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}


	public void readGPRSAPNCallBack(int result, String apn) {
		// The base class handling runs first and then the link is dropped; the APN set and lock
		// record callbacks keep the same order.
		super.readGPRSAPNCallBack(result, apn);
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void setGPRSAPNCallBack(int result) {
		super.setGPRSAPNCallBack(result);
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void readLockRecordCallBack(int allrecord, int curPage,
			int totalPage, List recordList) {
		super.readLockRecordCallBack(allrecord, curPage, totalPage, recordList);
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void delLockRecordCallBack(int result) {
		super.delLockRecordCallBack(result);
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	/**
	 * Setters only store values. Nothing is checked or sent until servicefoundCallBack reads them.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setKeyIndex(int keyIndex){
		this.keyIndex=keyIndex;
	}
	public void setUserSign(String userSign) {
		this.userSign = userSign;
	}

	public void setSignValue(int mvalue) {
		this.signValue = mvalue;
	}
	
	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
	public void setStartTime(int startTime){
		this.startTime=startTime;
	}
	public void setEndTime(int endTime){
		this.endTime=endTime;
	}
	public void setKeyFlag(int keyFlag){
		this.keyFlag=keyFlag;
	}
	public void setExpireDate(Date expireDate){
		this.expireDate=expireDate;
	}

	/**
	 * Supplies the target device again after a reply callback has cleared it, because most
	 * operation branches read the device id from it.
	 */
	public void setLeDevice(LEDevice device) {
		this.device = device;
	}

	/**
	 * Changing the code after construction selects a different branch on the next services-found
	 * call.
	 */
	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConfigOne(int configOne) {
		this.configOne = configOne;
	}

	public void setConfigTwo(int configTwo) {
		this.configTwo = configTwo;
	}

	public void setConfigThree(int configThree) {
		this.configThree = configThree;
	}

	public void setConfigFour(int configFour) {
		this.configFour = configFour;
	}

	public void setConfigFive(int configFive) {
		this.configFive = configFive;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public void setHeartBeatInterval(int interval) {
		this.heartBeatInterval=interval;
	}

	public void setHeartBeatTimes(int heartBeatTimes) {
		this.heartBeatTimes = heartBeatTimes;
	}

	public void setOpenMode(int openMode) {
		this.openMode=openMode;
	}

	public void setFlashIndex(int flashIndex) {
		this.flashIndex = flashIndex;
	}

	public void setFlashKeys(List flashKeys) {
		this.flashKeys = flashKeys;
	}

	public void setFlashAuthList(List flashAuthList) {
		this.flashAuthList = flashAuthList;
	}

	public void setFlashKey(String flashKey) {
		this.flashKey=flashKey;
		
	}

	public void setClockTime(Date clockTime) {
		this.clockTime = clockTime;
		
	}

	/**
	 * The array is kept by reference, so later changes by the caller show up in the command that
	 * is sent.
	 */
	public void setServerIp(int[] serverIp) {
		this.serverIp=serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort=serverPort;
	}

	public void setApnName(String apnName) {
		this.apnName=apnName;
	}

	public void setIbeaconTxPower(int ibeaconTxPower) {
		this.ibeaconTxPower=ibeaconTxPower;
	}

	public void setIbeaconInterval(int ibeaconInterval) {
		
		this.ibeaconInterval = ibeaconInterval;
	}

	public void setIbeaconMajor(int ibeaconMajor) {
		this.ibeaconMajor = ibeaconMajor;
	}

	public void setIbeaconMinor(int ibeaconMinor) {
		this.ibeaconMinor = ibeaconMinor;
	}

	public void setIbeaconUuid(String ibeaconUuid) {
		this.ibeaconUuid = ibeaconUuid;
	}

	public void setRegisterCode(String registerCode) {
		this.registerCode=registerCode;
	}

	public void setUnitStart(int unitStart) {
		this.unitStart = unitStart;
	}

	public void setUnitEnd(int unitEnd) {
		this.unitEnd = unitEnd;
	}

	public void setUserName(String userName) {
		this.userName=userName;
	}

	public void setUnitName(String unitName) {
		this.unitName=unitName;
	}

	public void setUnitIndex(int unitIndex) {
		this.unitIndex = unitIndex;
	}

	public void setUnitList(List unitList) {
		this.unitList = unitList;
	}

	public void setPageNo(int pageNo) {
		this.pageNo=pageNo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setPendingStrings(List pendingArgsList) {
		this.pendingStrings=pendingArgsList;
		
	}

	public void setPendingInts(List pendingIntsList) {
		this.pendingInts=pendingIntsList;
	}

	/**
	 * Version, config-write, server, default-device and community-unit replies all end the session
	 * the same way: disconnect once, then clear device.
	 */
	public void readVerInfoCallBack(int result,
			String hardware, String firmware, int deviceType) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void configWifiCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void configServerCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void configWifiHeartBeatCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void setDefaultDeviceCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void confDeviceIdAndUnitCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	/**
	 * The unit list in this reply is not kept here; only the disconnect happens.
	 */
	public void readCommunityUnitCallBack(int result, int pageNo,
			int totalCount, List unitList) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void confCommunityUnitCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void delCommunityUnitCallBack(int result) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}

	public void readDeviceUnitCallBack(int result, String communityName,
			String bulidingName) {
		if (device !=null) {
			owner.disconnectDevice(device);
			device=null;
		}
	}
	

}
