/*
 * Connects to a USB data-acquisition device through the Android USB host API and carries its
 * command traffic. A device is matched by vendor ID, product ID and device name, opened, checked
 * against a minimum firmware version read from its device descriptor, and its first interface is
 * claimed. Bulk endpoints found there feed a transfer worker thread, while interrupt endpoints
 * each get one UsbRequest. Vendor control transfers (send and query) underlie memory reads and
 * writes, LED flashing and pipe maintenance. A broadcast receiver registered during connection
 * disconnects on detach and can reload an FPGA after the screen turns back on; releaseUsbResources
 * undoes all of this.
 */
package com.ixronix.ul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the open connection, claimed interface, endpoints and requests for one USB device; all of
 * them stay null until connectToDevice succeeds and return to null in releaseUsbResources, except
 * the transfer pair objects.
 */
class UsbDaqDevice extends DaqDevice {
    /**
     * Upper bound in bytes for one multi-command read request; longer reads are split into chunks
     * of this size.
     */
    private static final int MAX_CMD_READ_TRANSFER = 256; //max multi cmd transfer for read operation
    /**
     * Same bound for one multi-command write request.
     */
    private static final int MAX_CMD_WRITE_TRANSFER = 256; //max multi cmd transfer for write operation
    /**
     * Descriptor type codes already shifted into the high byte of a GET_DESCRIPTOR wValue, as the
     * USB standard lays it out; the low byte is the descriptor index, which is 0 where these are
     * used.
     */
    private static final int DEVICE_DESCRIPTOR = 0x0100; //USB descriptor types
    private static final int CONFIGURATION_DESCRIPTOR = 0x0200;
    private static final int STRING_DESCRIPTOR = 0x0300;
    private static final int INTERFACE_DESCRIPTOR = 0x0400;
    private static final int ENDPOINT_DESCRIPTOR = 0x0500;
    /**
     * Multi-command memory commands, picked by memory region (CAL, USER, SETTINGS); the address
     * travels in wValue rather than in a separate command.
     */
    private static final byte CMD_CAL_MEM = 0x30;
    private static final byte CMD_USER_MEM = 0x31;
    private static final byte CMD_SETTINGS_MEM = 0x32;
    /**
     * Byte offset of the 16-bit bcdDevice field in a standard USB device descriptor;
     * getFirmwareVersion reads the version from here.
     */
    private static final int BCDDEVICE_OFFSET = 12;
    private static final String TAG = "UL->" + UsbDaqDevice.class.getSimpleName();

    /**
     * Chooses between the multi-command and single-command memory paths in memRead and memWrite;
     * false unless setMultiCmdMem changes it.
     */
    boolean mMultiCmdMem = false;
    private UsbDevice mUsbDevice = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbInterface mUsbInterface = null;
    private UsbEndpoint mBulkInEndpoint = null; // bulk transfer in endpoint
    private UsbEndpoint mBulkOutEndpoint = null; // bulk transfer out endpoint

    /**
     * Interrupt endpoints of interface 0; each is paired with a UsbRequest initialized in
     * connectToDevice, and a null request makes the intr methods return BADUSBENDPOINT.
     */
    private UsbEndpoint mIntrInEndpoint = null;
    private UsbEndpoint mIntrOutEndpoint = null;

    private UsbRequest mIntrInRequest = null;
    private UsbRequest mIntrOutRequest = null;

    public UsbTransferThread mTransferThread = null; //USB transfer worker thread
    public UsbTransferIn mTransferIn = null; // usb request pair for input
    public UsbTransferOut mTransferOut = null; // usb request pair for output

    /**
     * Largest chunk per single-command flash transfer; setMemMaxDataTransfer stores both
     * directions here and memWrite_SingleCmd uses it for writes as well as reads.
     */
    protected int mFlash_MaxInLength = 0;

    /**
     * Largest chunk per single-command EEPROM transfer, filled the same way as the flash limit.
     */
    protected int mEEPROM_MaxInLength = 0;
    /**
     * Passed as the force argument of claimInterface; setExclusiveAccess stores its inverse, so
     * asking for exclusive access leaves this false.
     */
    private boolean mForceClaim = false;
    /**
     * When true, connectToDevice claims the interface with force regardless of mForceClaim.
     */
    protected boolean mHidDevice = false;

    /**
     * Held by connect so that establishing the connection and initializing the I/O modules run as
     * one step with respect to other connect calls.
     */
    protected Object mConnectionLock;

    /**
     * Vendor request codes for single-command operations; the constructor sets defaults and
     * subclasses can replace them through the setters before use.
     */
    private int mCmd_BlickLED = 0;
    private int mCmd_ResetDev = 0;
    private int mCmd_Status = 0;
    private int mCmd_MfgSerial = 0;
    private int mCmd_Mem = 0;
    private int mCmd_MemAddress = 0;

    /**
     * Standard USB bRequest codes; GET_STATUS, CLEAR_FEATURE and GET_DESCRIPTOR are the ones this
     * class sends.
     */
    private static final int GET_STATUS = 0;
    private static final int CLEAR_FEATURE = 1;
    private static final int SET_FEATURE = 3;
    private static final int SET_ADDRESS = 5;
    private static final int GET_DESCRIPTOR = 6;
    private static final int SET_DESCRIPTOR = 7;
    private static final int GET_CONFIGURATION = 8;
    private static final int SET_CONFIGURATION = 9;
    private static final int GET_INTERFACE = 10;
    private static final int SET_INTERFACE = 11;
    private static final int SYNCH_FRAME = 12;

