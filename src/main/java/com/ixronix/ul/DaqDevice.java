/*
 * Serves as the abstract base for a data acquisition device. It holds the device's info, config
 * and descriptor, plus optional Ai, Ao, Dio, Cio, Tmr and event modules, and routes public calls
 * to those modules. A device type fills in modules through the package-private setters, which also
 * record each capability in the info object. It then calls initializeIOModules or
 * reconfigureIOModules to pass those steps on to every module present. Public accessors return
 * each module's device object or null, and the event and memory calls check connection state or
 * memory regions before delegating. Features the base class does not handle throw BADDEVICETYPE,
 * so a device type offers them only by overriding.
 */
package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

/**
 * Subclasses supply connect and hasConnectionPermission. Everything else here works through the
 * fields below and the module objects set on them.
 */
public abstract class DaqDevice {

    /**
     * Tag for the ULLog messages written by check_MemRW_Args.
     */
    private static final String TAG = "UL->" + DaqDevice.class.getSimpleName();

    /**
     * mConfig holds the serial number and the firmware and FPGA versions. mInfo holds the product
     * id, the capability flags and the memory regions. The constructor builds both with a back
     * reference to this device.
     */
    DaqDeviceConfig mConfig;
    DaqDeviceInfo mInfo;

    /**
     * While this is false, checkConnection rejects calls with DEVNOTCONNECTED. disconnect and
     * release both set it back to false.
     */
    boolean mConnected = false;

    DaqDeviceDescriptor mDescriptor = null;

    final Context mContext;


    private float mMinimumFirmwareVersion = 0.0F;

    /**
     * A module stays null when the device lacks that subsystem, and every method here tests for
     * null before using one. release sets all six modules back to null.
     */
    private Ai_Module mAiModule = null;
    private Ao_Module mAoModule = null;
    private Dio_Module mDioModule = null;
    private Cio_Module mCioModule = null;
    private Tmr_Module mTmrModule = null;
    private Event_Module mEventModule = null;


    /**
     * Stays 0.0 until setClockFreq is called.
     */
    private double mClockFreq = 0.0;

    /**
     * check_MemRW_Args lets a request at this address through without its region, address and
     * count checks. The constructor sets it to -1, and the unlock code starts at 0.
     */
    private int mMemUnlockAddr;
    private int mMemUnlockCode;


    //overridden
    public abstract void connect() throws ULException;

    //overridden
    public abstract void connect(int connectionCode, int loadQueue) throws ULException;

    public abstract boolean hasConnectionPermission();

