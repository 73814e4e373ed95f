/*
 * Holds the identity a device reported: its serial number, a firmware version per module and its
 * FPGA version. Library code stores these through the package-private setters, and callers read
 * them back here without asking the device again. Every other method passes straight to the owning
 * DaqDevice and keeps no copy, so each answer comes from the DaqDevice at the time of the call,
 * and any ULException it raises reaches the caller unchanged.
 */
package com.ixronix.ul;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.EnumMap;

/**
 * Versions and serial number read from a device, and the device's settings. The settings calls go
 * to the device, which supports them or throws BADDEVICETYPE.
 */
public class DaqDeviceConfig {

    /**
     * The device that every forwarding method calls; it is set once in the constructor and never
     * replaced, so this object always speaks for one device.
     */
    private final DaqDevice mDaqDevice;
    private String mSerialNumber = "";
    /**
     * Holds one entry per module that has been stored; a module that was never set has no entry at
     * all.
     */
    private final EnumMap<FirmwareModule, Float> mFirmwareVersions = new EnumMap<>(FirmwareModule.class);
    /**
     * Reads 0.0 until setFpgaVersion is called.
     */
    private float mFpgaVersion;

    DaqDeviceConfig(DaqDevice daqDevice) {
        mDaqDevice = daqDevice;
    }

    /**
     * Package-private, so only library code can fill this in; callers get only the getter.
     */
    void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    void setFirmwareVersion(FirmwareModule firmwareModule, float version) {
        mFirmwareVersions.put(firmwareModule, version);
    }

    public float getFirmwareVersion(FirmwareModule firmwareModule) {
        // A module with no stored version gives 0.0F rather than null, so the unboxing never
        // fails; for example, asking for RADIO on a device that stored only MAIN returns 0.0.
        Float version = mFirmwareVersions.get(firmwareModule);
        return version == null ? 0.0F : version;
    }

    void setFpgaVersion(float version) {
        mFpgaVersion = version;
    }

    public float getFpgaVersion() {
        return mFpgaVersion;
    }

    /**
     * The expansion calls declare no ULException, unlike the settings calls below, so callers need
     * no try block for them.
     */
    public boolean isExpAttached() {
        return mDaqDevice.isExpAttached();
    }

    public String getExpSerialNumber() {
        return mDaqDevice.getExpSerialNumber();
    }

    public String getExpFirmwareVersion(FirmwareModule firmwareModule) {
        return mDaqDevice.getExpFirmwareVersion(firmwareModule);
    }

    public void enableAutoShutdown(AutoShutdownCriteria criteria, int minutes) throws ULException {
        // minutes goes to the device unchanged; no range check is done here.
        mDaqDevice.enableAutoShutdown(criteria, minutes);
    }

    public void disableAutoShutdown(AutoShutdownCriteria criteria) throws ULException {
        mDaqDevice.disableAutoShutdown(criteria);
    }

    public boolean isAutoShutdownEnabled(AutoShutdownCriteria criteria) throws ULException {
        return mDaqDevice.isAutoShutdownEnabled(criteria);
    }

    public int getAutoShutdownDelay(AutoShutdownCriteria criteria) throws ULException {
        return mDaqDevice.getAutoShutdownDelay(criteria);
    }

    public void enableCharging(ChargingCriteria criteria) throws ULException {
        mDaqDevice.enableCharging(criteria);
    }

    public void disableCharging(ChargingCriteria criteria) throws ULException {
        mDaqDevice.disableCharging(criteria);
    }

    public boolean isChargingEnabled(ChargingCriteria criteria) throws ULException {
        return mDaqDevice.isChargingEnabled(criteria);
    }

    public double readBatteryVoltage() throws ULException {
        return mDaqDevice.readBatteryVoltage();
    }

    public void setPairingCode(String code) throws ULException {
        mDaqDevice.setPairingCode(code);
    }

    public String getPairingCode() throws ULException {
        return mDaqDevice.getPairingCode();
    }

    public InetAddress getAddress() throws ULException {
        return mDaqDevice.getAddress();
    }

    public InterfaceAddress getInterfaceAddress() throws ULException {
        return mDaqDevice.getInterfaceAddress();
    }

    /** The device restarts with the new code; connect again with it. */
    public void setConnectionCode(int code) throws ULException {
        // Only forwards the code; connecting again afterwards is left to the caller.
        mDaqDevice.setConnectionCode(code);
    }

    public int getConnectionCode() throws ULException {
        return mDaqDevice.getConnectionCode();
    }

    public int getIoTimeout() throws ULException {
        return mDaqDevice.getIoTimeout();
    }

    public void setIoTimeout(int timeoutMs) throws ULException {
        mDaqDevice.setIoTimeout(timeoutMs);
    }

    public int getConnectionTimeout() throws ULException {
        return mDaqDevice.getConnectionTimeout();
    }

    public void setIPAddressSetting(IPAddressSetting setting) throws ULException {
        // The network settings forward one to one, and each getter is answered by the DaqDevice on
        // every call rather than from a value cached here.
        mDaqDevice.setIPAddressSetting(setting);
    }

    public IPAddressSetting getIPAddressSetting() throws ULException {
        return mDaqDevice.getIPAddressSetting();
    }

    public void setDefaultIPAddress(InetAddress address) throws ULException {
        mDaqDevice.setDefaultIPAddress(address);
    }

    public InetAddress getDefaultIPAddress() throws ULException {
        return mDaqDevice.getDefaultIPAddress();
    }

    public void setDefaultSubnetMask(InetAddress mask) throws ULException {
        mDaqDevice.setDefaultSubnetMask(mask);
    }

    public InetAddress getDefaultSubnetMask() throws ULException {
        return mDaqDevice.getDefaultSubnetMask();
    }

    public void setDefaultGatewayAddress(InetAddress address) throws ULException {
        mDaqDevice.setDefaultGatewayAddress(address);
    }

    public InetAddress getDefaultGatewayAddress() throws ULException {
        return mDaqDevice.getDefaultGatewayAddress();
    }

    /** The mask the device uses now, which DHCP may have given it. */
    public InetAddress getSubnetMask() throws ULException {
        return mDaqDevice.getSubnetMask();
    }

    /** The gateway the device uses now. */
    public InetAddress getGatewayAddress() throws ULException {
        return mDaqDevice.getGatewayAddress();
    }
}
