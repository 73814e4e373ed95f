/*
 * Finds network DAQ devices by sending a one-byte discovery command over UDP and reading
 * fixed-length replies. discoverDevices broadcasts on the Ethernet and then the Wi-Fi subnet,
 * while discoverDevice sends to one address and keeps the first valid reply. Both store the mode,
 * port, target and timeout in shared fields, start a Discovery_Thread and block until it ends.
 * That thread calls fillDiscoveredDevList once per interface it tries, and every call appends to
 * the same list. Interface addresses are found by matching system interface names by prefix; the
 * Wi-Fi name comes from the WifiManager's current IP address.
 */
package com.ixronix.ul;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

class NetDiscovery {
	private static final int DEV_DESC_LEN = 64;
	private static final int DISCOVERY_CMD = 0x44;
	/**
	 * Milliseconds each receive waits for a reply; discoverDevice also uses it as the lowest
	 * allowed timeout.
	 */
	private static final int DISCOVERY_TO = 250;
	boolean mBroadCastMode;
	Context mContext;
	int mDiscoveryPort = 0;
	/**
	 * Written only by the worker thread and read by the caller after join, so the caller sees
	 * every entry the worker added.
	 */
	ArrayList<NetDiscoveryInfo> mDiscoveredDevList;
	NetInterfaceType mNetIfc;
	InetAddress mTragetIPAddr;
	int mDiscoveryTimeout;
	Discovery_Thread mDiscoveryThread = null;
	private final static String TAG = "UL->"
			+ NetDiscovery.class.getSimpleName();

	/**
	 * In broadcast mode both Ethernet and Wi-Fi are searched and their results are merged. In
	 * directed mode with no interface given, the next interface is tried only while nothing has
	 * been found.
	 */
	private class Discovery_Thread extends Thread {

		public void run() {
			if (mBroadCastMode) {
				fillDiscoveredDevList(NetInterfaceType.ETHERNET);
				fillDiscoveredDevList(NetInterfaceType.WIFI);
			} else {
				if (mNetIfc != null) {
					fillDiscoveredDevList(mNetIfc);
				} else {
					fillDiscoveredDevList(NetInterfaceType.ETHERNET);
					if (mDiscoveredDevList.isEmpty()) {
						fillDiscoveredDevList(NetInterfaceType.WIFI);
						if (mDiscoveredDevList.isEmpty())
							fillDiscoveredDevList(NetInterfaceType.MOBILE);
					}
				}
			}
		}
	}

	NetDiscovery(Context context) {
		mContext = context;
		mDiscoveryPort = 0;
		mTragetIPAddr = null;
		mNetIfc = null;
		mDiscoveryTimeout = DISCOVERY_TO;
		mDiscoveredDevList = new ArrayList<NetDiscoveryInfo>();
	}

	public ArrayList<NetDiscoveryInfo> discoverDevices(int port)
	{
		mDiscoveryPort = port;
		mBroadCastMode = true;
		// A new list is made on each call, so a list returned earlier is not changed by later
		// searches; the timeout stays at whatever the constructor or the last discoverDevice call
		// set.
		mDiscoveredDevList = new ArrayList<NetDiscoveryInfo>();
		mDiscoveryThread = new Discovery_Thread();
		mDiscoveryThread.setPriority(Thread.NORM_PRIORITY);
		mDiscoveryThread.start();
		// The caller blocks until the search finishes. An interrupt during the wait is kept and
		// set again on the calling thread once the search is done.
		waitForDiscoveryThread();
		return mDiscoveredDevList;
	}
	
	public NetDiscoveryInfo discoverDevice(NetInterfaceType netIfc,
			InetAddress ipAddress, int port, int timeout) {
		mNetIfc = netIfc;
		mTragetIPAddr = ipAddress;
		mDiscoveryPort = port;
		mBroadCastMode = false;

		// A requested timeout below the minimum is raised, so 100 becomes 250 while 1000 is kept.
		if (timeout < DISCOVERY_TO)
			mDiscoveryTimeout = DISCOVERY_TO;
		else
			mDiscoveryTimeout = timeout;

		mDiscoveredDevList = new ArrayList<NetDiscoveryInfo>();
		mDiscoveryThread = new Discovery_Thread();
		mDiscoveryThread.setPriority(Thread.NORM_PRIORITY);
		mDiscoveryThread.start();
		waitForDiscoveryThread();

		if (mDiscoveredDevList.isEmpty())
			return null;
		else
			return mDiscoveredDevList.get(0);
	}