    /**
     * Recipient bits of bmRequestType; OR-ing in 0x80 sets the device-to-host direction bit, as
     * getPipeStatus and getDeviceDescriptor do.
     */
    private static final int RECIPIENT_DEVICE = 0x00;
    private static final int RECIPIENT_INTERFACE = 0x01;
    private static final int RECIPIENT_ENDPOINT = 0x02;
    private static final int RECIPIENT_OTHER = 0x03;
    /**
     * Feature selector for CLEAR_FEATURE; resetPipe passes the literal 0, which equals this value.
     */
    private static final int ENDPOINT_HALT = 0;
    /**
     * Vendor ID a device must report to be listed, permission-checked or connected.
     */
    private static final int MCC_USB_VID = 0x09db;

    /**
     * Set once mUsbReceiver is registered, so releaseUsbResources unregisters only a registered
     * receiver and clears the flag afterwards.
     */
    boolean mRegistered = false;

    /**
     * Listens for device detach and screen-on broadcasts; registered in connectToDevice on the
     * context passed there and unregistered in releaseUsbResources through mContext.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = null;
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    ULLog.d(TAG, "Device detached. Device Name:" + usbDevice.getDeviceName());
                    // Detach broadcasts arrive for any USB device, so only a device whose name
                    // equals the connected descriptor's devString causes a disconnect.
                    if (usbDevice.getDeviceName().compareTo(mDescriptor.devString) == 0) {
                        ULLog.d(TAG, "Same device. Disconnecting....");
                        try {
                            // Short pause before teardown; an interruption merely ends the wait
                            // early and the disconnect still runs.
                            Thread.sleep(200);
                        } catch (InterruptedException exc) {
                        }
                        disconnect();
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ULLog.d(TAG, "Coming back from sleep");
                // hasFpga returns false in this class, so the screen-on branch only does work in a
                // subclass that overrides the FPGA hooks.
                if(hasFpga()) {
                    ErrorInfo errInfo = ErrorInfo.NOERROR;
                    if (isFpgaLoaded(errInfo) == false) {
                        if (errInfo == ErrorInfo.NOERROR) {
                            ULLog.d(TAG, "lost fpga!!!");
                            ULLog.d(TAG, "reloading fpga ....");
                            loadFpga();
                            // Module recovery runs only after the reload is confirmed; each module
                            // is touched only if present, and a failure stopping the analog input
                            // background operation is printed without skipping the digital I/O
                            // restore.
                            if (isFpgaLoaded(errInfo)) {
                                if (getAiModule() != null) {
                                    try {
                                        getAiModule().stopBackground();
                                    } catch (ULException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (getDioModule() != null) {
                                    getDioModule().restore();

                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Hooks with empty or false defaults for subclasses; the FPGA trio is called from the
     * screen-on handler above.
     */
    void setCalOutput(int outputMode) throws ULException
    {

    }

    boolean hasFpga()
    {
        return false;
    }

    void loadFpga()
    {

    }

    boolean isFpgaLoaded(ErrorInfo errInfo)
    {
        return false;
    }

    /**
     * Sets the default vendor command codes and the single-command chunk sizes: 64 bytes for
     * EEPROM and 32 for flash, each applied to both directions.
     */
    UsbDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
        super(daqDeviceDescriptor, context);
        mForceClaim = false;
        mHidDevice = false;
        mConnectionLock = new Object();
        setCmd_BlinkLED(0x40);
        setCmd_ResetDev(0x41);
        setCmd_Status(0x44);
        setCmd_MfgSerial(0x48);
        setCmd_Mem(0x30);
        setCmd_MemAddress(0x31);

