/*
 * Handles a DAQ device reached over Ethernet: finding it on the network, opening its sockets,
 * sending command queries, reading and writing its memory, and reading or storing its network
 * settings. The static methods getNetDeviceInfoList and getNetDeviceInfo scan the network and fill
 * two static discovery lists, one from broadcast scans and one from host lookups, shared by every
 * instance. An instance finds its entry in those lists by MAC address (the descriptor's uniqueId).
 * connect opens a UDP socket and a TCP command socket, checks the MAC, sets mConnected, then reads
 * the serial number. Most later operations go through tcpQuery, which needs mConnected and uses
 * mIoTimeout.
 */
package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

class NetDaqDevice extends DaqDevice {

	private static final String TAG = "UL->" + NetDaqDevice.class.getSimpleName();

	static final int DEFAULT_CONNECTION_CODE = 0;
	/**
	 * Connect timeout in milliseconds. connect() uses it; isDevSocketConnected also uses it
	 * directly, whatever timeout was last set.
	 */
	static final int DEFAULT_CONNECTION_TO = 3000; // 3 secs

	/**
	 * Address sent to the configs-read command by readSerialNumber; it stays 0 until
	 * setSerialNumAddr assigns it.
	 */
	private int mSerialNumAddr = 0;
	/**
	 * Memory command bytes default to 0. memRead, memWrite and readSerialNumber send whatever
	 * value is held here, so the protected setters at the end of the class must assign them first.
	 */
	private byte mCmd_Mem_User_R = 0;
	private byte mCmd_Mem_User_W = 0;
	private byte mCmd_Mem_Cal_R = 0;
	private byte mCmd_Mem_Cal_W = 0;
	private byte mCmd_Mem_Settings_R = 0;
	private byte mCmd_Mem_Settings_W = 0;
	private byte mCmd_Mem_Configs_R = 0;
	private byte mCmd_Mem_Configs_W = 0;

	/**
	 * mUdpPort and mTcpCmdPort both take the discovery port, and the data port is one above it.
	 * For example, a discovery port of 54211 gives 54212 for data in.
	 */
	private int mUdpPort;
	private int mTcpCmdPort;
	private int mTcpDataInPort;

	/**
	 * Sent in sendConnectionCode and isDevSocketConnected. connect() resets it to the default, and
	 * connect(code, timeout) replaces it.
	 */
	private int mConnectionCode = DEFAULT_CONNECTION_CODE;
	/**
	 * Bounds the TCP connect in connectToDevice and the UDP query in sendConnectionCode.
	 */
	private int mConnectionTimeout = DEFAULT_CONNECTION_TO;

	/**
	 * Both sockets stay null until connectToDevice creates them, and releaseSockets sets them back
	 * to null.
	 */
	private NetUdpSocket mUdpSocket = null;
	private NetTcpCmdSocket mTcpCmdSocket = null;
	/**
	 * Set by the constructor from the static lists, so it can be null when the device was never
	 * discovered. connectToDevice replaces it only after every check passes. getAddress and
	 * getInterfaceAddress throw INVALIDNETINFO while it is null.
	 */
	private NetDiscoveryInfo mDiscoveryInfo;

	private final static byte CMD_AINSTOP = 0x13;

	private final static int DEFAULT_IO_TO = 10000; // to msec
	/**
	 * Timeout in milliseconds for every tcpQuery. setIoTimeout keeps it positive.
	 */
	private int mIoTimeout = DEFAULT_IO_TO;

	NetDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);
		// The MAC lookup only finds the device if one of the static discovery methods saw it
		// earlier.
		mDiscoveryInfo = getDiscoveryInfo(daqDeviceDescriptor.uniqueId);
	}

	@Override
	public boolean hasConnectionPermission() {
		// Returns true unconditionally; this class has no permission step for network devices.
		return true;
	}

	@Override
	public synchronized void connect() throws ULException {
		// Resets the code and timeout so values from an earlier connect(code, timeout) call do not
		// carry over.
		mConnectionCode = DEFAULT_CONNECTION_CODE;
		mConnectionTimeout = DEFAULT_CONNECTION_TO;

		// If this throws, mConnected is not set and nothing below runs.
		connectToDevice(mDescriptor);
		// Must be set before readSerialNumber, because tcpQuery returns DEVNOTCONNECTED while
		// mConnected is false.
		mConnected = true;
		initializeIOModules();

		String serialNum = readSerialNumber();
		setSerialNumber(serialNum);
	}

	@Override
	public synchronized void connect(int connectionCode, int timeout) throws ULException {
		mConnectionCode = connectionCode;
		// Timeouts under 250 ms are raised to 250. For example, 100 becomes 250 and 5000 stays
		// 5000.
		mConnectionTimeout = (timeout < 250) ? 250 : timeout;
		connectToDevice(mDescriptor);
		mConnected = true;
		initializeIOModules();

		String serialNum = readSerialNumber();
		setSerialNumber(serialNum);
	}

	@Override
	public synchronized void disconnect() {
		String tag = TAG;

		ULLog.d(tag, "disconnect<-----");
		// The base class disconnect runs before the sockets are released.
		super.disconnect();
		releaseSockets();
		ULLog.d(tag, "disconnect----->");
	}

	@Override
	synchronized void release() {
		super.release();
		releaseSockets();
	}

	/**
	 * Releases both sockets and sets both fields to null, so a second call finds nothing to
	 * release.
	 */
	void releaseSockets() {
		if (mUdpSocket != null) {
			mUdpSocket.release();
		}
		mUdpSocket = null;

		if (mTcpCmdSocket != null) {
			mTcpCmdSocket.release();
		}
		mTcpCmdSocket = null;
	}

	/*
	 * Close the TCP command socket.
	 */
	void closeTcpCmdSocket() {
		// The field is left set, so isCmdSocketConnected afterwards reports the released socket's
		// own state.
		if (mTcpCmdSocket != null) {
			mTcpCmdSocket.release();
		}
	}

	NetDiscoveryInfo getDiscoveryInfo() {
		return mDiscoveryInfo;
	}

	int getDataInPort() {
		return mTcpDataInPort;
	}

	@Override
	int getIoTimeout() throws ULException {
		return mIoTimeout;
	}

	@Override
	void setIoTimeout(int timeout) throws ULException {
		// Zero and negative values are rejected with BADARG. For example, 0 throws and 1 is
		// accepted.
		if (timeout <= 0) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		mIoTimeout = timeout;
	}

	@Override
	int getConnectionTimeout() throws ULException {
		return mConnectionTimeout;
	}

	/**
	 * Returns false when no command socket exists yet or after releaseSockets.
	 */
	boolean isCmdSocketConnected() {
		if (mTcpCmdSocket != null) {
			return mTcpCmdSocket.isConnected();
		}

		return false;
	}

	void setSerialNumAddr(int addr) {
		mSerialNumAddr = addr;
	}

	int getSerialNumAddr() {
		return mSerialNumAddr;
	}

	/**
	 * Returns DEVNOTCONNECTED without touching the socket when not connected. Otherwise it hands
	 * the command, the optional send and receive buffers and the status reference to the command
	 * socket with mIoTimeout. Callers pass null for buffers they do not need, as flashLed does for
	 * the reply.
	 */
	ErrorInfo tcpQuery(byte cmd, ByteBuffer sendDataBuf, ByteBuffer receiveDataBuf, LongRef status) {

		String tag = TAG;
		ULLog.d(tag, "tcpQuery<-----");
		ErrorInfo info = ErrorInfo.NOERROR;
		int timeout;

		if (!mConnected) {
			return ErrorInfo.DEVNOTCONNECTED;
		}

		timeout = mIoTimeout;

		info = mTcpCmdSocket.query(cmd, sendDataBuf, receiveDataBuf, status, timeout);

		ULLog.d(tag, "tcpQuery----->");
		return info;
	}

	/********************** Public API */
	@Override
	public void flashLed(int flashCount) throws ULException {
		// The base class handling runs first. The count is then sent as a single byte, so values
		// above 255 wrap; for example, 256 is sent as 0.
		super.flashLed(flashCount);

		ErrorInfo errInfo;
		ByteBuffer param = DaqDevice.createByteBuffer(1);
		param.put((byte) flashCount);

		errInfo = tcpQuery((byte) CMD_BLINKLED, param, null, null);
		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

	}

	/********************** Public Static Methods */

	public static ArrayList<DaqDeviceDescriptor> getNetDeviceInfoList(Context context) {
		// Broadcasts a discovery request on DISCOVERY_PORT and builds a descriptor for each
		// supported reply, using the MAC as uniqueId so the constructor and connectToDevice can
		// find the entry later. Before adding a device to the auto list, its MAC is removed from
		// the manual list.
		ArrayList<DaqDeviceDescriptor> netDevDescriptorList = new ArrayList<>();

		NetDiscovery netDiscovery = new NetDiscovery(context);
		ArrayList<NetDiscoveryInfo> netDeviceList = netDiscovery.discoverDevices(DISCOVERY_PORT);

		Iterator<NetDiscoveryInfo> netDeviceIterator = netDeviceList.iterator();
		DaqDeviceDescriptor netDevDescriptor;
		NetDiscoveryInfo netDiscoveryInfo;
		// The auto list is replaced on each scan, so devices that do not answer this time drop out
		// of it.
		mNetAutoDiscoveryInfo = new ArrayList<>();

		while (netDeviceIterator.hasNext()) {
			netDiscoveryInfo = netDeviceIterator.next();
			if (DaqDeviceManager.isDeviceSupported(netDiscoveryInfo.productId)) {
				removeFromDiscoveryList(mNetManualDiscoveryInfo, netDiscoveryInfo.macAddr);
				netDevDescriptor = new DaqDeviceDescriptor(netDiscoveryInfo.productId,
						DaqDevice.getDaqDeviceName(context, netDiscoveryInfo.productId),
						DaqDeviceInterface.ETHERNET, netDiscoveryInfo.netBiosName, netDiscoveryInfo.macAddr, false);
				netDevDescriptorList.add(netDevDescriptor);
				mNetAutoDiscoveryInfo.add(netDiscoveryInfo);
			}
		}

		return netDevDescriptorList;
	}

	/**
	 * Checks the interface (a null type skips this check), the port range and the host before
	 * sending a directed discovery. It returns null when nothing answers or the product is not
	 * supported, and then neither list changes.
	 */
	public static DaqDeviceDescriptor getNetDeviceInfo(Context context, NetInterfaceType netInetrfaceType, String host,
													   int port, int timeout) throws ULException {
		DaqDeviceDescriptor netDevDescriptor = null;
		NetDiscoveryInfo netDiscoveryInfo;

		NetDiscovery netDiscovery = new NetDiscovery(context);
		if (netInetrfaceType != null) {
			if (!netDiscovery.isInterfaceAvailable(netInetrfaceType)) {
				throw new ULException(context, ErrorInfo.INVALIDNETIFC);
			}
		}

		// Only 0 to 65535 is accepted. For example, 70000 throws INVALIDNETPORT.
		if (port < 0 || port > 65535) {
			throw new ULException(context, ErrorInfo.INVALIDNETPORT);
		}

		// A null result means the name could not be resolved.
		InetAddress inetAddr = getInetAddress(host);
		if (inetAddr == null)
			throw new ULException(context, ErrorInfo.INVALIDNETHOST);

		netDiscoveryInfo = netDiscovery.discoverDevice(netInetrfaceType, inetAddr, port, timeout);

		if (netDiscoveryInfo != null) {
			// The manual list is created on first use and keeps growing across calls.
			if (mNetManualDiscoveryInfo == null) {
				mNetManualDiscoveryInfo = new ArrayList<>();
			}
			if (DaqDeviceManager.isDeviceSupported(netDiscoveryInfo.productId)) {
				netDevDescriptor = new DaqDeviceDescriptor(netDiscoveryInfo.productId,
						DaqDevice.getDaqDeviceName(context, netDiscoveryInfo.productId),
						DaqDeviceInterface.ETHERNET, netDiscoveryInfo.netBiosName, netDiscoveryInfo.macAddr, false);
				// if the scanned device was already in the auto discovery list, remove it
				removeFromDiscoveryList(mNetAutoDiscoveryInfo, netDiscoveryInfo.macAddr);
				// Removing the MAC before adding keeps one manual entry per device when the same
				// host is scanned repeatedly.
				removeFromDiscoveryList(mNetManualDiscoveryInfo, netDiscoveryInfo.macAddr);
				mNetManualDiscoveryInfo.add(netDiscoveryInfo);
			}
		}

		return netDevDescriptor;
	}

	/**
	 * A null descriptor does nothing. A non-Ethernet descriptor is only logged and leaves both
	 * sockets null. On success both sockets are open, the MAC is verified and the main firmware
	 * version comes from discovery.
	 */
	public void connectToDevice(DaqDeviceDescriptor daqDeviceDescriptor) throws ULException {

		if (daqDeviceDescriptor != null) {

			if (daqDeviceDescriptor.devInterface == DaqDeviceInterface.ETHERNET) {
				// Prefers the entry from the latest scans and falls back to the one found at
				// construction.
				NetDiscoveryInfo discoveryInfo = getDiscoveryInfo(daqDeviceDescriptor.uniqueId);
				if (discoveryInfo == null) {
					discoveryInfo = mDiscoveryInfo;
				}

				if (discoveryInfo == null) {
					ULLog.d(TAG, "Discovery info for the specified device not found!!!!");
					throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
				}

				NetDiscovery netDiscovery = new NetDiscovery(getAppContext());
				if (!netDiscovery.isInterfaceAvailable(discoveryInfo.ifcType)) {
					throw new ULException(getAppContext(), ErrorInfo.INVALIDNETDEVDESC);
				}

				mUdpPort = mTcpCmdPort = discoveryInfo.discoveryPort;
				mTcpDataInPort = mTcpCmdPort + 1;

				mUdpSocket = new NetUdpSocket(discoveryInfo.ifcAddr, discoveryInfo.ipAddr, mUdpPort);
				if (!mUdpSocket.isConnected()) {
					ULLog.d(TAG, "Unable to stablish UDP socket connection!!!!");
					throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
				}

				// The TCP connect is bounded by mConnectionTimeout, which connect() sets before
				// calling here.
				mTcpCmdSocket = new NetTcpCmdSocket(this, discoveryInfo.ifcAddr, discoveryInfo.ipAddr, mTcpCmdPort,
						mConnectionTimeout);
				if (!mTcpCmdSocket.isConnected()) {
					ULLog.d(TAG, "Unable to stablish TCP socket connection!!!!");
					// On TCP failure the UDP socket is released as well, so a failed connect
					// leaves neither socket open.
					mUdpSocket.release();
					mUdpSocket = null;
					throw new ULException(getAppContext(), mTcpCmdSocket.getConnectionError());
				}

				// Compares the descriptor's MAC with the MAC the peer reports over UDP, so a
				// different device answering at the stored address is rejected and both sockets
				// are released.
				if (!isValidDevice(mDescriptor.uniqueId)) {
					releaseSockets();
					ULLog.d(TAG, "Not the same device, MAC address does not match!!!!");
					throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
				}

				// Stored only after all checks pass, so a failed connect keeps the earlier
				// discovery info.
				mDiscoveryInfo = discoveryInfo;

				setFirmwareVersion(FirmwareModule.MAIN, mDiscoveryInfo.fwVer);
			} else {
				ULLog.d(TAG, "### Invalid interface!!!! " + daqDeviceDescriptor.devInterface.toString());
			}
		}

	}

	/**
	 * Sends a 5-byte packet over UDP: the command byte followed by the 4-byte connection code.
	 * Byte 1 of the reply is a status: 0 leaves NOERROR, STATUS_INUSE gives NETDEVINUSE, 1 gives
	 * INVALIDCONNECTIONCODE and 2 gives CONNECTIONCODEIGNORED. Any other status also leaves
	 * NOERROR, and a failed query returns its own error.
	 */
	ErrorInfo sendConnectionCode() {
		ByteBuffer sendBuf = createByteBuffer(5);
		sendBuf.put((byte) CONNECTION_CMD);
		sendBuf.putInt(mConnectionCode);
		ByteBuffer receiveBuf = createByteBuffer(2);
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, mConnectionTimeout);
		if (errInfo == ErrorInfo.NOERROR) {
			byte netDevStatus = receiveBuf.array()[1];
			switch (netDevStatus) {
			case 0:
				break;
			case STATUS_INUSE:
				errInfo = ErrorInfo.NETDEVINUSE;
				break;
			case 1:
				errInfo = ErrorInfo.INVALIDCONNECTIONCODE;
				break;
			case 2:
				errInfo = ErrorInfo.CONNECTIONCODEIGNORED;
				break;
			}
		}

		return errInfo;
	}

	/**
	 * Sends the same packet as sendConnectionCode. It returns true only when the reply status
	 * equals STATUS_INUSE, and a failed query returns false.
	 */
	boolean isDevSocketConnected() {
		String tag = TAG;
		ULLog.d(tag, "###isDevSocketConnected<-----");

		ByteBuffer sendBuf = createByteBuffer(5);

		sendBuf.put((byte) CONNECTION_CMD);
		sendBuf.putInt(mConnectionCode);
		ByteBuffer receiveBuf = createByteBuffer(2);

		boolean connected = false;
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, DEFAULT_CONNECTION_TO);
		if (errInfo == ErrorInfo.NOERROR) {
			byte netDevStatus = receiveBuf.array()[1];
			if (netDevStatus == STATUS_INUSE) {
				connected = true;
			}
		}

		ULLog.d(tag, "###isDevSocketConnected----->");
		return connected;
	}

	/**
	 * Sends the one-byte discovery command over UDP with a 3000 ms timeout. Reply bytes 1 to 6
	 * become six uppercase hex pairs joined by colons. A failed query returns an empty string.
	 */
	String getMacAddress() {

		ULLog.d(TAG, "getMacAddress<-----");
		String macAddr = "";
		ByteBuffer sendBuf = createByteBuffer(1);
		sendBuf.put((byte) DISCOVERY_CMD);
		ByteBuffer receiveBuf = createByteBuffer(512);

		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, 3000);

		if (errInfo == ErrorInfo.NOERROR) {
			int i;
			byte macAddrByte;

			StringBuilder strBuilder = new StringBuilder();
			for (i = 1; i <= 6; i++) {
				macAddrByte = receiveBuf.get(i);
				// %02X formats a Byte as unsigned, so a byte of 0xAF prints AF rather than a
				// sign-extended value.
				strBuilder.append(String.format("%02X%s", macAddrByte, (i < 6) ? ":" : ""));
			}

			macAddr = strBuilder.toString();
		}

		ULLog.d(TAG, "getMacAddress----->");
		return macAddr;
	}

	boolean isValidDevice(String macAddr) {

		boolean validDev = false;
		final String devMacAddr = getMacAddress();

		// The comparison ignores case, so lowercase hex in the descriptor still matches the
		// uppercase text from getMacAddress.
		if (macAddr.equalsIgnoreCase(devMacAddr)) {
			validDev = true;
		}

		return validDev;
	}

	/**
	 * Writes one zero byte straight to the command socket without waiting for a reply.
	 */
	void flushCmdSocket() {
		String tag = TAG;
		ULLog.d(tag, "flushCmdSocket<-----");

		ByteBuffer buffer = createByteBuffer(1);

		buffer.put((byte) 0x00);

		mTcpCmdSocket.sendData(buffer);
		ULLog.d(tag, "flushCmdSocket----->");
	}

	/********************** Package Methods */
	NetDiscoveryInfo getDiscoveryInfo(String mac) {

		NetDiscoveryInfo discoveryInfo = null;
		NetDiscoveryInfo netDiscoveryInfo = null;

		// Check first the list of auto discovered deivces
		if (mNetAutoDiscoveryInfo != null) {
			Iterator<NetDiscoveryInfo> netDeviceIterator = mNetAutoDiscoveryInfo.iterator();
			while (netDeviceIterator.hasNext()) {
				netDiscoveryInfo = netDeviceIterator.next();
				if (netDiscoveryInfo.macAddr.equals(mac)) {
					discoveryInfo = netDiscoveryInfo;
					break;
				}
			}
		}

		// Check the manually discovered list
		if (discoveryInfo == null) {

			if (mNetManualDiscoveryInfo != null) {
				Iterator<NetDiscoveryInfo> netDeviceIterator = mNetManualDiscoveryInfo.iterator();
				while (netDeviceIterator.hasNext()) {
					netDiscoveryInfo = netDeviceIterator.next();
					if (netDiscoveryInfo.macAddr.equals(mac)) {
						discoveryInfo = netDiscoveryInfo;
						break;
					}
				}
			}
		}

		return discoveryInfo;
	}

	/**
	 * Bit mask tested against the value returned by readStatus.
	 */
	static final int STATUS_DATA_SOCKET_CONNECTED = 0x01;

	// -1 unable to read status
	// bit 0 set: DATA socket connected
	int readStatus() {

		int status;
		String tag = TAG;
		ULLog.d(tag, "readStatus<-----");

		ErrorInfo errInfo;
		ByteBuffer statusBuf = createByteBuffer(2);

		errInfo = tcpQuery((byte) CMD_STATUS, null, statusBuf, null);
		if (errInfo == ErrorInfo.NOERROR) {
			statusBuf.rewind();
			status = ((int) statusBuf.getShort()) & 0xffff;
		} else {
			status = -1;
			ULLog.d(tag, "#### reading status failed!");
		}

		ULLog.d(tag, "Status: " + Integer.toString(status));
		ULLog.d(tag, "readStatus----->");
		return status;
	}

	/**
	 * Polls readStatus with no delay until the data-socket bit is set, a read fails, or retryNum
	 * passes retryCount. Tracing it, reads happen for retryNum 1 through 11, so at most 11 queries
	 * are sent. A failed read stops the loop at once and returns false.
	 */
	boolean isDataSocketReady() {
		ULLog.d(TAG, "isDataSocketReady<-----");

		boolean ready = false;
		int retryNum = 0;
		int retryCount = 10;

		int status = -1;
		do {
			retryNum++;
			status = readStatus();
		} while ((status != -1 && (status & STATUS_DATA_SOCKET_CONNECTED) == 0) && retryNum <= retryCount);

		if (status != -1 && (status & STATUS_DATA_SOCKET_CONNECTED) != 0) {
			ready = true;
		}

		ULLog.d(TAG, "isDataSocketReady----->");
		return ready;
	}

	/**
	 * Checks once with a single status read, with no retry as in isDataSocketReady.
	 */
	boolean isDataSocketConnected() {
		String tag = TAG;
		ULLog.d(tag, "isDataSocketConnected<-----");
		boolean isConnected = false;

		int status = readStatus();

		if (status != -1 && (status & STATUS_DATA_SOCKET_CONNECTED) != 0) {
			ULLog.d(tag, "Data Socket is still connected");
			isConnected = true;
		} else {
			ULLog.d(tag, "Data socket closed");
		}

		ULLog.d(tag, "isDataSocketConnected----->");
		return isConnected;
	}

	/**
	 * Sends CMD_AINSTOP with the single parameter byte 1. It returns the error instead of
	 * throwing, so the caller decides how to handle a failure.
	 */
	ErrorInfo closeDataSocketFromDevice() {
		String tag = TAG;
		ULLog.d(tag, "closeDataSocketFromDevice<-----");
		ErrorInfo errcode;
		byte closeSocket = 0x01;
		ByteBuffer params = DaqDevice.createByteBuffer(1);

		params.put(closeSocket);
		errcode = tcpQuery((byte) CMD_AINSTOP, params, null, null);

		ULLog.d(tag, "closeDataSocketFromDevice----->");
		return errcode;
	}

	/**
	 * Reads in chunks of at most 255 bytes. Each query sends a 2-byte address and a 2-byte count
	 * and takes the reply into a 512-byte scratch buffer. The address and remaining count move by
	 * the bytes actually received. For example, a count of 600 is read as 255, 255 and 90. CAL,
	 * USER and SETTINGS are accepted; any other region throws BADMEMREGION.
	 */
	@Override
	protected int memRead(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count)
			throws ULException {
		ULLog.d(TAG, "memRead<-----");
		check_MemRW_Args(memoryRegion, address, buffer, count);

		int totalBytesRead = 0;

		int bytesRemaining = count;
		int bytesRead;
		byte bytesToRead;
		ErrorInfo errInfo;
		// Only the low 16 bits of the address are kept. For example, 0x12345 becomes 0x2345.
		short memAddr = (short) address;
		byte cmd;

		if (buffer == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		if (buffer.remaining() < count) {
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
		}

		ByteBuffer params = DaqDevice.createByteBuffer(4);
		ByteBuffer readBuffer = DaqDevice.createByteBuffer(512);

		if (memoryRegion == MemoryRegion.CAL) {
			cmd = mCmd_Mem_Cal_R;
		} else if (memoryRegion == MemoryRegion.USER) {
			cmd = mCmd_Mem_User_R;
		} else if (memoryRegion == MemoryRegion.SETTINGS) {
			cmd = mCmd_Mem_Settings_R;
		} else {
			throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
		}

		while (bytesRemaining > 0) {
			params.rewind();
			readBuffer.rewind();
			if (bytesRemaining > 255) {
				// (byte)255 is -1 as a signed byte; the & 0xff on the count parameter turns it
				// back into 255.
				bytesToRead = (byte)255;
			} else {
				bytesToRead = (byte)bytesRemaining;
			}

			params.putShort(memAddr);
			params.putShort((short)(bytesToRead & 0xff));

			errInfo = tcpQuery((byte) cmd, params, readBuffer, null);
			if (errInfo != ErrorInfo.NOERROR) {
				throw new ULException(getAppContext(), errInfo);
			}

			bytesRead = readBuffer.position();

			if (bytesToRead != (byte) bytesRead) {
				ULLog.d(TAG, "Received fewer bytes than requested!!!");
			}

			// Stops early when the caller's buffer has no room left, so the return value counts
			// only the bytes copied.
			if (buffer.remaining() < readBuffer.position()) {
				ULLog.d(TAG, "Received more bytes than expected!!!");
				break;
			}

			buffer.put(readBuffer.array(), 0, readBuffer.position());

			bytesRemaining -= bytesRead;
			memAddr += bytesRead;
			totalBytesRead += bytesRead;
		}

		ULLog.d(TAG, "memRead----->");
		return totalBytesRead;
	}

	/**
	 * Writes in chunks of at most 253 bytes, because each 255-byte parameter buffer starts with a
	 * 2-byte address. Data is copied from the backing array starting at index 0, whatever the
	 * buffer's position. For example, a count of 600 is written as 253, 253 and 94. USER and
	 * SETTINGS are accepted; any other region throws BADRANGE.
	 */
	@Override
	protected int memWrite(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count)
			throws ULException {
		String tag = TAG;
		ULLog.d(tag, "memWrite<-----");
		check_MemRW_Args(memoryRegion, address, buffer, count);

		int bytesWritten;
		int totalBytesWritten = 0;

		int bytesRemaining = count;
		int bytesToWrite;
		ErrorInfo errInfo;
		short memAddr = (short) address;
		byte cmd;
		int maxWriteCount = 253;

		if (buffer == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		// Capacity is checked rather than remaining, because data is read from the array from
		// index 0.
		if (buffer.capacity() < count) {
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
		}

		if (buffer.position() < count) {
			ULLog.d(tag, "Writting data from beyond current position !!!!!");
		}

		ByteBuffer params = DaqDevice.createByteBuffer(255);

		if (memoryRegion == MemoryRegion.USER) {
			cmd = mCmd_Mem_User_W;
		} else if (memoryRegion == MemoryRegion.SETTINGS) {
			cmd = mCmd_Mem_Settings_W;
		} else {
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}

		while (bytesRemaining > 0) {
			params.rewind();

			if (bytesRemaining > maxWriteCount) {
				bytesToWrite = maxWriteCount;
			} else {
				bytesToWrite = bytesRemaining;
			}

			params.putShort(memAddr);
			// buffer.array() needs an array-backed buffer; otherwise ByteBuffer throws
			// UnsupportedOperationException.
			params.put(buffer.array(), totalBytesWritten, bytesToWrite);

			errInfo = tcpQuery((byte) cmd, params, null, null);
			if (errInfo != ErrorInfo.NOERROR) {
				throw new ULException(getAppContext(), errInfo);
			}

			bytesWritten = bytesToWrite;
			bytesRemaining -= bytesWritten;
			memAddr += bytesWritten;
			totalBytesWritten += bytesWritten;
		}

		ULLog.d(TAG, "memWrite----->");
		return totalBytesWritten;
	}

	/********************** Local Methods */
	private static void removeFromDiscoveryList(ArrayList<NetDiscoveryInfo> discoveryList, String mac) {
		if (discoveryList != null) {
			NetDiscoveryInfo netDiscoveryInfo = null;
			Iterator<NetDiscoveryInfo> discoveryInfoIterator = discoveryList.iterator();
			while (discoveryInfoIterator.hasNext()) {
				netDiscoveryInfo = discoveryInfoIterator.next();
				if (netDiscoveryInfo.macAddr.equals(mac)) {
					ULLog.d(TAG, "Removing duplicated deivce from discovery list");
					discoveryInfoIterator.remove();
				}
			}
		}
	}

	/**
	 * Resolves the name with InetAddress.getByName on a separate thread and waits for it with
	 * join, so the caller still blocks. If the wait is interrupted, the interrupt flag is restored
	 * and whatever the thread has stored so far is returned, which may be null.
	 */
	static InetAddress getInetAddress(String host) {
		InetAddress inetAddress;
		InetAddress_Thread inetAddrThread = new InetAddress_Thread();
		inetAddrThread.setPriority(Thread.NORM_PRIORITY);
		inetAddrThread.setHost(host);
		inetAddrThread.start();

		// Wait for InternetAddress thread to finish
		try {
			inetAddrThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		inetAddress = inetAddrThread.getHostInetAddress();
		return inetAddress;
	}

	private static class InetAddress_Thread extends Thread {

		String mHost;
		InetAddress mInetAddress;

		public InetAddress_Thread() {
			super();
		}

		public void setHost(String host) {
			mHost = host;
		}

		public InetAddress getHostInetAddress() {
			return mInetAddress;
		}

		@Override
		public void run() {
			// The result is cleared first, so an UnknownHostException leaves null for
			// getHostInetAddress.
			mInetAddress = null;
			try {
				mInetAddress = InetAddress.getByName(mHost);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	}


	private static final byte CONNECTION_CMD = 0x43;
	private static final byte DISCOVERY_CMD = 0x44;
	private static final byte CMD_BLINKLED = 0x50;
	private static final byte CMD_RESET = 0x51;
	private static final byte CMD_STATUS = 0x52;
	private static final byte CMD_NET_CFG = 0x54;

	/**
	 * Offsets in the SETTINGS region: the address mode at 0x00 (2 bytes), then the default IP at
	 * 0x02, subnet mask at 0x06, gateway at 0x0A and connection code at 0x12 (4 bytes each).
	 */
	private static final byte DEFAULT_SUBNET_MASK_ADDR = 0x06;
	private static final byte DEFAULT_IP_ADDR = 0x02;
	private static final byte DEFAULT_GATEWAY_ADDR = 0x0A;
	private static final byte IPADDR_SETTING_ADDR = 0x00;
	private static final byte CONNECTION_CODE_ADDR = 0x12;

	/**
	 * Shared by all instances and both static scan methods. Each scan method removes a MAC from
	 * the other list before adding it there.
	 */
	private static ArrayList<NetDiscoveryInfo> mNetAutoDiscoveryInfo = null;
	private static ArrayList<NetDiscoveryInfo> mNetManualDiscoveryInfo = null;

	/**
	 * Reply status meaning the device is already in use, checked in sendConnectionCode and
	 * isDevSocketConnected.
	 */
	private final static int STATUS_INUSE = 3;
	private final static int DISCOVERY_PORT = 54211;

	@Override
	InetAddress getAddress() throws ULException {
		if (mDiscoveryInfo == null) {
			throw new ULException(getAppContext(), ErrorInfo.INVALIDNETINFO);
		}
		return mDiscoveryInfo.ipAddr;
	}

	@Override
	InterfaceAddress getInterfaceAddress() throws ULException {
		if (mDiscoveryInfo == null) {
			throw new ULException(getAppContext(), ErrorInfo.INVALIDNETINFO);
		}

		return mDiscoveryInfo.ifcAddr;
	}

	@Override
	void setConnectionCode(int connectionCode) throws ULException {
		checkConnection();

		if (connectionCode < 0 || connectionCode > 999999999) {
			throw new ULException(getAppContext(), ErrorInfo.INVALIDCONNECTIONCODE);
		}

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		buffer.putInt(connectionCode);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, CONNECTION_CODE_ADDR, buffer, buffer.position());
		resetDevice();
	}

	@Override
	int getConnectionCode() throws ULException {
		checkConnection();

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		// memRead leaves the position at 4, hence the rewind before getInt.
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, CONNECTION_CODE_ADDR, buffer, (int) buffer.capacity());
		buffer.rewind();
		return buffer.getInt();
	}

	@Override
	void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException {
		checkConnection();

		if (ipAddressSetting == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		short setting = 0;
		// Stored as a 2-byte code: 0 for DHCP_OR_LINK_LOCAL, 1 for LINK_LOCAL, 2 for DHCP and 3
		// for STATIC.
		switch (ipAddressSetting) {
		case DHCP_OR_LINK_LOCAL:
			setting = 0;
			break;
		case LINK_LOCAL:
			setting = 1;
			break;
		case DHCP:
			setting = 2;
			break;
		case STATIC:
			setting = 3;
			break;
		}

		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		buffer.putShort(setting);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, IPADDR_SETTING_ADDR, buffer, buffer.position());
	}

	@Override
	IPAddressSetting getIPAddressSetting() throws ULException {
		checkConnection();

		IPAddressSetting ipAddressSetting = null;

		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, IPADDR_SETTING_ADDR, buffer, (int) buffer.capacity());
		buffer.rewind();

		short val = buffer.getShort();
		// A stored value outside 0 to 3 matches no case, and the method then returns null.
		switch (val) {
		case 0:
			ipAddressSetting = IPAddressSetting.DHCP_OR_LINK_LOCAL;
			break;
		case 1:
			ipAddressSetting = IPAddressSetting.LINK_LOCAL;
			break;
		case 2:
			ipAddressSetting = IPAddressSetting.DHCP;
			break;
		case 3:
			ipAddressSetting = IPAddressSetting.STATIC;
			break;
		}

		return ipAddressSetting;
	}

	@Override
	void setDefaultIPAddress(InetAddress ipAddress) throws ULException {
		checkConnection();

		if (ipAddress == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		// Only IPv4 fits. The buffer holds 4 bytes, and putting a 16-byte IPv6 address throws
		// BufferOverflowException. The same holds for the subnet mask and gateway setters.
		byte[] address = ipAddress.getAddress();

		buffer.put(address);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_IP_ADDR, buffer, buffer.position());
	}

	@Override
	InetAddress getDefaultIPAddress() throws ULException {
		checkConnection();

		InetAddress ipAddress = null;

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_IP_ADDR, buffer, (int) buffer.capacity());
		buffer.rewind();
		try {
			// A failure here is only printed, and the method then returns null.
			ipAddress = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ipAddress;
	}

	@Override
	void setDefaultSubnetMask(InetAddress subnetMask) throws ULException {
		checkConnection();

		if (subnetMask == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		byte[] address = subnetMask.getAddress();

		buffer.put(address);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_SUBNET_MASK_ADDR, buffer, buffer.position());
	}

	@Override
	InetAddress getDefaultSubnetMask() throws ULException {
		checkConnection();

		InetAddress subnetMask = null;

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_SUBNET_MASK_ADDR, buffer, (int) buffer.capacity());
		buffer.rewind();
		try {
			subnetMask = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return subnetMask;
	}

	@Override
	void setDefaultGatewayAddress(InetAddress gatewayAddress) throws ULException {
		checkConnection();

		if (gatewayAddress == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		byte[] address = gatewayAddress.getAddress();

		buffer.put(address);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_GATEWAY_ADDR, buffer, buffer.position());
	}

	@Override
	InetAddress getDefaultGatewayAddress() throws ULException {
		checkConnection();

		InetAddress gatewayAddress = null;

		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_GATEWAY_ADDR, buffer, (int) buffer.capacity());
		buffer.rewind();
		try {
			gatewayAddress = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return gatewayAddress;
	}

	@Override
	InetAddress getGatewayAddress() throws ULException {
		checkConnection();

		InetAddress gatewayAddress = null;
		ErrorInfo errInfo;

		ByteBuffer buffer = DaqDevice.createByteBuffer(12);
		errInfo = tcpQuery((byte)CMD_NET_CFG, null, buffer, null);
		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		buffer.rewind();
		try {
			byte[] address = new byte[4];
			buffer.position(8);
			buffer.get(address);
			gatewayAddress = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return gatewayAddress;
	}

	@Override
	InetAddress getSubnetMask() throws ULException {
		checkConnection();

		InetAddress subnetMask = null;
		ErrorInfo errInfo;

		ByteBuffer buffer = DaqDevice.createByteBuffer(12);
		errInfo = tcpQuery((byte)CMD_NET_CFG, null, buffer, null);
		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}

		buffer.rewind();
		try {
			byte[] address = new byte[4];

			buffer.position(4);
			buffer.get(address);
			subnetMask = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return subnetMask;
	}

	/**
	 * On success the command socket is released but the field stays set and mConnected stays true,
	 * so later queries go to a released socket until connect runs again.
	 */
	public void resetDevice() throws ULException {
		ErrorInfo errInfo;

		errInfo = tcpQuery((byte)CMD_RESET, null, null, null);

		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
		if (mTcpCmdSocket != null)
			mTcpCmdSocket.release();
	}

	/**
	 * Requests 8 bytes from the configs region at mSerialNumAddr and decodes the bytes received
	 * with the platform default charset. It returns an empty string when the query fails.
	 */
	String readSerialNumber() {
		String tag = TAG;
		ULLog.d(tag, "readSerialNumber<-----");
		String strSN = "";

		ErrorInfo errInfo;
		ByteBuffer params = DaqDevice.createByteBuffer(4);
		ByteBuffer buffer = DaqDevice.createByteBuffer(8);

		int addr = (int) getSerialNumAddr();

		params.putShort((short) addr);
		params.putShort((short) 8);

		errInfo = tcpQuery((byte) mCmd_Mem_Configs_R, params, buffer, null);
		if (errInfo == ErrorInfo.NOERROR) {
			strSN = new String(buffer.array(), 0, buffer.position());
			ULLog.d(tag, "SerialNumber: " + strSN);
		}

		ULLog.d(tag, "readSerialNumber----->");
		return strSN;
	}

	/**
	 * The setters below assign the command bytes used by memRead, memWrite and readSerialNumber.
	 */
	protected void setCmd_Mem_User_R(byte cmd) {
		mCmd_Mem_User_R = cmd;
	}

	protected void setCmd_Mem_User_W(byte cmd) {
		mCmd_Mem_User_W = cmd;
	}

	protected void setCmd_Mem_Cal_R(byte cmd) {
		mCmd_Mem_Cal_R = cmd;
	}

	protected void getCmd_Mem_Cal_W(byte cmd) {
		mCmd_Mem_Cal_W = cmd;
	}

	protected void setCmd_Mem_Settings_R(byte cmd) {
		mCmd_Mem_Settings_R = cmd;
	}

	protected void setCmd_Mem_Settings_W(byte cmd) {
		mCmd_Mem_Settings_W = cmd;
	}

	protected void setCmd_Mem_Configs_R(byte cmd) {
		mCmd_Mem_Configs_R = cmd;
	}

	protected void setCmd_Mem_Configs_W(byte cmd) {
		mCmd_Mem_Configs_W = cmd;
	}

}
