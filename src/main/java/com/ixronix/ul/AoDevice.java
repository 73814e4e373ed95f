/*
 * Public entry point to one device's analog output; every method first confirms the connection
 * through the module's device, then hands the call to the Ao_Module that built this wrapper. Only
 * aOutScan runs an argument check before delegating.
 */
package com.ixronix.ul;

import java.util.Date;
import java.util.EnumSet;

/**
 * The analog output subsystem of a device, as DaqDevice.getAoDev returns it. Every call needs a
 * connected device.
 */
public class AoDevice {

    /**
     * The module that created this wrapper; all state lives there.
     */
    private final Ao_Module mAoModule;

    AoDevice(Ao_Module aoModule) {
        mAoModule = aoModule;
    }

    /**
     * No argument check runs here before the module call.
     */
    public void aOut(int channel, Range range, AoUnit unit, double value) throws ULException {
        mAoModule.daqDev().checkConnection();
        mAoModule.aOut(channel, range, unit, value);
    }

    /**
     * Starts a background output of data[channel][sample] on lowChan..highChan at rate samples per
     * second per channel. Returns the rate the device runs at.
     */
    public double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
                           EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException {
        mAoModule.daqDev().checkConnection();
        // The check runs before aOutScan, so bad arguments throw before the device is touched.
        mAoModule.check_AOutScan_Args(lowChan, highChan, range, samplesPerChan, rate, options, unit, data);
        return mAoModule.aOutScan(lowChan, highChan, range, samplesPerChan, rate, options, unit, data);
    }

    public ScanStatus getStatus() throws ULException {
        mAoModule.daqDev().checkConnection();
        return mAoModule.getStatus();
    }

    /**
     * Goes through even when no scan runs; the module decides what stopping means.
     */
    public void stopBackground() throws ULException {
        mAoModule.daqDev().checkConnection();
        mAoModule.stopBackground();
    }

    public void setTrigger(TriggerType type, int trigChan, double lowThreshold, double highThreshold,
                           ThresholdUnit unit, long retriggerCount) throws ULException {
        mAoModule.daqDev().checkConnection();
        // Argument order changes here: the module takes the trigger channel before the type.
        mAoModule.setTrigger(trigChan, type, lowThreshold, highThreshold, unit, retriggerCount);
    }

    public Date getCalDate() throws ULException {
        mAoModule.daqDev().checkConnection();
        return mAoModule.getCalDate();
    }

    public void enableAlarm(int channel, AlarmType alarmType, AoAlarmSettings settings) throws ULException {
        mAoModule.daqDev().checkConnection();
        // Alarm calls are passed straight through; a module without alarm support throws
        // BADDEVICETYPE.
        mAoModule.enableAlarm(channel, alarmType, settings);
    }

    public void disableAlarm(int channel, AlarmType alarmType) throws ULException {
        mAoModule.daqDev().checkConnection();
        mAoModule.disableAlarm(channel, alarmType);
    }

    public AoAlarmSettings getAlarmSettings(int channel, AlarmType alarmType) throws ULException {
        mAoModule.daqDev().checkConnection();
        return mAoModule.getAlarmSettings(channel, alarmType);
    }

    public boolean isAlarmEnabled(int channel, AlarmType alarmType) throws ULException {
        mAoModule.daqDev().checkConnection();
        return mAoModule.isAlarmEnabled(channel, alarmType);
    }
}