        setMemMaxDataTransfer(MemoryType.EEPROM, MemDirection.INPUT, 64);
        setMemMaxDataTransfer(MemoryType.EEPROM, MemDirection.OUTPUT, 64);
        setMemMaxDataTransfer(MemoryType.FLASH, MemDirection.INPUT, 32);
        setMemMaxDataTransfer(MemoryType.FLASH, MemDirection.OUTPUT, 32);
    }

    /*
     Public overrides
    */

    public boolean hasConnectionPermission() {
        // Returns true only when an attached device with the expected vendor ID, product ID and
        // device name is found and UsbManager grants permission for it; a missing UsbManager, an
        // empty list or no match all give false.
        boolean hasPermission = false;
        UsbManager usbManager = (UsbManager) getAppContext().getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            UsbDevice device;
            while (deviceIterator.hasNext()) {
                // a previously found device is checked again instead of iterating
                if (mUsbDevice == null) {
                    device = deviceIterator.next();
                } else {
                    device = mUsbDevice;
                }
                // All three must match, so a second identical board on another port, having a
                // different device name, is not mistaken for this one.
                if ((device.getVendorId() == MCC_USB_VID) &&
                        (device.getProductId() == mDescriptor.productId) &&
                        (device.getDeviceName().equals(mDescriptor.devString))) {
                    hasPermission = usbManager.hasPermission(device);
                    break;
                }

            }
        }
        return hasPermission;
    }

    /**
     * Tears down any existing connection first, so a second call reconnects instead of stacking
     * connections; if connectToDevice throws, mConnected is not set and no thread starts.
     */
    void establishConnection() throws ULException {
        ULLog.d(TAG, "connectToUsbDevice<-----");
        if (mConnected) {
            ULLog.d(TAG, "Already connected!!!!\nDisconnecting......");
            disconnect();
        }
        connectToDevice(mDescriptor, mContext);
        mConnected = true;
        //at least one endpoint found, start the bulk transfer worker thread
        if (getBulkInEndpoint() != null || getBulkOutEndpoint() != null) {
            // Each direction's transfer object is created only when its endpoint was found, so the
            // worker thread may run with one of them null.
            if (getBulkInEndpoint() != null)
                mTransferIn = new UsbTransferIn(this);
            if (getBulkOutEndpoint() != null)
                mTransferOut = new UsbTransferOut(this);

            mTransferThread = new UsbTransferThread(this);
            // The bulk worker runs at maximum thread priority and is started only after both
            // transfer objects it may use have been assigned.
            mTransferThread.setPriority(Thread.MAX_PRIORITY);
            mTransferThread.setName("USB bulk transfer thread");
            mTransferThread.start();
        }
        ULLog.d(TAG, "connectToUsbDevice----->");
    }

    /**
     * mConnectionLock synchronized
     * Establishes connection with a MCC USB device
     *
     * @throws ULException
     */
    public void connect() throws ULException {
        ULLog.d(TAG, "connect<-----");
        // The whole connect sequence runs under mConnectionLock, so concurrent connect calls on
        // the same device run one after another.
        synchronized (mConnectionLock) {
            establishConnection();
            // I/O modules are initialized only after establishConnection returns without throwing
            // and the device reports connected.
            if (isConnected()) {
                initializeIOModules();
            }
        }
        ULLog.d(TAG, "connect----->");
    }

    public void connect(int connectionCode, int options) throws ULException {
        // Both arguments are ignored; this behaves exactly like connect().
        connect();
    }

    /**
     * Disconnects USB device
     */
    public void disconnect() {
        ULLog.d(TAG, "disconnect<-----");
        // The base class disconnect runs first, then the thread, requests, interface, connection
        // and receiver are released.
        super.disconnect();
        releaseUsbResources();
        ULLog.d(TAG, "disconnect----->");
    }

    public void requestConnectionPermission(DaqDeviceConnectionPermissionListener permissionListener) throws ULException {
        // The permission request's error code is turned into a ULException; NOERROR returns
        // normally while the answer arrives through the listener.
        UsbDaqDeviceConnectionPermission connPerm = new UsbDaqDeviceConnectionPermission();
        ErrorInfo errInfo = connPerm.requestPermission(mDescriptor, permissionListener, mContext);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    public static ArrayList<DaqDeviceDescriptor> getUSBDeviceInfoList(Context appContext) {
        // Lists attached devices without opening them, so each descriptor gets an empty serial
        // number; devices with the right vendor ID but an unsupported product ID are left out, and
        // a null context yields an empty list.
        ArrayList<DaqDeviceDescriptor> usbDevDescriptors = new ArrayList<DaqDeviceDescriptor>();
        if (appContext != null) {
            UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext()) {
                   UsbDevice dev = deviceIterator.next();
                    if (dev.getVendorId() == MCC_USB_VID) {
                        if(DaqDeviceManager.isDeviceSupported(dev.getProductId())) {
                            usbDevDescriptors.add(new DaqDeviceDescriptor(dev.getProductId(),
                                    DaqDevice.getDaqDeviceName(appContext, dev.getProductId()), DaqDeviceInterface.USB, dev.getDeviceName(), "", false));
                        }
                    }
                }
            }
        }
        return usbDevDescriptors;
    }

    /**
     * Opens the matching device, checks firmware, claims interface 0, maps its endpoints,
     * registers the receiver and rebuilds mDescriptor with the serial number; every failure closes
     * the connection and throws.
     */
    public void connectToDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) throws ULException
    {
        boolean openDeviceReturned = false;
        boolean bulkInPtFound = true;
        boolean bulkOutPtFound = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            UsbDevice device = null;
            while (deviceIterator.hasNext()) {
                UsbDevice dev = deviceIterator.next();
                // The product ID comes from the argument but the device name from mDescriptor; the
                // first device meeting all three conditions is used.
                if ((dev.getVendorId() == MCC_USB_VID) &&
                        (dev.getProductId() == daqDeviceDescriptor.productId) &&
                        (dev.getDeviceName().equals(mDescriptor.devString))) {
                    device = dev;
                    break;
                }
            }
            if (device != null) {
                mUsbDevice = device;
                mUsbDeviceConnection = usbManager.openDevice(mUsbDevice);
                if (mUsbDeviceConnection != null) {
                    openDeviceReturned = true;
                    // The firmware version is read with a standard descriptor request before the
                    // interface is claimed; a version below the minimum closes the connection and
                    // throws INCOMPATIBLEFIRMWARE.
                    float fwVer = getFirmwareVersion();
                    if(fwVer < this.getMinimumFirmwareVersion())
                    {
                        mUsbDeviceConnection.close();
                        mUsbDeviceConnection = null;
                        ULLog.d(TAG, "Firmware must be updated!!!");
                        throw new ULException(getAppContext(), ErrorInfo.INCOMPATIBLEFIRMWARE);
                    }
                    else
                    {
                        setFirmwareVersion(FirmwareModule.MAIN, fwVer);
                    }
                    // HID devices are always claimed with force; other devices follow the
                    // exclusive-access setting.
                    boolean forceClaim = mForceClaim;
                    if(mHidDevice)
                    {
                        forceClaim = true;
                    }

                    //claim it if we get it!
                    if (mUsbDevice.getInterfaceCount() > 0 ) {
                        mUsbInterface = mUsbDevice.getInterface(0);

                        // A failed claim closes the connection and throws USBINTERFACECLAIMED, so
                        // no endpoints or receiver are set up.
                        if (!mUsbDeviceConnection.claimInterface(mUsbInterface, forceClaim)) {
                            ULLog.d(TAG, "Unable to claim interface!!!!");
                            mUsbDeviceConnection.close();
                            mUsbDeviceConnection = null;
                            throw new ULException(getAppContext(), ErrorInfo.USBINTERFACECLAIMED);
                        }
                        // Only the first bulk IN and first bulk OUT endpoint are kept; for
                        // interrupt endpoints a later one of the same direction replaces the
                        // earlier one and gets a fresh UsbRequest.
                        int c = mUsbInterface.getEndpointCount();
                        for (int i = 0; i < c; i++) {
                                if (mUsbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                                        // The two flags start true and mean an endpoint of that
                                        // direction is still wanted; taking one clears the flag.
                                        if (true == bulkInPtFound) {
                                            mBulkInEndpoint = mUsbInterface.getEndpoint(i);
                                            bulkInPtFound = false;
                                        }
                                    } else {
                                        if (true == bulkOutPtFound) {
                                            mBulkOutEndpoint = mUsbInterface.getEndpoint(i);
                                            bulkOutPtFound = false;
                                        }
                                    }
                                }
                                else if (mUsbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
                                {
                                    if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                                        mIntrInEndpoint = mUsbInterface.getEndpoint(i);
                                        mIntrInRequest = new UsbRequest();
                                        mIntrInRequest.initialize(mUsbDeviceConnection, mIntrInEndpoint);
                                    }
                                    else if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                                        mIntrOutEndpoint = mUsbInterface.getEndpoint(i);
                                        mIntrOutRequest = new UsbRequest();
                                        mIntrOutRequest.initialize(mUsbDeviceConnection, mIntrOutEndpoint);
                                    }
                                }
                        }

                        // The receiver is registered only after the interface is claimed, and
                        // mRegistered records it for releaseUsbResources.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        filter.addAction(Intent.ACTION_SCREEN_ON);
                        context.registerReceiver(mUsbReceiver, filter);
                        mRegistered = true;
                        // The serial number is read from the open connection, and the descriptor
                        // is rebuilt so its device name and serial number describe the device
                        // actually opened.
                        String serialNum = mUsbDeviceConnection.getSerial();
                        setSerialNumber(serialNum);
                        mDescriptor = new DaqDeviceDescriptor(mUsbDevice.getProductId(), DaqDevice.getDaqDeviceName(context, mUsbDevice.getProductId()),
                                DaqDeviceInterface.USB, mUsbDevice.getDeviceName(), serialNum, false);

                    }
                }
            }
        }

        // openDeviceReturned turns true as soon as openDevice succeeds, so a device reporting no
        // interfaces returns normally without claim, endpoints or receiver.
        if (false == openDeviceReturned) {
            ULLog.d(TAG, "Device not found!!!!");
            throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);
        }
    }

    /*
        read/write
    */
    ErrorInfo send(int request, int value, int index, byte[] data, int length, int TimeOut) {
        // Host-to-device vendor control transfer: bmRequestType 0x40 means vendor type, device
        // recipient, OUT direction. Any non-negative count counts as success even if shorter than
        // length; a negative result maps to DEADDEV and a missing connection to BADUSBENDPOINT.
        int bytesWritten;

        if (null == mUsbDeviceConnection) {
            return ErrorInfo.BADUSBENDPOINT;
        }

        bytesWritten = mUsbDeviceConnection.controlTransfer(0x40, request, value, index, data, length, TimeOut);
        if (bytesWritten >= 0)
            return ErrorInfo.NOERROR;
        return ErrorInfo.DEADDEV;

    }

    /**
     * Sends a vendor request
     * @param request
     * @param value
     * @param index
     * @param data
     * @param length
     * @param sent - Length of data successfully sent
     * @param TimeOut
     * @return
     */
    ErrorInfo send(int request, int value, int index, byte[] data, int length, LongRef sent, int TimeOut) {
        // Same transfer as the shorter send, but the raw count, negative on failure, goes into
        // sent so callers can advance by the bytes actually accepted.
        int bytesWritten;

        if (null == mUsbDeviceConnection) {
            return ErrorInfo.BADUSBENDPOINT;
        }

        bytesWritten = mUsbDeviceConnection.controlTransfer(0x40, request, value, index, data, length, TimeOut);
        sent.setValue(bytesWritten);
        if (bytesWritten >= 0)
            return ErrorInfo.NOERROR;
        return ErrorInfo.DEADDEV;

    }

    /**
     * Sends a vendor request and reads the response
     * @param request
     * @param value
     * @param index
     * @param response
     * @param length
     * @param TimeOut
     * @return
     */
    ErrorInfo query(int request, int value, int index, byte[] response, int length, int TimeOut) {
        // Device-to-host vendor control transfer: bmRequestType 0xC0 means vendor type, device
        // recipient, IN direction; the reply lands at the start of response.
        int rtn;
        if (null == mUsbDeviceConnection) {
            return ErrorInfo.BADUSBENDPOINT;
        }

        rtn = mUsbDeviceConnection.controlTransfer(0xc0, request, value, index, response, length, TimeOut);

        if (rtn >= 0)
            return ErrorInfo.NOERROR;
        return ErrorInfo.DEADDEV;
    }

    /**
     * Sends a vendor request and reads the response
     * @param request
     * @param value
     * @param index
     * @param response
     * @param length
     * @param received - Length of data received
     * @param timeout
     * @return
     */
    ErrorInfo query(int request, int value, int index, byte[] response, int length, LongRef received, int timeout) {
        // The raw count is stored in received before the result is judged, so callers learn how
        // many bytes of response are valid.
        int rtn;
        if (null == mUsbDeviceConnection) {
            return ErrorInfo.BADUSBENDPOINT;
        }

        rtn = mUsbDeviceConnection.controlTransfer(0xc0, request, value, index, response, length, timeout);
        received.setValue(rtn);
        if (rtn >= 0)
            return ErrorInfo.NOERROR;
        return ErrorInfo.DEADDEV;
    }

    /**
     * Synchronized on this object, so the three interrupt methods never wait on the connection at
     * the same time. The whole buffer capacity is queued, and requestWait returns whichever
     * request completes first; any request other than this one is reported as DEADDEV.
     */
    synchronized ErrorInfo
    intrWrite(java.nio.ByteBuffer buffer) {
        ErrorInfo returnValue = ErrorInfo.NOERROR;
        if(null != mIntrOutRequest) {
            mIntrOutRequest.queue(buffer, buffer.capacity());
            if(mUsbDeviceConnection.requestWait() != mIntrOutRequest)
            {
                returnValue = ErrorInfo.DEADDEV;
            }
        }
        else
        {
            returnValue = ErrorInfo.BADUSBENDPOINT;
        }
        return returnValue;
    }

    /**
     * Queues the whole buffer capacity for an interrupt IN transfer and waits; the same rule
     * applies, so only completion of mIntrInRequest counts as success.
     */
    synchronized ErrorInfo
    intrRead(java.nio.ByteBuffer buffer) {
        ErrorInfo returnValue = ErrorInfo.NOERROR;
        if(null != mIntrInRequest) {
            mIntrInRequest.queue(buffer, buffer.capacity());
            if(mUsbDeviceConnection.requestWait() != mIntrInRequest)
            {
                   returnValue = ErrorInfo.DEADDEV;
            }
        }
        else
        {
            returnValue = ErrorInfo.BADUSBENDPOINT;
        }
        return returnValue;
    }

    /**
     * Writes first and queues the read only after the write request completes, so a command and
     * its reply stay in order; both interrupt requests must exist or BADUSBENDPOINT is returned.
     */
    synchronized ErrorInfo intrWriteAndRead(java.nio.ByteBuffer outBut, java.nio.ByteBuffer inBuf)
    {
        ErrorInfo returnValue = ErrorInfo.NOERROR;
        if((null != mIntrInRequest) && (null !=mIntrOutRequest))
        {
            mIntrOutRequest.queue(outBut, outBut.capacity());
            if(mUsbDeviceConnection.requestWait() == mIntrOutRequest)
            {
                mIntrInRequest.queue(inBuf, inBuf.capacity());
                if(mUsbDeviceConnection.requestWait() != mIntrInRequest)
                {
                    returnValue = ErrorInfo.DEADDEV;
                }
            }
            else
            {
                returnValue = ErrorInfo.DEADDEV;
            }
        }
        else
        {
            returnValue = ErrorInfo.BADUSBENDPOINT;
        }
        return returnValue;
    }



    UsbEndpoint getBulkInEndpoint() {
        return mBulkInEndpoint;
    }

    UsbEndpoint getBulkOutEndpoint() {
        return mBulkOutEndpoint;
    }

    UsbDeviceConnection getUsbDeviceConnection() {
        return mUsbDeviceConnection;
    }

    /**
     * Standard CLEAR_FEATURE(ENDPOINT_HALT) sent to the endpoint whose address goes in wIndex:
     * bmRequestType 0x02 is standard type, endpoint recipient, host-to-device, with a one-second
     * timeout. Requires an open connection.
     */
    ErrorInfo resetPipe(UsbEndpoint pipe) {
        int rtn = mUsbDeviceConnection.controlTransfer(RECIPIENT_ENDPOINT, CLEAR_FEATURE, 0, pipe.getAddress(), null, 0, 1000);
        if (rtn >= 0)
            return ErrorInfo.NOERROR;
        return ErrorInfo.DEADDEV;
    }

    /**
     * Standard GET_STATUS to an endpoint (bmRequestType 0x82); the two status bytes are read as
     * one short from the start of the buffer, with byte order taken from createByteBuffer.
     */
    ErrorInfo getPipeStatus(UsbEndpoint pipe, LongRef status) {
        ByteBuffer buf = DaqDevice.createByteBuffer(2);
        int rtn = mUsbDeviceConnection.controlTransfer(RECIPIENT_ENDPOINT | 0x80, GET_STATUS, 0, pipe.getAddress(), buf.array(), buf.capacity(), 1000);
        if (rtn >= 0) {
            status.setValue((long) buf.getShort());
            return ErrorInfo.NOERROR;
        }
        return ErrorInfo.DEADDEV;
    }

    /**
     * Returns a buffer sized exactly to the descriptor's bLength, or null if either transfer
     * fails; requires an open connection.
     */
    ByteBuffer getDeviceDescriptor() {
        ByteBuffer pDevDesc = DaqDevice.createByteBuffer(8);

        // read the header first to learn the full descriptor length
        int rtn = mUsbDeviceConnection.controlTransfer(RECIPIENT_DEVICE | 0x80, GET_DESCRIPTOR, DEVICE_DESCRIPTOR, 0, pDevDesc.array(), pDevDesc.capacity(), 1000);
        if(rtn >= 0) {
            // bLength is the first descriptor byte; masking keeps it unsigned, so 0x12 gives 18.
            int length = (int) (pDevDesc.get(0) & 0x00FF);

            pDevDesc = DaqDevice.createByteBuffer(length);

            rtn = mUsbDeviceConnection.controlTransfer(RECIPIENT_DEVICE | 0x80, GET_DESCRIPTOR, DEVICE_DESCRIPTOR, 0, pDevDesc.array(), pDevDesc.capacity(), 1000);
            if (rtn < 0 ) {
                pDevDesc = null;
            }
        }
        else {
            pDevDesc = null;
        }
        return pDevDesc;
    }

    /**
     * Set by devices that address memory by region through wValue, switching memRead and memWrite
     * to the multi-command path.
     */
    void setMultiCmdMem(boolean multimem) {
        mMultiCmdMem = multimem;
    }

    boolean hasMultiCmdMem() {
        return mMultiCmdMem;
    }

    /**
     * Returns 0.0 when the descriptor cannot be read or its version does not parse;
     * connectToDevice then compares 0.0 with the minimum firmware version.
     */
    float getFirmwareVersion() {
        float fwVer = 0.0F;
        int calcFWVer;
        String hex;
        ByteBuffer pDevDesc = getDeviceDescriptor();

        if (pDevDesc !=null) {
            // bcdDevice holds the version as BCD digits
            calcFWVer = (pDevDesc.getShort(BCDDEVICE_OFFSET) & 0x0000FFFF);
            try
            {
                // Reading the BCD digits as a hex string and parsing that as decimal recovers
                // them: 0x0123 gives "123", then 123, then 1.23. A nibble above 9, as in 0x0A00
                // giving "a00", makes parseInt throw and the version stays 0.0.
                hex = Integer.toHexString(calcFWVer);
                calcFWVer = Integer.parseInt(hex);
                fwVer = (float)((float)calcFWVer/100.00);
            }
            catch(Exception e)
            {
                ULLog.d(TAG, "Invalid firmware version!!!");
                e.printStackTrace();
            }
        }
        else
        {
            ULLog.d(TAG, "Unable to read the firmware version!!!!!!!");
        }
        ULLog.d(TAG, "FirmwareVersion:" + fwVer);
        return fwVer;
    }

    /**
     * Dispatches on hasMultiCmdMem; both paths validate arguments and return the byte count
     * actually transferred.
     */
    @Override
    protected int memRead(MemoryType memoryType, MemoryRegion memRegion, int address, ByteBuffer memData, int count)
            throws ULException {
        int bytesRead = 0;
        if(hasMultiCmdMem())
        {
            bytesRead = memRead_MultiCmd(memoryType, memRegion, address, memData, count);
        }
        else
        {
            bytesRead = memRead_SingleCmd(memoryType, memRegion, address, memData,  count);
        }
        return bytesRead;
    }

    /**
     * Same dispatch for writes; both paths refuse to run while an analog output scan is active.
     */
    @Override
    protected int memWrite(MemoryType memoryType, MemoryRegion memRegion, int address, ByteBuffer memData, int count)
            throws ULException {
        int bytesWritten = 0;
        if(hasMultiCmdMem())
        {
            bytesWritten = memWrite_MultiCmd(memoryType, memRegion, address, memData,  count);
        }
        else
        {
            bytesWritten = memWrite_SingleCmd(memoryType, memRegion, address, memData,  count);
        }
        return bytesWritten;
    }

    /**
     * Sends the start address as a two-byte payload of the memory-address command; callers cast to
     * short, so only the low 16 bits reach the device.
     */
    protected ErrorInfo setMemAddress(MemoryType memoryType, short address)
    {
        ErrorInfo rtnVal = ErrorInfo.NOERROR;
        ByteBuffer addrBuf = DaqDevice.createByteBuffer(2);
        addrBuf.putShort(address);
        rtnVal = send(getCmd_MemAddress(), 0, 0, addrBuf.array(), addrBuf.limit(), 1000);
        return  rtnVal;
    }

    /**
     * Sets the address once, then reads in chunks with the memory command, with no address in
     * later requests. For EEPROM with count 100 and a 64-byte limit, it asks for 64 then 36 bytes.
     */
    protected int memRead_SingleCmd(MemoryType memoryType, MemoryRegion memRegion, int address, ByteBuffer memData, int count)
            throws ULException {
        int totalBytesRead = 0;
        check_MemRW_Args(memRegion, address, memData, count);

        LongRef bytesRead = new LongRef();
        int remaining =  count;
        if( memData == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
        }
        // Reads go in at memData's current position, so at least count bytes must remain after it.
        if(memData.remaining() < count){
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        }
        ErrorInfo retCode;

        int maxChunk = 0;
        // Chunk size depends on memory type; any type other than EEPROM or FLASH leaves it at 0.
        if(memoryType == MemoryType.EEPROM){
            maxChunk = mEEPROM_MaxInLength;
        }
        else if(memoryType == MemoryType.FLASH){
            maxChunk = mFlash_MaxInLength;
        }

        ByteBuffer buf = DaqDevice.createByteBuffer(maxChunk);
        // If setting the address fails, the method returns 0 without throwing and no data is read.
        ErrorInfo rtnVal = setMemAddress(memoryType, (short)address);
        if(ErrorInfo.NOERROR == rtnVal)
        {
            do {
                int numBytesToRead;
                buf.rewind();
                if (remaining > maxChunk) {
                    numBytesToRead = maxChunk;
                } else {
                    numBytesToRead = remaining;
                }
                // A short reply lowers remaining only by the bytes received, so the loop asks
                // again for the rest.
                retCode = query(GetCmd_Mem(), 0, 0, buf.array(), numBytesToRead, bytesRead, 1000);
                if (retCode != ErrorInfo.NOERROR) {
                    throw new ULException(getAppContext(), retCode);
                }
                // Stops early rather than overflow memData; totalBytesRead then reports what was
                // stored.
                if (memData.remaining() < bytesRead.getValue()) {
                    ULLog.d(TAG, "Received more bytes than expected!!!");
                    break;
                }
                memData.put(buf.array(), 0, (int) bytesRead.getValue());

                remaining = remaining - (int) bytesRead.getValue();
                totalBytesRead += bytesRead.getValue();
            } while (remaining > 0);
        }
        return totalBytesRead;
    }


    /**
     * Writes in chunks after setting the address once; data is copied from memData's backing array
     * starting at index 0, so the buffer must be array-backed.
     */
    protected int memWrite_SingleCmd(MemoryType memoryType, MemoryRegion memRegion, int address, ByteBuffer memData, int count)
            throws ULException {
        int totalBytesWritten = 0;
        check_MemRW_Args(memRegion, address, memData, count);
        ErrorInfo retCode;
        // A running analog output scan makes the write fail with UNAVAILABLE before anything is
        // sent.
        boolean isAIScanActive = isScanRunning(FunctionType.AO);
       if (isAIScanActive) {
            throw new ULException(getAppContext(), ErrorInfo.UNAVAILABLE);
        }
        if( memData == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
        }
        // Checks capacity rather than remaining, matching the copy below that reads from the array
        // start instead of the buffer position.
        if(memData.capacity() < count){
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        }
        if(memData.position() < count)
        {
            ULLog.d(TAG, "Writting data from beyond current position !!!!!");
        }

        int maxChunk = 0;
        if(memoryType == MemoryType.EEPROM){
            maxChunk = mEEPROM_MaxInLength;
        }
        else if(memoryType == MemoryType.FLASH){
            maxChunk = mFlash_MaxInLength;
        }
        ByteBuffer buf = DaqDevice.createByteBuffer(maxChunk);

        // If setting the address fails, the loop is skipped and 0 is returned without an
        // exception.
        ErrorInfo rtnVal = setMemAddress(memoryType, (short)address);
        LongRef bytesWritten = new LongRef();
        int remaining =  count;
        if(ErrorInfo.NOERROR == rtnVal) {
            while(remaining > 0)
            {
                // The chunk length is held in a byte, which represents up to 127; the configured
                // 64 and 32 byte limits fit.
                byte numBytesToWrite;
                buf.rewind();
                if (remaining > maxChunk)
                {
                    numBytesToWrite = (byte) maxChunk;
                }
                else
                {
                    numBytesToWrite = (byte) remaining;
                }
                // The source offset is totalBytesWritten, so after a 64-byte chunk the next copy
                // starts at array index 64.
                buf.put(memData.array(), totalBytesWritten, numBytesToWrite);
                retCode = send(GetCmd_Mem(), 0, 0, buf.array(), (int) numBytesToWrite, bytesWritten, 1000);
                if (retCode != ErrorInfo.NOERROR)
                {
                    throw new ULException(getAppContext(), retCode);
                }

                // remaining drops by what the device accepted; a short send makes the next chunk
                // resend the unaccepted tail.
                remaining -= (int) bytesWritten.getValue();
                totalBytesWritten += (int) bytesWritten.getValue();
            }
        }
        return totalBytesWritten;
    }

    /**
     * Reads by region with the address carried in wValue of every request. For address 0x100 and
     * count 600 it asks for 256 at 0x100, 256 at 0x200 and 88 at 0x300.
     */
    protected int memRead_MultiCmd(MemoryType memoryType, MemoryRegion memRegion, int address, ByteBuffer memData, int count)
            throws ULException {

        int totalBytesRead = 0;
        byte memReadCMD;
        check_MemRW_Args(memRegion, address, memData, count);
        LongRef bytesRead = new LongRef();
        int remaining = count;
        if (memData == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
        }
        if (memData.remaining() < count) {
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        }
        ErrorInfo retCode;

        // Multi-command transfers move up to 256 bytes per request. The region (CAL, USER or
        // SETTINGS) selects the command; the memory type plays no part.
        int maxChunk = MAX_CMD_READ_TRANSFER;
        if(memRegion == MemoryRegion.CAL) {
            memReadCMD = CMD_CAL_MEM;
        }
        else  if(memRegion == MemoryRegion.USER) {
            memReadCMD = CMD_USER_MEM;
        }
        else if(memRegion == MemoryRegion.SETTINGS) {
            memReadCMD = CMD_SETTINGS_MEM;
        }
        else
        {
            throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
        }
        int startAddress = address;
        ByteBuffer buf = DaqDevice.createByteBuffer(maxChunk);
        do {

            int numBytesToRead;

            buf.rewind();

            if (remaining > maxChunk) {
                numBytesToRead = maxChunk;
            } else {
                numBytesToRead = remaining;
            }

            // startAddress goes in wValue and is advanced by the bytes actually received, so a
            // short reply is resumed at the right place.
            retCode = query(memReadCMD, startAddress, 0, buf.array(), numBytesToRead, bytesRead, 1000);
            if(retCode != ErrorInfo.NOERROR)
            {
                throw new ULException(getAppContext(), retCode);
            }
            // Stops early instead of overflowing memData; the return value then holds only the
            // bytes stored.
            if(memData.remaining() < bytesRead.getValue())
            {
                ULLog.d(TAG, "Received more bytes than expected!!!");
                break;
            }
            memData.put(buf.array(), 0, (int)bytesRead.getValue());

            remaining -=  (int)bytesRead.getValue();
            totalBytesRead +=  (int)bytesRead.getValue();
            startAddress += (int) bytesRead.getValue();

        } while (remaining > 0);
        return totalBytesRead;
    }


    /**
     * Writes by region in chunks of up to 256 bytes, with the address in wValue advanced by the
     * bytes accepted, taking data from memData's backing array starting at index 0; an unknown
     * region throws BADRANGE.
     */
    protected int memWrite_MultiCmd(MemoryType memoryType, MemoryRegion memRegion, int address, ByteBuffer memData, int count)
            throws ULException {
        int totalBytesWritten = 0;
        byte memWriteCMD;

        check_MemRW_Args(memRegion, address, memData, count);
        ErrorInfo retCode;
        boolean isAIScanActive = isScanRunning(FunctionType.AO);
        // A running analog output scan makes the write fail with UNAVAILABLE before anything is
        // sent.
        if (isAIScanActive) {
            throw new ULException(getAppContext(), ErrorInfo.UNAVAILABLE);
        }
        if( memData == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADARG);
        }
        if(memData.capacity() < count){
            throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
        }
        if(memData.position() < count)
        {
            ULLog.d(TAG, "Writting data from beyond current position !!!!!");
        }

        int maxChunk = MAX_CMD_WRITE_TRANSFER;
        if (memRegion == MemoryRegion.CAL) {
            memWriteCMD = CMD_CAL_MEM;
        } else if (memRegion == MemoryRegion.USER) {
            memWriteCMD = CMD_USER_MEM;
        } else if (memRegion == MemoryRegion.SETTINGS) {
            memWriteCMD = CMD_SETTINGS_MEM;
        } else {
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }
        int startAddress = address;
        ByteBuffer buf = DaqDevice.createByteBuffer(maxChunk);

        LongRef bytesWritten = new LongRef();
        int remaining =  count;

        while(remaining > 0)
        {
            int numBytesToWrite;
            buf.rewind();
            if (remaining > maxChunk)
            {
                numBytesToWrite = maxChunk;
            }
            else
            {
                numBytesToWrite = remaining;
            }
            // Copies the next chunk from the backing array at offset totalBytesWritten; for count
            // 300 that is 256 bytes from index 0, then 44 from index 256.
            buf.put(memData.array(), totalBytesWritten, numBytesToWrite);
            retCode = send(memWriteCMD, startAddress, 0, buf.array(), numBytesToWrite, bytesWritten, 1000);
            if (retCode != ErrorInfo.NOERROR)
            {
                throw new ULException(getAppContext(), retCode);
            }

            // All three counters advance by the bytes the device accepted, keeping the array
            // offset and the device address in step.
            remaining -= (int) bytesWritten.getValue();
            totalBytesWritten += (int) bytesWritten.getValue();
            startAddress += (int) bytesWritten.getValue();
        }
        return totalBytesWritten;
    }

    /**
     * Accessors for the vendor command codes used by flashLed, setMemAddress and the
     * single-command memory path.
     */
    protected void setCmd_BlinkLED(int cmd) {
        mCmd_BlickLED = cmd;
    }

    protected int getCmd_blinkLED() {
        return mCmd_BlickLED;
    }


    protected void setCmd_ResetDev(int cmd) {
        mCmd_ResetDev = cmd;
    }

    protected int GetCmd_ResetDev() {
        return mCmd_ResetDev;
    }


    protected void setCmd_Status(int cmd) {
        mCmd_Status = cmd;
    }

    protected int GetCmd_Status() {
        return mCmd_Status;
    }


    protected void setCmd_MfgSerial(int cmd) {
        mCmd_MfgSerial = cmd;
    }

    protected int GetCmd_MfgSerial() {
        return mCmd_MfgSerial;
    }


    protected void setCmd_Mem(int cmd) {
        mCmd_Mem = cmd;
    }

    protected int GetCmd_Mem() {
        return mCmd_Mem;
    }
    protected void setCmd_MemAddress(int cmd) {
        mCmd_MemAddress = cmd;
    }

    protected int getCmd_MemAddress() {
        return mCmd_MemAddress;
    }

    /**
     * Both directions of a memory type write the same field, so the last call for a type sets its
     * chunk size for reads and writes alike; other memory types are ignored.
     */
    void setMemMaxDataTransfer(MemoryType memType, MemDirection direction, int length)
    {
        switch (memType) {
            case EEPROM:
                if (direction == MemDirection.INPUT) {
                    mEEPROM_MaxInLength = length;
                } else {
                    mEEPROM_MaxInLength = length;
                }
                break;
            case FLASH:
                if (direction == MemDirection.INPUT) {
                    mFlash_MaxInLength = length;
                } else {
                    mFlash_MaxInLength = length;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs the base class check first, then sends the blink command with the count as one byte, so
     * 257 sends 1; any transfer error becomes a ULException.
     */
    @Override
    public void flashLed(int count) throws ULException {
        super.flashLed(count);
        byte[] buf = (byte[])new byte[1];
        ErrorInfo rtnVal;
        buf[0] = (byte)count;
        rtnVal = send(getCmd_blinkLED(), 0, 0, buf, 1, 1000);
        if(rtnVal != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), rtnVal);
        }
    }


    /**
     * Base class release runs first, then USB resources are freed the same way disconnect frees
     * them.
     */
    @Override
    void release() {
        super.release();
        releaseUsbResources();
    }

    /**
     * Stops the worker thread before cancelling the requests it may be waiting on, then releases
     * the interface and closes the connection, and last unregisters the receiver. Each step checks
     * its own state, so it can run when connection failed partway.
     */
    void releaseUsbResources()
    {
        if (null != mTransferThread) {
            mTransferThread.terminateTransfer();
            mTransferThread.interrupt();
            mTransferThread = null;
        }

        if (null != mTransferIn) {
            mTransferIn.CancelAndCloseRequests();
        }
        if (null != mTransferOut) {
            mTransferOut.CancelAndCloseRequests();
        }
        if (null != mIntrInRequest) {
            mIntrInRequest.cancel();
            mIntrInRequest.close();
            mIntrInRequest = null;
        }
        if (null != mIntrOutRequest) {
            mIntrOutRequest.cancel();
            mIntrOutRequest.close();
            mIntrOutRequest = null;
        }
        if(null != mUsbDeviceConnection)
        {
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        if(mRegistered)
        {
            mContext.unregisterReceiver(mUsbReceiver);
            mRegistered = false;
        }
    }

    /**
     * Exclusive access means no forced claim; the setting takes effect at the next
     * connectToDevice, and HID devices are force-claimed regardless.
     */
    void setExclusiveAccess(boolean exclusiveAccess)
    {
        mForceClaim = !exclusiveAccess;
    }

    /**
     * Reports the inverse of mForceClaim, so it does not reflect the forced claim HID devices
     * always get.
     */
    boolean hasExclusiveAccess()
    {
        return !mForceClaim;
    }
}