	/**
	 * join is retried after each interrupt because returning early would let the caller read a
	 * list the worker is still filling.
	 */
	private void waitForDiscoveryThread() {
		boolean interrupted = false;
		while (true) {
			try {
				mDiscoveryThread.join();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	void fillDiscoveredDevList(NetInterfaceType netIfc) {
		ULLog.d(TAG + "<-----", "fillDiscoveredDevList");
		InterfaceAddress ifcAddr;
		ifcAddr = getNetInfcAddr(netIfc);
		// With no usable address the interface is skipped silently and the list is left as it was.
		if (ifcAddr == null) {
			ULLog.d(TAG + "!!!!!", "#### Network interface is not available "
					+ netIfc.toString());
			return;
		}

		DatagramSocket discoverySocket;
		try {
			// Binding to the interface's own address with port 0 makes the request leave on that
			// interface from an ephemeral port; a device on this machine is reached over loopback.
			discoverySocket = new DatagramSocket(0, mBroadCastMode || !mTragetIPAddr.isLoopbackAddress()
					? ifcAddr.getAddress() : null);
			// The timeout applies to each receive on its own, so a steady stream of replies keeps
			// the search running past this limit.
			discoverySocket.setSoTimeout(mDiscoveryTimeout);
			InetAddress targetAddr;
			if (mBroadCastMode) {
				discoverySocket.setBroadcast(true);
				targetAddr = ifcAddr.getBroadcast();
			} else {
				targetAddr = mTragetIPAddr;
				// Connecting makes the socket drop datagrams from any other address or port, so
				// only the target can answer.
				discoverySocket.connect(targetAddr, mDiscoveryPort);
			}

			byte[] sendBuf = new byte[1];
			sendBuf[0] = DISCOVERY_CMD;
			DatagramPacket sendPacket = new DatagramPacket(sendBuf,
					sendBuf.length, targetAddr, mDiscoveryPort);
			try {
				discoverySocket.send(sendPacket);
				ByteBuffer recvBuf = DaqDevice.createByteBuffer(512);
				DatagramPacket replyPacket = new DatagramPacket(recvBuf.array(),
						recvBuf.capacity(), targetAddr, mDiscoveryPort);
				// Keep reading replies until the socket times out
				while (true) {
					try {
						// Clearing the buffer first means unused name bytes are zero, and trim()
						// later strips them.
						Arrays.fill(recvBuf.array(), (byte) 0);
						discoverySocket.receive(replyPacket);
						int respLen = replyPacket.getLength();
						// A reply counts only if it is exactly DEV_DESC_LEN bytes and echoes the
						// command byte; anything else is logged and the loop waits for the next
						// reply.
						if (respLen == DEV_DESC_LEN
								&& recvBuf.get(0) == DISCOVERY_CMD) {
							// Reply layout: command, MAC (1-6), product id (7), fw version (9), NetBIOS name (11-26)
							NetDiscoveryInfo discoveryInfo = new NetDiscoveryInfo();
							StringBuilder addrBuf = new StringBuilder();
							for (int i = 1; i <= 6; i++) {
								addrBuf.append(String.format("%02X%s",
										recvBuf.get(i), (i < 6 ? ":" : "")));
							}
							discoveryInfo.macAddr = addrBuf.toString();
							// The check covers the whole list, so a device that answers on both
							// Ethernet and Wi-Fi is kept only once, with the first interface that
							// found it.
							if (alreadyDiscovered(discoveryInfo.macAddr))
								continue;

							discoveryInfo.productId = recvBuf.getShort(7);
							float fwVersion;
							try {
								// The hex digits are read as decimal, so 0x0123 gives "123" and
								// then 1.23; a value with a hex letter, such as 0x01A0, fails to
								// parse and is stored as 0.0.
								int fwVer = recvBuf.getShort(9) & 0xFFFF;
								fwVersion = (float) (Integer.parseInt(Integer
										.toHexString(fwVer)) / 100.0);
								discoveryInfo.fwVer = fwVersion;
							} catch (Exception e) {
								ULLog.d(TAG, "Invalid firmware version!!!");
								discoveryInfo.fwVer = 0.0f;
								e.printStackTrace();
							}
							
							StringBuilder nameBuf = new StringBuilder();
							// Bytes 11 to 26 are formatted with %C, so the name is upper-cased.
							for (int i = 11; i <= 26; i++)
								nameBuf.append(String
										.format("%C", recvBuf.get(i)));
							
							discoveryInfo.netBiosName = nameBuf.toString().trim();
							discoveryInfo.ipAddr = replyPacket.getAddress();
							discoveryInfo.ifcAddr = ifcAddr;
							discoveryInfo.ifcType = netIfc;
							
							ULLog.d(TAG, "******* Net Device discovered ********");
							ULLog.d(TAG, "NetBIOS Name: " + discoveryInfo.netBiosName);
							ULLog.d(TAG, "Device IP Address: " + discoveryInfo.ipAddr);
							ULLog.d(TAG, "Host Interface Type: " + discoveryInfo.ifcType.toString());
							ULLog.d(TAG, "Host Interface IP Address: " + discoveryInfo.ifcAddr);
							
							discoveryInfo.discoveryPort = mDiscoveryPort;
							mDiscoveredDevList.add(discoveryInfo);
							// Broadcast mode keeps collecting replies; directed mode falls through
							// to the break and stops after the first device.
							if(mBroadCastMode) 
								continue;
						} else {
							ULLog.d(TAG + "!!!!!",
									"#### Invalid discovery response!!!");
							continue;
						}
					} catch (IOException recvError) {
						// A timeout is the normal end of the search, so only other receive errors
						// are printed.
						if(!(recvError instanceof SocketTimeoutException))
							recvError.printStackTrace();
					}
					break;
				}
				
				discoverySocket.close();
			} catch (IOException sendError) {
				sendError.printStackTrace();
				discoverySocket.close();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		ULLog.d(TAG + "----->", "fillDiscoveredDevList");
	}

	/**
	 * Takes the first interface whose name starts with ifcName and returns its first non-loopback
	 * IPv4 address. A null or empty name, or no match, gives null.
	 */
	private InterfaceAddress getIfcAddr(String ifcName) {
		InterfaceAddress ifcAddr = null;
		boolean ifcAddrFound = false;
		if (ifcName != null && !ifcName.isEmpty()) {
			try {
				ArrayList<NetworkInterface> ifcs = Collections
						.list(NetworkInterface.getNetworkInterfaces());
				ifcLoop: for (NetworkInterface ifc : ifcs) {
					if (ifcAddrFound)
						break ifcLoop;
					if (ifc.getName().startsWith(ifcName)) {
						List<InterfaceAddress> ifcAddrList = ifc.getInterfaceAddresses();
						for (InterfaceAddress ifcAdr : ifcAddrList) {
							if (!ifcAdr.getAddress().isLoopbackAddress()
									&& InetAddressUtils.isIPv4Address(ifcAdr
											.getAddress().getHostAddress())) {
								ifcAddr = ifcAdr;
								ifcAddrFound = true;
								break;
							}
						}
					}
				}
			} catch (SocketException e) {
				ULLog.d(TAG,
						"### Need android.permission.INTERNET permission. Declare android.permission.INTERNET permission in the manifest file to allow Universal Library to detect ethernet DAQ devices");
				e.printStackTrace();
			}
		}
		return ifcAddr;
	}

	private String getWifiAdapterName() {
		String wifiIfcName = "";
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		try {
			if (wifiManager.isWifiEnabled()) {
				int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
				ByteBuffer buffer = ByteBuffer.allocate(4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(ipAddress);
				InetAddress iAddr = InetAddress.getByAddress(buffer.array());
				NetworkInterface ni = NetworkInterface.getByInetAddress(iAddr);
				// If no interface owns that address, ni is null and the resulting exception is
				// caught, so an empty name is returned.
				wifiIfcName = ni.getName();
			}
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				ULLog.d(TAG,
						"### Need android.permission.ACCESS_WIFI_STATE permission. Declare android.permission.ACCESS_WIFI_STATE permission in the manifest file to allow Universal Library to detect ethernet DAQ devices");
			}
			e.printStackTrace();
		}

		return wifiIfcName;
	}

	/**
	 * Compares against every device found so far in this search, across all interfaces tried.
	 */
	boolean alreadyDiscovered(String mac) {
		boolean alreadyDiscovered = false;
		for (Iterator<NetDiscoveryInfo> i = mDiscoveredDevList.iterator(); i
				.hasNext();) {
			NetDiscoveryInfo da = i.next();

			if (da.macAddr.equals(mac)) {
				alreadyDiscovered = true;
				break;
			}
		}
		return alreadyDiscovered;
	}

	/**
	 * Ethernet and mobile use fixed name prefixes, while Wi-Fi uses the name looked up at runtime;
	 * any other type gives null.
	 */
	private InterfaceAddress getNetInfcAddr(NetInterfaceType netIfc) {
		InterfaceAddress ifcAddr = null;
		if (netIfc == NetInterfaceType.WIFI) {
			String wifiIfcName = getWifiAdapterName();
			ifcAddr = getIfcAddr(wifiIfcName);
		} else if (netIfc == NetInterfaceType.ETHERNET) {
			ifcAddr = getIfcAddr("eth0");
		} else if (netIfc == NetInterfaceType.MOBILE) {
			ifcAddr = getIfcAddr("rmnet");
		}

		return ifcAddr;
	}

	/**
	 * Uses the same lookup as discovery, so true means discovery on this interface has a local
	 * address to send from.
	 */
	public boolean isInterfaceAvailable(NetInterfaceType netIfc) {
		boolean ifcAvailable = false;
		InterfaceAddress ifcAddr = getNetInfcAddr(netIfc);
		if (ifcAddr != null) {
			ifcAvailable = true;
		}

		return ifcAvailable;
	}
}
