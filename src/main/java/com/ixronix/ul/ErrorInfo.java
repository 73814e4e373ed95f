/*
 * Lists the library's result codes, each with a fixed, readable text that getDescription returns.
 * NOERROR marks success, and every other constant names one failure. The socket and permission
 * code return these values directly, while other code wraps them in a ULException.
 */
package com.ixronix.ul;

/**
 * Result codes of the library; every ULException carries one.
 */
public enum ErrorInfo {
    /**
     * Returned as a plain value on success, for example by
     * DaqDeviceConnectionPermission.requestPermission once it has told the listener.
     */
    NOERROR("No error"),
    /**
     * DaqDeviceManager.createDaqDevice throws this for a null descriptor or for a product id
     * missing from its lists.
     */
    BADDEVICETYPE("This device does not support the function"),
    DEVNOTCONNECTED("Device not connected"),
    BADMEMREGION("Invalid memory region"),
    BADMEMADDRESS("Invalid memory address"),
    BADCOUNT("Invalid count"),
    MEMACCESSDENIED("Memory access denied"),
    BADUSBENDPOINT("USB endpoint not available"),
    DEADDEV("Device not responding"),
    INCOMPATIBLEFIRMWARE("Firmware must be updated"),
    USBINTERFACECLAIMED("USB interface already claimed"),
    DEVNOTFOUND("Device not found"),
    /**
     * requestPermission returns this when no listener is given.
     */
    BADARG("Invalid argument"),
    BADBUFFERSIZE("Buffer too small"),
    UNAVAILABLE("Resource busy"),
    BADRANGE("Invalid range"),
    BADRATE("Invalid rate"),
    BADEVENTTYPE("Invalid event type"),
    ALREADYENABLED("Event already enabled"),
    ALREADYACTIVE("Operation already active"),
    BADEVENTLISTENER("Invalid event listener"),
    BADEVENTPARAMETER("Invalid event parameter"),
    INVALIDNETIFC("Network interface not available"),
    INVALIDNETPORT("Invalid network port"),
    INVALIDNETHOST("Invalid host name or address"),
    /**
     * The TCP sockets return this when not connected, when reading is stopped, at end of stream
     * and on any I/O failure other than a timeout.
     */
    NETCONNECTIONFAILED("Network connection failed"),
    INVALIDNETDEVDESC("Invalid network device descriptor"),
    NETDEVINUSE("Device in use by another host"),
    INVALIDCONNECTIONCODE("Invalid connection code"),
    CONNECTIONCODEIGNORED("Connection code ignored"),
    INVALIDNETINFO("Network information not available"),
    /**
     * Both NetTcpCmdSocket.query and NetTcpDataSocket.readData map a SocketTimeoutException to
     * this code.
     */
    NETTIMEOUT("Network timeout"),
    OVERRUN("FIFO overrun"),
    UNDERRUN("FIFO underrun"),
    DATASOCKETCONNECTIONFAILED("Data socket connection failed"),
    BADCALDATE("Invalid calibration date"),
    BADTRIGTYPE("Invalid trigger type"),
    BADADCHAN("Invalid A/D channel"),
    BADDACHAN("Invalid D/A channel"),
    BADCHANMODE("Invalid channel mode"),
    BADQUEUESIZE("Invalid queue size"),
    MIXEDCHANMODE("Mixed channel modes in queue"),
    NOFPGA("FPGA not loaded"),
    MINSLOPEVALREACHED("Calibration slope below its minimum"),
    MAXSLOPEVALREACHED("Calibration slope above its maximum"),
    MINOFFSETVALREACHED("Calibration offset below its minimum"),
    MAXOFFSETVALREACHED("Calibration offset above its maximum"),
    BADUNIT("Invalid unit"),
    BADOPTION("Invalid option"),
    BADPAIRINGCODE("Invalid pairing code"),
    BADALARMTYPE("Invalid alarm type");

    private final String mDescription;

    ErrorInfo(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