    /**
     * @param daqDeviceDescriptor a descriptor representing the device to create
     * @param context             the application context
     */
    DaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
        mContext = context;
        // mInfo must exist before setProductId runs, because that call writes the product id into
        // mInfo.
        mConfig = new DaqDeviceConfig(this);
        mInfo = new DaqDeviceInfo(this);
        // Keeps the result of the descriptor's clone() instead of the caller's reference, while
        // the product id is read from the argument itself.
        mDescriptor = (DaqDeviceDescriptor)daqDeviceDescriptor.clone();
        setProductId(daqDeviceDescriptor.productId);
        // The event module is created here for every device, so enableEvent and
        // setSupportedEventTypes have a module to use before any I/O module is set.
        setEventModule(new Event_Module(this));
        mMemUnlockAddr = -1;
        mMemUnlockCode = 0;
    }

     void release() {

        // terminateScans must run before the modules are cleared, since it needs them to stop
        // their scans. Afterwards every getXxxDev returns null, and enableEvent and disableEvent
        // throw BADDEVICETYPE.
        terminateScans();
        mAiModule = null;
        mAoModule = null;
        mDioModule = null;
        mCioModule = null;
        mTmrModule = null;
        mEventModule = null;
        mConnected = false;
    }

    void setMemUnlockAddr(int memUnlockAddr) {
        mMemUnlockAddr = memUnlockAddr;
    }

    int getMemUnlockAddr() {
        return mMemUnlockAddr;
    }

    void setMemUnlockCode(int memUnlockCode) {
        mMemUnlockCode = memUnlockCode;
    }

    int getMemUnlockCode() {
        return mMemUnlockCode;
    }

    void setMinimumFirmwareVersion(float version) {
        mMinimumFirmwareVersion = version;
    }

    float getMinimumFirmwareVersion() {
        return mMinimumFirmwareVersion;
    }

    protected Ai_Module getAiModule() {
        return mAiModule;
    }

    protected Ao_Module getAoModule() {
        return mAoModule;
    }

    protected Dio_Module getDioModule() {
        return mDioModule;
    }

    @Override
    public String toString() {
        // Delegates to the descriptor stored by the constructor.
        return mDescriptor.toString();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Unlike release, this stops scans but keeps the module objects, so getAiDev and the other
     * accessors still return them.
     */
    public void disconnect() {
        terminateScans();
        mConnected = false;
    }

    Context getAppContext() {
        return mContext;
    }


    /********************************************************************************
     *  DaqDevice
     *******************************************************************************/

    /**
     * @return the descriptor of this device
     */
    public DaqDeviceDescriptor getDescriptor() {
        return mDescriptor;
    }

    public DaqDeviceInfo getInfo(){
        return mInfo;
    }

    public DaqDeviceConfig getConfig() {
        return mConfig;
    }

    /**
     * Gives access to the AiDevice subsystem for this daqDevice.
     *
     * @return the AiDevice subsystem for this daqDevice, or null if this device does not have an AiDev
     */
    public AiDevice getAiDev() {
        // Returns null both when no Ai module was set and after release cleared it. The other
        // getXxxDev methods follow the same pattern.
        AiDevice r = null;
        if (mAiModule != null)
            r = mAiModule.getDev();
        return r;
    }

    /**
     * Gives access to the AoDevice subsystem for this daqDevice.
     *
     * @return the AoDevice subsystem for this daqDevice, or null if this device does not have an AoDev
     */
    public AoDevice getAoDev() {
        AoDevice r = null;
        if (mAoModule != null)
            r = mAoModule.getDev();
        return r;
    }


    /**
     * Gives access to the DioDevice subsystem for this daqDevice.
     *
     * @return the DioDevice subsystem for this daqDevice, or null if this device does not have an DioDev
     */
    public DioDevice getDioDev() {
        DioDevice r = null;
        if (mDioModule != null)
            r = mDioModule.getDev();
        return r;
    }

    /**
     * Gives access to the CioDevice subsystem for this daqDevice.
     *
     * @return the CioDevice subsystem for this daqDevice, or null if this device does not have an CioDev
     */
    public CioDevice getCioDev() {
        CioDevice r = null;
        if (mCioModule != null)
            r = mCioModule.getDev();
        return r;
    }


    /**
     * Gives access to the TmrDevice subsystem for this daqDevice.
     *
     * @return the TmrDevice subsystem for this daqDevice, or null if this device does not have an TmrDev
     */
    public TmrDevice getTmrDev() {
        TmrDevice r = null;
        if (mTmrModule != null)
            r = mTmrModule.getDev();
        return r;
    }


    /**
     * Calls initialize on each present module in the order Ai, Ao, Dio, Cio, Tmr and skips absent
     * ones. The event module is not part of this pass.
     */
    void initializeIOModules() {
        if (mAiModule != null)
            mAiModule.initialize();
        if (mAoModule != null)
            mAoModule.initialize();
        if (mDioModule != null)
            mDioModule.initialize();
        if (mCioModule != null)
            mCioModule.initialize();
        if (mTmrModule != null)
            mTmrModule.initialize();
    }

    /**
     * Same order and null skipping as initializeIOModules, calling reconfigure instead.
     */
    void reconfigureIOModules() {

        if (mAiModule != null)
            mAiModule.reconfigure();
        if (mAoModule != null)
            mAoModule.reconfigure();
        if (mDioModule != null)
            mDioModule.reconfigure();
        if (mCioModule != null)
            mCioModule.reconfigure();
        if (mTmrModule != null)
            mTmrModule.reconfigure();
    }

    /**
     * Stops any running scans (scan state 1 means running).
     */
    void terminateScans() {
        // Each stop has its own try, so an exception from one module does not skip the other
        // stops. The error is printed and not rethrown, which lets release and disconnect always
        // finish.
        try {
            if (mAiModule != null && mAiModule.getScanState() == 1)
                mAiModule.stopBackground();
        }
        catch (ULException e) {
            e.printStackTrace();
        }

        try {
            if (mAoModule != null && mAoModule.getScanState() == 1)
                mAoModule.stopBackground();
        }
        catch (ULException e) {
            e.printStackTrace();
        }

        // Dio keeps separate input and output scans, so it is checked and stopped twice, once per
        // ScanDirection. The other modules use the no-argument scan state.
        try {
            if (mDioModule != null && mDioModule.getScanState(ScanDirection.INPUT) == 1)
                mDioModule.stopBackground(ScanDirection.INPUT);
        }
        catch (ULException e) {
            e.printStackTrace();
        }

        try {
            if (mDioModule != null && mDioModule.getScanState(ScanDirection.OUTPUT) == 1)
                mDioModule.stopBackground(ScanDirection.OUTPUT);
        }
        catch (ULException e) {
            e.printStackTrace();
        }

        try {
            if (mCioModule != null && mCioModule.getScanState() == 1)
                mCioModule.stopBackground();
        }
        catch (ULException e) {
            e.printStackTrace();
        }

    }

    /**
     * The else-if chain stops at the first module found running, in the order Ai, Ao, Dio input,
     * Dio output, Cio. Any one of them running makes the result true.
     */
    boolean isScanRunning() {
        boolean result = false;

        if (mAiModule != null && mAiModule.getScanState() == 1)
            result = true;

        else if (mAoModule != null && mAoModule.getScanState() == 1)
            result = true;

        else if (mDioModule != null && mDioModule.getScanState(ScanDirection.INPUT) == 1)
            result = true;

        else if (mDioModule != null && mDioModule.getScanState(ScanDirection.OUTPUT) == 1)
            result = true;

        else if (mCioModule != null && mCioModule.getScanState() == 1)
            result = true;

        return result;
    }

    boolean isScanRunning(FunctionType functionType) {
        boolean result = false;

        IO_Module m = null;

        // DI and DO both select the Dio module and use its no-argument getScanState rather than a
        // direction. Any other function type leaves m null, so the result is false. For example,
        // isScanRunning(AO) on a device with no Ao module returns false.
        switch (functionType) {

            case AI:
                m = mAiModule;
                break;

            case AO:
                m = mAoModule;
                break;

            case DI:
            case DO:
                m = mDioModule;
                break;

            default:
                break;
        }

        if (m != null && m.getScanState() == 1)
            result = true;

        return result;
    }


    void checkConnection() throws ULException {
        // A null context and a disconnected state both produce DEVNOTCONNECTED. flashLed,
        // enableEvent and disableEvent call this before doing any work.
        if (mContext == null || !mConnected)
            throw new ULException(getAppContext(), ErrorInfo.DEVNOTCONNECTED);
    }

    public void requestConnectionPermission(DaqDeviceConnectionPermissionListener daqDevicePermissionListener) throws ULException {
        // Creates a fresh permission object for each request and passes it the stored descriptor
        // and the listener. Any result other than NOERROR is thrown as a ULException carrying that
        // ErrorInfo.
        DaqDeviceConnectionPermission permission = new DaqDeviceConnectionPermission();
        ErrorInfo ei;
        if ((ei = permission.requestPermission(mDescriptor, daqDevicePermissionListener)) != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), ei);
    }

    /**
     * Flash the light on the DaqDevice. The base implementation only checks the connection.
     *
     * @param flashCount the number of flashes
     * @throws ULException if the device is not connected
     */
    public void flashLed(int flashCount) throws ULException {
        // Only the connection is checked here. On a disconnected device this throws
        // DEVNOTCONNECTED, and on a connected one the base class does nothing.
        checkConnection();
    }

    /**
     * Maps a product id to a base name, where several ids share one name (272 and 308 give the
     * same string). An id not listed keeps the initial value. The result always goes through
     * getDeviceNameFromResource, so a string resource can replace it.
     */
    static String getDaqDeviceName(Context context, int productId) {
        String result = "";
        switch (productId) {

            case 122:
                result = "USB-1208LS";
                break;
            case 141:
                result = "USB-TEMP";
                break;
            case 144:
                result = "USB-TC";
                break;
            case 240:
                result = "USB-7204";
                break;
            case 242:
                result = "USB-7202";
                break;
            case 296:
                result = "USB-101";
                break;
            case 303:
                result = "E-1608";
                break;
            case 299:
                result = "USB-202";
                break;
            case 300:
                result = "USB-205";
                break;
            case 196:
                result = "USB-1208HS";
                break;
            case 197:
                result = "USB-1208HS-2AO";
                break;
            case 198:
                result = "USB-1208HS-4AO";
                break;
            case 232:
                result = "USB-1208FS-PLUS";
                break;
            case 233:
                result = "USB-1408FS-PLUS";
                break;
            case 234:
                result = "USB-1608FS-PLUS";
                break;
            case 272:
            case 308:
                result = "USB-1608G";
                break;
            case 273:
            case 309:
                result = "USB-1608GX";
                break;
            case 274:
            case 310:
                result = "USB-1608GX-2AO";
                break;
            case 275:
                result = "USB-201";
                break;
            case 276:
                result = "USB-204";
                break;
            case 280:
                result = "USB-2633";
                break;
            case 281:
                result = "USB-2637";
                break;
            case 282:
                result = "USB-BTH-1208LS";
                break;
            case 283:
                result = "BTH-1208LS";
                break;
            case 288:
                result = "USB-2623";
                break;
            case 289:
                result = "USB-2627";
                break;
            case 290:
                result = "USB-2637-MR";
                break;
            case 292:
                result = "USB-2623-MR";
                break;
            case 293:
                result = "USB-2627-MR";
                break;
            case 294:
                result = "USB-2633-MR";
                break;
            case 305:
                result = "USB-TC-32";
                break;
            case 306:
                result = "E-TC-32";
                break;
            case 307:
                result = "USB-DIO32HS";
                break;
            case 311:
                result = "E-DIO24";
                break;
            case 312:
                result = "E-TC";
                break;
        }

        return getDeviceNameFromResource(context, result);
    }

    static String getDeviceNameFromResource(Context context, String name) {


        String result = name;
        // Android resource names cannot contain hyphens, so each '-' becomes '_' before the
        // lookup; for example, "A-B-C" looks up the string resource "A_B_C". Only a positive id
        // counts as a match. Otherwise the hyphenated name is returned unchanged.
        String name_for_id = name.replace('-', '_');
        int id = Utility.getResourseIdByName(context, "string", name_for_id);
        if (id > 0)
            result = context.getString(id);

        return result;
    }

    static ByteBuffer createByteBuffer(int size) {
        // ByteBuffer.allocate starts big-endian, so the order is switched. After the switch,
        // putShort((short) 0x0102) stores the byte 0x02 first and then 0x01.
        ByteBuffer buff = ByteBuffer.allocate(size);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        return buff;
    }

    void setClockFreq(double clockFreq) {
        mClockFreq = clockFreq;
    }

    double getClockFreq() {
        return mClockFreq;
    }

    void setAiModule(Ai_Module module) {
        // Each module setter both stores the module and sets the matching capability flag in
        // mInfo. The private hasXxxDev(boolean) helpers are only called with true.
        mAiModule = module;
        hasAiDev(true);
    }

    void setAoModule(Ao_Module module) {
        mAoModule = module;
        hasAoDev(true);
    }

    void setDioModule(Dio_Module module) {
        mDioModule = module;
        hasDioDev(true);
    }

    void setCioModule(Cio_Module module) {
        mCioModule = module;
        hasCioDev(true);
    }

    void setTmrModule(Tmr_Module module) {
        mTmrModule = module;
        hasTmrDev(true);
    }

    void setEventModule(Event_Module module) {
        mEventModule = module;
    }

    Event_Module getEventModule() {
        // Returns null after release.
        return mEventModule;
    }

    public void enableEvent(EnumSet<DaqEventType> eventType,
                            Object parameter,
                            DaqEventListener daqEventListener) throws ULException {

        // The null check comes before the connection check, so after release the call fails with
        // BADDEVICETYPE even when the device is disconnected.
        if (mEventModule == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
        }
        try {
            checkConnection();
            mEventModule.enableEvent(eventType, parameter, daqEventListener);
        } catch (ULException e) {
            // Resets the stack trace to this method before rethrowing. This covers failures from
            // both checkConnection and the module's enableEvent.
            e.fillInStackTrace();
            throw e;
        }
    }

    public void disableEvent(EnumSet<DaqEventType> eventType) throws ULException {
        // Same order as enableEvent: missing module first, then connection, then delegation.
        if (mEventModule == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
        }
        try {
            checkConnection();
            mEventModule.disableEvent(eventType);
        } catch (ULException e) {
            e.fillInStackTrace();
            throw e;
        }
    }

    /**
     * In the base class, the protected memRead and memWrite reject every call with BADDEVICETYPE.
     * The public overloads reach them only after argument checks, so a device type with memory
     * access overrides these.
     */
    protected int memRead(MemoryType memoryType, MemoryRegion memoryRegion, int startAddress,
                          ByteBuffer buffer, int byteCount) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    protected int memWrite(MemoryType memoryType, MemoryRegion memoryRegion, int startAddress,
                           ByteBuffer buffer, int byteCount) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    public int memRead(MemoryRegion memoryRegion, int startAddress, ByteBuffer buffer,
                       int byteCount) throws ULException {
        check_MemRW_Args(memoryRegion, startAddress, buffer, byteCount);
        // Reads always use MemoryType.EEPROM and, unlike memWrite, skip the region access-type
        // check.
        return memRead(MemoryType.EEPROM, memoryRegion, startAddress, buffer, byteCount);
    }

    public int memWrite(MemoryRegion memoryRegion, int startAddress, ByteBuffer buffer,
                        int byteCount) throws ULException {
        check_MemRW_Args(memoryRegion, startAddress, buffer, byteCount);

        // The access check runs after check_MemRW_Args. Only WRITE and READ_WRITE regions pass, so
        // a region registered as READ gets MEMACCESSDENIED before the protected memWrite runs.
        MemRegionInfo mri = getInfo().getMemInfo().getMemRegionInfo(memoryRegion);

        if (mri.mAccessType != MemAccessType.WRITE && mri.mAccessType != MemAccessType.READ_WRITE)
            throw new ULException(getAppContext(), ErrorInfo.MEMACCESSDENIED);

        return memWrite(MemoryType.EEPROM, memoryRegion, startAddress, buffer, byteCount);
    }

    void check_MemRW_Args(MemoryRegion memoryRegion, int address, ByteBuffer buffer,
                          int count) throws ULException {

        ULLog.d(TAG, "checking memory");
        // check for passcode write
        if (address == getMemUnlockAddr()) return;

        // Only regions registered through addMemRegion are accepted.
        if (!getInfo().getMemInfo().getMemRegions().contains(memoryRegion)) {
            ULLog.d(TAG, "Memory check failed !!!!!!!!!!!!!!!!");
            throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
        }

        MemRegionInfo mri = getInfo().getMemInfo().getMemRegionInfo(memoryRegion);

        // Worked example: a region at 256 with size 512 ends at 767. Address 100 gives
        // BADMEMADDRESS. Address 700 with count 68 ends at 767 and passes, while count 69 ends at
        // 768 and gives BADCOUNT.
        long memStartAddress = mri.mAddress;
        long memEndAddress = mri.mAddress + mri.mSize - 1;
        if (address < memStartAddress || address > memEndAddress) {
            ULLog.d(TAG, "Memory check failed !!!!!!!!!!!!!!!!");
            throw new ULException(getAppContext(), ErrorInfo.BADMEMADDRESS);
        }
        if ((address + count - 1) > memEndAddress) {
            ULLog.d(TAG, "Memory check failed !!!!!!!!!!!!!!!!");
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        }
        ULLog.d(TAG, "Memory check passed");
    }


    EUScale getEUScaling(Range range) {
        double offset, scale;
        // The returned offset is the range minimum and the scale is its span. For a range of -10
        // to 10, offset is -10 and scale is 20.
        offset = range.getMaxValue() - range.getMinValue();
        scale = range.getMinValue();

        EUScale euScale = new EUScale();
        euScale.offset = scale;
        euScale.scale = offset;
        return euScale;
    }

    void setSupportedEventTypes(EnumSet<DaqEventType> supportedEvents) {
        // Relies on the event module created in the constructor being present.
        mEventModule.setSupportedEvents(supportedEvents);
    }

    private void setProductId(int productId) {
        // The product id lives in mInfo, not in a field here; getProductId reads it back from
        // there.
        mInfo.setProductId(productId);
    }

    int getProductId() {
        return mInfo.getProductId();
    }

    private void hasAiDev(boolean hasAiDev) {
        mInfo.hasAiDev(hasAiDev);
    }

    private void hasAoDev(boolean hasAoDev) {
        mInfo.hasAoDev(hasAoDev);
    }

    private void hasDioDev(boolean hasDioDev) {
        mInfo.hasDioDev(hasDioDev);
    }

    private void hasCioDev(boolean hasCioDev) {
        mInfo.hasCioDev(hasCioDev);
    }

    private void hasTmrDev(boolean hasTmrDev) {
        mInfo.hasTmrDev(hasTmrDev);
    }

    boolean hasAiDev() {
        return mInfo.hasAiDev();
    }

    boolean hasAoDev() {
        return mInfo.hasAoDev();
    }

    boolean hasDioDev() {
        return mInfo.hasDioDev();
    }

    boolean hasCioDev() {
        return mInfo.hasCioDev();
    }

    boolean hasTmrDev() {
        return mInfo.hasTmrDev();
    }

    void addMemRegion(MemoryRegion memRegion, long address, long size, MemAccessType memAccessType) {
        // Regions added here are the ones check_MemRW_Args and memWrite look up later. Any other
        // region fails with BADMEMREGION.
        mInfo.getMemInfo().addMemRegion(memRegion, address, size, memAccessType);
    }

    void setSerialNumber(String serialNumber) {
        // The serial number is kept in mConfig and read back through getSerialNumber.
        mConfig.setSerialNumber(serialNumber);
    }

    String getSerialNumber() {
        return mConfig.getSerialNumber();
    }



    void setFirmwareVersion(FirmwareModule fieMod, float version) {
        // Versions are stored in mConfig per FirmwareModule.
        mConfig.setFirmwareVersion(fieMod, version);
    }

    float getFirmwareVersion(FirmwareModule firmwareModule) {
        return mConfig.getFirmwareVersion(firmwareModule);
    }

    void setFpgaVersion(float version) {
        mConfig.setFpgaVersion(version);
    }

    float getFpgaVersion() {
        return mConfig.getFpgaVersion();
    }

    boolean isExpAttached() {
        // Returns false in the base class. getExpSerialNumber and getExpFirmwareVersion likewise
        // return empty strings.
        return false;
    }

    void enableAutoShutdown(AutoShutdownCriteria criteria, int minutes) throws ULException {
        // Every method from here through getSubnetMask throws BADDEVICETYPE in the base class.
        // These cover auto shutdown, charging, battery voltage, pairing code, addresses,
        // connection code, timeouts and IP settings, and a device type offers them only by
        // overriding.
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void disableAutoShutdown(AutoShutdownCriteria criteria) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    boolean isAutoShutdownEnabled(AutoShutdownCriteria criteria) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    int getAutoShutdownDelay(AutoShutdownCriteria criteria) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void disableCharging(ChargingCriteria criteria) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void enableCharging(ChargingCriteria criteria) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    boolean isChargingEnabled(ChargingCriteria criteria) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    double readBatteryVoltage() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setPairingCode(String code) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    String getPairingCode() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    InetAddress getAddress() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

    }

    InterfaceAddress getInterfaceAddress() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setConnectionCode(int code)  throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    int getConnectionCode() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    int getIoTimeout() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setIoTimeout(int value) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    int getConnectionTimeout() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    IPAddressSetting getIPAddressSetting() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setDefaultIPAddress(InetAddress inetAddress) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    InetAddress getDefaultIPAddress() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setDefaultSubnetMask(InetAddress inetAddress) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    InetAddress getDefaultSubnetMask() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    void setDefaultGatewayAddress(InetAddress inetAddress) throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    InetAddress getDefaultGatewayAddress() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    InetAddress getGatewayAddress() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    InetAddress getSubnetMask() throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    String getExpSerialNumber() {
        return "";
    }

    String getExpFirmwareVersion(FirmwareModule fieMod) {
        return "";
    }

}
